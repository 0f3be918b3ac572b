/*
 * Scores how well an indoc's context matches the indoc index, normalized by the candidate
 * cluster's evidence size in the filtered language. The query takes indocField from the incoming
 * indoc and searches featureField. The searcher carries the configured similarity for
 * featureField, and hits are restricted by a document-language term. convertScoresToFeatures sums
 * the hit scores and divides by the cluster's evidence count under that same filter term. It caps
 * the result at 1.0 unless the similarity is TERM_FREQUENCY, and emits either that value or an
 * "-is0" indicator.
 */
package com.dorrolia.rosette.res.internal.feature;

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

public class LuceneClusterSearchFeatureFunction extends CandidateSearchFeatureFunction {
    private static final Logger LOG = LoggerFactory.getLogger(LuceneClusterSearchFeatureFunction.class);

    private final LuceneIndocField featureField;
    /**
     * Field read from the incoming indoc to build the query; the two-field constructor sets it
     * equal to featureField.
     */
    private final LuceneIndocField indocField;
    private final boolean analyzeQueryTerms;
    private RESSimilarity.SimilarityName similarityName;

    LuceneClusterSearchFeatureFunction(String identifier, LuceneIndocField featureField, LuceneIndocField indocField,
                                       boolean analyzeQueryTerms, RESSimilarity.SimilarityName similarityName) {
        super(identifier);
        this.featureField = featureField;
        this.indocField = indocField;
        this.analyzeQueryTerms = analyzeQueryTerms;
        this.similarityName = similarityName;
    }

    LuceneClusterSearchFeatureFunction(String identifier, LuceneIndocField featureField, boolean analyzeQueryTerms) {
        this(identifier, featureField, featureField, analyzeQueryTerms, null);
    }

    LuceneClusterSearchFeatureFunction(String identifier, LuceneIndocField featureField, LuceneIndocField indocField,
                                       boolean analyzeQueryTerms) {
        this(identifier, featureField, indocField, analyzeQueryTerms, null);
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
        return LuceneHelpers.createQuery(indoc, indocField, featureField, analyzeQueryTerms, false, 1000);
    }

    @Override
    protected Term createFilterTerm(Indoc indoc) {
        String filterDocLang = indoc.get(LuceneIndocField.DOC_LANGUAGE);
        // Translated context fields are filtered to "eng" rather than to the indoc's own document
        // language; every other field keeps that own language.
        if (indocField == LuceneIndocField.TRANSLATED_ENTITY_CONTEXT
            || indocField == LuceneIndocField.UNANALYZED_TRANSLATED_ENTITY_CONTEXT) {
            filterDocLang = "eng";
        }
        return new Term(LuceneIndocField.DOC_LANGUAGE.getFieldName(), filterDocLang);

    }

    @Override
    protected UnorderedScoredDocumentCollector createCollector() {
        return new UnorderedScoredDocumentCollector();
    }

    @Override
    protected Iterable<Feature> convertScoresToFeatures(Indoc indoc, Iterable<Float> scores, IndexSearcher searcher,
                                                        Cluster cluster) {
        double sum =  ScoreReducers.SUM_FUNCTION.apply(scores);
        // Reuses createFilterTerm so the divisor counts cluster evidence in the same language the
        // search was filtered to.
        double clusterSize = cluster.evidenceSize(createFilterTerm(indoc));
        // Example: hit scores 0.6, 0.9 and 0.3 sum to 1.8; with an evidence size of 3 the score is
        // 0.6, and with no evidence in that language it is 0.0 rather than a division by zero.
        double score = clusterSize == 0 ? 0.0 : sum / clusterSize;

        // HAX HAX HAX for freq-sim
        if (similarityName != RESSimilarity.SimilarityName.TERM_FREQUENCY) {
            // With an evidence size of 1 the same sum of 1.8 becomes 1.0 here; TERM_FREQUENCY
            // keeps 1.8.
            score = Math.min(1.0, score);
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("FEATURE\t%s\t%.6f", identifier, score));
        }
        // A zero score, including the empty-evidence case, yields identifier plus "-is0" with
        // value 1.0 in place of a zero-valued feature.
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
                .toString();
    }
}
