// Stand-in for WeightVector of the Illinois cogcomp structured-learning library (JLIS), not served by any registry.
package edu.illinois.cs.cogcomp.indsup.learning;

import java.io.Serializable;

/**
 * Dense weights over feature ids, backed by the array it is given (the learner updates that array in place).
 */
public class WeightVector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double[] weights;

    public WeightVector(double[] weights) {
        this.weights = weights;
    }

    /**
     * Features with ids outside the array (never seen in training) contribute nothing.
     */
    public double dotProduct(FeatureVector fv) {
        int[] idx = fv.getIdx();
        double[] value = fv.getValue();
        double sum = 0;
        for (int i = 0; i < idx.length; i++) {
            if (idx[i] >= 0 && idx[i] < weights.length) {
                sum += weights[idx[i]] * value[i];
            }
        }
        return sum;
    }

    public double[] getWeightArray() {
        return weights;
    }
}
