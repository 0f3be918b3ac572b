/*
 * Emits a binary feature that fires when the indoc's longest mention matches the unanalyzed entity
 * context of indexed indocs. createQuery builds the query from LONGEST_MENTION against
 * UNANALYZED_ENTITY_CONTEXT without analyzing query terms. The plain indoc searcher runs it with
 * no language filter and an unscored collector. convertScoresToFeatures checks only whether any
 * hit came back: a hit gives value 1.0, and no hit gives an empty list rather than an "-is0"
 * feature.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.LuceneField;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.UnorderedDocumentCollector;
import com.dorrolia.rosette.res.internal.model.CandidateSearchFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class MentionInClusterFeatureFunction extends CandidateSearchFeatureFunction {
    MentionInClusterFeatureFunction(String identifier) {
        super(identifier);
    }

    @Override
    protected LuceneField getLuceneField() {
        return LuceneIndocField.CROSSDOC_ID;
    }

    @Override
    protected IndexSearcher recreateSearcher(RESSearcherManager.Searchers searchers) {
        return searchers.getIndocSearcher();
    }

    @Override
    protected Query createQuery(Indoc indoc) {
        // Query terms are not analyzed, so the mention is matched against the unanalyzed context
        // as given.
        return LuceneHelpers.createQuery(indoc, LuceneIndocField.LONGEST_MENTION,
                                         LuceneIndocField.UNANALYZED_ENTITY_CONTEXT,
                                         false,
                                         true,
                                         Integer.MAX_VALUE);
    }

    @Override
    protected Term createFilterTerm(Indoc indoc) {
        // No language filter, so a match in a document of any language counts.
        return null;
    }

    @Override
    protected UnorderedDocumentCollector createCollector() {
        return new UnorderedDocumentCollector();
    }

    @Override
    protected Iterable<Feature> convertScoresToFeatures(Indoc indoc, Iterable<Float> scores, IndexSearcher searcher,
                                                        Cluster cluster) {
        return convertScoresToFeatures(scores);
    }

    private Iterable<Feature> convertScoresToFeatures(Iterable<Float> iterable) {
        // Only emptiness matters: one matching document and many both give 1.
        double indicator = Iterables.isEmpty(iterable) ? 0 : 1;
        if (indicator == 1) {
            Feature f = Feature.newInstance(identifier, indicator);
            f.addTrace(f.getIdentifier(), String.format("%.2f", f.getValue()));
            return ImmutableList.of(f);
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
