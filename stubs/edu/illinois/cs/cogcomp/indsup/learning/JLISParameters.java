// Stand-in for JLISParameters of the Illinois cogcomp structured-learning library (JLIS), not served by any registry.
package edu.illinois.cs.cogcomp.indsup.learning;

import java.io.Serializable;

/**
 * Learner settings.
 */
public class JLISParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Number of feature ids; the weight vector starts with this length (it grows if a larger id shows up). */
    public int total_number_features = -1;

    /** C of the structural SVM: weight of the squared slacks against the regulariser. */
    public double c_struct = 1.0;

    /** Whether the learner checks that the finder's loss-augmented argmax beats every cached constraint. */
    public boolean check_inference_opt = true;
}
