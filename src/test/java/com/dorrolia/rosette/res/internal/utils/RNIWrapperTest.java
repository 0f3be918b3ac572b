package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rni.index.internal.RESRNIHelper;
import com.dorrolia.rni.index.internal.RESRNISearcher;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.RESInputDocument;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.LuceneManager;
import com.dorrolia.rosette.res.internal.lucene.RESSimilarity;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.rosette.res.internal.model.ScoredDocument;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Names indexed by RESRNIHelper are searched through RNIWrapper (first and second pass).
 */
public class RNIWrapperTest {
    private static final String TEXT = "John Smith met Mary Jones in Boston.";
    private static IndexSearcher searcher;

    @BeforeClass
    public static void indexNames() throws Exception {
        if (System.getProperty("bt.root") == null) {
            System.setProperty("bt.root", Files.createTempDirectory("bt-root").toString());
        }
        RESDocument document = RESDocument.create(new RESInputDocument("d1",
                JsonUtils.deserializeAnnotations(new ByteArrayInputStream(annotations().getBytes(StandardCharsets.UTF_8)))));
        Directory directory = new RAMDirectory();
        RESRNIHelper helper = new RESRNIHelper();
        try (IndexWriter writer = new IndexWriter(directory, LuceneManager.getDefaultIndexWriterConfig())) {
            for (Mention mention : EntityUtils.getMentions(document.getTextWrapper())) {
                LuceneIndoc indoc = new LuceneIndoc("d1", mention.getIndocChainId());
                indoc.add(LuceneIndocField.CROSSDOC_ID, mention.getNormalizedText());
                helper.addRNIFields(indoc, mention, document);
                writer.addDocument(indoc.getDocument());
            }
        }
        searcher = new IndexSearcher(DirectoryReader.open(directory));
        searcher.setSimilarity(new RESSimilarity(false));
    }

    @AfterClass
    public static void shutdown() {
        RESRNISearcher.shutdown();
    }

    /** The annotations of TEXT: its tokens and three mentions, in English. */
    private static String annotations() {
        StringBuilder tokens = new StringBuilder();
        Matcher token = Pattern.compile("\\w+|\\.").matcher(TEXT);
        while (token.find()) {
            tokens.append(tokens.length() > 0 ? "," : "").append(String.format(
                    "{\"text\":\"%s\",\"startOffset\":%d,\"endOffset\":%d,\"analyses\":[{\"lemma\":\"%1$s\"}]}",
                    token.group(), token.start(), token.end()));
        }
        StringBuilder mentions = new StringBuilder();
        String[][] names = {{"John Smith", "PERSON"}, {"Mary Jones", "PERSON"}, {"Boston", "LOCATION"}};
        for (int i = 0; i < names.length; i++) {
            int start = TEXT.indexOf(names[i][0]);
            mentions.append(i > 0 ? "," : "").append(String.format(
                    "{\"startOffset\":%d,\"endOffset\":%d,\"entityType\":\"%s\",\"coreferenceChainId\":%d}",
                    start, start + names[i][0].length(), names[i][1], i));
        }
        return String.format("{\"data\":\"%s\",\"tokens\":[%s],\"sentences\":[{\"startOffset\":0,\"endOffset\":%d}],"
                + "\"entityMentions\":[%s],\"wholeTextLanguageDetection\":{\"detectionResults\":[{\"language\":\"eng\",\"script\":\"Latn\"}]}}",
                TEXT, tokens, TEXT.length(), mentions);
    }

    private static List<ScoredDocument> search(String name, double threshold) {
        RNIWrapper rni = new RNIWrapper(10, 100, 1000, 0.0, threshold);
        return Lists.newArrayList(rni.runRNI(rni.buildNameQuery(RESRNIHelper.buildName(
                NameBuilder.data(name).entityType(EntityUtils.parseEntityTypeForRNI("PERSON")))), null, searcher));
    }

    @Test
    public void findsVariantSpelling() {
        List<ScoredDocument> found = search("Jon Smith", 0.75);
        assertEquals(1, found.size());
        assertEquals("John Smith", found.get(0).getDocument().get(LuceneIndocField.CROSSDOC_ID.getFieldName()));
        assertTrue(found.get(0).getScore() > 0.75);
    }

    @Test
    public void doesNotFindUnrelatedName() {
        assertEquals(0, search("Peter Brown", 0.75).size());
    }
}
