/*
 * Turns scores into a softmax distribution: each item's exp(score) divided by the sum of exp over
 * all items.
 */
package com.dorrolia.rosette.res.internal.clustering;

import com.dorrolia.rosette.res.internal.model.HasScore;

import java.util.Iterator;

/**
 * Convert scores to "pseudo probabilities" between 0.0 and 1.0.
 */
public final class Confidence {

    private Confidence() {

    }

    /**
     * The sum is computed once, immediately, but each returned iterator walks scoredThings again.
     * The source must therefore yield the same items every time it is iterated. Example: scores 0
     * and ln 3 give exp values 1 and 3, a sum of 4, and confidences 0.25 and 0.75. An empty input
     * yields an empty iterable.
     */
    public static Iterable<Double> compute(final Iterable<? extends HasScore> scoredThings) {
        double total = 0.0;
        for (HasScore scoredThing : scoredThings) {
            total += Math.exp(scoredThing.getScore());
        }
        final double sum = total;
        return new Iterable<Double>() {
            @Override
            public Iterator<Double> iterator() {
                final Iterator<? extends HasScore> scoredThingsIter = scoredThings.iterator();
                return new Iterator<Double>() {
                    @Override
                    public boolean hasNext() {
                        return scoredThingsIter.hasNext();
                    }

                    @Override
                    public Double next() {
                        return Math.exp(scoredThingsIter.next().getScore()) / sum;
                    }

                    @Override
                    public void remove() {
                        // Removal goes through to the underlying iterable, if that iterable
                        // supports it.
                        scoredThingsIter.remove();
                    }
                };
            }
        };
    }
}
