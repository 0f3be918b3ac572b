package com.dorrolia.rosette.res;

/**
 * Exception to be thrown when the state at hand is insufficient to satisfy the request.
 */
public class InsufficientDataException
    extends Exception {
	
	/**
	 * Checked exception, declared by the deriveLabel and deriveAllLabels methods of
	 * EntityResolver.
	 */
	public InsufficientDataException(String message) {
		super(message);
	}
	
}
