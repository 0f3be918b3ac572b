package com.dorrolia.rosette.res;

/**
 * Thrown if an unknown seeded index is requested.
 */
public class UnknownSeededIndexIdentifierException extends Exception {
    /**
     * Checked, so callers must catch or declare it. It carries only a message, no cause.
     */
    public UnknownSeededIndexIdentifierException(String message) {
        super(message);
    }
}
