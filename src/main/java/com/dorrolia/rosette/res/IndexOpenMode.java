package com.dorrolia.rosette.res;

/**
 * Passed to Builder.addSeededIndex to choose how each seeded index is opened.
 */
public enum IndexOpenMode {
    /**
     * Open index in read-only mode.
     */
	  READ, 
	
    /**
     * Open index in write mode.
     */
	  WRITE, 
	
    /**
     * Open index in append mode.
     */
	  APPEND,
	
}
