// Stand-in for the name library's com.dorrolia.rni.index.StandardNameIndex: makes the first-pass
// keys of a name (Double Metaphone codes from commons-codec, tokens, initials, initialisms,
// bigrams, override terms). Index and query keys are the same.
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.RNTException;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.language.DoubleMetaphone;

public final class StandardNameIndex {
    static final DoubleMetaphone DOUBLE_METAPHONE = new DoubleMetaphone();
    private static final Set<String> FUNCTION_WORDS = ImmutableSet.of("of", "the", "and", "for", "de");
    private static final int MINIMUM_INITIALISM_LENGTH = 2;
    private static final int MAXIMUM_INITIALISM_LENGTH = 8;

    private StandardNameIndex() {
    }

    public static HighRecallKeys generateHighRecallIndexKeys(Name name) throws NameIndexException, RNILicenseException, RNTException {
        return generateKeys(name);
    }

    public static HighRecallKeys generateHighRecallQueryKeys(Name name) throws NameIndexException, RNILicenseException, RNTException {
        return generateKeys(name);
    }

    private static HighRecallKeys generateKeys(Name name) {
        Name.Forms forms = name.forms();
        String[] latin = forms.getLatin().length > 0 ? forms.getLatin()[0] : new String[0];
        String[] completed = forms.getCompleted();
        String language = name.getLanguage().ISO639_3();

        String[][] tokenOverrides = new String[completed.length][];
        for (int i = 0; i < completed.length; i++) {
            List<String> terms = new ArrayList<String>();
            for (RNIConfiguration.Override o : RNIConfiguration.getTokenOverrides(language, completed[i])) {
                terms.add(o.language + o.target);
            }
            tokenOverrides[i] = terms.toArray(new String[terms.size()]);
        }
        List<String> fullNameOverrides = new ArrayList<String>();
        for (RNIConfiguration.Override o : RNIConfiguration.getFullnameOverrides(language, name.getEntityType(), name.getNormalizedData())) {
            fullNameOverrides.add(o.language + o.target);
        }
        List<String> bigrams = new ArrayList<String>();
        List<String> initials = new ArrayList<String>();
        for (String token : completed) {
            int[] cps = token.codePoints().toArray();
            for (int i = 0; i + 1 < cps.length; i++) {
                bigrams.add(new String(cps, i, 2));
            }
            initials.add(new String(cps, 0, 1));
        }
        return new HighRecallKeys(
                new String[][] {metaphones(latin, false)},
                new String[][] {metaphones(latin, true)},
                forms.getNormalized().length > 0 ? forms.getNormalized() : new String[] {""},
                completed,
                forms.isLatinScript() ? null : forms.getLatin(),
                tokenOverrides,
                fullNameOverrides.toArray(new String[fullNameOverrides.size()]),
                bigrams.toArray(new String[bigrams.size()]),
                initials.toArray(new String[initials.size()]),
                forms.getFoundInitialisms(),
                derivedInitialisms(completed));
    }

    /** The non-empty Double Metaphone codes of the tokens. */
    static String[] metaphones(String[] tokens, boolean alternate) {
        List<String> codes = new ArrayList<String>();
        for (String token : tokens) {
            String code = DOUBLE_METAPHONE.doubleMetaphone(token, alternate);
            if (code != null && !code.isEmpty()) {
                codes.add(code);
            }
        }
        return codes.toArray(new String[codes.size()]);
    }

    /**
     * The first letters of all tokens, and of the tokens other than function words
     * ("Bank of America": "boa", "ba").
     */
    static String[] derivedInitialisms(String[] tokens) {
        Set<String> initialisms = new LinkedHashSet<String>();
        StringBuilder all = new StringBuilder();
        StringBuilder content = new StringBuilder();
        for (String token : tokens) {
            all.appendCodePoint(token.codePointAt(0));
            if (!FUNCTION_WORDS.contains(token)) {
                content.appendCodePoint(token.codePointAt(0));
            }
        }
        for (StringBuilder initialism : new StringBuilder[] {all, content}) {
            int length = initialism.codePointCount(0, initialism.length());
            if (tokens.length > 1 && length >= MINIMUM_INITIALISM_LENGTH && length <= MAXIMUM_INITIALISM_LENGTH) {
                initialisms.add(initialism.toString());
            }
        }
        return initialisms.toArray(new String[initialisms.size()]);
    }
}
