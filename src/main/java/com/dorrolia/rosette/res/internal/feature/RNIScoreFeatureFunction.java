/*
 * Reissues the first feature of a wrapped RNIFeatureFunction under this function's own identifier,
 * keeping its value and trace. generateFeature passes its indoc, candidate, feature cache and
 * searchers straight through to the wrapped function's getFeature.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Map;

/**
 * Feature based on {@link RNIFeatureFunction} that returns the RNI score as the only feature.
 */
public class RNIScoreFeatureFunction extends BasicFeatureFunction {
    private final RNIFeatureFunction rniff;

    /**
     * Keeps its own reference to rniff because generateFeature calls it directly.
     */
    RNIScoreFeatureFunction(String identifier, RNIFeatureFunction rniff) {
        super(identifier, rniff);
        this.rniff = rniff;
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        // Only the first feature is used, and any further features from rniff are dropped. An
        // empty result leaves f null.
        Feature f = Iterables.getFirst(rniff.getFeature(indoc, candidate, featureCache, searchers), null);
        if (f != null) {
            Feature newFeature = Feature.newInstance(identifier, f.getValue());
            // The new feature keeps the trace entries of the source feature.
            newFeature.copyTrace(f);
            return ImmutableList.of(newFeature);
        } else { 
            // A missing RNI feature yields no feature at all, not one with a zero value.
            return ImmutableList.of();
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("identifier", identifier).toString();
    }
}
