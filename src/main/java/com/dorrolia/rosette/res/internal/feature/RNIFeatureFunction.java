/*
 * Scores how well the indoc's name matches names already in the candidate cluster. It builds an
 * RNI name query from the indoc, limits the search to indocs whose cross-document id is the
 * candidate's id and that pass the shared evidence query, and takes the first scored hit as the
 * best match. At most one feature results, named with a _score suffix; its value is the RNI score
 * and its metadata carries the matched indoc's token count, language, normalized text and longest
 * mention for the wrapping functions to read.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.ScoredDocument;
import com.dorrolia.rosette.res.internal.utils.RNIWrapper;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This feature generates similarity scores using RNI. Features are queried from the indoc index
 * using RNI's similarity functions.
 */
public class RNIFeatureFunction extends BasicFeatureFunction {
    /**
     * Trace key for the two-decimal rendering of the score.
     */
    private static final String RNI_MATCH_NAME_SCORE_TRACE = "rni-matched-name-score";

    /**
     * Metadata keys read by wrappers: token count by NameLengthRNIFeatureFunction, language by
     * RNIDiffLanguageFeatureFunction, normalized data by
     * RNIMismatchedMiddleInitialFeatureFunction.
     */
    public static final String RNI_MATCH_NAME_TOKEN_COUNT_ID = "rni-matched-name-token-count";
    public static final String RNI_MATCH_LANGUAGE_ID = "rni-matched-language";
    public static final String RNI_MATCH_NORMALIZED_DATA_ID = "rni-matched-normalized-data";
    public static final String RNI_MATCH_NAME_TRACE = "rni-matched-name";

    private static final Logger LOG = LoggerFactory.getLogger(RNIFeatureFunction.class);

    private final RNIWrapper rni;
    private final String scoreIdentifier;

    RNIFeatureFunction(String identifier, RNIWrapper rni) {
        super(identifier);
        this.rni = rni;
        // Score features are named identifier_score, e.g. rni gives rni_score;
        // NameLengthRNIFeatureFunction picks out features by this name.
        this.scoreIdentifier = identifier + "_score";
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        NameIndexQuery nameQuery = rni.buildNameQuery(indoc);
        // Cluster membership is an exact term match on the crossdoc id field, so only indocs
        // already assigned to this candidate are searched.
        Query clusterQuery = new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(), candidate.getId()));

        BooleanQuery booleanQuery = new BooleanQuery();
        booleanQuery.add(clusterQuery, BooleanClause.Occur.MUST);
        // Both clauses are MUST, so a document must belong to the cluster and also satisfy the
        // evidence query.
        booleanQuery.add(LuceneHelpers.evidenceQuery(), BooleanClause.Occur.MUST);

        IndexSearcher searcher = searchers.getIndocSearcher();

        // Only the first result is used, as the top match; an empty result leaves max null and
        // yields no feature.
        ScoredDocument max = Iterables.getFirst(rni.runRNIforQuery(nameQuery, booleanQuery, searcher), null);
        double matchedScore = 0.0;
        ImmutableList.Builder<Feature> builder = ImmutableList.builder();

        if (null != max) {
            matchedScore = max.getScore();
            // A zero score yields no feature rather than a 0.0 one.
            if (matchedScore != 0.0) {
                Feature f = Feature.newInstance(scoreIdentifier, max.getScore());
                String matchedNameTokenCount =
                        max.getDocument().get(LuceneIndocField.NAME_TOKEN_COUNT.getFieldName());
                f.addMetadata(RNI_MATCH_NAME_TOKEN_COUNT_ID, matchedNameTokenCount);
                String matchedLanguage = max.getDocument().get(LuceneIndocField.LANGUAGE.getFieldName());
                f.addMetadata(RNI_MATCH_LANGUAGE_ID, matchedLanguage);
                String normalizedData = max.getDocument().get(LuceneIndocField.NORMALIZED_DATA.getFieldName());
                f.addMetadata(RNI_MATCH_NORMALIZED_DATA_ID, normalizedData);

                f.addMetadata(RNI_MATCH_NAME_TRACE,
                        max.getDocument().get(LuceneIndocField.LONGEST_MENTION.getFieldName()));
                f.addTrace(RNI_MATCH_NAME_TRACE,
                        max.getDocument().get(LuceneIndocField.LONGEST_MENTION.getFieldName()));

                f.addTrace(RNI_MATCH_NAME_SCORE_TRACE, String.format("%.2f", f.getValue()));
                // The guard skips building the formatted string when trace logging is off.
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("FEATURE\t%s\t%.6f", identifier, f.getValue()));
                }
                builder.add(f);
            }
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .add("rni", rni)
                .toString();
    }

    public String getScoreIdentifier() {
        return scoreIdentifier;
    }
}
