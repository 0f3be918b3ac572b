/*
 * Turns the score feature of a wrapped RNIFeatureFunction into one whose name also encodes
 * name-length buckets. The token count of the indoc's name and that of the best RNI match are each
 * mapped to the first configured range containing them. The two range labels are then sorted and
 * joined into a suffix. Any other features the wrapped function yields pass through unchanged.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NameLengthRNIFeatureFunction extends BasicFeatureFunction {
    private final RNIFeatureFunction rniff;
    /**
     * Ordered token-count buckets; getRangeString returns the first range containing a count, so
     * overlapping ranges resolve in list order.
     */
    private final List<Range<Integer>> ranges;

    NameLengthRNIFeatureFunction(String identifier, RNIFeatureFunction rniff, List<Range<Integer>> ranges) {
        super(identifier, rniff);
        this.rniff = rniff;
        this.ranges = ranges;
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        Iterable<Feature> features = rniff.getFeature(indoc, candidate, featureCache, searchers);
        List<String> buildPrefix = Lists.newArrayList();
        // Integer.parseInt throws NumberFormatException if the indoc's token count is absent or
        // not numeric.
        int nameTokenCount = Integer.parseInt(indoc.get(LuceneIndocField.NAME_TOKEN_COUNT));
        buildPrefix.add(getRangeString(nameTokenCount));

        ImmutableList.Builder<Feature> fb = ImmutableList.builder();
        for (Feature f : features) {
            if (f.getIdentifier().equals(rniff.getScoreIdentifier())) {
                // A zero score is dropped rather than bucketed.
                if (0.0 == f.getValue()) {
                    continue;
                }
                int rniMatchedNameTokenCount =
                        Integer.parseInt(f.getMetadata(RNIFeatureFunction.RNI_MATCH_NAME_TOKEN_COUNT_ID));
                buildPrefix.add(getRangeString(rniMatchedNameTokenCount));
                // Sorting the labels as text makes the suffix symmetric: an indoc in bucket A
                // matched to a name in bucket B gets the same identifier as an indoc in B matched
                // to one in A.
                Collections.sort(buildPrefix);
                String prefix = Joiner.on("_").join(buildPrefix);
                // A score feature named rni_score becomes rni_score- followed by the joined
                // labels; only value and trace are carried over, not metadata.
                String identifier = String.format("%s-%s", f.getIdentifier(), prefix);
                Feature newFeature = Feature.newInstance(identifier, f.getValue());
                newFeature.copyTrace(f);
                fb.add(newFeature);
            } else {
                fb.add(f);
            }
        }
        return fb.build();
    }

    private String getRangeString(int tokenCount) {
        for (Range<Integer> range : ranges) {
            if (range.contains(tokenCount)) {
                return range.toString();
            }
        }
        // Counts outside every range share the label UNK.
        return "UNK";
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("rniFeatureFunction", rniff)
                .add("ranges", ranges)
                .toString();
    }
}
