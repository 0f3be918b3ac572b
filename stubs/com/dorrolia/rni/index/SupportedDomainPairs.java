// Stand-in for the name library's com.dorrolia.rni.index.SupportedDomainPairs: the text domains whose
// names can be indexed, i.e. those in a known script (any language).
package com.dorrolia.rni.index;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.TextDomain;

public final class SupportedDomainPairs {
    private SupportedDomainPairs() {
    }

    public static boolean isDomainSupported(TextDomain domain) {
        return domain.getScript() != ISO15924.Zzzz;
    }
}
