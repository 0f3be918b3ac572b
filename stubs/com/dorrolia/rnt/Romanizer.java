// Part of the stand-ins for the name and translation libraries: Latin forms of names, made with
// ICU4J transliteration (Han to Hanyu Pinyin, other scripts through Any-Latin).
package com.dorrolia.rnt;

import com.google.common.collect.ImmutableSet;
import com.ibm.icu.lang.UScript;
import com.ibm.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Romanizer {
    private static final Transliterator TO_LATIN = Transliterator.getInstance("Any-Latin; Latin-ASCII");
    /** Han-Latin/Names reads the characters that are surnames as surnames (e.g. 单 as shan). */
    private static final Transliterator NAME_TO_LATIN =
            Transliterator.getInstance("Han-Latin/Names; Any-Latin; Latin-ASCII");
    private static final Set<String> TWO_CHARACTER_SURNAMES = ImmutableSet.of(
            "欧阳", "司马", "诸葛", "上官", "司徒", "东方", "皇甫", "夏侯", "令狐", "慕容");

    private Romanizer() {
    }

    /**
     * Lower-case ASCII forms of a name, best first. A Chinese person name of two to four Han
     * characters gives "surname givenname" (毛泽东: "mao zedong"), then its syllables ("mao ze
     * dong"); other Han text gives each word's syllables joined ("beijing"); text without Han
     * gives its one Any-Latin form.
     */
    public static List<String> romanize(String text, boolean person) {
        List<String> forms = new ArrayList<String>();
        if (!hasHan(text)) {
            forms.add(latin(TO_LATIN, text));
            return forms;
        }
        Transliterator toLatin = person ? NAME_TO_LATIN : TO_LATIN;
        int length = text.codePointCount(0, text.length());
        if (person && allHan(text) && length >= 2 && length <= 4) {
            int surname = length > 2 && TWO_CHARACTER_SURNAMES.contains(text.substring(0, text.offsetByCodePoints(0, 2))) ? 2 : 1;
            int split = text.offsetByCodePoints(0, surname);
            forms.add(joined(toLatin, text.substring(0, split)) + " " + joined(toLatin, text.substring(split)));
        } else {
            StringBuilder words = new StringBuilder();
            for (String word : text.trim().split("\\s+")) {
                words.append(words.length() > 0 ? " " : "").append(joined(toLatin, word));
            }
            forms.add(words.toString());
        }
        String syllables = latin(toLatin, text);
        if (person && !forms.contains(syllables)) {
            forms.add(syllables);
        }
        return forms;
    }

    private static String joined(Transliterator toLatin, String text) {
        return latin(toLatin, text).replace(" ", "");
    }

    private static String latin(Transliterator toLatin, String text) {
        String result;
        // Transliterator instances are shared by all threads.
        synchronized (toLatin) {
            result = toLatin.transliterate(text);
        }
        return result.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    private static boolean hasHan(String text) {
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            if (UScript.getScript(text.codePointAt(i)) == UScript.HAN) {
                return true;
            }
        }
        return false;
    }

    private static boolean allHan(String text) {
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            if (UScript.getScript(text.codePointAt(i)) != UScript.HAN) {
                return false;
            }
        }
        return true;
    }
}
