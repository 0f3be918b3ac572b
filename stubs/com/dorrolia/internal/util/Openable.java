// Stand-in for the vendor's com.dorrolia.internal.util.Openable (a source of text that can be opened).
package com.dorrolia.internal.util;

import java.io.IOException;
import java.io.Reader;

public interface Openable {
    Reader open() throws IOException;
}
