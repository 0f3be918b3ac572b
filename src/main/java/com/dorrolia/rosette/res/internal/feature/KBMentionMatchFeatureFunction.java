/*
 * Emits a binary feature that fires when the indoc index returns a seed indoc sharing the incoming
 * indoc's normalized longest mention and language. createQuery builds that three-clause
 * conjunction. The plain indoc searcher runs it with an unscored document collector and no
 * language filter term. convertScoresToFeatures only checks whether any hit came back: a match
 * gives the feature value 1.0, and no match gives an empty list, so unlike the score-based
 * functions there is no "-is0" companion.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.LuceneField;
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
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class KBMentionMatchFeatureFunction extends CandidateSearchFeatureFunction {
    public KBMentionMatchFeatureFunction(String identifier) {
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
        // Both values become exact terms, so the query matches only documents whose indexed term
        // equals them as given.
        String indocNormalizedMention = indoc.get(LuceneIndocField.NORMALIZED_LONGEST_MENTION);
        String indocLanguage = indoc.get(LuceneIndocField.LANGUAGE);
        // Search for seeded indocs with matching mention and language
        BooleanQuery getSeededIndoc = new BooleanQuery();
        // All three clauses are MUST, so a hit needs the seed flag "true", the same mention and
        // the same language; a seed with the same mention in another language does not count.
        getSeededIndoc.add(new TermQuery(new Term(LuceneIndocField.IS_SEED.getFieldName(), "true")),
                BooleanClause.Occur.MUST);
        getSeededIndoc.add(new TermQuery(new Term(LuceneIndocField.NORMALIZED_LONGEST_MENTION.getFieldName(),
                        indocNormalizedMention)), BooleanClause.Occur.MUST);
        getSeededIndoc.add(new TermQuery(new Term(LuceneIndocField.LANGUAGE.getFieldName(), indocLanguage)),
                BooleanClause.Occur.MUST);
        return getSeededIndoc;
    }

    @Override
    protected Term createFilterTerm(Indoc indoc) {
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
        // Only emptiness of the hit list is tested; the number of seeds matched and their scores
        // make no difference, e.g. three hits and one hit both give 1.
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
