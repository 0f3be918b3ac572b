/*
 * Forms binary conjunctions of two feature functions. Every nonzero feature of the first is paired
 * with every nonzero feature of the second, giving a feature named "f1^f2" with value 1. For
 * example, if ff1 yields a=0.5 and b=0, and ff2 yields c=2 and d=1, the output is "a^c" and "a^d".
 * The second function's getFeature is called once for each nonzero feature of the first.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.FeatureFunction;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class ConjunctionFeatureFunction extends BasicFeatureFunction {

    private final FeatureFunction ff1;
    private final FeatureFunction ff2;
    ConjunctionFeatureFunction(FeatureFunction ff1, FeatureFunction ff2) {
        // Joining the identifiers with "^" matches the format that
        // FeatureFunctionFactory.newFeatureFunction splits on.
        super(ff1.getIdentifier() + "^" + ff2.getIdentifier(), ff1, ff2);
        this.ff1 = ff1;
        this.ff2 = ff2;
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        ImmutableList.Builder<Feature> builder = ImmutableList.builder();
        for (Feature f1 : ff1.getFeature(indoc, candidate, featureCache, searchers)) {
            // A zero-valued feature is skipped, so it never contributes any pairs.
            if (f1.getValue() == 0D) {
                continue;
            }

            for (Feature f2 : ff2.getFeature(indoc, candidate, featureCache, searchers)) {
                if (f2.getValue() == 0D) {
                    continue;
                }

                // Conjunctions are treated as binary features.
                builder.add(Feature.newInstance(f1.getIdentifier() + "^" + f2.getIdentifier(), 1D));
            }
        }

        return builder.build();
    }

    @Override
    public boolean appliesToNewCluster() {
        // The conjunction applies to new clusters only when both parts do.
        return ff1.appliesToNewCluster() && ff2.appliesToNewCluster();
    }
}
