// Stand-in for Pair of the Illinois cogcomp structured-learning library (JLIS), not served by any registry.
package edu.illinois.cs.cogcomp.core.datastructures;

/**
 * Two values held together.
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
