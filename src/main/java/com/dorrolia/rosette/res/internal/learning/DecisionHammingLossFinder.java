/*
 * Scores each candidate of a DecisionInput as the dot product of the weights with its feature
 * vector, and picks the highest-scoring candidate. The loss-augmented search adds a Hamming loss
 * of 1 to every candidate whose vector differs from the gold one, and returns that loss with the
 * winner. Plain search and getDecisions use the raw scores.
 */
package com.dorrolia.rosette.res.internal.learning;

import com.google.common.collect.Lists;

import edu.illinois.cs.cogcomp.core.datastructures.Pair;
import edu.illinois.cs.cogcomp.indsup.inference.AbstractLossSensitiveStructureFinder;
import edu.illinois.cs.cogcomp.indsup.inference.IInstance;
import edu.illinois.cs.cogcomp.indsup.inference.IStructure;
import edu.illinois.cs.cogcomp.indsup.learning.FeatureVector;
import edu.illinois.cs.cogcomp.indsup.learning.WeightVector;

import java.util.List;

public class DecisionHammingLossFinder extends AbstractLossSensitiveStructureFinder {
    private static final long serialVersionUID = 2l;

    private final boolean useCostSensitiveLoss = false;

    @Override
    public Pair<IStructure, Double> getLossSensitiveBestStructure(WeightVector weightVector, IInstance iinput,
            IStructure igold) throws Exception {
        DecisionInput input = (DecisionInput) iinput;
        int best = -1;
        double bestScore = Double.NEGATIVE_INFINITY;

        double loss = 0;
        double bestLoss = 0;
        int goldIndex = ((DecisionOutput) igold).getPosition();

        for (int i = 0; i < input.length(); i++) {
            loss = 0;
            FeatureVector fv = input.get(i);
            double score = weightVector.dotProduct(fv);
            // Add the Hamming loss to the score for every non-gold candidate
            if (!fv.equals(igold.getFeatureVector())) {
                loss += 1;
                score += 1;
            }
            // The strict comparison keeps the earliest candidate on ties. With no candidates, best
            // stays -1.
            if (score > bestScore) {
                best = i;
                bestScore = score;
                bestLoss = loss;
            }
        }
        return new Pair<IStructure, Double>(DecisionOutput.newInstance(best, input), bestLoss);
    }

    @Override
    public IStructure getBestStructure(WeightVector weightVector, IInstance iInstance) throws Exception {
        // Unaugmented inference delegates to getBestDecision and returns its scored result as the
        // structure.
        return getBestDecision(weightVector, (DecisionInput) iInstance);
    }

    public DecisionOutput.ScoredDecisionOutput getBestDecision(WeightVector weightVector, DecisionInput input) {
        int best = -1;

        double bestScore = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < input.length(); i++) {
            FeatureVector fv = input.get(i);
            double score = weightVector.dotProduct(fv);
            if (score > bestScore) {
                best = i;
                bestScore = score;
            }
        }

        return DecisionOutput.ScoredDecisionOutput.newInstance(DecisionOutput.newInstance(best, input), bestScore);
    }

    /**
     * Returns one scored output per candidate, in input order, without picking a winner.
     */
    public List<DecisionOutput.ScoredDecisionOutput> getDecisions(WeightVector wv, DecisionInput input) {
        List<DecisionOutput.ScoredDecisionOutput> results = Lists.newArrayList();
        for (int i = 0; i < input.length(); i++) {
            FeatureVector fv = input.get(i);
            double score = wv.dotProduct(fv);
            results.add(DecisionOutput.ScoredDecisionOutput.newInstance(DecisionOutput.newInstance(i, input), score));
        }
        return results;
    }
}
