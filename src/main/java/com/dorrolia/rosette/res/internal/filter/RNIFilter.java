/*
 * Gets candidate clusters for an indoc from the name index through the held RNIWrapper. It builds
 * a name query from the indoc, restricts it with the evidence filter from LuceneHelpers, and
 * returns the scored clusters exactly as the wrapper produces them.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.ScoredCluster;
import com.dorrolia.rosette.res.internal.utils.RNIWrapper;
import com.google.common.base.Objects;

import org.apache.lucene.search.Filter;

public class RNIFilter extends AbstractFilter implements ClusterFilter {
    private final RNIWrapper rni;

    public RNIFilter(final RNIWrapper rni, final int priority) {
        super(priority);
        this.rni = rni;
    }

    @Override
    public Iterable<ScoredCluster> filter(RESSearcherManager.Searchers searchers, Indoc indoc) {
        NameIndexQuery nameQuery = rni.buildNameQuery(indoc);
        // A new filter is obtained on every call rather than kept in a field.
        Filter filter = LuceneHelpers.evidenceFilter();
        return rni.runRNIResultsAsClusters(nameQuery, filter, searchers);
    }

    @Override
    public String toString() {
        // Reports the wrapper and the inherited priority, for logging.
        return Objects.toStringHelper(this)
                .add("rni", rni)
                .add("priority", getPriority())
                .toString();
    }
}
