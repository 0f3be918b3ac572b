/*
 * Produces one constant feature of value 1 for every indoc and candidate pair. The candidate's
 * cluster size is recorded only in the trace, and the value never depends on it.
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

public class BiasFeatureFunction extends BasicFeatureFunction {

    BiasFeatureFunction(String identifier) {
        super(identifier);
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        Feature f = Feature.newInstance(identifier, 1D);
        // The trace records the cluster size as a string, for example "3", for diagnostics only.
        f.addTrace("cluster-size", String.valueOf(candidate.size()));
        return ImmutableList.of(f);
    }

    @Override
    public boolean appliesToNewCluster() {
        return true;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .toString();
    }
}
