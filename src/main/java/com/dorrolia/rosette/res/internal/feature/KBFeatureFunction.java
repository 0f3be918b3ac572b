/*
 * Produces one knowledge-base feature for a candidate cluster by searching the entity index rather
 * than the indoc index. recreateSearcher sets the configured similarity for featureField on the
 * entity searcher. createQuery builds a query from the indoc with featureField and clusterField.
 * convertScoresToFeatures collapses the returned hit scores into one value with
 * ScoreReducers.MAX_FUNCTION_0. That value is capped at 1.0 unless the similarity is
 * TERM_FREQUENCY, and a zero result is replaced by a separate indicator feature.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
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
import com.dorrolia.rosette.res.internal.utils.ScoreReducers;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KBFeatureFunction extends CandidateSearchFeatureFunction {
    private static final Logger LOG = LoggerFactory.getLogger(KBFeatureFunction.class);

    /**
     * Field passed to createQuery with the indoc, and the field whose similarity is set on the
     * searcher.
     */
    private final LuceneIndocField featureField;
    private final LuceneClusterField clusterField;
    private final boolean analyzeQueryTerms;
    /**
     * May be null, as the shorter constructors pass; null is not TERM_FREQUENCY, so scores are
     * then capped at 1.0.
     */
    private final RESSimilarity.SimilarityName similarityName;

    KBFeatureFunction(String identifier, LuceneIndocField featureField, LuceneClusterField clusterField,
                      boolean analyzeQueryTerms, RESSimilarity.SimilarityName similarityName) {
        super(identifier);
        this.featureField = featureField;
        this.clusterField = clusterField;
        this.analyzeQueryTerms = analyzeQueryTerms;
        this.similarityName = similarityName;
    }

    KBFeatureFunction(String identifier, LuceneIndocField featureField, LuceneClusterField clusterField,
                      boolean analyzeQueryTerms) {
        this(identifier, featureField, clusterField, analyzeQueryTerms, null);
    }

    KBFeatureFunction(String identifier, LuceneIndocField featureField, LuceneClusterField clusterField) {
        this(identifier, featureField, clusterField, true, null);
    }

    @Override
    protected LuceneField getLuceneField() {
        // Reports CLUSTER_ID, where the indoc-index functions in this package report CROSSDOC_ID,
        // since this search runs over the entity index.
        return LuceneClusterField.CLUSTER_ID;
    }

    @Override
    protected IndexSearcher recreateSearcher(RESSearcherManager.Searchers searchers) {
        return LuceneHelpers.recreateSearcher(searchers.getEntitySearcher(), similarityName, featureField);
    }

    @Override
    protected Query createQuery(Indoc indoc) {
        return LuceneHelpers.createQuery(indoc, featureField, clusterField, analyzeQueryTerms, false, 1000);
    }

    @Override
    protected Term createFilterTerm(Indoc indoc) {
        return null;  // Cluster level, doesn't need filtering by language
    }

    @Override
    protected UnorderedScoredDocumentCollector createCollector() {
        return new UnorderedScoredDocumentCollector();
    }

    @Override
    protected Iterable<Feature> convertScoresToFeatures(Indoc indoc, Iterable<Float> scores, IndexSearcher searcher,
                                                        Cluster cluster) {
        // Only the single reduced value matters here; indoc, searcher and cluster are not used.
        return convertScoreToFeatures(ScoreReducers.MAX_FUNCTION_0.apply(scores));
    }

    private Iterable<Feature> convertScoreToFeatures(Double score) {
        // HAX HAX HAX for freq-sim
        if (score > 1.0 && similarityName != RESSimilarity.SimilarityName.TERM_FREQUENCY) {
            score = 1.0;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("FEATURE\t%s\t%.6f", identifier, score));
        }
        // A zero score yields a feature named identifier plus "-is0" with value 1.0, e.g. "kbctx"
        // gives "kbctx-is0", instead of a zero-valued feature under the plain identifier.
        if (score == 0) {
            return ImmutableList.of(Feature.newInstance(String.format("%s-is0", identifier), 1.0));
        }
        Feature f = Feature.newInstance(identifier, score);
        // The trace records the value rounded to two places, so 0.876 shows as 0.88.
        f.addTrace(identifier, String.format("%.2f", f.getValue()));
        return ImmutableList.of(f);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .add("featureField", featureField)
                .toString();
    }
}
