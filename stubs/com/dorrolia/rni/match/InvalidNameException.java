// Stand-in for the name library's com.dorrolia.rni.match.InvalidNameException: a name that cannot be built.
package com.dorrolia.rni.match;

public class InvalidNameException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidNameException(String message) {
        super(message);
    }
}
