/*
 * Checked exception raised by EntityResolver.Builder.build. It carries a message when another
 * instance is already active, and the IOException as cause when building the service fails.
 */
package com.dorrolia.rosette.res;

/**
 * Thrown when the entity resolver cannot be initialized.
 */
public class RESInitializationException extends Exception {

    public RESInitializationException(String message) {
        super(message);
    }

    public RESInitializationException(Throwable cause) {
        super(cause);
    }

    public RESInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
