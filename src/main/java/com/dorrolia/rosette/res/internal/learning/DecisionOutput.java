/*
 * Records which candidate of a DecisionInput is the chosen one, by its position among the input's
 * feature vectors, and gives that candidate's feature vector to the learner. Outputs sort by their
 * input's identifier, which lets DecisionModel keep them in a sorted multiset beside the inputs.
 * ScoredDecisionOutput attaches an inference score to an output.
 */
package com.dorrolia.rosette.res.internal.learning;

import com.dorrolia.rosette.res.internal.model.HasScore;
import com.google.common.base.Objects;

import edu.illinois.cs.cogcomp.indsup.inference.IStructure;
import edu.illinois.cs.cogcomp.indsup.learning.FeatureVector;

import java.io.Serializable;

/**
 * A tagged location for one of the elements in the input.
 */
public final class DecisionOutput implements Comparable<DecisionOutput>, IStructure, Serializable {

    private static final long serialVersionUID = 2L;
    private final DecisionInput input;
    private final int position;

    public DecisionOutput(int position, DecisionInput input) {
        this.position = position;
        this.input = input;
    }

    String getIdentifier() {
        return input.getIdentifier();
    }

    @Override
    public FeatureVector getFeatureVector() {
        // Returns the chosen candidate's vector; position must be a valid index into the input's
        // feature vectors.
        return input.get(position);
    }

    public static DecisionOutput newInstance(int position, DecisionInput input) {
        return new DecisionOutput(position, input);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int compareTo(DecisionOutput o) {
        // Only identifiers are compared, so outputs whose inputs share an identifier compare as
        // equal.
        return this.getIdentifier().compareTo(o.getIdentifier());
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("input", input)
            .add("position", position)
            .toString();
    }

    /**
     * Output with an associated score.
     */
    public static final class ScoredDecisionOutput implements HasScore, IStructure {

        /**
         * Feature vector and position come from the wrapped output; only the score is held here.
         */
        private final DecisionOutput delegate;
        private final double score;

        private ScoredDecisionOutput(DecisionOutput delegate,
                double score) {
            this.delegate = delegate;
            this.score = score;
        }

        @Override
        public double getScore() {
            return score;
        }

        @Override
        public FeatureVector getFeatureVector() {
            return delegate.getFeatureVector();
        }

        public int getPosition() {
            return delegate.getPosition();
        }

        public static ScoredDecisionOutput newInstance(DecisionOutput output, double score) {
            return new ScoredDecisionOutput(output, score);
        }
    }
}
