// Stand-in for the vendor's com.dorrolia.util.TransliterationScheme (how a name's text is written).
package com.dorrolia.util;

public enum TransliterationScheme {
    UNKNOWN,
    NATIVE,
    /** Hanyu Pinyin. */
    HYPY
}
