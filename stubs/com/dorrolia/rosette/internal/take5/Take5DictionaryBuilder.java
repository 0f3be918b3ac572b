// Stand-in for the dictionary library's com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder:
// opens a dictionary in the stand-in's own file format over a buffer (the buffer is not copied).
//
// Format (big-endian): the magic bytes "T5SD", int version (1), int entry count, then per entry
// four ints: key offset, key length, data offset, data length (offsets from the start of the
// buffer). Entries are sorted by the unsigned UTF-8 bytes of their keys; keys and the "complex
// data" of each entry lie anywhere after the entry table.
package com.dorrolia.rosette.internal.take5;

import java.nio.ByteBuffer;

public class Take5DictionaryBuilder {
    static final int MAGIC = 0x54355344; // "T5SD"
    static final int VERSION = 1;
    static final int HEADER_SIZE = 12;
    static final int ENTRY_SIZE = 16;

    private final ByteBuffer data;

    public Take5DictionaryBuilder(ByteBuffer data) {
        this.data = data;
    }

    public Take5Dictionary build() throws Take5Exception {
        if (data.limit() < HEADER_SIZE || data.getInt(0) != MAGIC || data.getInt(4) != VERSION) {
            throw new Take5Exception("Not a dictionary file of version " + VERSION);
        }
        return new Take5Dictionary(data, data.getInt(8));
    }
}
