/*
 * Rebuilds a SparseStringArrayVector from the object form that SparseStringArrayVectorSerializer
 * writes. Each field name is a decimal token index and each value is an array of strings. The
 * whole object is read into a tree first so that its field count can size the parallel index and
 * string arrays.
 */
package com.dorrolia.rlp;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a SparseStringArrayVector from an object mapping token indexes to string arrays.
 */
public class SparseStringArrayVectorDeserializer extends JsonDeserializer<SparseStringArrayVector> {
    @Override
    public SparseStringArrayVector deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode tree = jp.readValueAsTree();
        int tokenCount = tree.size();
        int[] indexes = new int[tokenCount];
        String[][] strings = new String[tokenCount][];
        // Slots follow field order. For example, {"3":["a","b"],"7":["c"]} gives indexes [3,7] and
        // strings [["a","b"],["c"]].
        Iterator<Map.Entry<String, JsonNode>> fieldIt = tree.fields();
        int slot = 0;
        while (fieldIt.hasNext()) {
            Map.Entry<String, JsonNode> entry = fieldIt.next();
            // A key that is not a decimal integer throws NumberFormatException.
            int index = Integer.parseInt(entry.getKey());
            indexes[slot] = index;
            String[] thisTokenStrings = new String[entry.getValue().size()];
            for (int x = 0; x < thisTokenStrings.length; x++) {
                thisTokenStrings[x] = entry.getValue().get(x).asText();
            }
            strings[slot] = thisTokenStrings;
            slot++;
        }
        return new SparseStringArrayVector(indexes, strings);
    }
}
