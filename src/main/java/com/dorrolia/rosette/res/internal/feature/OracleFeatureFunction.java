/*
 * Gives a 1.0 feature when the candidate cluster holds at least one indoc whose TRUTH_CLUSTER
 * value equals the indoc's own, and nothing otherwise. It reads the candidate's documents through
 * the indoc searcher, loading only that one stored field.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;

public final class OracleFeatureFunction extends BasicFeatureFunction {
    OracleFeatureFunction(String identifier) {
        super(identifier);

    }


    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        String thisTruthCluster = indoc.get(LuceneIndocField.TRUTH_CLUSTER);
        // Restricting the load to the truth-cluster field avoids reading whole stored documents
        // for each member.
        Set<String> fieldsToLoad = ImmutableSet.of(LuceneIndocField.TRUTH_CLUSTER.getFieldName());

        for (Document document : LuceneHelpers.getDocuments(candidate, searchers.getIndocSearcher(), fieldsToLoad)) {
            String candTruthCluster = document.get(LuceneIndocField.TRUTH_CLUSTER.getFieldName());

            // A missing truth label on either side never counts as agreement; the first matching
            // member ends the scan, so the value is 1.0 however many members agree.
            if (candTruthCluster != null && thisTruthCluster != null && thisTruthCluster.equals(candTruthCluster)) {
                return ImmutableList.of(Feature.newInstance(identifier, 1.0));
            }
        }

        // Reached when no member shares the label or the candidate yields no documents.
        return ImmutableList.of();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .toString();
    }
}
