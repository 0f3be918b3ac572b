/*
 * Wraps a base feature function and rewrites each of its features that the selector accepts into a
 * bucketed feature. The new feature is named after the first range in the bucket set that contains
 * its value. In indicator mode the new value is 1; otherwise it is the original value divided by
 * the bucket's upper endpoint. Features the selector rejects pass through unchanged, while
 * selected features that fall in no bucket are dropped.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.FeatureFunction;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import java.util.Map;
import java.util.Set;

public class BucketFeatureFunction extends BasicFeatureFunction {
    private final FeatureFunction base;
    private final Predicate<Feature> selector;
    /**
     * When ranges overlap, the iteration order of this set decides which bucket wins, because only
     * the first containing range is used.
     */
    private final Set<Range<Double>> buckets;
    private final boolean indicator;

    BucketFeatureFunction(FeatureFunction base, Predicate<Feature> selector, Set<Range<Double>> buckets, boolean indicator) {
        super("bucketed_" + base.getIdentifier(), base);
        this.base = base;
        this.selector = selector;
        this.buckets = buckets;
        this.indicator=indicator;
    }

    /**
     * Defaults to indicator mode, where every bucketed feature has value 1.
     */
    public BucketFeatureFunction(FeatureFunction base, Predicate<Feature> selector, Set<Range<Double>> buckets) {
        this(base, selector, buckets, true);
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache, RESSearcherManager.Searchers searchers) {
        ImmutableList.Builder<Feature> builder = ImmutableList.builder();
        for (Feature feature : base.getFeature(indoc, candidate, featureCache, searchers)) {
            if (selector.apply(feature)) {
                // A selected feature whose value lies in none of the ranges produces no output at
                // all.
                for (Range<Double> bucket : buckets) {
                    if (bucket.contains(feature.getValue())) {
                        // The name embeds Guava's range text, so a range [0.0..0.5) applied to
                        // feature "foo" yields "bucket-[0.0..0.5)-foo".
                        String identifier = String.format("bucket-%s-%s", bucket.toString(), feature.getIdentifier());
                        Feature newFeature;
                        if (indicator) {
                            newFeature = Feature.newInstance(identifier, 1D);
                        } else {
                            // For example, a value of 0.3 in the bucket [0.0..0.5] becomes 0.6.
                            // Guava's upperEndpoint throws for a range with no upper bound, so in
                            // this mode every range that can match must be bounded above.
                            double upperBound = bucket.upperEndpoint();
                            newFeature = Feature.newInstance(identifier, feature.getValue() / upperBound);
                        }
                        // The trace of the original feature is carried over, so diagnostics still
                        // show the raw value that was bucketed.
                        newFeature.copyTrace(feature);
                        builder.add(newFeature);
                        // Stops after the first matching bucket, so each selected feature yields
                        // at most one bucketed feature.
                        break;
                    }
                }
            } else {
                builder.add(feature);
            }
        }

        return builder.build();
    }

    @Override
    public boolean appliesToNewCluster() {
        return base.appliesToNewCluster();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("selector", selector)
                .add("base", base)
                .add("buckets", buckets)
                .toString();
    }
}
