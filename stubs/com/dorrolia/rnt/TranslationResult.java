// Stand-in for the translation library's com.dorrolia.rnt.TranslationResult: one translation of a name.
package com.dorrolia.rnt;

public class TranslationResult {
    private final String translation;

    TranslationResult(String translation) {
        this.translation = translation;
    }

    public String getTranslation() {
        return translation;
    }
}
