// Stand-in for the name library's com.dorrolia.rni.index.UnsupportedNameDomainException: a name in a script the index cannot handle.
package com.dorrolia.rni.index;

public class UnsupportedNameDomainException extends NameIndexException {
    private static final long serialVersionUID = 1L;

    public UnsupportedNameDomainException(String message) {
        super(message);
    }
}
