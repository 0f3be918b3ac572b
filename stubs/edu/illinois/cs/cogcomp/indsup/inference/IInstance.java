// Stand-in for IInstance of the Illinois cogcomp structured-learning library (JLIS), not served by any registry.
package edu.illinois.cs.cogcomp.indsup.inference;

/**
 * One input example of a structured problem.
 */
public interface IInstance {

    double size();
}
