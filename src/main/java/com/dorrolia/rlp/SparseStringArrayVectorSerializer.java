/*
 * Writes a SparseStringArrayVector as a JSON object in slot order. Each key is the slot's token
 * index in decimal, and each value is that slot's strings as an array.
 */
package com.dorrolia.rlp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * A.k.a. a Map<Integer, String[]>.
 */
class SparseStringArrayVectorSerializer extends JsonSerializer<SparseStringArrayVector> {

    @Override
    public void serialize(SparseStringArrayVector value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        for (int x = 0; x < value.size(); x++) {
            int index = value.getTokenIndex(x);
            // JSON field names must be strings, hence the decimal text that the deserializer turns
            // back into a number with Integer.parseInt.
            jgen.writeFieldName(Integer.toString(index));
            jgen.writeStartArray();
            String[] strings = value.getStrings(x);
            for (String v : strings) {
                jgen.writeString(v);
            }
            jgen.writeEndArray();
        }
        jgen.writeEndObject();

    }
}
