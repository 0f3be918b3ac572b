/*
 * Lists the filters that can be enabled for clustering, each tagged by its kind.
 */
package com.dorrolia.rosette.res.internal.clustering;

/**
 * These options control which filters the ClusteringAlgorithm will apply.
 */
public enum FilterOption {

    /**
     * CLUSTER_FILTER options name filters of the kind that produce candidate clusters.
     * CANDIDATE_FILTER options name filters of the kind that remove candidates, matching the
     * builder's two separate filter lists.
     */
    newClusterFilter(FilterOption.Type.CLUSTER_FILTER),
    overrideFilter(FilterOption.Type.CLUSTER_FILTER),
    rniFilter(FilterOption.Type.CLUSTER_FILTER),
    oracleFilter(FilterOption.Type.CLUSTER_FILTER),
    exactMatchFilter(FilterOption.Type.CLUSTER_FILTER),
    passThroughFilter(FilterOption.Type.CLUSTER_FILTER),
    lowAliasFilter(FilterOption.Type.CLUSTER_FILTER),
    highAliasFilter(FilterOption.Type.CLUSTER_FILTER),
    normalizedAliasFilter(FilterOption.Type.CLUSTER_FILTER),
    splitLocationFilter(FilterOption.Type.CLUSTER_FILTER),
    requiredContextFilter(FilterOption.Type.CANDIDATE_FILTER),
    tacKBFilter(FilterOption.Type.CANDIDATE_FILTER),
    kbFilter(FilterOption.Type.CANDIDATE_FILTER);

    public enum Type {
        CLUSTER_FILTER,
        CANDIDATE_FILTER
    }

    private final Type type;

    private FilterOption(FilterOption.Type type) {
        this.type = type;
    }


    public FilterOption.Type getType() {
        return type;
    }
}
