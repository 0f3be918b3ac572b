// Stand-in for the translation library's com.dorrolia.rnt.BasicTranslatorFactory: makes the Han to
// Latin (Hanyu Pinyin) name translator. Its romanize also gives the name index the Latin forms of
// names, made with ICU4J transliteration (Han to Hanyu Pinyin, other scripts through Any-Latin).
package com.dorrolia.rnt;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.google.common.collect.ImmutableSet;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UScript;
import com.ibm.icu.text.Transliterator;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class BasicTranslatorFactory {
    private static final Transliterator TO_LATIN = Transliterator.getInstance("Any-Latin; Latin-ASCII");
    /** Han-Latin/Names reads the characters that are surnames as surnames (e.g. 单 as shan). */
    private static final Transliterator NAME_TO_LATIN =
            Transliterator.getInstance("Han-Latin/Names; Any-Latin; Latin-ASCII");
    private static final Set<String> TWO_CHARACTER_SURNAMES = ImmutableSet.of(
            "欧阳", "司马", "诸葛", "上官", "司徒", "东方", "皇甫", "夏侯", "令狐", "慕容");

    private BasicTranslatorFactory() {
    }

    public static ITranslator create(TextDomain source, TextDomain target) throws RNTException {
        if (source.getScript() != ISO15924.Hani || target.getScript() != ISO15924.Latn) {
            throw new RNTException("No translator from " + source.getScript() + " to " + target.getScript());
        }
        final String sourceLanguage = source.getLanguage().ISO639_3();
        final String targetLanguage = target.getLanguage().ISO639_3();
        return new ITranslator() {
            @Override
            public List<TranslationResult> translate(ITranslatable name) throws RNTException {
                List<String> translations = DictionaryService.lookup(sourceLanguage, targetLanguage,
                        name.getEntityType(), name.getData());
                if (translations == null) {
                    translations = new ArrayList<String>();
                    for (String form : romanize(name.getData(), NEConstants.isPERSON(name.getEntityType()))) {
                        translations.add(UCharacter.toTitleCase(ULocale.ROOT, form, null));
                    }
                }
                List<TranslationResult> results = new ArrayList<TranslationResult>();
                for (String translation : translations) {
                    results.add(new TranslationResult(translation));
                }
                return results;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Lower-case ASCII forms of a name, best first. A Chinese person name of two to four Han
     * characters gives "surname givenname" (毛泽东: "mao zedong"), then its syllables ("mao ze
     * dong"); other Han text gives each word's syllables joined ("beijing"); text without Han
     * gives its one Any-Latin form.
     */
    public static List<String> romanize(String text, boolean person) {
        List<String> forms = new ArrayList<String>();
        if (text.codePoints().noneMatch(c -> UScript.getScript(c) == UScript.HAN)) {
            forms.add(latin(TO_LATIN, text));
            return forms;
        }
        Transliterator toLatin = person ? NAME_TO_LATIN : TO_LATIN;
        int length = text.codePointCount(0, text.length());
        if (person && text.codePoints().allMatch(c -> UScript.getScript(c) == UScript.HAN) && length >= 2 && length <= 4) {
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
}
