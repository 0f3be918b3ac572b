package com.dorrolia.rlp;

/**
 * The actual output format for serialization.
 */
public enum ResultAccessSerializedFormat {
    /**
     * (Virtual) JSON.
     */
    JSON,

    /**
     * SMILE is a binary encoding for JSON.
     */
    SMILE
}
