/*
 * Emits a binary feature when the indoc's longest mention looks like an acronym and the candidate
 * name matched by the wrapped RNI feature function spells out that acronym. The RNI function is
 * run first, with the same feature cache and searchers. The candidate name is read from the trace
 * metadata of the first feature it returns. The feature fires only if the mention is
 * acronym-shaped, the candidate name is not, and both strings have the same uppercase letters in
 * the same order. Otherwise the result is an empty list.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Map;

public class AcronymRNINameFeatureFunction extends BasicFeatureFunction {

    /**
     * Accepts a string only if it has at least one uppercase letter and every other character is
     * whitespace, dash punctuation or a period. For example, "U.S. A" passes, "USA-x" fails on the
     * lowercase x, and "A1" fails on the digit.
     */
    private static final Predicate<String> IS_ACRONYM_PREDICATE = new Predicate<String>() {
        public boolean apply(String input) {
            int uppercaseCount = 0;
            for (int i=0; i < input.length(); i++) {
                Character c = input.charAt(i);
                if (Character.isUpperCase(c)) {
                    uppercaseCount++;
                } else if (!Character.isWhitespace(c) && Character.getType(c) != Character.DASH_PUNCTUATION && c != '.') {
                    return false;
                }
            }

            // Requiring at least one uppercase letter rejects the empty string and strings made
            // only of spaces, dashes and periods, such as "-.".
            return uppercaseCount > 0;
        }
    };

    private final RNIFeatureFunction rniff;

    public AcronymRNINameFeatureFunction(String identifier, RNIFeatureFunction rniff) {
        super(identifier, rniff);
        this.rniff = rniff;
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache, RESSearcherManager.Searchers searchers) {
        String longestMention = indoc.get(LuceneIndocField.LONGEST_MENTION);
        // Only the first feature produced by the RNI function is consulted, and its metadata
        // carries the name it matched.
        Feature rnif = Iterables.getFirst(rniff.getFeature(indoc, candidate, featureCache, searchers), null);
        String candidateName = rnif.getMetadata(RNIFeatureFunction.RNI_MATCH_NAME_TRACE);

        // For example, the mention "IBM" and the candidate name "International Business Machines"
        // both reduce to "IBM", and the candidate is not acronym-shaped because it has lowercase
        // letters, so the feature fires. A candidate named "IBM" is excluded by the second
        // condition.
        if (IS_ACRONYM_PREDICATE.apply(longestMention)
                && !IS_ACRONYM_PREDICATE.apply(candidateName)
                && extractUppercase(longestMention).equals(extractUppercase(candidateName))) {
            Feature f = Feature.newInstance(identifier, 1d);
            f.addTrace(identifier, "1.0");
            return ImmutableList.of(f);
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Keeps only the uppercase characters, in their original order, so "U.S. Army" becomes "USA".
     */
    private String extractUppercase(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < input.length(); i++) {
            if (Character.isUpperCase(input.charAt(i))) {
                sb.append(input.charAt(i));
            }
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .toString();
    }
}
