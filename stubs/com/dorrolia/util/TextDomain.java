// Stand-in for the vendor's com.dorrolia.util.TextDomain: script, language and transliteration of a text.
package com.dorrolia.util;

public class TextDomain {
    private final ISO15924 script;
    private final LanguageCode language;

    /**
     * @param transliterationScheme not kept: nothing reads it
     */
    public TextDomain(ISO15924 script, LanguageCode language, TransliterationScheme transliterationScheme) {
        this.script = script;
        this.language = language;
    }

    public ISO15924 getScript() {
        return script;
    }

    public LanguageCode getLanguage() {
        return language;
    }
}
