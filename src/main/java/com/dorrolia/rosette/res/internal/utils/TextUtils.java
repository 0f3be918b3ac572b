package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.rosette.dm.internal.TextWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supporting utilities.
 */
public final class TextUtils {
    /** logger. */
    static final Logger LOG = LoggerFactory.getLogger(TextUtils.class);

    private static int externalMaxDocs;
    private static Map<String, Integer> externalDocfreqs = new HashMap<>();

    private TextUtils() {
    }

    /**
     * Load the external doc-frequency table once; the first line holds the maximum doc count,
     * the rest are tab-separated term/frequency pairs.
     *
     * @param minDocfreq entries below this frequency are skipped
     */
    public static synchronized void loadDocfreq(int minDocfreq) {
        // Entries are only added here, so once the map holds anything a later call does nothing,
        // even with another minDocfreq. If every entry is filtered out, the map stays empty and
        // the next call reads the file again.
        if (externalDocfreqs.isEmpty()) {
            LOG.debug("Loading external doc-freq file.");
            InputStreamReader sReader = new InputStreamReader(TextUtils.class.getResourceAsStream("lemma-en-docFreq5.tsv"), Charset.forName("UTF-8"));
            try (BufferedReader reader = new BufferedReader(sReader)) {
                // A non-numeric first line throws NumberFormatException, which is not wrapped.
                externalMaxDocs = Integer.valueOf(reader.readLine());
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\t");
                    // Lines that do not split into exactly two tab-separated fields are skipped.
                    if (fields.length == 2) {
                        if (Integer.valueOf(fields[1]) >= minDocfreq) {
                            externalDocfreqs.put(fields[0], Integer.valueOf(fields[1]));
                        }
                    }
                }
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
        }
    }

    /**
     * Retrieve the doc-frequency from some arbitrary external corpus.
     *
     * @param text the term of interest
     * @return the doc-frequency
     */
    public static int getExternalDocfreq(String text) {
        // Terms missing from the table, including those dropped by minDocfreq, count as 0.
        if (externalDocfreqs.containsKey(text)) {
            return externalDocfreqs.get(text);
        }
        return 0;
    }

    /**
     * Retrieve the maximum doc count from the external corpus.
     *
     * @return the maximum doc-frequency
     */
    public static int getExternalMaxDoc() {
        // Stays 0 until loadDocfreq has read the file.
        return externalMaxDocs;
    }

    /**
     * Is there a letter or digit character in the input text?
     * @param text input text
     * @return true if there is a character for which isLetterOrDigit returns true
     */
    public static boolean containLetterOrDigit(String text) {
        if (text != null) {
            for (char c : text.toCharArray()) {
                if (Character.isLetterOrDigit(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does the text contain at least one supplementary code point?
     *
     * @param text the text
     * @return true iff the text contains a supplementary code point
     */
    public static boolean containsSupplementaryCodePoint(String text) {
        // Each supplementary code point takes two chars, so "a" plus one emoji has length 3 but 2
        // code points.
        return text.length() != text.codePointCount(0, text.length());
    }


    /**
     * Convert a sequence of chars to lowercase.
     *
     * @param text the string
     * @return the string with all code units lowercased
     */
    public static String toLowerChars(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Works per UTF-16 unit, so the result keeps the input length and surrogate pairs are
            // left as they are.
            builder.append(Character.toLowerCase(text.charAt(i)));
        }
        return builder.toString();
    }

    /**
     * Return the preferred term for use in calculations.
     * If there's a lemma, use that. Otherwise use the surface form.
     * Also, check for general term overrides.
     * @param textWrapper document
     * @param tokenIndex token index
     * @return preferred term
     */
    public static String getTerm(TextWrapper textWrapper, int tokenIndex) {
        Token token = textWrapper.getText().getTokens().get(tokenIndex);
        String term = null;
        List<MorphoAnalysis> analyses = token.getAnalyses();
        if (analyses != null && !analyses.isEmpty()) {
            // Only the first analysis's lemma is considered.
            term = analyses.get(0).getLemma();
        }
        if (term == null || term.isEmpty()) {
            term = token.getText();
        }
        // The override applies to whichever form was chosen, lemma or surface text.
        term = TermOverrides.getOverride(term);
        return term;
    }
}
