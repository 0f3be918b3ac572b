/*
 * Flags with a 1.0 feature the RNI matches where the indoc's language differs from that of the
 * best-matching name found by the wrapped RNIFeatureFunction. Same-language matches and candidates
 * with no RNI feature yield nothing.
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

public class RNIDiffLanguageFeatureFunction extends BasicFeatureFunction {
    private final RNIFeatureFunction rniff;

    RNIDiffLanguageFeatureFunction(String identifier, RNIFeatureFunction rniff) {
        super(identifier, rniff);
        this.rniff = rniff;
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        // Only the first feature is inspected; RNIFeatureFunction yields at most one, its score
        // feature, carrying the matched name's language as metadata.
        Feature f = Iterables.getFirst(rniff.getFeature(indoc, candidate, featureCache, searchers), null);
        if (null != f) {
            String indocLanguage = indoc.get(LuceneIndocField.LANGUAGE);
            String matchedLanguage = f.getMetadata(RNIFeatureFunction.RNI_MATCH_LANGUAGE_ID);
            // A null matched language compares unequal, so it also sets the indicator.
            double indicator = indocLanguage.equals(matchedLanguage) ? 0.0 : 1.0;
            if (indicator == 1.0) {
                Feature newFeature = Feature.newInstance(identifier, indicator);
                // Copying the RNI trace first keeps the matched name and score beside this
                // indicator's own entry, recorded as 1.00.
                newFeature.copyTrace(f);
                newFeature.addTrace(newFeature.getIdentifier(),
                            String.format("%.2f", newFeature.getValue()));
                return ImmutableList.of(newFeature);
            } else {
                // Same language emits nothing rather than a 0.0 feature.
                return ImmutableList.of();
            }
        } else {
            return ImmutableList.of();
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .toString();
    }
}
