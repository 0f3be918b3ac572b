// Stand-in for the name library's com.dorrolia.rni.index.ImpossibleNameContentException: a name with no letter or digit to index.
package com.dorrolia.rni.index;

public class ImpossibleNameContentException extends NameIndexException {
    private static final long serialVersionUID = 1L;

    public ImpossibleNameContentException(String message) {
        super(message);
    }
}
