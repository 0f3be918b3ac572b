/*
 * Writes each LanguageCode as a plain JSON string holding its ISO639_3() code instead of the enum
 * name.
 */
package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes a LanguageCode as a String.
 */
public class LanguageCodeSerializer extends JsonSerializer<LanguageCode> {
    @Override
    public void serialize(LanguageCode value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeString(value.ISO639_3());
    }
}
