/*
 * Turns a search of the indoc index into one scored feature for a candidate cluster, with a
 * configurable reduction and optional scaling by relevance. The query matches indocField of the
 * incoming indoc against featureField. The searcher carries the configured similarity, and hits
 * are filtered to the indoc's document language. convertScoresToFeatures keeps the
 * maxDocsToRetrieve highest scores and optionally caps each at 1.0. It then reduces them with the
 * supplied function and, when useRelevance is set, rescales by the share of the candidate's
 * same-language documents that were hit. A zero result becomes an "-is0" indicator feature.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.LuceneField;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.RESSimilarity;
import com.dorrolia.rosette.res.internal.lucene.UnorderedScoredDocumentCollector;
import com.dorrolia.rosette.res.internal.model.CandidateSearchFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TotalHitCountCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneSearchFeatureFunction extends CandidateSearchFeatureFunction {
    private static final Logger LOG = LoggerFactory.getLogger(LuceneSearchFeatureFunction.class);

    private final LuceneIndocField featureField;
    private final LuceneIndocField indocField;
    /**
     * Collapses the retained scores into one value; it receives only the top maxDocsToRetrieve,
     * possibly capped.
     */
    private final Function<Iterable<Float>, Double> reducer;
    /**
     * When true, the reduced score is multiplied by total hits over the candidate's document count
     * in the indoc's language.
     */
    private final boolean useRelevance;
    /**
     * Passed to Ordering.greatestOf, so it must not be negative; values above the hit count keep
     * every hit.
     */
    private final int maxDocsToRetrieve;
    private final boolean capScores;
    private final boolean analyzeQueryTerms;
    private final RESSimilarity.SimilarityName similarityName;

    LuceneSearchFeatureFunction(String identifier, LuceneIndocField featureField, LuceneIndocField indocField,
                                Function<Iterable<Float>, Double> reducer, boolean useRelevance, boolean capScores,
                                int maxDocsToRetrieve, boolean analyzeQueryTerms,
                                RESSimilarity.SimilarityName similarityName) {
        super(identifier);
        this.featureField = featureField;
        this.indocField = indocField;
        this.reducer = reducer;
        this.useRelevance = useRelevance;
        this.maxDocsToRetrieve = maxDocsToRetrieve;
        this.capScores = capScores;
        this.analyzeQueryTerms = analyzeQueryTerms;
        this.similarityName = similarityName;
    }

    LuceneSearchFeatureFunction(String identifier, LuceneIndocField featureField, Function<Iterable<Float>, Double> reducer,
            boolean useRelevance, boolean capScores, int maxDocsToRetrieve, boolean analyzeQueryTerms,
            RESSimilarity.SimilarityName similarityName) {
        this(identifier, featureField, featureField, reducer, useRelevance, capScores, maxDocsToRetrieve,
                analyzeQueryTerms, similarityName);
    }

    LuceneSearchFeatureFunction(String identifier, LuceneIndocField featureField, Function<Iterable<Float>, Double> reducer,
            boolean useRelevance, boolean capScores, int maxDocsToRetrieve, boolean analyzeQueryTerms) {
        this(identifier, featureField, reducer, useRelevance, capScores, maxDocsToRetrieve, analyzeQueryTerms, null);
    }

    /**
     * Shortest form: indocField equals featureField, query terms are analyzed and no similarity is
     * set.
     */
    LuceneSearchFeatureFunction(String identifier, LuceneIndocField featureField, Function<Iterable<Float>, Double> reducer,
                                boolean useRelevance, boolean capScores, int maxDocsToRetrieve) {
        this(identifier, featureField, reducer, useRelevance, capScores, maxDocsToRetrieve, true);
    }

    @Override
    protected LuceneField getLuceneField() {
        return LuceneIndocField.CROSSDOC_ID;
    }

    @Override
    protected IndexSearcher recreateSearcher(RESSearcherManager.Searchers searchers) {
        return LuceneHelpers.recreateSearcher(searchers.getIndocSearcher(), similarityName, featureField);
    }

    @Override
    protected Query createQuery(Indoc indoc) {
        return LuceneHelpers.createQuery(indoc, indocField, featureField, analyzeQueryTerms, false, Integer.MAX_VALUE);
    }

    @Override
    protected Term createFilterTerm(Indoc indoc) {
        // Filters by the indoc's own document language; the relevance count reuses it, so the
        // search and the count see the same language.
        return new Term(LuceneIndocField.DOC_LANGUAGE.getFieldName(), indoc.get(LuceneIndocField.DOC_LANGUAGE));
    }

    @Override
    protected UnorderedScoredDocumentCollector createCollector() {
        return new UnorderedScoredDocumentCollector();
    }

    @Override
    protected Iterable<Feature> convertScoresToFeatures(Indoc indoc, Iterable<Float> scores, IndexSearcher searcher,
                                                        Cluster cluster) {
        // scores is iterated twice, once to pick the top values and once to count all hits, so it
        // must be re-iterable; totalHits counts every hit, not only the retained ones.
        return convertScoresToFeatures(indoc, cluster,
                                       Ordering.natural().greatestOf(scores, maxDocsToRetrieve),
                                       searcher,
                                       Iterables.size(scores));
    }

    private Iterable<Feature> convertScoresToFeatures(Indoc indoc, Cluster candidate, Iterable<Float> scores,
                                                      IndexSearcher searcher, double totalHits) {
        if (capScores) {
            // A lazy view, so capping happens as the reducer iterates; e.g. 1.4, 0.7 reaches the
            // reducer as 1.0, 0.7.
            Iterable<Float> ceilScores = Iterables.<Float,Float>transform(scores, new Function<Float,Float>() {
                        @Override
                        public Float apply(Float aFloat) {
                            if (aFloat > 1.0f) {
                                return 1.0f;
                            }
                            return aFloat;
                        }
                    });
            scores = ceilScores;
        }
        double score = reducer.apply(scores);

        // Scale the score by the share of hits relative to the candidate cluster's size in this language
        if (useRelevance && score != 0.0) {
            TotalHitCountCollector countCollector = new TotalHitCountCollector();
            try {
                Filter filter = new QueryWrapperFilter(new TermQuery(createFilterTerm(indoc)));
                // Counts documents whose CROSSDOC_ID equals the candidate id and whose document
                // language matches the indoc's; only the total is kept.
                searcher.search(new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(),
                                candidate.getId())),
                                filter, countCollector);
            } catch (IOException e) {
                // An IOException from the count search is rethrown unchecked with its cause kept.
                throw new RosetteRuntimeException("Error searching for cluster size", e);
            }
            double clusterSize = countCollector.getTotalHits();
            // Example: 5 hits in all, of which the top 3 reduce to 0.8, and 10 same-language
            // documents in the cluster give 0.8 * 5 / 10 = 0.4.
            score *= totalHits / clusterSize;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("FEATURE\t%s\t%.6f", identifier, score));
        }
        // A zero score yields identifier plus "-is0" with value 1.0 instead of a zero-valued
        // feature.
        if (score == 0) {
            return ImmutableList.of(Feature.newInstance(String.format("%s-is0", identifier), 1.0));
        }
        Feature f = Feature.newInstance(identifier, score);
        f.addTrace(f.getIdentifier(), String.format("%.2f", f.getValue()));
        return ImmutableList.of(f);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .add("featureField", featureField)
                .add("reducer", reducer)
                .add("useRelevance", useRelevance)
                .add("capScores", capScores)
                .add("maxDocsToRetrieve", maxDocsToRetrieve)
                .toString();
    }
}
