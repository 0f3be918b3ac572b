/*
 * Emits a 1.0 feature when an indoc and its best RNI match in the candidate cluster, both PERSON,
 * have equal token counts and equal first and last tokens but differ in at least one middle
 * initial. The match's normalized text comes from the metadata of the wrapped RNIFeatureFunction's
 * feature and is compared token by token with the indoc's normalized text.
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Map;

public class RNIMismatchedMiddleInitialFeatureFunction extends BasicFeatureFunction {
    private final RNIFeatureFunction rniff;

    RNIMismatchedMiddleInitialFeatureFunction(String identifier, RNIFeatureFunction rniff) {
        super(identifier, rniff);
        this.rniff = rniff;
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        // Any pairing other than PERSON with PERSON returns before the RNI lookup runs.
        if (!("PERSON".equals(indoc.getEntityType()) && "PERSON".equals(candidate.getEntityType()))) {
            return ImmutableList.of();
        }

        // Extract rnimatch metadata
        Feature f = Iterables.getFirst(rniff.getFeature(indoc, candidate, featureCache, searchers), null);

        if (null != f) {
            // Clean dots (.) from "normalized-data" -- Dr. should match Dr
            String indocName = indoc.get(LuceneIndocField.NORMALIZED_DATA).replace(".", "");
            // Normalized data of the best RNI match in the candidate cluster
            String candidateName = f.getMetadata(RNIFeatureFunction.RNI_MATCH_NORMALIZED_DATA_ID).replace(".", "");

            // Splits on runs of whitespace, e.g. J. A. Smith, with dots removed, becomes the three
            // tokens J, A and Smith.
            String[] indocTokens = indocName.split("\\s+");
            String[] candidateTokens = candidateName.split("\\s+");
            int indocLength = indocTokens.length;
            int candidateLength = candidateTokens.length;

            // Name must have at least 3 tokens
            // Name must have the same number of tokens
            // The last token must be the same
            // The first token must be the same
            if (indocLength != candidateLength
                    || indocLength < 3
                    || candidateLength < 3
                    || !indocTokens[0].equals(candidateTokens[0])
                    || !indocTokens[indocLength - 1].equals(candidateTokens[candidateLength - 1])) {
                return ImmutableList.of();
            }

            double indicator = 0.0;
            // Only interior positions are checked; the first and last were already required to
            // match.
            for (int i = 1; i < indocLength - 1; i++) {
                // Every middle token on both sides must be a single-character initial
                if (indocTokens[i].codePointCount(0, indocTokens[i].length()) != 1
                        || candidateTokens[i].codePointCount(0, candidateTokens[i].length()) != 1) {
                    return ImmutableList.of();
                }
                if (!indocTokens[i].equals(candidateTokens[i])) {
                    // The loop continues after a mismatch so every middle token is still checked;
                    // e.g. John A Smith against John B Smith gives 1.0, against John A Smith gives
                    // nothing.
                    indicator = 1.0;
                }
            }

            if (indicator == 1.0) {
                // Unlike the other RNI wrappers, this feature carries no trace.
                return ImmutableList.of(Feature.newInstance(identifier, indicator));
            }
        }

        return ImmutableList.of();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .toString();
    }
}
