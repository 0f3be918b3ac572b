// Stand-in for the vendor's com.dorrolia.util.LanguageCode: the languages the code names, with
// their ISO 639-3 codes, English names and default scripts.
package com.dorrolia.util;

public enum LanguageCode {
    UNKNOWN("und", "Unknown", ISO15924.Zzzz),
    ARABIC("ara", "Arabic", ISO15924.Arab),
    CHINESE("zho", "Chinese", ISO15924.Hani),
    ENGLISH("eng", "English", ISO15924.Latn),
    JAPANESE("jpn", "Japanese", ISO15924.Jpan),
    SPANISH("spa", "Spanish", ISO15924.Latn);

    private final String iso639_3;
    private final String languageName;
    private final ISO15924 defaultScript;

    LanguageCode(String iso639_3, String languageName, ISO15924 defaultScript) {
        this.iso639_3 = iso639_3;
        this.languageName = languageName;
        this.defaultScript = defaultScript;
    }

    public String ISO639_3() {
        return iso639_3;
    }

    public String languageName() {
        return languageName;
    }

    public ISO15924 getDefaultScript() {
        return defaultScript;
    }

    /**
     * The language with this ISO 639-3 code, or null when there is none.
     */
    public static LanguageCode lookupByISO639(String code) {
        for (LanguageCode c : values()) {
            if (c.iso639_3.equals(code)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Maps a non-standard variant to its standard language. Every code here is standard, so the
     * code is returned as it is.
     */
    public static LanguageCode normalizeNonStandard(LanguageCode code) {
        return code;
    }
}
