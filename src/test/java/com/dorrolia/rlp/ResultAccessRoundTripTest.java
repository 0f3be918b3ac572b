/*
 * Checks that result-access data read from the ara.json resource survives a write and read in
 * every ResultAccessSerializedFormat, both as a single object and as an array of language regions.
 * It also checks that JsonUtils.deserializeAnnotations reads the same document from
 * annotated-data-model JSON and from single and array result-access JSON, and that it rejects
 * other JSON. readAra loads the fixture, write chooses the serializer overload by the runtime type
 * of its argument, and reader builds a deserializer for one format.
 */
package com.dorrolia.rlp;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.EntityMention;
import com.dorrolia.rosette.res.internal.utils.JsonUtils;
import com.dorrolia.util.LanguageCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ResultAccessRoundTripTest {

    /**
     * Loads the fixture again on each call, so each test works on its own instance; ara.json is
     * looked up relative to this class's package, and try-with-resources closes the stream.
     */
    private static AbstractResultAccess readAra() throws IOException {
        ResultAccessDeserializer deserializer = new ResultAccessDeserializer();
        deserializer.setFormat(ResultAccessSerializedFormat.JSON);
        try (InputStream in = ResultAccessRoundTripTest.class.getResourceAsStream("ara.json")) {
            return deserializer.deserializeAbstractResultAccess(in);
        }
    }

    private static byte[] write(Object data, ResultAccessSerializedFormat format) throws IOException {
        ResultAccessSerializer serializer = new ResultAccessSerializer();
        serializer.setFormat(format);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any argument that is not an AbstractResultAccess is cast to a LanguageRegionResultAccess
        // array, so passing another type ends in a ClassCastException.
        if (data instanceof AbstractResultAccess) {
            serializer.serialize((AbstractResultAccess) data, out);
        } else {
            serializer.serialize((LanguageRegionResultAccess[]) data, out);
        }
        return out.toByteArray();
    }

    private static ResultAccessDeserializer reader(ResultAccessSerializedFormat format) {
        ResultAccessDeserializer deserializer = new ResultAccessDeserializer();
        deserializer.setFormat(format);
        return deserializer;
    }

    @Test
    public void singleResultRoundTrips() throws IOException {
        AbstractResultAccess ra = readAra();
        assertNotNull(ra.getAlternativeLemmas());
        // The format name is the assertion message, so a failure names the format that did not
        // round-trip.
        for (ResultAccessSerializedFormat format : ResultAccessSerializedFormat.values()) {
            AbstractResultAccess back = reader(format).deserializeAbstractResultAccess(
                    new ByteArrayInputStream(write(ra, format)));
            assertTrue(format.name(), ResultAccessUtils.equals(ra, back));
        }
    }

    @Test
    public void languageRegionsRoundTrip() throws IOException {
        AbstractResultAccess ra = readAra();
        // The first sentence of the fixture text is 27 chars and the second runs from 28 to 49, so
        // the two regions split the text by sentence; the second wraps ResultAccessUtils.copy(ra)
        // rather than ra itself.
        LanguageRegionResultAccess[] regions = {
            new LanguageRegionResultAccess(0, 27, LanguageCode.ENGLISH, ra),
            new LanguageRegionResultAccess(28, 49, LanguageCode.SPANISH, ResultAccessUtils.copy(ra)),
        };
        for (ResultAccessSerializedFormat format : ResultAccessSerializedFormat.values()) {
            LanguageRegionResultAccess[] back = reader(format).deserializeLanguageRegionResultAccessArray(
                    new ByteArrayInputStream(write(regions, format)));
            // Regions must come back in the same number and order, with matching offsets, language
            // and wrapped result.
            assertEquals(regions.length, back.length);
            for (int i = 0; i < regions.length; i++) {
                assertEquals(regions[i].getStart(), back[i].getStart());
                assertEquals(regions[i].getEnd(), back[i].getEnd());
                assertEquals(regions[i].getLanguage(), back[i].getLanguage());
                assertTrue(format.name(), ResultAccessUtils.equals(regions[i].getResultAccess(), back[i].getResultAccess()));
            }
        }
    }

    /**
     * Both forms describe "Barack Obama visited Paris. Obama spoke in Paris.": two sentences, two
     * chains of two mentions each.
     */
    private static void assertDocument(AnnotatedText text) {
        assertEquals("Barack Obama visited Paris. Obama spoke in Paris.", text.getData());
        // Ten tokens: four words and a period in each sentence.
        assertEquals(10, text.getTokens().size());
        // Token 2 is the verb of the first sentence, and its first analysis must carry the lemma
        // visit.
        assertEquals("visit", text.getTokens().get(2).getAnalyses().get(0).getLemma());
        assertEquals(2, text.getSentences().size());
        List<Integer> chains = new ArrayList<>();
        for (EntityMention mention : text.getEntityMentions()) {
            chains.add(mention.getCoreferenceChainId());
        }
        // Mentions in text order are full name, first city, short name, second city; equal ids
        // mean one chain, so mentions 0 and 2 share a chain and 1 and 3 share another.
        assertEquals(Arrays.asList(0, 1, 0, 1), chains);
    }

    @Test
    public void readsAnnotatedDataModelJson() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("adm.json")) {
            assertDocument(JsonUtils.deserializeAnnotations(in));
        }
    }

    @Test
    public void readsResultAccessJson() throws IOException {
        // The same result access, written as JSON on its own and as a one-region array spanning
        // all 49 chars, must parse to the same document both times.
        byte[] single = write(readAra(), ResultAccessSerializedFormat.JSON);
        assertDocument(JsonUtils.deserializeAnnotations(new ByteArrayInputStream(single)));

        LanguageRegionResultAccess[] regions = {new LanguageRegionResultAccess(0, 49, LanguageCode.ENGLISH, readAra())};
        byte[] array = write(regions, ResultAccessSerializedFormat.JSON);
        assertDocument(JsonUtils.deserializeAnnotations(new ByteArrayInputStream(array)));
    }

    @Test(expected = RosetteRuntimeException.class)
    public void refusesOtherStreams() throws IOException {
        // A JSON array of numbers is neither accepted form, so reading it must throw
        // RosetteRuntimeException.
        JsonUtils.deserializeAnnotations(new ByteArrayInputStream("[1, 2, 3]".getBytes(StandardCharsets.UTF_8)));
    }
}
