/*
 * Holds the candidate feature vectors for one decision, plus an identifier used for ordering and a
 * stored new-cluster position. Feature maps keyed by name are turned into sparse FeatureVectors
 * through a LexManager. This happens either directly in newInstance or in the Builder, which
 * collects maps and converts them all at build time. The Hamming loss finder scores the candidates
 * by index through get and length.
 */
package com.dorrolia.rosette.res.internal.learning;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import edu.illinois.cs.cogcomp.indsup.inference.IInstance;
import edu.illinois.cs.cogcomp.indsup.learning.FeatureVector;
import edu.illinois.cs.cogcomp.indsup.learning.LexManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DecisionInput implements Comparable<DecisionInput>, IInstance, Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(DecisionInput.class);

    private static final long serialVersionUID = 2L;
    private final List<FeatureVector> featureVectors;
    private String identifier;
    private int newClusterPosition;

    DecisionInput(List<FeatureVector> featureVectors, String identifier, int newClusterPosition) {
        super();
        this.featureVectors = featureVectors;
        this.identifier = identifier;
        this.newClusterPosition = newClusterPosition;
    }

    @Override
    public double size() {
        return 1;
    }

    public List<FeatureVector> getFeatureVectors() {
        return this.featureVectors;
    }

    public FeatureVector get(int i) {
        return this.featureVectors.get(i);
    }

    public int length() {
        return this.featureVectors.size();
    }

    /**
     * Converts a name-to-value map into parallel index and value arrays, in the map's key
     * iteration order. When the lexicon allows new features it may grow first, and only names it
     * contains after that get their own id.
     */
    public static FeatureVector convert(Map<String, Double> fv, LexManager lm) {
        int[] idxs = new int[fv.size()];
        double[] values = new double[fv.size()];
        int i = 0;

        for (String feature : fv.keySet()) {
            if (lm.isAllowNewFeatures()) {
                //may add this feature to the index
                lm.previewFeature(feature);
            }

            int idx;
            double value;
            //only use this feature if it is in the index
            if (lm.containFeature(feature)) {
                idx = lm.getFeatureID(feature);
                value = fv.get(feature);
            } else {
                // Unknown names all map to one index past every known id, for example 1050 when
                // the lexicon holds 50 features. Several unseen names in one map therefore share
                // that index while keeping their own values.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unseen feature in training: {}", feature);
                }
                //pick some unseen feature but outside of the range known to the lexiconer
                idx = lm.totalNumofFeature() + 1000;
                value = fv.get(feature);
            }

            idxs[i] = idx;
            values[i] = value;
            i++;
        }

        return new FeatureVector(idxs, values);
    }

    @Override
    public int compareTo(DecisionInput o) {

        // Orders inputs by identifier string alone, so two inputs with equal identifiers compare
        // as equal whatever their vectors hold.
        return getIdentifier().compareTo(o.getIdentifier());

    }

    /**
     * String rep.
     */
    @Override
    public String toString() {
        // newClusterPosition is left out of the string form.
        return Objects.toStringHelper(this).add("identifier", identifier).add("featureVectors", featureVectors).toString();
    }

    /**
     * Each map becomes one FeatureVector at the same position, and the results are collected into
     * an immutable list.
     */
    public static DecisionInput newInstance(List<Map<String, Double>> featureVectors, LexManager lm, String identifier, int newClusterPosition) {
        ImmutableList.Builder<FeatureVector> builder = ImmutableList.builder();
        for (Map<String, Double> fv : featureVectors) {
            builder.add(convert(fv, lm));

        }
        return new DecisionInput(builder.build(), identifier, newClusterPosition);

    }

    public static Builder builder(LexManager lm) {
        return new Builder(lm);
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getNewClusterPosition() {
        return newClusterPosition;
    }

    /**
     * Collects feature maps in add order and defers conversion to build, so every build call
     * converts all of them again through the lexicon. An unset identifier stays null and an unset
     * position stays 0.
     */
    public static class Builder implements com.dorrolia.rosette.res.internal.model.Builder<DecisionInput> {
        private List<Map<String, Double>> featureVectors = Lists.newLinkedList();
        private final LexManager lm;
        private String identifier;
        private int newClusterPosition;

        public Builder(LexManager lm) {
            this.lm = lm;
        }

        public Builder add(Map<String, Double> featureVector) {
            this.featureVectors.add(featureVector);

            return this;
        }

        public int size() {
            return featureVectors.size();
        }

        @Override
        public DecisionInput build() {
            return DecisionInput.newInstance(featureVectors, lm, identifier, newClusterPosition);
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setNewClusterPosition(int newClusterPosition) {
            this.newClusterPosition = newClusterPosition;
            return this;
        }
    }
}
