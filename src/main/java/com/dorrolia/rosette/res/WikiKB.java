/*
 * Serves knowledge-base entries from a read-only memory-mapped Take5 dictionary keyed by entity
 * ID, where each key's complex data holds a length-prefixed, gzip-compressed JSON record. lookup
 * finds the key, decompresses the record's first line and parses it into an Entry backed by a map
 * of JSON values. Entry then exposes labels, descriptions and site links keyed by language, plus
 * external identifiers, images and coordinates, building web addresses from some of them. Most
 * getters return null when their field is absent. One ObjectMapper and one type reference are
 * shared by every Entry.
 */
package com.dorrolia.rosette.res;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A wikipedia favorite, seasoned with a bit of wikidata.
 */
public class WikiKB {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The anonymous subclass keeps the generic Map<String, Object> type at runtime, so readValue
     * builds nested maps and lists rather than a bound class.
     */
    private static final TypeReference<Map<String, Object>> TYPE_REFERENCE = new TypeReference<Map<String, Object>>() {
    };

    private final Take5Dictionary dict;

    /**
     * The whole file is mapped; the mapped buffer stays valid after the try-with-resources closes
     * the file, so the dictionary can keep reading it. IOException propagates, while
     * Take5Exception is wrapped as an unchecked RosetteRuntimeException.
     */
    public WikiKB(File file) throws IOException {
        // Memory-map the dictionary file read-only.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ByteBuffer buffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            try {
                dict = new Take5DictionaryBuilder(buffer).build();
            } catch (Take5Exception take5Ex) {
                throw new RosetteRuntimeException(take5Ex);
            }
        }
    }

    /**
     * Returns null when the ID is not a key in the dictionary; a record whose JSON fails to parse
     * throws RosetteRuntimeException instead.
     */
    public Entry lookup(String id) {
        Entry entry = null;

        String json = getJsonEntry(id);
        if (json != null) {
            entry = new Entry(id, json);
        }
        return entry;
    }

    private String getJsonEntry(String id) {
        Take5Match match = dict.matchExact(id);
        if (match != null) {

            /* get compressed json from the complex data table */
            int length;
            ByteBuffer data;
            try {
                // The first call asks for just the 4-byte prefix and reads it as the payload
                // length; the second asks for prefix plus payload, so a length of 120 requests 124
                // bytes.
                length = match.getComplexData(4).getInt(0);
                data = match.getComplexData(4 + length);
            } catch (Take5Exception e) {
                throw new RosetteRuntimeException(e);
            }

            /* jump over the length from the complex data table */
            data.getInt();

            /* get the entry data for this xref */
            byte[] input = new byte[length];
            // The preceding getInt moved the buffer position past the prefix, so this relative
            // read takes exactly the length payload bytes.
            data.get(input);

            /* read and decompress the data */
            try {
                try (BufferedReader in =
                             new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(input)), Charsets.UTF_8))) {
                    // Only the first decompressed line is returned, so the JSON record must sit on
                    // a single line; an empty payload yields null, which lookup treats as not
                    // found.
                    return in.readLine();
                }
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
        }
        return null;
    }

    /**
     * A single entry from wikidata, and the possibilities for extraction, given a specific language.
     */
    public static final class Entry {
        private final String id;
        private final String json;
        private final Map<String, Object> entry;

        private Entry(String id, String json) {
            this.id = id;
            this.json = json;
            try {
                // A parse failure is rethrown unchecked, so no Entry exists with an unparsed map.
                this.entry = MAPPER.readValue(json, TYPE_REFERENCE);
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
        }

        /**
         * Get the raw json.
         * @return json
         */
        public String getRaw() {
            return json;
        }

        /**
         * Type WikiData type; used so we can pick the right kind of thing to report.
         * @return the type, or null
         */
        public String getType() {
            // The cast throws ClassCastException if the type field holds a non-string JSON value.
            return (String) entry.get("type");
        }

        public String getLabel(String wikiLang) {
            String result = null;

            // The labels object is cast unchecked to a map of language key to string; a missing
            // map or language gives null.
            final Map<String, String> labels = (Map<String, String>) entry.get("labels");
            if (labels != null) {
                result = labels.get(wikiLang);
            }
            return result;
        }

        public String getDescription(String wikiLang) {
            String result = null;

            final Map<String, String> descriptions = (Map<String, String>) entry.get("descriptions");
            if (descriptions != null) {
                result = descriptions.get(wikiLang);
            }

            return result;
        }

        public String getWikipediaURL(String wikiLang) {
            String result = null;

            final Map<String, String> links = (Map<String, String>) entry.get("links");

            if (links != null) {
                // Site links are keyed by language plus "wiki", so "es" looks up "eswiki". When
                // found, the link value is placed unescaped into a Wikipedia article address under
                // that language's subdomain.
                result = links.get(wikiLang + "wiki");
                if ( result != null ) {
                    result = String.format("http://%s.wikipedia.org/wiki/%s", wikiLang, result);
                }
            }
            return result;
        }

        public String getWikidataURL() {
            // Built from the ID alone, so this getter never returns null even when the entry has
            // no other data.
            return "http://www.wikidata.org/wiki/" + id;
        }

        public String getFreebaseId() {
            return (String) entry.get("freebase_id");
        }

        public String getFreebaseURL() {
            // Null when the record has no freebase_id field; otherwise the ID is appended to the
            // Freebase base address.
            String freebaseId = getFreebaseId();
            String result = null;
            if ( freebaseId != null ) {
                result = "http://www.freebase.com/" + freebaseId;
            }
            return result;
        }

        public String getDBpediaURI() {
            return (String) entry.get("dbpedia_uri");
        }

        public String getGeoNamesURI() {
            return (String) entry.get("geonames_uri");
        }

        public String getYagoURI() {
            return (String) entry.get("yago_uri");
        }

        public String getOpenCyCURI() {
            return (String) entry.get("opencyc_uri");
        }

        public String getFactbookURI() {
            return (String) entry.get("factbook_uri");
        }

        /* this is actually a path within the wikimedia commons */
        public String getImage() {
            String result = null;

            // Only the first listed image is used; a missing or empty list gives null.
            List<String> images = (List<String>) entry.get("images");
            if (images != null && !images.isEmpty()) {
                result = images.get(0);
            }

            return result;
        }

        public String getImageURL() {
            String imagePath = getImage();
            String result = null;

            if (imagePath != null) {
                // The image value is a Wikimedia Commons file path, so it becomes a Commons file
                // page address.
                result = "http://commons.wikimedia.org/wiki/File:" + imagePath;
            }

            return result;
        }

        public String getCoords() {
            String result = null;

            final Map<String, Double> coordinates = (Map<String, Double>) entry.get("coordinates");
            if (coordinates != null) {
                // Auto-unboxing throws NullPointerException if the coordinates map lacks either
                // key.
                double latitude = coordinates.get("latitude");
                double longitude = coordinates.get("longitude");
                // Each value prints with six decimals in the default locale, so 42.5 and -71.1
                // give "42.500000/-71.100000" where the decimal separator is a point.
                result = String.format("%f/%f", latitude, longitude);
            }

            return result;
        }
    }
}
