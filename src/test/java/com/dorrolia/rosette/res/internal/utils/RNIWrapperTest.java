/*
 * Builds a small in-memory Lucene index once for the class from t01's head mentions, then queries
 * it with person names through RNIWrapper. The static searcher is shared by both tests, and
 * RESRNISearcher.shutdown runs after all of them.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rni.index.internal.RESRNIHelper;
import com.dorrolia.rni.index.internal.RESRNISearcher;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.Resolvers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.LuceneManager;
import com.dorrolia.rosette.res.internal.lucene.RESSimilarity;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.rosette.res.internal.model.ScoredDocument;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The names of a document, indexed by RESRNIHelper, are searched through RNIWrapper (first and
 * second pass).
 */
public class RNIWrapperTest {
    private static IndexSearcher searcher;

    @BeforeClass
    public static void indexNames() throws Exception {
        RESDocument document = RESDocument.create(Resolvers.document("t01"));
        Directory directory = new RAMDirectory();
        RESRNIHelper helper = new RESRNIHelper();
        // Try-with-resources closes, and so commits, the writer before DirectoryReader opens the
        // directory; without this the reader would see no documents.
        try (IndexWriter writer = new IndexWriter(directory, LuceneManager.getDefaultIndexWriterConfig())) {
            for (Mention mention : document.getTextWrapper().headMentions()) {
                LuceneIndoc indoc = new LuceneIndoc("t01", mention.getIndocChainId());
                // CROSSDOC_ID holds the normalized mention text so a hit can be traced back to its
                // name, as findsVariantSpelling does.
                indoc.add(LuceneIndocField.CROSSDOC_ID, mention.getNormalizedText());
                helper.addRNIFields(indoc, mention, document);
                writer.addDocument(indoc.getDocument());
            }
        }
        searcher = new IndexSearcher(DirectoryReader.open(directory));
        // Scores use RESSimilarity built with false.
        searcher.setSimilarity(new RESSimilarity(false));
    }

    @AfterClass
    public static void shutdown() {
        RESRNISearcher.shutdown();
    }

    private static List<ScoredDocument> search(String name, double threshold) {
        // A new wrapper per search, with the test's threshold as the last constructor argument.
        RNIWrapper rni = new RNIWrapper(10, 100, 1000, 0.0, threshold);
        return Lists.newArrayList(rni.runRNI(rni.buildNameQuery(RESRNIHelper.buildName(
                NameBuilder.data(name).entityType(EntityUtils.parseEntityTypeForRNI("PERSON")))), null, searcher));
    }

    @Test
    public void findsVariantSpelling() {
        List<ScoredDocument> found = search("Jon Smith", 0.75);
        // The variant spelling must match exactly one indexed name, John Smith's head mention,
        // with a score above the 0.75 threshold.
        assertEquals(1, found.size());
        assertEquals("John Smith", found.get(0).getDocument().get(LuceneIndocField.CROSSDOC_ID.getFieldName()));
        assertTrue(found.get(0).getScore() > 0.75);
    }

    @Test
    public void doesNotFindUnrelatedName() {
        // At the same threshold an unrelated person name matches nothing.
        assertEquals(0, search("Peter Brown", 0.75).size());
    }
}
