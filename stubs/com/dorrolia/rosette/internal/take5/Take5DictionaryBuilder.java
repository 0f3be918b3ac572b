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
        long size = data.limit();
        if (size < HEADER_SIZE || data.getInt(0) != MAGIC) {
            throw new Take5Exception("Not a dictionary file");
        }
        if (data.getInt(4) != VERSION) {
            throw new Take5Exception("Unsupported dictionary version " + data.getInt(4));
        }
        int count = data.getInt(8);
        if (count < 0 || HEADER_SIZE + (long) count * ENTRY_SIZE > size) {
            throw new Take5Exception("Dictionary entry table out of bounds");
        }
        for (int i = 0; i < count; i++) {
            int entry = HEADER_SIZE + i * ENTRY_SIZE;
            for (int field = 0; field < ENTRY_SIZE; field += 8) {
                long offset = data.getInt(entry + field);
                long length = data.getInt(entry + field + 4);
                if (offset < 0 || length < 0 || offset + length > size) {
                    throw new Take5Exception("Dictionary entry " + i + " out of bounds");
                }
            }
        }
        return new Take5Dictionary(data, count);
    }
}
