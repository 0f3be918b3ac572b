// Stand-in for AbstractLossSensitiveStructureFinder of the Illinois cogcomp structured-learning library (JLIS),
// not served by any registry.
package edu.illinois.cs.cogcomp.indsup.inference;

import edu.illinois.cs.cogcomp.core.datastructures.Pair;
import edu.illinois.cs.cogcomp.indsup.learning.WeightVector;

import java.io.Serializable;

/**
 * Inference over the structures of an instance: the plain argmax, and the loss-augmented argmax the learner
 * uses to find the most violated constraint.
 */
public abstract class AbstractLossSensitiveStructureFinder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the structure maximising score plus loss against {@code gold}, and its loss
     */
    public abstract Pair<IStructure, Double> getLossSensitiveBestStructure(WeightVector weight, IInstance input,
            IStructure gold) throws Exception;

    public abstract IStructure getBestStructure(WeightVector weight, IInstance input) throws Exception;
}
