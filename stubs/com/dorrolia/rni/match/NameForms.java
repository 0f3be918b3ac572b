// Part of the stand-in for the name library: the forms of a Name that the index keys and the match
// score are made from (normalized tokens, completed tokens, Latin forms, written initialisms).
package com.dorrolia.rni.match;

import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.RNIConfiguration;
import com.dorrolia.rnt.Romanizer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.NEConstants;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NameForms {
    private static final Transliterator LATIN_ASCII = Transliterator.getInstance("Latin-ASCII");
    private static final Set<String> HONORIFICS = ImmutableSet.of("mr", "mrs", "ms", "dr", "prof", "sir");
    /** Written initialisms: "I.B.M." or an upper-case word such as "IBM". */
    private static final Pattern DOTTED_INITIALISM = Pattern.compile("(?<![\\p{L}.])(?:\\p{Lu}\\.){2,}");
    private static final Pattern CAPITAL_WORD = Pattern.compile("(?<!\\p{L})\\p{Lu}{2,}(?!\\p{L})");
    private static final int MAXIMUM_INITIALISM_LENGTH = 8;

    private final String[] normalized;
    private final String[] completed;
    private final String[][] latin;
    private final boolean latinScript;
    private final boolean content;
    private final String[] foundInitialisms;

    NameForms(Name name) {
        String text = Normalizer2.getNFKCInstance().normalize(name.getData());
        normalized = normalizedTokens(name.getData());
        content = text.codePoints().anyMatch(Character::isLetterOrDigit);

        List<String> kept = new ArrayList<String>();
        for (String token : normalized) {
            if (!isStopToken(token)) {
                kept.add(token);
            }
        }
        String completedText = Joiner.on(' ').join(kept.isEmpty() ? Arrays.asList(normalized) : kept);

        latinScript = name.getScript() == ISO15924.Latn;
        if (latinScript) {
            completed = latinTokens(toAscii(completedText));
            latin = new String[][] {completed};
        } else {
            completed = normalizedTokens(completedText);
            List<String> forms = Romanizer.romanize(completedText, NEConstants.isPERSON(name.getEntityType()));
            List<String[]> rows = new ArrayList<String[]>();
            for (String form : forms) {
                String[] row = latinTokens(form);
                if (row.length > 0) {
                    rows.add(row);
                }
            }
            latin = rows.toArray(new String[rows.size()][]);
        }
        foundInitialisms = findInitialisms(text);
    }

    /** NFKC, lower-case tokens, split at white space and at the split characters. */
    public static String[] normalizedTokens(String text) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        String lower = Normalizer2.getNFKCInstance().normalize(text).toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); ) {
            int c = lower.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isWhitespace(c) || NameStringNormalizer.getSplitCharacters().indexOf(c) >= 0) {
                addToken(tokens, token);
            } else {
                token.appendCodePoint(c);
            }
        }
        addToken(tokens, token);
        return tokens.toArray(new String[tokens.size()]);
    }

    private static void addToken(List<String> tokens, StringBuilder token) {
        if (token.length() > 0) {
            tokens.add(token.toString());
            token.setLength(0);
        }
    }

    /** Tokens of letters and digits only (modifier letters such as ʿ dropped). */
    private static String[] latinTokens(String text) {
        List<String> tokens = new ArrayList<String>();
        for (String token : text.toLowerCase(Locale.ROOT).replaceAll("\\p{Lm}", "").split("[^\\p{L}\\p{N}]+")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    private static String toAscii(String text) {
        synchronized (LATIN_ASCII) {
            return LATIN_ASCII.transliterate(text);
        }
    }

    private static boolean isStopToken(String token) {
        if (HONORIFICS.contains(token)) {
            return true;
        }
        for (Pattern pattern : RNIConfiguration.getStopPatterns()) {
            if (pattern.matcher(token).matches()) {
                return true;
            }
        }
        return false;
    }

    private static String[] findInitialisms(String text) {
        Set<String> found = new LinkedHashSet<String>();
        Matcher dotted = DOTTED_INITIALISM.matcher(text);
        while (dotted.find()) {
            found.add(dotted.group().replace(".", ""));
        }
        // An upper-case word is an initialism unless the whole name is written in capitals.
        if (!text.equals(text.toUpperCase(Locale.ROOT)) || text.trim().split("\\s+").length == 1) {
            Matcher word = CAPITAL_WORD.matcher(text);
            while (word.find()) {
                found.add(word.group());
            }
        }
        List<String> initialisms = new ArrayList<String>();
        for (String initialism : found) {
            if (initialism.length() <= MAXIMUM_INITIALISM_LENGTH) {
                initialisms.add(toAscii(initialism).toLowerCase(Locale.ROOT));
            }
        }
        return initialisms.toArray(new String[initialisms.size()]);
    }

    public String[] getNormalized() {
        return normalized;
    }

    public String getNormalizedData() {
        return Joiner.on(' ').join(normalized);
    }

    public String[] getCompleted() {
        return completed;
    }

    public String getCompletedData() {
        return Joiner.on(' ').join(completed);
    }

    /**
     * Latin token lists of the name, best first; for a Latin-script name its completed tokens.
     */
    public String[][] getLatin() {
        return latin;
    }

    public boolean isLatinScript() {
        return latinScript;
    }

    /** False when the name has no letter or digit. */
    public boolean hasContent() {
        return content;
    }

    public String[] getFoundInitialisms() {
        return foundInitialisms;
    }
}
