// Stand-in for the vendor's annotated-data-model sentence: a char range [start, end) of the text.
package com.dorrolia.rosette.dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Sentence {
    private final int startOffset;

    /**
     * @param endOffset not kept: a sentence is found by its start alone
     */
    @JsonCreator
    public Sentence(@JsonProperty("startOffset") int startOffset, @JsonProperty("endOffset") int endOffset) {
        this.startOffset = startOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }
}
