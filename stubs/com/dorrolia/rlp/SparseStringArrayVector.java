// Stand-in for the vendor's SparseStringArrayVector: string arrays for some token indexes, in slot order.
package com.dorrolia.rlp;

public class SparseStringArrayVector {
    private final int[] tokenIndexes;
    private final String[][] strings;

    public SparseStringArrayVector(int[] tokenIndexes, String[][] strings) {
        this.tokenIndexes = tokenIndexes;
        this.strings = strings;
    }

    public int size() {
        return tokenIndexes.length;
    }

    public int getTokenIndex(int slot) {
        return tokenIndexes[slot];
    }

    public String[] getStrings(int slot) {
        return strings[slot];
    }
}
