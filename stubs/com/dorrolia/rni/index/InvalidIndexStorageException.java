// Stand-in for the name library's com.dorrolia.rni.index.InvalidIndexStorageException: an operation the index store was not set up for.
package com.dorrolia.rni.index;

public class InvalidIndexStorageException extends NameIndexException {
    private static final long serialVersionUID = 1L;

    public InvalidIndexStorageException(String message) {
        super(message);
    }
}
