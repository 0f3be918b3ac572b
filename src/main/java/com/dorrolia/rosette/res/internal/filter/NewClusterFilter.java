package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.NewCluster;
import com.google.common.collect.ImmutableList;

/**
 * A cluster filter that does no search and ignores the indoc and searchers. Every call returns the
 * same single candidate, the shared NewCluster.NEW_CLUSTER constant.
 */
public class NewClusterFilter extends AbstractFilter implements ClusterFilter {
    /**
     * Constructs the filter.
     * 
     * @param priority
     *            the priority of this filter
     */
    public NewClusterFilter(int priority) {
        super(priority);
    }

    @Override
    public Iterable<? extends Cluster> filter(RESSearcherManager.Searchers searchers, Indoc indoc) {
        return ImmutableList.of(NewCluster.NEW_CLUSTER);
    }
}
