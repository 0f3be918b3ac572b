/*
 * Exercises a full EntityResolver on data folders inside a temporary directory: annotating
 * documents, looking up entities by exact and fuzzy name, reading mentions, types and labels, and
 * steering links with overrides and a cherry-pick list. start builds a resolver with the default
 * configuration. startWithFile sets a system property to a temporary file only while a resolver
 * starts. Tests that reopen a data folder shut the first resolver down before starting the next
 * one, and they expect ids stored by the first run to still be there.
 */
package com.dorrolia.rosette.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.EntityMention;
import com.dorrolia.rosette.dm.ResolvedEntity;
import com.dorrolia.rosette.res.internal.utils.JsonUtils;
import com.dorrolia.util.LanguageCode;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resolver's jobs as a caller uses them, on the documents under docs/, with the default
 * configuration.
 */
public class EntityResolverJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The append flag goes straight to setAppendMode; the tests that reopen a data folder pass
     * true through startWithFile.
     */
    private static EntityResolver start(File data, boolean append) throws Exception {
        return Resolvers.resolver(EntityResolver.Builder.newBuilder(data)
                .addDefaultConfiguration().setAppendMode(append));
    }

    /**
     * Returns the resolved document's entity ids keyed by mention text, which is how the lookups
     * below use the map.
     */
    private static Map<String, String> resolve(EntityResolver resolver, String name) throws Exception {
        return Resolvers.entityIds(resolver.resolve(Resolvers.document(name)));
    }

    private static AnnotatedText text(String name) throws Exception {
        try (InputStream in = new FileInputStream(Resolvers.resource("docs/" + name + ".json"))) {
            return JsonUtils.deserializeAnnotations(in);
        }
    }

    /** Starts a resolver on data with the given system property set to a file of the given lines. */
    private EntityResolver startWithFile(File data, String property, String... lines) throws Exception {
        // Each call makes a new file, written as UTF-8 with one given line per line.
        File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        // The property is cleared in finally even if start throws, so a failed start leaves no
        // path set for later tests; it only needs to be set while the resolver starts.
        System.setProperty(property, file.getPath());
        try {
            return start(data, true);
        } finally {
            System.clearProperty(property);
        }
    }

    @Test
    public void annotateAddsResolvedEntitiesAndUsesOrMakesDocId() throws Exception {
        EntityResolver resolver = start(tmp.newFolder("data"), false);
        try {
            // The input metadata carries a caller-chosen doc id and a process date, and the output
            // must keep that id.
            AnnotatedText input = new AnnotatedText.Builder(text("t01"))
                    .documentMetadata(EntityResolver.DOC_ID_KEY, "doc-a")
                    .documentMetadata(EntityResolver.PROCESS_DATE_KEY, "20240131").build();
            AnnotatedText output = resolver.annotate(input);
            assertEquals(Collections.singletonList("doc-a"), output.getDocumentMetadata().get(EntityResolver.DOC_ID_KEY));
            List<ResolvedEntity> resolved = output.getResolvedEntities();
            // There must be four resolved entities, one per input mention in order, each with that
            // mention's offsets, a chain id equal to its index, a confidence between 0 and 1, and
            // a type that can be derived from its entity id.
            assertEquals(4, resolved.size());
            for (int i = 0; i < resolved.size(); i++) {
                EntityMention head = input.getEntityMentions().get(i);
                ResolvedEntity entity = resolved.get(i);
                assertEquals(head.getStartOffset(), entity.getStartOffset());
                assertEquals(head.getEndOffset(), entity.getEndOffset());
                assertEquals(Integer.valueOf(i), entity.getCoreferenceChainId());
                assertTrue(entity.getConfidence() >= 0 && entity.getConfidence() <= 1);
                assertEquals(head.getEntityType(), resolver.deriveEntityType(entity.getEntityId()));
            }
            // The stored mention of the first entity must carry the caller's doc id.
            String smith = resolved.get(0).getEntityId();
            assertEquals("doc-a", resolver.findMentions(smith).get(0).getDocId());

            // When the metadata has no doc id, the resolver makes one that starts with
            // res-document-.
            List<String> madeUp = resolver.annotate(text("t02")).getDocumentMetadata().get(EntityResolver.DOC_ID_KEY);
            assertEquals(1, madeUp.size());
            assertTrue(madeUp.get(0).startsWith("res-document-"));

            // A process date written with dashes must be refused with IllegalArgumentException,
            // while the eight-digit form above is accepted.
            try {
                resolver.annotate(new AnnotatedText.Builder(text("t09"))
                        .documentMetadata(EntityResolver.PROCESS_DATE_KEY, "2024-01-31").build());
                fail();
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            // shutdown sits in finally so each resolver is shut down even when an assertion fails.
            resolver.shutdown();
        }
    }

    @Test
    public void findEntitiesByExactLongestMentionAndFuzzyMatchByVariant() throws Exception {
        EntityResolver resolver = start(tmp.newFolder("data"), false);
        try {
            Map<String, String> ids = resolve(resolver, "t01");
            resolve(resolver, "t03");
            String jones = ids.get("Mary Jones");
            // findEntities matches only the whole name: the full person name finds one id, and the
            // surname alone finds nothing.
            assertEquals(Collections.singletonList(jones), resolver.findEntities("Mary Jones"));
            assertEquals(Collections.emptyList(), resolver.findEntities("Jones"));
            assertEquals(Collections.singletonList(ids.get("Acme Corporation")), resolver.findEntities("Acme Corporation"));

            // Fuzzy matching finds the person from a one-letter misspelling, both with the default
            // threshold and with 0.6; it finds the organization from a shortened name when
            // restricted to ORGANIZATION; an unrelated name finds nothing.
            assertTrue(resolver.fuzzyMatchEntities("Mary Jonas").contains(jones));
            assertTrue(resolver.fuzzyMatchEntities("Mary Jonas", 0.6).contains(jones));
            assertTrue(resolver.fuzzyMatchEntities("Acme Corp", "ORGANIZATION", 0.6).contains(ids.get("Acme Corporation")));
            assertTrue(resolver.fuzzyMatchEntities("Peter Parker").isEmpty());
        } finally {
            resolver.shutdown();
        }
    }

    @Test
    public void findMentionsTypeAndLabelsOfAResolvedEntity() throws Exception {
        EntityResolver resolver = start(tmp.newFolder("data"), false);
        try {
            String jones = resolve(resolver, "t01").get("Mary Jones");
            // The same person resolved in t03 must get the same id, which gives the entity two
            // mentions.
            assertEquals(jones, resolve(resolver, "t03").get("Mary Jones"));

            List<MentionSpan> mentions = resolver.findMentions(jones);
            assertEquals(2, mentions.size());
            for (MentionSpan mention : mentions) {
                assertEquals("Mary Jones", mention.getSurfaceForm());
                // The ten-char name starts at char 37 in t01 and at 0 in t03, so its end offset is
                // start plus 10.
                int start = mention.getDocId().equals("t01") ? 37 : 0;
                assertEquals(start, mention.getStart());
                assertEquals(start + 10, mention.getEnd());
            }

            assertEquals("PERSON", resolver.deriveEntityType(jones));
            try {
                // An id the resolver never produced must raise UnknownEntityException.
                resolver.deriveEntityType("999-PERSON");
                fail();
            } catch (UnknownEntityException expected) {
            }
            // A label is the surface form, a hash sign and the id, and English is the only
            // language that has one.
            assertEquals("Mary Jones#" + jones, resolver.deriveLabel(jones));
            assertEquals("Mary Jones#" + jones, resolver.deriveLabel(jones, LanguageCode.ENGLISH));
            assertEquals(ImmutableMap.of(LanguageCode.ENGLISH, "Mary Jones#" + jones), resolver.deriveAllLabels(jones));
        } finally {
            resolver.shutdown();
        }
    }

    @Test
    public void overridesForceAMentionToAnEntityUntilRemovedAndLoadFromAFile() throws Exception {
        File data = tmp.newFolder("data");
        EntityResolver resolver = start(data, false);
        String smith;
        String jones;
        try {
            Map<String, String> ids = resolve(resolver, "t01");
            smith = ids.get("John Smith");
            jones = ids.get("Mary Jones");

            // Adding and then removing an override leaves the name's natural link in place; adding
            // it with and without a language and then calling removeOverrides for the name does
            // the same.
            resolver.addOverride("Mary Jones", smith);
            resolver.removeOverride("Mary Jones", smith);
            assertEquals(jones, resolve(resolver, "t03").get("Mary Jones"));
            resolver.addOverride("Mary Jones", smith);
            resolver.addOverride("Mary Jones", smith, LanguageCode.ENGLISH);
            resolver.removeOverrides("Mary Jones");
            assertEquals(jones, resolve(resolver, "t07").get("Mary Jones"));

            // An override on a name not seen before sends that mention to the given entity.
            resolver.addOverride("John Brown", smith);
            assertEquals(smith, resolve(resolver, "t04").get("John Brown"));
        } finally {
            resolver.shutdown();
        }

        // A second resolver on the same data loads a tab-separated override line of name, entity
        // id and language, and the variant spelling in t06 then resolves to the stored person.
        resolver = startWithFile(data, "res.overrides_filter_path", "Maria Jones\t" + jones + "\tENGLISH");
        try {
            assertEquals(jones, resolve(resolver, "t06").get("Maria Jones"));
        } finally {
            resolver.shutdown();
        }

        // A line with only a name is refused, and the exception message quotes the bad line.
        try {
            startWithFile(tmp.newFolder("other"), "res.overrides_filter_path", "Mary Jones").shutdown();
            fail();
        } catch (RosetteRuntimeException expected) {
            assertEquals("Bad overrides input: Mary Jones", expected.getMessage());
        }
    }

    @Test
    public void cherryPickLinksOnlyToListedEntities() throws Exception {
        File data = tmp.newFolder("data");
        EntityResolver resolver = start(data, false);
        Map<String, String> first;
        try {
            first = resolve(resolver, "t01");
            // With no filter, the city in t02 links to the entity created from t01.
            assertEquals(first.get("Boston"), resolve(resolver, "t02").get("Boston"));
        } finally {
            resolver.shutdown();
        }

        // The cherry-pick file lists only the first person's id, so on reopening that person still
        // links while the city gets a different id.
        resolver = startWithFile(data, "res.cherry_pick_filter_path", first.get("John Smith"));
        try {
            Map<String, String> ids = resolve(resolver, "t09");
            assertEquals(first.get("John Smith"), ids.get("John Smith"));
            assertNotEquals(first.get("Boston"), ids.get("Boston"));
        } finally {
            resolver.shutdown();
        }
    }
}
