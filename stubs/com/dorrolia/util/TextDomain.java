// Stand-in for the vendor's com.dorrolia.util.TextDomain: script, language and transliteration of a text.
package com.dorrolia.util;

import java.util.Objects;

public class TextDomain {
    private final ISO15924 script;
    private final LanguageCode language;
    private final TransliterationScheme transliterationScheme;

    public TextDomain(ISO15924 script, LanguageCode language, TransliterationScheme transliterationScheme) {
        this.script = script;
        this.language = language;
        this.transliterationScheme = transliterationScheme;
    }

    public ISO15924 getScript() {
        return script;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public TransliterationScheme getTransliterationScheme() {
        return transliterationScheme;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextDomain)) {
            return false;
        }
        TextDomain other = (TextDomain) o;
        return script == other.script && language == other.language
                && transliterationScheme == other.transliterationScheme;
    }

    @Override
    public int hashCode() {
        return Objects.hash(script, language, transliterationScheme);
    }

    @Override
    public String toString() {
        return script + "/" + language + "/" + transliterationScheme;
    }
}
