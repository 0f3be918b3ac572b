// Stand-in for the dictionary library's com.dorrolia.rosette.internal.take5.Take5Exception: a bad dictionary file or a bad read.
package com.dorrolia.rosette.internal.take5;

public class Take5Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Take5Exception(String message) {
        super(message);
    }
}
