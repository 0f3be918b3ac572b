/*
 * Lists the languages of the basic Wikipedia configuration and maps each to and from LanguageCode
 * by matching constant names.
 */
package com.dorrolia.rosette.res;

import com.dorrolia.util.LanguageCode;

/**
 * Languages actually supported by the basic Wikipedia configuration.
 */
public enum SupportedWikiLanguage {
    ENGLISH,
    SPANISH,
    CHINESE,
    ARABIC,
    JAPANESE;

    public LanguageCode toLanguageCode() {
        return LanguageCode.valueOf(name());
    }

    /**
     * valueOf throws IllegalArgumentException for a code with no same-named constant here, and a
     * null code causes a NullPointerException.
     */
    public static SupportedWikiLanguage fromLanguageCode(LanguageCode langCode) {
        return SupportedWikiLanguage.valueOf(langCode.name());
    }
}
