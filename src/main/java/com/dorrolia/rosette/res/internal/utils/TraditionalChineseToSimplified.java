/*
 * Converts text by replacing each char in a range starting at U+4E00 with the char at the same
 * position in a table that is read once, at class initialization, from a UTF-8 resource. Chars
 * outside that range pass through unchanged. translate first scans for the first char inside the
 * range and returns a copy if there is none; otherwise it copies the prefix and maps the rest.
 */
package com.dorrolia.rosette.res.internal.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Translation from Chinese traditional to simplified Chinese.
 */
public final class TraditionalChineseToSimplified {

    private TraditionalChineseToSimplified() {
    }

    /**
     * T2S[i] replaces char 0x4e00 + i, so the table length sets the end of the mapped range.
     */
    private static final char[] T2S;
    static {
        try (InputStream stream = TraditionalChineseToSimplified.class.getResourceAsStream("/com/dorrolia/rosette/res/internal/utils/tc2sc.txt")) {
            T2S = IOUtils.toString(stream, "UTF-8").toCharArray();
        } catch (IOException e) {
            // An IOException here fails class initialization, so later uses of the class throw.
            throw new RuntimeException(e);
        }
    }

    /**
     * Translate the input string.
     * @param input the input string
     * @return a copy of the input if no traditional Chinese is found
     */
    public static String translate(String input) {
        int startOffset = 0x4e00;

        char[] value = input.toCharArray();
        int len = value.length;

        int firstTraditional;

        for (firstTraditional = 0; firstTraditional < len; firstTraditional++) {
            char c = value[firstTraditional];
            // With a 100-char table, only U+4E00 through U+4E63 would count as mappable.
            if (startOffset <= c && c < startOffset + T2S.length) {
                break;
            }
        }

        if (firstTraditional == len) {
            return String.valueOf(value);
        }

        char[] result = new char[len];
        // Chars before the first mappable one are copied unchanged in a single step.
        System.arraycopy(value, 0, result, 0, firstTraditional);

        for (int i = firstTraditional; i < len; i++) {
            char c = value[i];
            if (startOffset <= c && c < startOffset + T2S.length) {
                result[i] = T2S[c - startOffset];
            } else {
                result[i] = c;
            }
        }

        return new String(result, 0, len);
    }
}
