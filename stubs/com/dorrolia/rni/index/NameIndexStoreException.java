// Stand-in for the name library's com.dorrolia.rni.index.NameIndexStoreException: a failure to make the index fields or the query of a name.
package com.dorrolia.rni.index;

public class NameIndexStoreException extends NameIndexException {
    private static final long serialVersionUID = 1L;

    public NameIndexStoreException(Throwable cause) {
        super(cause);
    }
}
