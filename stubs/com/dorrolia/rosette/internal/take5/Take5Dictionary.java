// Stand-in for the dictionary library's com.dorrolia.rosette.internal.take5.Take5Dictionary: exact
// key lookup (binary search over the sorted entry table, see Take5DictionaryBuilder).
package com.dorrolia.rosette.internal.take5;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Take5Dictionary {
    private final ByteBuffer data;
    private final int count;

    Take5Dictionary(ByteBuffer data, int count) {
        this.data = data;
        this.count = count;
    }

    /**
     * @return the entry of the key, or null when there is none
     */
    public Take5Match matchExact(String key) {
        byte[] wanted = key.getBytes(StandardCharsets.UTF_8);
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int entry = Take5DictionaryBuilder.HEADER_SIZE + middle * Take5DictionaryBuilder.ENTRY_SIZE;
            int order = compare(data.getInt(entry), data.getInt(entry + 4), wanted);
            if (order < 0) {
                low = middle + 1;
            } else if (order > 0) {
                high = middle - 1;
            } else {
                return new Take5Match(data, data.getInt(entry + 8), data.getInt(entry + 12));
            }
        }
        return null;
    }

    /** Compares the key at offset with the wanted bytes, as unsigned bytes. */
    private int compare(int offset, int length, byte[] wanted) {
        int n = Math.min(length, wanted.length);
        for (int i = 0; i < n; i++) {
            int order = (data.get(offset + i) & 0xff) - (wanted[i] & 0xff);
            if (order != 0) {
                return order;
            }
        }
        return length - wanted.length;
    }
}
