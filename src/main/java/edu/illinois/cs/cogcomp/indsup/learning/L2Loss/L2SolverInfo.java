package edu.illinois.cs.cogcomp.indsup.learning.L2Loss;

/** Information holder across iterations for stopping rules of L2 Loss
  * model.
  *
  */

public class L2SolverInfo {

   /**
    * the maximum absolute element of the updated gradient
    */
    public double PGmax_new = Double.NEGATIVE_INFINITY;

   /**
    * the minimum absolute element of the updated gradient
    */
    public double PGmin_new = Double.POSITIVE_INFINITY;

}
