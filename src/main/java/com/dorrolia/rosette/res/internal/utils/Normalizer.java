package com.dorrolia.rosette.res.internal.utils;

import java.util.Locale;

/**
 * String normalizer for names (and other text?).
 */
public final class Normalizer {

    /**
     * Possible normalization modes.
     */
    public enum NormalizeMode {
        /**
         * Normalize Chinese (Traditional and Simplified).
         */
        NORMALIZE_CHINESE(true, true, false),
        /**
         * Normalize everything in this class.
         */
        NORMALIZE_ALL(true, true, true),
        /**
         * Don't normalize anything.
         */
        NOOP(false, false, false);

        private final boolean simplifyChinese;
        private final boolean middleDot;
        private final boolean lowerCase;

        NormalizeMode(boolean simplifyChinese, boolean middleDot, boolean lowerCase) {
            this.simplifyChinese = simplifyChinese;
            this.middleDot = middleDot;
            this.lowerCase = lowerCase;
        }

        public boolean isSimplifyChinese() {
            return simplifyChinese;
        }

        public boolean isMiddleDot() {
            return middleDot;
        }

        public boolean isLowerCase() {
            return lowerCase;
        }
    }

    private Normalizer() {
    }

    /**
     * Steps run in this order: traditional to simplified Chinese, then middle dots, then lower
     * case. Lowercasing uses a fixed English locale so the result does not depend on the default
     * locale, e.g. the Turkish dotless i.
     */
    public static String normalize(String text, NormalizeMode mode) {
        if (mode.isSimplifyChinese()) {
            text = TraditionalChineseToSimplified.translate(text);
        }
        if (mode.isMiddleDot()) {
            text = normalizeMiddleDots(text);
        }
        if (mode.isLowerCase()) {
            text = text.toLowerCase(Locale.ENGLISH);
        }
        return text;
    }

    /**
     * Maps all three dot variants to U+30FB so names written with different dots compare equal.
     * The length never changes.
     */
    private static String normalizeMiddleDots(String text) {
        int length = text.length();
        char[] dest = new char[length];
        text.getChars(0, length, dest, 0);

        for (int i = 0; i < length; i++) {
            char c = dest[i];
            if (c == '\u00B7' ||    // (Latin middle dot) used in Chinese
                c == '\u2027' ||    // (Hyphenation point) used in Chinese
                c == '\u30FB') {    // (Katakana middle dot) used in Japanese
                // replace them all with \u30FB
                dest[i] = '\u30FB';
            }
        }
        return new String(dest);
    }
}
