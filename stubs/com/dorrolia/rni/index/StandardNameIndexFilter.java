// Stand-in for the name library's com.dorrolia.rni.index.StandardNameIndexFilter: the second-pass
// (high precision) match score of candidate names against a query name.
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.util.NEConstants;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;

/**
 * The score is in [0, 1], symmetric and deterministic. Identical names score 1. Otherwise the
 * tokens of the names' Latin forms (and their own tokens, for names in another script) are aligned,
 * best pairs first; a pair scores 1 when equal, 0.85 for an initial and its word, else the
 * Jaro-Winkler similarity (commons-text), raised to 0.9 when the Double Metaphone codes agree. The
 * name score is the pair scores weighted by token length over the length of both names, where an
 * unpaired token inside a name counts half; tokens paired out of order cost 5%. Names that differ
 * only in how they are split into tokens ("ze dong", "zedong") score by their joined letters.
 */
public class StandardNameIndexFilter {
    private static final JaroWinklerSimilarity JARO_WINKLER = new JaroWinklerSimilarity();
    /** Token pairs below this score are not paired. */
    private static final double MINIMUM_PAIR_SCORE = 0.6;
    private static final double INITIAL_SCORE = 0.85;
    private static final double METAPHONE_SCORE = 0.9;
    private static final double ORDER_FACTOR = 0.95;
    private static final double JOINED_FACTOR = 0.95;
    private static final double MINIMUM_JOINED_SCORE = 0.9;
    private static final double INITIALISM_SCORE = 0.85;

    public StandardNameIndexFilter() throws RNTException, RNILicenseException {
    }

    /**
     * Scores each candidate against the query name. With the query's entity-type test, candidates of
     * another entity type are left out. The results hold the candidates' own Name objects.
     * @param sortResults sort the results best first
     */
    public List<NameIndexQueryResult> query(NameIndexQuery query, List<NameIndexQueryResult> candidates, boolean sortResults)
            throws NameIndexException, RNILicenseException, RNTException {
        Name queryName = query.getName();
        List<NameIndexQueryResult> results = new ArrayList<NameIndexQueryResult>();
        for (NameIndexQueryResult candidate : candidates) {
            Name name = candidate.getName();
            if (!query.isTestEntityType() || name.getEntityType() == queryName.getEntityType()) {
                results.add(new NameIndexQueryResult(name, score(queryName, name)));
            }
        }
        if (sortResults) {
            Collections.sort(results);
        }
        return results;
    }

    public void close() {
    }

    static double score(Name a, Name b) {
        Name.Forms fa = a.forms();
        Name.Forms fb = b.forms();
        if (a.getNormalizedData().equals(b.getNormalizedData()) && fa.hasContent()) {
            return 1.0;
        }
        Double override = fullnameOverride(a, b);
        if (override == null) {
            override = fullnameOverride(b, a);
        }
        if (override != null) {
            return override;
        }
        double score = 0;
        for (String[] x : rows(fa)) {
            for (String[] y : rows(fb)) {
                score = Math.max(score, Math.max(align(x, y, a, b), align(y, x, b, a)));
            }
        }
        if (NEConstants.isORGANIZATION(a.getEntityType()) && NEConstants.isORGANIZATION(b.getEntityType())
                && (initialismsMeet(fa, fb) || initialismsMeet(fb, fa))) {
            score = Math.max(score, INITIALISM_SCORE);
        }
        return Math.round(Math.min(1.0, score) * 1e6) / 1e6;
    }

    private static Double fullnameOverride(Name a, Name b) {
        for (RNIConfiguration.Override o : RNIConfiguration.getFullnameOverrides(a.getLanguage().ISO639_3(),
                a.getEntityType(), a.getNormalizedData())) {
            if (o.language.equals(b.getLanguage().ISO639_3()) && o.target.equals(b.getNormalizedData())) {
                return o.score;
            }
        }
        return null;
    }

    private static List<String[]> rows(Name.Forms forms) {
        List<String[]> rows = new ArrayList<String[]>(Arrays.asList(forms.getLatin()));
        if (!forms.isLatinScript()) {
            rows.add(forms.getCompleted());
        }
        return rows;
    }

    private static boolean initialismsMeet(Name.Forms a, Name.Forms b) {
        List<String> found = Arrays.asList(a.getFoundInitialisms());
        for (String derived : StandardNameIndex.derivedInitialisms(b.getCompleted())) {
            if (found.contains(derived)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Greedy alignment of the tokens of x (of name a) with those of y (of name b).
     */
    private static double align(String[] x, String[] y, Name a, Name b) {
        if (x.length == 0 || y.length == 0) {
            return 0;
        }
        double[][] sim = new double[x.length][y.length];
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < y.length; j++) {
                sim[i][j] = tokenScore(x[i], y[j], a, b);
            }
        }
        int[] pairOfX = new int[x.length];
        boolean[] pairedY = new boolean[y.length];
        Arrays.fill(pairOfX, -1);
        double matched = 0;
        while (true) {
            int bi = -1;
            int bj = -1;
            for (int i = 0; i < x.length; i++) {
                for (int j = 0; j < y.length; j++) {
                    if (pairOfX[i] < 0 && !pairedY[j] && sim[i][j] >= MINIMUM_PAIR_SCORE
                            && (bi < 0 || sim[i][j] > sim[bi][bj])) {
                        bi = i;
                        bj = j;
                    }
                }
            }
            if (bi < 0) {
                break;
            }
            pairOfX[bi] = bj;
            pairedY[bj] = true;
            matched += sim[bi][bj] * (length(x[bi]) + length(y[bj]));
        }
        double total = 0;
        boolean inOrder = true;
        int lastJ = -1;
        for (int i = 0; i < x.length; i++) {
            total += weight(x, i, pairOfX[i] >= 0);
            if (pairOfX[i] >= 0) {
                inOrder &= pairOfX[i] > lastJ;
                lastJ = pairOfX[i];
            }
        }
        for (int j = 0; j < y.length; j++) {
            total += weight(y, j, pairedY[j]);
        }
        double score = matched / total * (inOrder ? 1.0 : ORDER_FACTOR);
        if (x.length != y.length) {
            double joined = JARO_WINKLER.apply(Joiner.on("").join(x), Joiner.on("").join(y));
            if (joined >= MINIMUM_JOINED_SCORE) {
                score = Math.max(score, joined * JOINED_FACTOR);
            }
        }
        return score;
    }

    private static double weight(String[] tokens, int i, boolean paired) {
        boolean inside = i > 0 && i < tokens.length - 1;
        return paired || !inside ? length(tokens[i]) : length(tokens[i]) / 2.0;
    }

    private static int length(String token) {
        return token.codePointCount(0, token.length());
    }

    private static double tokenScore(String x, String y, Name a, Name b) {
        if (x.equals(y)) {
            return 1.0;
        }
        for (RNIConfiguration.Override o : RNIConfiguration.getTokenOverrides(a.getLanguage().ISO639_3(), x)) {
            if (o.target.equals(y) && o.language.equals(b.getLanguage().ISO639_3())) {
                return o.score;
            }
        }
        if (length(x) == 1 || length(y) == 1) {
            return x.codePointAt(0) == y.codePointAt(0) ? INITIAL_SCORE : 0;
        }
        double score = JARO_WINKLER.apply(x, y);
        String[] codesX = {StandardNameIndex.DOUBLE_METAPHONE.doubleMetaphone(x), StandardNameIndex.DOUBLE_METAPHONE.doubleMetaphone(x, true)};
        String[] codesY = {StandardNameIndex.DOUBLE_METAPHONE.doubleMetaphone(y), StandardNameIndex.DOUBLE_METAPHONE.doubleMetaphone(y, true)};
        for (String cx : codesX) {
            for (String cy : codesY) {
                if (cx != null && !cx.isEmpty() && cx.equals(cy)) {
                    score = Math.max(score, METAPHONE_SCORE);
                }
            }
        }
        return score;
    }
}
