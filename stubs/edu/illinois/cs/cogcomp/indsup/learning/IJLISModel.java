// Stand-in for IJLISModel of the Illinois cogcomp structured-learning library (JLIS), not served by any registry.
package edu.illinois.cs.cogcomp.indsup.learning;

import java.io.Serializable;

/**
 * A model that is saved by Java serialization.
 */
public interface IJLISModel extends Serializable {
}
