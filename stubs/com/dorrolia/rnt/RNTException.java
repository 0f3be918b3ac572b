// Stand-in for the name library's com.dorrolia.rnt.RNTException: a name translation failure.
package com.dorrolia.rnt;

public class RNTException extends Exception {
    private static final long serialVersionUID = 1L;

    public RNTException(String message) {
        super(message);
    }
}
