/*
 * Produces exactly one feature per call: either a scaled score, or an "-is0" indicator of value 1
 * when every step of the cascade scored zero. Each later step runs only when the earlier result is
 * exactly zero. The last step is a Lucene search on the indoc searcher, wrapped so that IO
 * failures surface as runtime exceptions.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.AliasSource;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.UnorderedDocumentCollector;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.utils.ScoreReducers;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Selects a score from a cascade of name dictionaries: first the
 * CROSSWIKI alias score of the longest mention, then the average of
 * its normalized alias scores, and finally a fixed score when some
 * evidence document has exactly the same longest mention.
 */
public class CascadeOfDictionariesFeatureFunction extends BasicFeatureFunction {

    /**
     * Serves twice: as the multiplier for the dictionary scores, and as the fixed score when the
     * exact-mention search finds a match.
     */
    private static final double CLUSTER_LABEL_SCORE = .2;
    /**
     * Used as a divisor, so each division multiplies the score by 1000.
     */
    private static final double MINIMUM_ALIAS_SCORE = .001;

    CascadeOfDictionariesFeatureFunction(String identifier) {
        super(identifier);
    }

    // True when any evidence document has exactly this longest mention.
    private boolean longestMentionMatches(Indoc indoc, Cluster candidate, IndexSearcher searcher) {
        final String mention = indoc.get(LuceneIndocField.LONGEST_MENTION);

        // A TermQuery is not analyzed, so a document matches only if its indexed longest-mention
        // term equals the raw mention string exactly.
        Query query = new TermQuery(new Term(LuceneIndocField.LONGEST_MENTION.getFieldName(),mention));

        Filter filter = LuceneHelpers.evidenceFilter();

        UnorderedDocumentCollector collector = new UnorderedDocumentCollector();

        try {
            // The IOException is wrapped in an unchecked exception because generateFeature
            // declares no checked exceptions.
            searcher.search(query, filter, collector);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error searching for exact match clusters", e);
        }

        return !collector.getDocumentIds().isEmpty();
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate, Map<FeatureCacheKey, Iterable<Feature>> featureCache, RESSearcherManager.Searchers searchers) {

        final String mention = indoc.get(LuceneIndocField.LONGEST_MENTION);

        // The raw alias score is scaled by 0.2 / 0.001 / 0.001, which is 200000. For example, an
        // alias score of 0.00001 gives 2.0.
        double score = candidate.getAliasScore(mention, AliasSource.CROSSWIKI_DICTIONARY) * CLUSTER_LABEL_SCORE
                / MINIMUM_ALIAS_SCORE / MINIMUM_ALIAS_SCORE;

        if (score == 0d) {
            // The average normalized score is scaled by 0.2 / 0.001, which is 200. For example, an
            // average of 0.005 gives 1.0.
            score = ScoreReducers.AVERAGE_FUNCTION.apply(candidate.getNormalizedAliasScores(mention, AliasSource.CROSSWIKI_DICTIONARY)) * CLUSTER_LABEL_SCORE / MINIMUM_ALIAS_SCORE;

            if (score == 0d) {
                if (longestMentionMatches(indoc, candidate, searchers.getIndocSearcher())) {
                    score = CLUSTER_LABEL_SCORE;
                }
            }
        }

        // A zero score produces the "-is0" indicator. Any other score produces a value feature
        // whose trace is rounded to two decimals.
        if (score == 0d) {
            return ImmutableList.of(Feature.newInstance(String.format("%s-is0", identifier), 1D));
        } else {
            Feature f = Feature.newInstance(identifier, score);
            f.addTrace(f.getIdentifier(), String.format("%.2f", f.getValue()));
            return ImmutableList.of(f);
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("identifier", identifier)
                .toString();
    }
}
