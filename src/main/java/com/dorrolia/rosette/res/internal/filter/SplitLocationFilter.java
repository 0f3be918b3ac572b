/*
 * Looks for existing indocs that match the leading part of a comma-separated location mention and
 * returns their clusters. Only LOCATION indocs with a comma in the normalized longest mention are
 * searched, and all others get an empty set. The trimmed text before the first comma is matched as
 * one exact term in the indoc index, limited by the evidence filter. The hits are then converted
 * to clusters.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.UnorderedDocumentCollector;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class SplitLocationFilter extends AbstractFilter implements ClusterFilter {

    public SplitLocationFilter(int priority) {
        super(priority);
    }

    @Override
    public Iterable<? extends Cluster> filter(RESSearcherManager.Searchers searchers, Indoc indoc) {
        String normalizedMention = indoc.get(LuceneIndocField.NORMALIZED_LONGEST_MENTION);
        // The entity type must equal LOCATION exactly, case included, and a mention without a
        // comma has no part to split off.
        if (!"LOCATION".equals(indoc.get(LuceneIndocField.ENTITY_TYPE)) || !normalizedMention.contains(",")) {
            return Sets.newHashSet();
        }

        // Search for indocs whose mention equals the part before the first comma
        String[] split = normalizedMention.split(",");
        // For "springfield, illinois", split gives "springfield" and " illinois"; only the first
        // part, trimmed to "springfield", is queried and the rest is ignored.
        String mention = split[0].trim();
        // A TermQuery is not analyzed, so it matches only documents whose indexed term in this
        // field equals the trimmed text exactly.
        Query query = new TermQuery(new Term(LuceneIndocField.NORMALIZED_LONGEST_MENTION.getFieldName(), mention));

        Filter filter = LuceneHelpers.evidenceFilter();

        UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
        try {
            // Unlike the other filters this searches the indoc index, so the hits are indocs and
            // are turned into clusters through convertIndocsToClusters.
            searchers.getIndocSearcher().search(query, filter, collector);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error searching for split location clusters", e);
        }

        ImmutableList<Integer> docIds = collector.getDocumentIds();
        return LuceneHelpers.convertIndocsToClusters(docIds, searchers);
    }
}
