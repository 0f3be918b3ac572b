package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a LanguageCode from either its enum name or its ISO639 code.
 */
public class LanguageCodeDeserializer extends JsonDeserializer<LanguageCode> {
    @Override
    public LanguageCode deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String token = jp.readValueAs(String.class);
        LanguageCode enumVal = null;
        // Enum names are tried first, so a token that is both an enum name and an ISO639 code
        // resolves as the enum name.
        try {
            enumVal = LanguageCode.valueOf(token);
        } catch (IllegalArgumentException iae) {
            // not an enum name; try the ISO639 lookup below
        }
        if (enumVal == null) {
            enumVal = LanguageCode.lookupByISO639(token);
        }
        if (enumVal == null) {
            // Neither lookup matched, so the read fails here instead of returning null.
            throw ctxt.weirdStringException(token, LanguageCode.class, "value a valid LanguageCode");
        }
        return enumVal;
    }
}
