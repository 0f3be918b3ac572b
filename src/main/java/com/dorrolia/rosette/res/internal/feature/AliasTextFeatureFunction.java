/*
 * Scores the indoc's longest mention against the candidate cluster's aliases over a configured set
 * of alias sources. Two scores are computed: the highest raw alias score over the sources, and the
 * highest per-source sum of normalized alias scores. Each score is reset to zero when it falls
 * below minScore. Neither score can be negative, so each one produces exactly one of two features:
 * a value feature, or an "-is0" indicator. The result therefore always holds two features.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.AliasSource;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.utils.ScoreReducers;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AliasTextFeatureFunction extends BasicFeatureFunction {

    /**
     * If this set is empty, both scores stay zero and only the two "-is0" indicator features are
     * produced.
     */
    private Set<AliasSource> sources;
    private double minScore;

    AliasTextFeatureFunction(String identifier, Set<AliasSource> sources, double minScore) {
        super(identifier);
        this.sources = sources;
        this.minScore = minScore;
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache, RESSearcherManager.Searchers searchers) {
        String mention = indoc.get(LuceneIndocField.LONGEST_MENTION);

        List<Feature> results = Lists.newArrayList();

        // Starting from zero means a negative alias score never wins, so the best score is the
        // maximum over the sources, floored at zero.
        double bestScore = 0D;
        for (AliasSource source : sources) {
            double score = candidate.getAliasScore(mention, source);
            if (score > bestScore) {
                bestScore = score;
            }
        }

        // For example, with minScore 0.3 a best score of 0.25 becomes 0, so the "-is0" indicator
        // is emitted in place of a value feature.
        if (bestScore < minScore) {
            bestScore = 0D;
        }

        double bestNormalizedScore = 0D;
        for (AliasSource source : sources) {
             // The normalized scores for each source are first reduced with the sum reducer, and
             // the largest of these per-source sums is kept.
             double normalizedScore =  ScoreReducers.SUM_FUNCTION.apply(candidate.getNormalizedAliasScores(mention, source));
            if (normalizedScore > bestNormalizedScore) {
                bestNormalizedScore = normalizedScore;
            }
        }

        if (bestNormalizedScore < minScore) {
            bestNormalizedScore = 0D;
        }

        // Each indicator is 1 exactly when its score ended up as zero, whether because no alias
        // matched or because the score fell below the threshold.
        double is0Indicator = bestScore == 0D ? 1D : 0D;
        double is0NormalizedIndicator = bestNormalizedScore == 0D ? 1D : 0D;

        if (bestScore > 0) {
            Feature f = Feature.newInstance(identifier, bestScore);
            // The trace holds the value rounded to two decimals, for example 0.456 becomes "0.46".
            // The normalized feature added below gets no trace.
            f.addTrace(f.getIdentifier(), String.format("%.2f", f.getValue()));
            results.add(f);
        }

        if (is0Indicator != 0D) {
            results.add(Feature.newInstance(String.format("%s-is0", identifier), is0Indicator));
        }

        if (bestNormalizedScore > 0) {
            Feature f = Feature.newInstance(String.format("%s-normalizedStr", identifier), bestNormalizedScore);
            results.add(f);
        }

        if (is0NormalizedIndicator != 0D) {
            results.add(Feature.newInstance(String.format("%s-normalizedStr-is0", identifier), is0NormalizedIndicator));
        }

        return ImmutableList.copyOf(results);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .add("sources", sources)
                .add("minScore", minScore)
                .toString();
    }
}
