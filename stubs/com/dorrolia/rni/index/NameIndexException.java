// Stand-in for the name library's com.dorrolia.rni.index.NameIndexException: the base of the name index failures.
package com.dorrolia.rni.index;

public class NameIndexException extends Exception {
    private static final long serialVersionUID = 1L;

    public NameIndexException(String message) {
        super(message);
    }

    public NameIndexException(Throwable cause) {
        super(cause);
    }
}
