// Stand-in for IStructure of the Illinois cogcomp structured-learning library (JLIS), not served by any registry.
package edu.illinois.cs.cogcomp.indsup.inference;

import edu.illinois.cs.cogcomp.indsup.learning.FeatureVector;

/**
 * One output structure; its feature vector is the joint feature vector of the input and this output.
 */
public interface IStructure {

    FeatureVector getFeatureVector();
}
