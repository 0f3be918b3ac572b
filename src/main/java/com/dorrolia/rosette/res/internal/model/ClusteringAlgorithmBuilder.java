package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

/**
 * Interface definition for a clustering algorithm builder.
 */

public interface ClusteringAlgorithmBuilder extends Builder<ClusteringAlgorithm> {

  /**
   * The set of entity types that this algorithm should use.
   * @param entityTypes Entity types for the algorithm
   * @return The algorithm builder.
   */
  ClusteringAlgorithmBuilder setEntityTypes(Set<String> entityTypes);

  /**
   * Each setter returns the builder, so calls can be chained before build().
   */
  ClusteringAlgorithmBuilder setClusterManager(ClusterManager manager);

  ClusteringAlgorithmBuilder setLuceneSearcherManager(RESSearcherManager manager);

  /**
   * Takes a ForkJoinPool specifically, not a general ExecutorService, despite the setter name.
   */
  ClusteringAlgorithmBuilder setExecutorService(ForkJoinPool pool);

  ClusteringAlgorithmBuilder setScorer(ClusterScorer scorer);

  /**
   * Cluster filters can be given as a whole list or one at a time. Candidate filters can only be
   * added one at a time.
   */
  ClusteringAlgorithmBuilder setClusterFilters(List<ClusterFilter> filters);

  ClusteringAlgorithmBuilder addClusterFilter(ClusterFilter filter);

  ClusteringAlgorithmBuilder addCandidateFilter(CandidateFilter filter);

}
