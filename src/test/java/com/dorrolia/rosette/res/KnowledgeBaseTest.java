/*
 * Seeds one person, Q1, into a knowledge base on disk through a linking-only resolver, then opens
 * that base in other ways and checks what links to it. seedJohnSmith specifies the entity with one
 * alias and seeds its mention from t01, committing before it hands back the resolver, which the
 * caller must shut down. The tests read the Lucene index directly to count documents and, through
 * reflection, a reader's reference count, to show what linking leaves behind. Layouts covered are
 * a single directory, a tree of named indexes and a Wikidata root split into entity and English
 * mention folders.
 */
package com.dorrolia.rosette.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.RESService;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneManager;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Seeding a knowledge base, then linking against it. */
public class KnowledgeBaseTest {

    private static final MentionSpan JOHN_SMITH = new MentionSpan("t01", 0, 10, "John Smith");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts a resolver that writes John Smith (Q1) into a new knowledge base: his entity into
     * entityDir (as "kb"), his mention in t01 into indocDir (as "kb-indoc", or "kb" when the same).
     */
    private static EntityResolver seedJohnSmith(File entityDir, File indocDir) throws Exception {
        EntityResolver.Builder builder = EntityResolver.Builder.newLinkingOnlyBuilder()
                .addDefaultConfiguration().addSeededIndex("kb", entityDir, IndexOpenMode.WRITE);
        // When both directories are the same, the mention goes into the "kb" index itself and no
        // second index is added.
        String indocKb = "kb";
        if (!indocDir.equals(entityDir)) {
            indocKb = "kb-indoc";
            builder.addSeededIndex(indocKb, indocDir, IndexOpenMode.WRITE);
        }
        EntityResolver resolver = Resolvers.resolver(builder);
        try {
            Map<String, Map<AliasSource, AliasMeta>> aliases = Collections.singletonMap("Smith",
                    Collections.singletonMap(AliasSource.EN_REDIRECT, new AliasMeta(AliasMeta.Quality.HIGH, 0.9f)));
            resolver.specifyEntity("kb", new EntitySpec("Q1", "PERSON", "mayor of Boston city budget",
                    Collections.<String>emptyList(), aliases));
            resolver.seed(indocKb, "Q1", Resolvers.document("t01"), JOHN_SMITH, true);
            // The first test below finds these seeds with this same resolver, right after this
            // commit.
            resolver.commitSeeds();
        } catch (Exception | Error e) {
            resolver.shutdown();
            throw e;
        }
        return resolver;
    }

    private static int numDocs(File seededIndexRoot) throws Exception {
        // The Lucene index sits in a folder under the seeded root that LuceneHelpers locates;
        // numDocs counts live documents only, and try-with-resources closes the reader.
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(LuceneHelpers.getLuceneIndex(seededIndexRoot)))) {
            return reader.numDocs();
        }
    }

    /** The references held now to the reader of the resolver's first writable index. */
    private static int readerReferences(EntityResolver resolver) throws Exception {
        // The resolver keeps its service and Lucene manager in private fields, so both are read by
        // reflection; renaming either field breaks this helper.
        Field service = EntityResolver.class.getDeclaredField("serviceInstance");
        service.setAccessible(true);
        Field lucene = RESService.class.getDeclaredField("luceneManager");
        lucene.setAccessible(true);
        RESSearcherManager manager = ((LuceneManager) lucene.get(service.get(resolver))).getSearcherManager();
        RESSearcherManager.Searchers searchers = manager.acquire();
        try {
            // Less the one taken here.
            return searchers.getIndocSearcher().getIndexReader().getContext().children().get(0).reader().getRefCount() - 1;
        } finally {
            // Releasing in finally keeps the helper itself from leaving the count one higher than
            // it found it.
            manager.release(searchers);
        }
    }

    /** Resolves t09 (John Smith and Boston) and t03 (Mary Jones, Acme Corporation and Chicago). */
    private static void assertLinksOnlyJohnSmith(EntityResolver.Builder builder) throws Exception {
        EntityResolver resolver = Resolvers.resolver(builder.addDefaultConfiguration());
        try {
            assertEquals("Q1", Resolvers.entityIds(resolver.resolve(Resolvers.document("t09"))).get("John Smith"));
            Map<String, String> unknown = Resolvers.entityIds(resolver.resolve(Resolvers.document("t03")));
            // A linking-only resolver gives Mary Jones, who matches nothing in the knowledge base,
            // no result under her surface form.
            assertFalse(unknown.containsKey("Mary Jones"));
        } finally {
            resolver.shutdown();
        }
    }

    @Test
    public void seedsEntitiesAndMentionsIntoAKnowledgeBase() throws Exception {
        File kb = tmp.newFolder("kb");
        EntityResolver resolver = seedJohnSmith(kb, kb);
        try {
            // Committed seeds are seen at once; this resolver links without writing, and releases
            // the knowledge base's reader when done.
            int references = readerReferences(resolver);
            assertEquals("Q1", Resolvers.entityIds(resolver.resolve(Resolvers.document("t09"))).get("John Smith"));
            // An unchanged count shows resolve released every reader reference it acquired.
            assertEquals(references, readerReferences(resolver));
            try {
                // Offsets 5 to 10 cover only "Smith" inside the 0 to 10 John Smith chain, which is
                // no mention of its own, so the seed is refused.
                resolver.seed("kb", "Q1", Resolvers.document("t01"), new MentionSpan("t01", 5, 10, "Smith"), false);
                fail("a span that is no mention was seeded");
            } catch (RosetteRuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("mention not found"));
            }
            try {
                resolver.seed("nokb", "Q1", Resolvers.document("t01"), JOHN_SMITH, false);
                fail("seeded into an unknown knowledge base");
            } catch (UnknownSeededIndexIdentifierException expected) {
            }
            try {
                // Q2 was never passed to specifyEntity, so seeding a mention for it fails.
                resolver.seed("kb", "Q2", Resolvers.document("t03"), new MentionSpan("t03", 0, 10, "Mary Jones"), true);
                fail("seeded an entity that was never specified");
            } catch (UnknownEntityException expected) {
            }
            try {
                resolver.specifyEntity("nokb", new EntitySpec("Q2", "PERSON", null, null, null));
                fail("specified an entity in an unknown knowledge base");
            } catch (UnknownSeededIndexIdentifierException expected) {
            }
        } finally {
            resolver.shutdown();
        }
        // The count stays at the two documents written by seedJohnSmith; none of the refused calls
        // added any.
        assertEquals(2, numDocs(kb));
    }

    @Test
    public void linkingOnlyResolverLinksToTheSeededEntityWithoutWriting() throws Exception {
        File kb = tmp.newFolder("kb");
        // The seeding resolver is shut down before the same directory is opened again for reading.
        seedJohnSmith(kb, kb).shutdown();
        assertLinksOnlyJohnSmith(EntityResolver.Builder.newLinkingOnlyBuilder()
                .addSeededIndex("kb", kb, IndexOpenMode.READ));
        // Still two documents: linking against an index opened in READ mode wrote nothing to it.
        assertEquals(2, numDocs(kb));

        // A tree holds one index per subdirectory: <tree>/<name>/index.
        File tree = tmp.newFolder("tree");
        seedJohnSmith(new File(tree, "kb"), new File(tree, "kb")).shutdown();
        // addSeededIndexTree takes the tree root, not the "kb" folder inside it.
        assertLinksOnlyJohnSmith(EntityResolver.Builder.newLinkingOnlyBuilder().addSeededIndexTree("kb", tree));

        // Wikidata keeps entities in <root>/entity and English mentions in <root>/indoc_en.
        File wikidata = tmp.newFolder("wikidata");
        seedJohnSmith(new File(wikidata, "entity"), new File(wikidata, "indoc_en")).shutdown();
        // Only English is requested, matching the indoc_en folder seeded above.
        assertLinksOnlyJohnSmith(EntityResolver.Builder.newLinkingOnlyBuilder()
                .configureWikidata(wikidata, EnumSet.of(SupportedWikiLanguage.ENGLISH)));
    }

    @Test
    public void readWriteResolverLinksToTheSeededEntityFirstAndCreatesTheRest() throws Exception {
        File kb = tmp.newFolder("kb");
        seedJohnSmith(kb, kb).shutdown();
        EntityResolver resolver = Resolvers.resolver(EntityResolver.Builder.newBuilder(tmp.newFolder("data"))
                .addSeededIndex("kb", kb, IndexOpenMode.READ).addDefaultConfiguration());
        try {
            Map<String, String> first = Resolvers.entityIds(resolver.resolve(Resolvers.document("t01")));
            Map<String, String> second = Resolvers.entityIds(resolver.resolve(Resolvers.document("t03")));
            assertEquals("Q1", first.get("John Smith"));
            // Entities created in the data folder get IDs of a number then the type, such as
            // "1-PERSON", while the seeded one keeps "Q1".
            assertTrue(first.get("Mary Jones"), first.get("Mary Jones").matches("\\d+-PERSON"));
            // Mary Jones in t03 joins the entity created for her in t01, so created entities are
            // linked to as well.
            assertEquals(first.get("Mary Jones"), second.get("Mary Jones"));
        } finally {
            resolver.shutdown();
        }
    }
}
