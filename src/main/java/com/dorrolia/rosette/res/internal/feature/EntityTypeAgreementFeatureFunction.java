/*
 * Emits one feature of value 1 whose name combines the identifier with the indoc's entity type and
 * the candidate's entity type.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class EntityTypeAgreementFeatureFunction extends BasicFeatureFunction {

    EntityTypeAgreementFeatureFunction(String identifier) {
        super(identifier);
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache, RESSearcherManager.Searchers searchers) {
        // Agreement is not computed here; each pair of types simply gets its own feature name. For
        // example, identifier "t" with types X and Y gives "t_X_Y".
        String featureName = String.format("%s_%s_%s", identifier, indoc.getEntityType(), candidate.getEntityType());
        return ImmutableList.of(Feature.newInstance(featureName, 1D));
    }
}
