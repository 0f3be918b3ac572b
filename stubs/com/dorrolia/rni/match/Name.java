// Stand-in for the name library's com.dorrolia.rni.match.Name: a name with its language, script and
// entity type. Its normalized and completed forms are made on first use (see Forms).
package com.dorrolia.rni.match;

import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.RNIConfiguration;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.Transliterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Name implements ITranslatable, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Transliterator LATIN_ASCII = Transliterator.getInstance("Latin-ASCII");
    private static final Set<String> HONORIFICS = ImmutableSet.of("mr", "mrs", "ms", "dr", "prof", "sir");
    /** Written initialisms: "I.B.M." or an upper-case word such as "IBM". */
    private static final Pattern DOTTED_INITIALISM = Pattern.compile("(?<![\\p{L}.])(?:\\p{Lu}\\.){2,}");
    private static final Pattern CAPITAL_WORD = Pattern.compile("(?<!\\p{L})\\p{Lu}{2,}(?!\\p{L})");
    private static final int MAXIMUM_INITIALISM_LENGTH = 8;

    private final String data;
    private final LanguageCode language;
    private final ISO15924 script;
    private final int entityType;
    /** Derived state; not part of equality, made again after deserialization. */
    private transient volatile Forms forms;

    Name(String data, LanguageCode language, ISO15924 script, int entityType) {
        this.data = data;
        this.language = language;
        this.script = script;
        this.entityType = entityType;
    }

    @Override
    public String getData() {
        return data;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public ISO15924 getScript() {
        return script;
    }

    @Override
    public int getEntityType() {
        return entityType;
    }

    public String getNormalizedData() {
        return Joiner.on(' ').join(forms().getNormalized());
    }

    public String getCompletedData() {
        return Joiner.on(' ').join(forms().getCompleted());
    }

    public LanguageCode getLanguageOfOrigin() {
        return LanguageCode.UNKNOWN;
    }

    public String getUID() {
        return "";
    }

    public String getEntityUID() {
        return "";
    }

    public String getExtra() {
        return "";
    }

    public boolean isPrimary() {
        return false;
    }

    /**
     * The normalized, completed and Latin forms of this name, made once.
     */
    public Forms forms() {
        Forms f = forms;
        if (f == null) {
            f = new Forms(this);
            forms = f;
        }
        return f;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Name)) {
            return false;
        }
        Name other = (Name) o;
        return data.equals(other.data) && language == other.language && script == other.script
                && entityType == other.entityType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, language, script, entityType);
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

    /** The forms of a name that the index keys and the match score are made from. */
    public static final class Forms {
        private final String[] normalized;
        private final String[] completed;
        private final String[][] latin;
        private final boolean latinScript;
        private final boolean content;
        private final String[] foundInitialisms;

        Forms(Name name) {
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
                List<String[]> rows = new ArrayList<String[]>();
                for (String form : BasicTranslatorFactory.romanize(completedText, NEConstants.isPERSON(name.getEntityType()))) {
                    String[] row = latinTokens(form);
                    if (row.length > 0) {
                        rows.add(row);
                    }
                }
                latin = rows.toArray(new String[rows.size()][]);
            }
            foundInitialisms = findInitialisms(text);
        }

        public String[] getNormalized() {
            return normalized;
        }

        public String[] getCompleted() {
            return completed;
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
}
