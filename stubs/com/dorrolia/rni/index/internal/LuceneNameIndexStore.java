// Stand-in for the name library's com.dorrolia.rni.index.internal.LuceneNameIndexStore: only the
// version of the name index format.
package com.dorrolia.rni.index.internal;

public class LuceneNameIndexStore {
    public static final String VERSION = "standin-1.0";

    private LuceneNameIndexStore() {
    }
}
