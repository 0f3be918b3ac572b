/*
 * Emits a 1.0 indicator, with a matching trace entry, when the candidate cluster is preseeded, and
 * no feature otherwise.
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

import java.util.Map;

public class PreseededIndicatorFeatureFunction extends BasicFeatureFunction {
    PreseededIndicatorFeatureFunction(String identifier) {
        super(identifier);
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        // Depends only on the candidate; indoc, cache and searchers are not consulted, so every
        // indoc compared with that cluster gets the same result.
        if (candidate.isPreseeded()) {
            Feature f = Feature.newInstance(identifier, 1.0);
            // The trace value is the literal text 1.0, not a two-decimal format as in the other
            // indicators.
            f.addTrace(identifier, "1.0");
            return ImmutableList.of(f);
        } else {
            return ImmutableList.of();
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .toString();
    }
}
