// Stand-in for FeatureVector of the Illinois cogcomp structured-learning library (JLIS), not served by any registry.
package edu.illinois.cs.cogcomp.indsup.learning;

import java.io.Serializable;

/**
 * Sparse vector as parallel index and value arrays. Equality is identity.
 */
public class FeatureVector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] idx;
    private final double[] value;

    public FeatureVector(int[] idx, double[] value) {
        this.idx = idx;
        this.value = value;
    }

    public int[] getIdx() {
        return idx;
    }

    public double[] getValue() {
        return value;
    }
}
