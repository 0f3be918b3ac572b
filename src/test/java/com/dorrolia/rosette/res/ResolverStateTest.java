/*
 * Drives one resolver per test through documents stamped with process dates, then removes state by
 * count, by age or up to a date, and checks what can still be found or linked. Helpers build
 * January 2020 dates in GMT and write a seeded index's metadata file, so version checks run
 * without a real index. Other tests read versions and the per-document chain limit, which is set
 * by system property and restored afterwards. The last test checks the counters shutdown writes
 * and append mode resumes.
 */
package com.dorrolia.rosette.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.RESService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pruning, versions and limits, shutdown and append mode. */
public class ResolverStateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Date day(int dayOfJanuary) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // clear() zeroes the seconds and milliseconds that set leaves alone, so each day maps to
        // one exact instant; month 0 is January.
        cal.clear();
        cal.set(2020, 0, dayOfJanuary, 12, 0);
        return cal.getTime();
    }

    private static RESInputDocument document(String name, int dayOfJanuary) throws Exception {
        RESInputDocument document = Resolvers.document(name);
        // Pruning by date below goes by this process date rather than by when resolve ran.
        document.setProcessDate(day(dayOfJanuary));
        return document;
    }

    private static File metadata(File root, String version) throws Exception {
        root.mkdirs();
        // The file holds a single "seeded-index-version: " line, which getSeededIndexVersion reads
        // back.
        Files.write(new File(root, "index-metadata.txt").toPath(),
                ("seeded-index-version: " + version + "\n").getBytes(StandardCharsets.UTF_8));
        return root;
    }

    @Test
    public void pruningRemovesOlderEvidenceAndCountsIt() throws Exception {
        EntityResolver resolver = Resolvers.resolver(
                EntityResolver.Builder.newBuilder(tmp.newFolder()).addDefaultConfiguration());
        try {
            // 4, 2 and 3 chains: indocs 1-4 on 1 January, 5-6 on 11 January, 7-9 on 21 January.
            Map<String, String> first = Resolvers.entityIds(resolver.resolve(document("t01", 1)));
            resolver.resolve(document("t02", 11));
            resolver.resolve(document("t03", 21));
            String smith = first.get("John Smith");
            String jones = first.get("Mary Jones");

            // Nine indocs are held (4 + 2 + 3) and the cap is 7, so 9 − 7 = 2 are removed.
            assertEquals(2, resolver.limitStateSize(7));
            // Up to 6 January: the rest of t01.
            resolver.limitState(day(21), 15);
            // John Smith survives because t02 still holds evidence of him.
            assertEquals(Collections.singletonList(smith), resolver.findEntities("John Smith"));
            // t02, the last evidence of John Smith and Boston; Mary Jones keeps t03.
            assertEquals(2, resolver.limitStateSize(day(11)));
            // With t02 gone he has no evidence left, so lookup by name, by mentions and by fuzzy
            // match all come back empty.
            assertEquals(Collections.emptyList(), resolver.findEntities("John Smith"));
            assertEquals(Collections.emptyList(), resolver.findMentions(smith));
            assertEquals(Collections.emptyList(), resolver.fuzzyMatchEntities("John Smith"));
            assertEquals(Collections.singletonList(jones), resolver.findEntities("Mary Jones"));

            Map<String, String> next = Resolvers.entityIds(resolver.resolve(document("t09", 22)));
            // The new John Smith and Boston start new entities, as the old ones no longer exist to
            // link to.
            assertNotEquals(smith, next.get("John Smith"));
            assertNotEquals(first.get("Boston"), next.get("Boston"));
            // Mary Jones still links to her old ID through the evidence t03 keeps.
            assertEquals(jones, Resolvers.entityIds(resolver.resolve(document("t07", 22))).get("Mary Jones"));
            // t03, t09 and t07.
            assertEquals(8, resolver.limitStateSize(0));
        } finally {
            resolver.shutdown();
        }
    }

    @Test
    public void pruningWithPersistAllKeepsIndocsAsNonEvidence() throws Exception {
        EntityResolver resolver = Resolvers.resolver(EntityResolver.Builder.newBuilder(tmp.newFolder())
                .addDefaultConfiguration().setPersistAll(true));
        try {
            String smith = Resolvers.entityIds(resolver.resolve(document("t01", 1))).get("John Smith");
            resolver.resolve(document("t03", 21));

            // With persistAll the four t01 indocs, dated 1 January, are still counted as pruned
            // against the 11 January cutoff.
            assertEquals(4, resolver.limitStateSize(day(11)));
            // Yet his mention stays findable: the pruned indocs are kept, only no longer as
            // evidence.
            assertEquals(1, resolver.findMentions(smith).size());
            // They are not linked to, so t09's John Smith gets a new ID.
            assertNotEquals(smith, Resolvers.entityIds(resolver.resolve(document("t09", 22))).get("John Smith"));
            // Indocs pruned once are not counted again, and t03 and t09 are newer than the cutoff.
            assertEquals(0, resolver.limitStateSize(day(11)));
        } finally {
            resolver.shutdown();
        }
    }

    @Test
    public void versionsAndChainLimit() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = EntityResolver.class.getResourceAsStream("res.properties")) {
            properties.load(in);
        }
        // getVersion must match the version key of res.properties packaged beside EntityResolver.
        assertEquals(properties.getProperty("version"), EntityResolver.getVersion());

        File current = metadata(tmp.newFolder("kb"), "wikidata-seeded-index-9");
        File older = metadata(tmp.newFolder("old"), "wikidata-seeded-index-8");
        assertEquals("wikidata-seeded-index-8", EntityResolver.getSeededIndexVersion(older));
        // The index stamped 8 is refused as soon as it is added, and the message names the version
        // found; the one stamped 9 is accepted further down.
        try {
            EntityResolver.Builder.newBuilder(tmp.newFolder()).addSeededIndex("old", older, IndexOpenMode.READ);
            fail("seeded index of another version accepted");
        } catch (RosetteRuntimeException expected) {
            assertTrue(expected.getMessage().contains("wikidata-seeded-index-8"));
        }
        // With this property set to "false" the same call succeeds; clearing it in finally keeps
        // the check on for later tests.
        System.setProperty("res.check_seeded_index_version", "false");
        try {
            EntityResolver.Builder.newBuilder(tmp.newFolder()).addSeededIndex("old", older, IndexOpenMode.READ);
        } finally {
            System.clearProperty("res.check_seeded_index_version");
        }

        // The chain limit is a static RESService field that keeps its value after the property is
        // cleared, so it is saved here and restored by reflection in finally.
        Field max = RESService.class.getDeclaredField("maxIndocChains");
        max.setAccessible(true);
        int before = EntityResolver.getMaxIndocChains();
        System.setProperty("res.max.indoc.per.doc", "3");
        EntityResolver resolver = null;
        try {
            resolver = Resolvers.resolver(EntityResolver.Builder.newBuilder(tmp.newFolder())
                    .addDefaultConfiguration().addSeededIndex("kb", current, IndexOpenMode.WRITE));
            assertEquals("wikidata-seeded-index-9", resolver.getSeededIndexVersion("kb"));
            // The limit read from res.max.indoc.per.doc is in force once the resolver is built.
            assertEquals(3, EntityResolver.getMaxIndocChains());
            // t03 has three chains, exactly the limit, so it is still accepted.
            assertEquals(3, resolver.resolve(Resolvers.document("t03")).getResults().size());
            try {
                // The limit is checked while the document is loaded, before resolve is ever
                // called.
                Resolvers.document("t01"); // 4 chains
                fail("document with more chains than the limit accepted");
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("too many indoc chains"));
            }
        } finally {
            System.clearProperty("res.max.indoc.per.doc");
            max.setInt(null, before);
            if (resolver != null) {
                resolver.shutdown();
            }
        }
    }

    @Test
    public void shutdownWritesCountersThatAppendModeContinues() throws Exception {
        File data = tmp.newFolder("data");
        EntityResolver resolver = Resolvers.resolver(
                EntityResolver.Builder.newBuilder(data).addDefaultConfiguration());
        Map<String, String> first;
        try {
            first = Resolvers.entityIds(resolver.resolve(Resolvers.document("t01")));
        } finally {
            resolver.shutdown();
        }
        // Created IDs number each type from 1: Boston is the first location.
        assertEquals("1-LOCATION", first.get("Boston"));
        // Shutdown writes the counters to res-metadata.json, under "data".
        JsonNode counters = new ObjectMapper().readTree(new File(data, "res-metadata.json")).get("data");
        // t01 gave four indocs, two persons and one location.
        assertEquals(4, counters.get("indoc-counter").asInt());
        assertEquals(2, counters.get("PERSON").asInt());
        assertEquals(1, counters.get("LOCATION").asInt());

        resolver = Resolvers.resolver(EntityResolver.Builder.newBuilder(data)
                .addDefaultConfiguration().setAppendMode(true));
        try {
            Map<String, String> second = Resolvers.entityIds(resolver.resolve(Resolvers.document("t04")));
            // Append mode reads the counters back, so the next person is 3 after two, and the next
            // location 2 after one.
            assertEquals("3-PERSON", second.get("John Brown"));
            assertEquals("2-LOCATION", second.get("Kansas"));
            // Acme Corporation, known from t01, keeps its ID rather than taking a new one.
            assertEquals(first.get("Acme Corporation"), second.get("Acme Corporation"));
        } finally {
            resolver.shutdown();
        }
    }
}
