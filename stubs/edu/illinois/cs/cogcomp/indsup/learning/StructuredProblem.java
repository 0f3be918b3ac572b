// Stand-in for StructuredProblem of the Illinois cogcomp structured-learning library (JLIS), not served by any
// registry.
package edu.illinois.cs.cogcomp.indsup.learning;

import edu.illinois.cs.cogcomp.indsup.inference.IInstance;
import edu.illinois.cs.cogcomp.indsup.inference.IStructure;

import java.util.List;

/**
 * Training examples: input i has the gold output i.
 */
public class StructuredProblem {

    public List<IInstance> input_list;
    public List<IStructure> output_list;

    public int size() {
        return input_list.size();
    }
}
