/*
 * Emits a constant indicator feature of 1.0 when the candidate is the shared NEW_CLUSTER
 * placeholder, and no feature for any other candidate.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.NewCluster;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class NewClusterBiasFeatureFunction extends BasicFeatureFunction {
    NewClusterBiasFeatureFunction(String identifier) {
        super(identifier);
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        // Compared by equals against the shared placeholder, so every ordinary cluster takes the
        // empty branch.
        if (candidate.equals(NewCluster.NEW_CLUSTER)) {
            double indicator = 1.0;
            Feature f = Feature.newInstance(identifier, indicator);
            // The trace records the value with two decimals, i.e. 1.00.
            f.addTrace(f.getIdentifier(), String.format("%.2f", f.getValue()));
            return ImmutableList.of(f);
        } else {
            return ImmutableList.of();
        }
    }

    @Override
    public boolean appliesToNewCluster() {
        // Returns true: the new-cluster candidate is the only one for which generateFeature emits
        // anything.
        return true;
    }


    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .toString();
    }
}
