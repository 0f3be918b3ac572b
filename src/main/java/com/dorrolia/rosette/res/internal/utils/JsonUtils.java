/*
 * Converts between JSON and Java objects. Flat string maps go both ways, and an annotation stream
 * may be either the annotated data model (ADM) or the RLP result access (ARA) format.
 * deserializeAnnotations sniffs the start of the stream to choose a parser and rewinds before
 * passing on the whole stream. Result access input is then converted, so callers always get an
 * AnnotatedText.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rlp.AbstractResultAccess;
import com.dorrolia.rlp.LanguageRegionResultAccess;
import com.dorrolia.rlp.ResultAccessDeserializer;
import com.dorrolia.rlp.ResultAccessSerializedFormat;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.jackson.AnnotatedDataModelModule;
import com.dorrolia.rosette.dm.tools.AraDmConverter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ObjectMapper ADM_MAPPER = AnnotatedDataModelModule.setupObjectMapper(MAPPER);
    private static final ResultAccessDeserializer ARA_DESERIALIZER = new ResultAccessDeserializer();
    static {
        // Set once here so every deserializer call reads JSON.
        ARA_DESERIALIZER.setFormat(ResultAccessSerializedFormat.JSON);
    }

    private JsonUtils() {
    }

    public static Map<String, String> fromJson(String s) throws IOException {
        if (s == null) {
            // A null string maps to null rather than to an empty map.
            return null;
        } else {
            return MAPPER.readValue(s, new TypeReference<Map<String, String>>() {
            });
        }
    }

    public static String toJson(Map<String, String> data) throws IOException {
        return MAPPER.writeValueAsString(data);
    }

    private static AbstractResultAccess deserializeARA(InputStream bis) throws IOException {
        AbstractResultAccess resultAccess;
        // Peeks at one byte and rewinds, so the deserializer still sees the opening bracket. The
        // bracket must be the very first byte, so leading whitespace is rejected.
        bis.mark(1);
        int firstByte = bis.read();
        bis.reset();

        if ('{' == firstByte) {
            resultAccess = ARA_DESERIALIZER.deserializeAbstractResultAccess(bis);
        } else if ('[' == firstByte) {
            LanguageRegionResultAccess[] regions = ARA_DESERIALIZER.deserializeLanguageRegionResultAccessArray(bis);
            // An array holds one result per language region, and only the first region's result is
            // returned.
            resultAccess = regions[0].getResultAccess();
        } else {
            throw new RosetteRuntimeException("invalid json stream: must start with '{' or '[");
        }
        return resultAccess;
    }

    private static AnnotatedText deserializeADM(InputStream in) throws IOException {
        return ADM_MAPPER.readValue(in, AnnotatedText.class);
    }

    public static AnnotatedText deserializeAnnotations(InputStream in) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(new BufferedInputStream(in));
        byte[] buf = new byte[64];
        // The mark covers the whole 64-byte buffer, so reset can rewind after the sniffing read.
        bis.mark(buf.length);
        //read the stream to decide whether to parse it as an ARA or ADM
        int n = bis.read(buf);
        for (int i = 0; i < n; i++) {
            // The first ASCII letter decides the format: lowercase selects ADM and uppercase
            // selects ARA. Bytes above 127 are negative here and count as neither, so the scan
            // moves past them.
            if (Character.isLowerCase(buf[i])) {
                bis.reset();
                return deserializeADM(bis);

            } else if (Character.isUpperCase(buf[i])) {
                //parse as ResultAccess
                bis.reset();
                AbstractResultAccess resultAccess = deserializeARA(bis);
                return AraDmConverter.convert(resultAccess);
            }
        }
        // Reached when the bytes read hold no letter, or when the stream is empty and read returns
        // -1.
        bis.reset();
        throw new RosetteRuntimeException("Did not recognized ADM or ARA in stream");
    }

}
