// Stand-in for the vendor's com.dorrolia.util.ISO15924: ISO 15924 script codes (the ones the code uses).
package com.dorrolia.util;

public enum ISO15924 {
    Arab("Arabic"),
    Cyrl("Cyrillic"),
    Hani("Han (Hanzi, Kanji, Hanja)"),
    Jpan("Japanese (alias for Han + Hiragana + Katakana)"),
    Latn("Latin"),
    Zyyy("Code for undetermined script"),
    Zzzz("Code for uncoded script");

    private final String englishName;

    ISO15924(String englishName) {
        this.englishName = englishName;
    }

    public String englishName() {
        return englishName;
    }
}
