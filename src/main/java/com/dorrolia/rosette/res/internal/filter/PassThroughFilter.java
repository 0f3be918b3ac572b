/*
 * Returns a cluster for every entity-index document that has a term in the cluster-id field. It
 * runs one match-all wildcard query over that field, collects the matching document ids and
 * converts them to clusters. The indoc argument is never consulted.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.UnorderedDocumentCollector;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;

/**
 * This filter does nothing. It accepts all clusters and passes them along.
 */
public class PassThroughFilter extends AbstractFilter implements ClusterFilter {

    public PassThroughFilter(int priority) {
        super(priority);
    }

    @Override
    public Iterable<Cluster> filter(RESSearcherManager.Searchers searchers, Indoc indoc) {
        // The lone "*" pattern matches any term in the field, so the cost of this query grows with
        // the number of indexed cluster ids.
        Query query = new WildcardQuery(new Term(LuceneClusterField.CLUSTER_ID.getFieldName(), "*"));
        UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
        try {
            searchers.getEntitySearcher().search(query, collector);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error searching for clusters", e);
        }

        ImmutableList<Integer> docIds = collector.getDocumentIds();
        // Ids come from an unordered collector, so the order of the returned clusters is not tied
        // to any score.
        return LuceneHelpers.convertEntitiesToClusters(docIds, searchers);
    }
}
