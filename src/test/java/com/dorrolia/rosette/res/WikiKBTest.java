/*
 * Builds a small dictionary file in the layout WikiKB opens, then checks lookups by Wikidata ID.
 * entry() packs each record's JSON, and dictionary() lays out a header, a fixed-size index sorted
 * by key, and then the keys and records, all at absolute offsets. The test checks label, type and
 * the URLs derived from the ID and the enwiki link, and that an unknown ID gives null.
 */
package com.dorrolia.rosette.res;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WikiKBTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An entry as WikiKB reads it: int length, then that many bytes of gzipped one-line JSON. */
    private static byte[] entry(String json) throws IOException {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        // DataOutputStream writes the length as four big-endian bytes, counted after compression.
        new DataOutputStream(entry).writeInt(gzipped.size());
        gzipped.writeTo(entry);
        return entry.toByteArray();
    }

    /**
     * Writes a dictionary in the stand-in's format: "T5SD", version 1, entry count, then per entry
     * key offset, key length, data offset and data length, sorted by key; keys and data follow.
     */
    private File dictionary(Map<String, byte[]> entries) throws IOException {
        File file = folder.newFile("wiki.t5");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The header takes 12 bytes (magic, version, count) and each index row 16 (four ints), so
        // with two entries the first key starts at byte 44.
        int start = 12 + 16 * entries.size();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("T5SD");
            out.writeInt(1);
            out.writeInt(entries.size());
            // A TreeMap copy gives key order whatever kind of map is passed in.
            for (Map.Entry<String, byte[]> e : new TreeMap<>(entries).entrySet()) {
                byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
                // Offsets are absolute within the file: here the first key, "Q42" of three bytes,
                // starts at 44, so its data starts at 47.
                out.writeInt(start + body.size());
                out.writeInt(key.length);
                body.write(key);
                out.writeInt(start + body.size());
                out.writeInt(e.getValue().length);
                body.write(e.getValue());
            }
            // Keys and data are written only after every index row, which is where the offsets
            // computed above place them.
            body.writeTo(out);
        }
        return file;
    }

    @Test
    public void looksUpEntriesById() throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        entries.put("Q42", entry("{\"type\":\"PERSON\",\"labels\":{\"en\":\"Douglas Adams\"},"
                + "\"links\":{\"enwiki\":\"Douglas_Adams\"}}"));
        entries.put("Q64", entry("{\"type\":\"LOCATION\",\"labels\":{\"en\":\"Berlin\"},"
                + "\"links\":{\"enwiki\":\"Berlin\"}}"));
        WikiKB kb = new WikiKB(dictionary(entries));

        WikiKB.Entry adams = kb.lookup("Q42");
        assertEquals("Douglas Adams", adams.getLabel("en"));
        assertEquals("PERSON", adams.getType());
        // The Wikipedia URL is built from the enwiki link, and the Wikidata URL from the ID alone.
        assertEquals("http://en.wikipedia.org/wiki/Douglas_Adams", adams.getWikipediaURL("en"));
        assertEquals("http://www.wikidata.org/wiki/Q42", adams.getWikidataURL());
        assertEquals("Berlin", kb.lookup("Q64").getLabel("en"));

        // Q1 is not in the dictionary, so lookup gives null rather than throwing.
        assertNull(kb.lookup("Q1"));
    }
}
