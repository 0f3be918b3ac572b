package com.dorrolia.rosette.res;

/**
 * Thrown when an entity ID presented to the service is not in the knowledge base.
 */
public class UnknownEntityException extends Exception {
    /**
     * Checked, so callers must catch or declare it. It carries only a message, no cause.
     */
    public UnknownEntityException(String message) {
        super(message);
    }
}
