// Stand-in for the name library's com.dorrolia.rni.index.RNIConfiguration: the score overrides and
// stop patterns used in name matching. It holds no licence logic: setLicenseXML ignores the text.
package com.dorrolia.rni.index;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.DictionaryService;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Override files (format as read by DictionaryService.readFiles):
 * <ul>
 * <li>full names, keyed {@code <source ISO 639-3>_<target ISO 639-3>_<ENTITY TYPE>}:
 * {@code sourceName<TAB>targetName[<TAB>score]};</li>
 * <li>tokens, keyed {@code <source ISO 639-3>_<target ISO 639-3>}:
 * {@code sourceToken<TAB>targetToken[<TAB>score]};</li>
 * <li>stop patterns (any key): one regular expression a line; completed names leave out the
 * tokens it matches in full, ignoring case.</li>
 * </ul>
 * A missing score is 1.0.
 */
public final class RNIConfiguration {
    /** "source language_entity type\tnormalized source name" to its overrides. */
    private static volatile ListMultimap<String, Override> fullnameOverrides = ArrayListMultimap.create();
    /** "source language\tsource token" to its overrides. */
    private static volatile ListMultimap<String, Override> tokenOverrides = ArrayListMultimap.create();
    private static volatile List<Pattern> stopPatterns = Collections.emptyList();

    /** A target (full name or token) of an override, with its language and score. */
    static final class Override {
        final String language;
        final String target;
        final double score;

        Override(String language, String target, double score) {
            this.language = language;
            this.target = target;
            this.score = score;
        }
    }

    private RNIConfiguration() {
    }

    public static void setLicenseXML(String xml) {
    }

    /**
     * @param rootDirectory not used (the files are given)
     */
    public static void replaceFullnameScoreOverrideConfiguration(String rootDirectory, Map<String, Openable> files) {
        ListMultimap<String, Override> table = ArrayListMultimap.create();
        for (Map.Entry<String, List<String[]>> file : DictionaryService.readFiles(files).entrySet()) {
            String[] key = file.getKey().split("_");
            Integer type = DictionaryService.entityType(key);
            for (String[] row : file.getValue()) {
                if (row.length > 1 && type != null) {
                    table.put(fullnameKey(key[0], type, normalize(row[0])), new Override(key[1], normalize(row[1]), score(row)));
                }
            }
        }
        fullnameOverrides = table;
    }

    /**
     * @param rootDirectory not used (the files are given)
     */
    public static void replaceTokenScoreOverrideConfiguration(String rootDirectory, Map<String, Openable> files) {
        ListMultimap<String, Override> table = ArrayListMultimap.create();
        for (Map.Entry<String, List<String[]>> file : DictionaryService.readFiles(files).entrySet()) {
            String[] key = file.getKey().split("_");
            for (String[] row : file.getValue()) {
                if (row.length > 1 && key.length > 1) {
                    table.put(tokenKey(key[0], normalize(row[0])), new Override(key[1], normalize(row[1]), score(row)));
                }
            }
        }
        tokenOverrides = table;
    }

    /**
     * @param rootDirectory not used (the files are given)
     */
    public static void replaceStopPatternsConfiguration(String rootDirectory, Map<String, Openable> files) {
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (List<String[]> rows : DictionaryService.readFiles(files).values()) {
            for (String[] row : rows) {
                patterns.add(Pattern.compile(row[0].trim(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            }
        }
        stopPatterns = patterns;
    }

    /**
     * The stop patterns, read by the name preparation.
     */
    public static List<Pattern> getStopPatterns() {
        return stopPatterns;
    }

    static List<Override> getFullnameOverrides(String language, int entityType, String normalizedName) {
        return fullnameOverrides.get(fullnameKey(language, entityType, normalizedName));
    }

    static List<Override> getTokenOverrides(String language, String token) {
        return tokenOverrides.get(tokenKey(language, token));
    }

    private static String fullnameKey(String language, int entityType, String normalizedName) {
        return language + "_" + entityType + "\t" + normalizedName;
    }

    private static String tokenKey(String language, String token) {
        return language + "\t" + token;
    }

    private static String normalize(String text) {
        return Joiner.on(' ').join(Name.normalizedTokens(text));
    }

    private static double score(String[] row) {
        return row.length > 2 ? Double.parseDouble(row[2].trim()) : 1.0;
    }
}
