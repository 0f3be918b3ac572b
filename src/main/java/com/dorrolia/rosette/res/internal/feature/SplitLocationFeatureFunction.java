/*
 * Emits a 1.0 indicator feature when a LOCATION indoc's longest mention has the form "name,
 * context" and stored indocs match it on both the normalized longest mention and the unanalyzed
 * entity context. The overridden hooks supply each piece of a candidate search: the CROSSDOC_ID
 * field, the indoc searcher, the query, no filter term, an unordered collector, and the step that
 * turns collected scores into features.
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
import com.dorrolia.rosette.res.internal.utils.TermOverrides;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Locale;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Indicator feature for LOCATION mentions of the form "name, context" that
 * match indocs by name and context.
 */
public class SplitLocationFeatureFunction extends CandidateSearchFeatureFunction {

    public SplitLocationFeatureFunction(String identifier) {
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
        String longestMention = indoc.get(LuceneIndocField.LONGEST_MENTION);
        if ("LOCATION".equals(indoc.get(LuceneIndocField.ENTITY_TYPE))) {
            // A mention without a comma gets no query, even when the type is LOCATION.
            if (longestMention.contains(",")) {
                // Only the first two comma-separated parts are used. For example, "Springfield,
                // Illinois, USA" gives mention "springfield" and context "illinois", after any
                // override. A trailing comma, as in "Boston,", gives an empty context.
                String[] split = longestMention.split(",", -1);
                // Lowercasing with Locale.ENGLISH makes the term independent of the default
                // locale, so a Turkish locale cannot turn "I" into a dotless i.
                String mention = split[0].trim().toLowerCase(Locale.ENGLISH);
                // The context is trimmed and passed through TermOverrides before lowercasing, so
                // the override lookup sees the original case.
                String context = TermOverrides.getOverride(split[1].trim()).toLowerCase(Locale.ENGLISH);
                
                // Both clauses are MUST, so a stored indoc matches only when both fields hold
                // exactly these terms. TermQuery applies no analysis, so "illinois" does not match
                // a stored "Illinois".
                BooleanQuery bq = new BooleanQuery();
                Term t1 = new Term(LuceneIndocField.NORMALIZED_LONGEST_MENTION.getFieldName(), mention);
                TermQuery tq1 = new TermQuery(t1);
                
                Term t2 = new Term(LuceneIndocField.UNANALYZED_ENTITY_CONTEXT.getFieldName(), context);
                TermQuery tq2 = new TermQuery(t2);
                bq.add(tq1, BooleanClause.Occur.MUST);
                bq.add(tq2, BooleanClause.Occur.MUST);
                return bq;
            }
        }
        // Non-LOCATION indocs and comma-free mentions both end up here with a null query.
        return null;
    }

    @Override
    protected Term createFilterTerm(Indoc indoc) {
        // Returns null, so no filter term is supplied for this search.
        return null;
    }

    @Override
    protected UnorderedDocumentCollector createCollector() {
        return new UnorderedDocumentCollector();
    }

    @Override
    protected Iterable<Feature> convertScoresToFeatures(Indoc indoc,
            Iterable<Float> scores, IndexSearcher searcher, Cluster cluster) {
        
        // Any collected score gives 1.0, whatever its value. For example, three hits scored 0.4,
        // 2.1 and 0.9 still produce one feature of value 1.0.
        double indicator = Iterables.isEmpty(scores) ? 0.0 : 1.0;
        if (indicator == 1.0) {
            Feature f = Feature.newInstance(identifier, indicator);
            // The trace pairs the identifier with the value formatted to two decimals, which is
            // always "1.00" here.
            f.addTrace(f.getIdentifier(), String.format("%.2f", f.getValue()));
            return ImmutableList.of(f);
        }
        // With no hits the result is an empty list, not a feature with value 0.0.
        return ImmutableList.of();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("identifier", identifier).toString();
    }


}
