// Stand-in for the vendor's com.dorrolia.util.InvalidNamedEntityTypeNameException (unknown entity type name).
package com.dorrolia.util;

public class InvalidNamedEntityTypeNameException extends Exception {
    public InvalidNamedEntityTypeNameException(String msg) {
        super(msg);
    }
}
