// Stand-in for the name library's com.dorrolia.rni.index.internal.StandardNameIndexHelperSingleton:
// prepares (completes) names for the index and for queries.
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.RNILicenseException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.RNTException;

public final class StandardNameIndexHelperSingleton {
    private static final StandardNameIndexHelperSingleton INSTANCE = new StandardNameIndexHelperSingleton();

    private StandardNameIndexHelperSingleton() {
    }

    public static StandardNameIndexHelperSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the name's normalized, completed and Latin forms (index and query names alike).
     * @throws ImpossibleNameContentException if the name has no letter or digit
     */
    public void prepareForEncoding(Name name, boolean isQuery)
            throws ImpossibleNameContentException, RNTException, RNILicenseException {
        if (!name.forms().hasContent()) {
            throw new ImpossibleNameContentException("Name has no letter or digit: '" + name.getData() + "'");
        }
    }
}
