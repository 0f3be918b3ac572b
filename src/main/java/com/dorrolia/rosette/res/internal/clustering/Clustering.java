/*
 * Static helpers that turn a ranking into a clustering decision and derive display labels for
 * entities from the index. populateResults converts scores to confidences and writes confidence
 * and cluster size onto the indoc. It then either reports the top cluster, starts a new cluster,
 * or merges into the top cluster. The label methods search the index for all documents of an
 * entity, group their longest mentions by language, and pick the most frequent mention, preferring
 * the longer one on ties.
 */
package com.dorrolia.rosette.res.internal.clustering;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.InsufficientDataException;
import com.dorrolia.rosette.res.MentionSpan;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.UnorderedDocumentCollector;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterManager;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.NewCluster;
import com.dorrolia.rosette.res.internal.model.ScoredCluster;
import com.dorrolia.util.LanguageCode;
import com.google.common.base.Function;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic code for clustering.
 */
public final class Clustering {

    private static final Logger LOG = LoggerFactory.getLogger(Clustering.class);

    /**
     * The confidence threshold at or above which documents are clustered together.
     */
    private static final double CONFIDENCE_THRESHOLD = Double.parseDouble(System
            .getProperty("res.confidence.threshold", "0.0"));

    static  {
        // The threshold comes from the res.confidence.threshold system property and is fixed when
        // the class loads.
        LOG.debug("CONFIDENCE_THRESHOLD: {}", CONFIDENCE_THRESHOLD);
    }

    private Clustering() {
    }

    public static Cluster populateResults(Iterable<ScoredCluster> rankedResults, QueuedDocument queuedDocument,
                                          ClusterManager manager, boolean updateIndex) {

        Indoc indoc = queuedDocument.getIndoc();
        // Confidences follow the order of rankedResults, so the first one belongs to the
        // top-ranked cluster.
        Iterable<Double> confidences = Confidence.compute(rankedResults);
        ScoredCluster bestCandidate = Iterables.getFirst(rankedResults, null);
        double confidence = Iterables.getFirst(confidences, -1.0);
        // Both fields are written onto the indoc before either branch below hands it to the
        // manager.
        indoc.add(LuceneIndocField.CONFIDENCE, Double.toString(confidence));
        indoc.add(LuceneIndocField.CLUSTER_SIZE, String.valueOf(bestCandidate.size()));
        MentionSpan mentionSpan = new MentionSpan(indoc.get(LuceneIndocField.DOC_ID),
                Integer.valueOf(indoc.get(LuceneIndocField.LONGEST_MENTION_START)),
                Integer.valueOf(indoc.get(LuceneIndocField.LONGEST_MENTION_END)),
                indoc.get(LuceneIndocField.LONGEST_MENTION));
        int chainId = Integer.valueOf(indoc.get(LuceneIndocField.INDOC_CHAIN_ID));
        // Without an index update the manager is left untouched, and the result reports the top
        // candidate together with its raw score.
        if (!updateIndex) {
            queuedDocument.setResult(bestCandidate, mentionSpan, chainId, confidence, bestCandidate.getScore());
            return bestCandidate;
        } else if (bestCandidate.equals(NewCluster.NEW_CLUSTER) || confidence < CONFIDENCE_THRESHOLD) {
            Cluster c = manager.newCluster(indoc);
            queuedDocument.setResult(c, mentionSpan, chainId, confidence);
            return c;
        } else {
            Cluster c = manager.merge(indoc, bestCandidate);
            queuedDocument.setResult(c, mentionSpan, chainId, confidence);
            return c;
        }
    }

    /**
     * With UNKNOWN, the mentions of every language are pooled before choosing. Otherwise the
     * search is restricted to one language and the first map value is used.
     */
    public static String deriveLabel(String entityId, LanguageCode languageCode, IndexSearcher searcher)
            throws InsufficientDataException {
        Map<LanguageCode, Multiset<String>> mentionsByLanguage = findLongestMentions(entityId, languageCode, searcher);
        Multiset<String> mentions;
        if (languageCode == LanguageCode.UNKNOWN) {
            mentions = HashMultiset.create();
            for (LanguageCode langCode : mentionsByLanguage.keySet()) {
                mentions.addAll(mentionsByLanguage.get(langCode));
            }
        } else {
            mentions = mentionsByLanguage.values().iterator().next();
        }
        return mostFrequentLongestMention(mentions);
    }

    /**
     * Returns one label per language found for the entity.
     */
    public static Map<LanguageCode, String> deriveAllLabels(String entityId, IndexSearcher searcher)
            throws InsufficientDataException {
        Map<LanguageCode, Multiset<String>> mentionsByLanguage =
                findLongestMentions(entityId, LanguageCode.UNKNOWN, searcher);
        return mostFrequentLongestMention(mentionsByLanguage);
    }

    /**
     * UNKNOWN after normalization adds no language clause, so every language is collected. No hits
     * throws InsufficientDataException, and an IOException a RosetteRuntimeException.
     */
    public static Map<LanguageCode, Multiset<String>> findLongestMentions(String entityId,
                                                        LanguageCode languageCode,
                                                        IndexSearcher searcher)
            throws InsufficientDataException {
        Map<LanguageCode, Multiset<String>> longestMentions = Maps.newHashMap();
        Query idQuery = new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(), entityId));
        Query q = idQuery;
        // Normalizing first means a non-standard code that maps to UNKNOWN also searches all
        // languages.
        languageCode = LanguageCode.normalizeNonStandard(languageCode);
        if (languageCode != LanguageCode.UNKNOWN) {
            String nameLanguage = languageCode.ISO639_3();
            BooleanQuery bq = new BooleanQuery();
            bq.add(idQuery, BooleanClause.Occur.MUST);
            bq.add(new TermQuery(new Term(LuceneIndocField.LANGUAGE.getFieldName(), nameLanguage)),
                    BooleanClause.Occur.MUST);
            q = bq;
        }
        try {
            UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
            searcher.search(q, collector);
            if (collector.getDocumentIds().isEmpty()) {
                throw new InsufficientDataException(
                        String.format("Unable to find mentions in the language: %s", languageCode));
            }
            // Loads only the two stored fields this method reads.
            Function<Integer, Document> transformer = LuceneHelpers.newIdToDocumentTransformer(
                    searcher.getIndexReader(), Sets.newHashSet(LuceneIndocField.LONGEST_MENTION.getFieldName(),
                    LuceneIndocField.LANGUAGE.getFieldName()));
            for (Document d : Iterables.transform(collector.getDocumentIds(), transformer)) {
                LanguageCode langCode = LanguageCode.lookupByISO639(
                        d.get(LuceneIndocField.LANGUAGE.getFieldName()));
                // Groups mentions by the language stored on each document. Repeats are counted,
                // which drives the frequency choice later.
                Multiset<String> mentions = longestMentions.get(langCode);
                if (mentions == null) {
                    mentions = HashMultiset.create();
                    longestMentions.put(langCode, mentions);
                }
                mentions.add(d.get(LuceneIndocField.LONGEST_MENTION.getFieldName()));
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error searching for longest mentions", e);
        }
        return longestMentions;
    }

    /**
     * Picks the mention with the highest count; on equal counts the longer mention wins. The first
     * mention always beats Integer.MIN_VALUE, so bestMention is set before any length comparison.
     * Example: Bob×2, Robert×2, R×1 gives Robert. An empty multiset returns null. Equal count and
     * equal length keep whichever one the iteration reached first.
     */
    private static String mostFrequentLongestMention(Multiset<String> longestMentions) {
        String bestMention = null;
        int bestCount = Integer.MIN_VALUE;
        for (String mention : longestMentions.elementSet()) {
            if (longestMentions.count(mention) > bestCount ||
                    (longestMentions.count(mention) == bestCount && mention.length() > bestMention.length())) {
                bestMention = mention;
                bestCount = longestMentions.count(mention);
            }
        }
        return bestMention;
    }

    /**
     * Applies the single-multiset choice to each language independently.
     */
    private static Map<LanguageCode, String> mostFrequentLongestMention(Map<LanguageCode, Multiset<String>> longestMentions) {
        Map<LanguageCode, String> result = Maps.newHashMap();
        for (LanguageCode langCode : longestMentions.keySet()) {
            String bestMention = mostFrequentLongestMention(longestMentions.get(langCode));
            result.put(langCode, bestMention);
        }
        return result;
    }
}
