// Stand-in for the dictionary library's com.dorrolia.rosette.internal.take5.Take5Match: a found
// entry, giving access to its "complex data" bytes.
package com.dorrolia.rosette.internal.take5;

import java.nio.ByteBuffer;

public class Take5Match {
    private final ByteBuffer data;
    private final int offset;
    private final int length;

    Take5Match(ByteBuffer data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return the first length bytes of the entry's data, as a big-endian buffer at position 0
     */
    public ByteBuffer getComplexData(int length) throws Take5Exception {
        if (length < 0 || length > this.length) {
            throw new Take5Exception("Read of " + length + " bytes from an entry of " + this.length);
        }
        ByteBuffer view = data.duplicate();
        view.limit(offset + length).position(offset);
        return view.slice();
    }
}
