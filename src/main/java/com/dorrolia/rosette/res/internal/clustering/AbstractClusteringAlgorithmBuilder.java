/*
 * Holds the settings shared by clustering-algorithm builders: entity types, cluster manager,
 * searcher manager, fork-join pool, scorer and the two filter lists. Each setter stores its
 * argument and returns the builder, so calls can be chained before a subclass's build() reads
 * these protected fields. The filter lists start empty and grow through the add methods.
 */
package com.dorrolia.rosette.res.internal.clustering;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.CandidateFilter;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.ClusterManager;
import com.dorrolia.rosette.res.internal.model.ClusterScorer;
import com.dorrolia.rosette.res.internal.model.ClusteringAlgorithmBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClusteringAlgorithmBuilder implements ClusteringAlgorithmBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractClusteringAlgorithmBuilder.class);

    /**
     * Starts empty; setEntityTypes replaces it with the caller's own set rather than a copy.
     */
    protected Set<String> entityTypes = Sets.newHashSet();
    protected ClusterManager manager;
    protected RESSearcherManager searcherManager;
    protected ForkJoinPool executorService;
    protected ClusterScorer scorer;
    protected List<ClusterFilter> clusterFilters = Lists.newArrayList();
    protected List<CandidateFilter> candidateFilters = Lists.newArrayList();

    @Override
    public ClusteringAlgorithmBuilder setEntityTypes(Set<String> entityTypes) {
        this.entityTypes = entityTypes;
        return this;
    }

    @Override
    public ClusteringAlgorithmBuilder setClusterManager(ClusterManager manager) {
        this.manager = manager;
        return this;
    }

    @Override
    public ClusteringAlgorithmBuilder setLuceneSearcherManager(RESSearcherManager searcherManager) {
        this.searcherManager = searcherManager;
        return this;
    }

    @Override
    public ClusteringAlgorithmBuilder setExecutorService(ForkJoinPool executorService) {
        this.executorService = executorService;
        return this;
    }

    @Override
    public ClusteringAlgorithmBuilder setScorer(ClusterScorer scorer) {
        this.scorer = scorer;
        return this;
    }

    @Override
    public ClusteringAlgorithmBuilder setClusterFilters(List<ClusterFilter> clusterFilters) {
        // Copies the list, so later addClusterFilter calls don't change the caller's list. Filters
        // added before this call are dropped, so call it before any addClusterFilter.
        this.clusterFilters = Lists.newLinkedList(clusterFilters);
        return this;
    }

    @Override
    public ClusteringAlgorithmBuilder addClusterFilter(ClusterFilter filter) {
        // Appends after any list given to setClusterFilters. Duplicates are kept here.
        clusterFilters.add(filter);
        LOG.debug("Added cluster filter: {}", filter.toString());
        return this;
    }

    @Override
    public ClusteringAlgorithmBuilder addCandidateFilter(CandidateFilter filter) {
        // No setter replaces this list, so filters only accumulate across calls.
        candidateFilters.add(filter);
        LOG.debug("Added candidate filter: {}", filter.toString());
        return this;
    }
}
