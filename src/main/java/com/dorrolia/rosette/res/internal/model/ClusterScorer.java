/*
 * Scores candidate clusters for an input document, returning either only the top-scoring one or a
 * full ranking.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager.Searchers;

import java.util.Set;

public interface ClusterScorer {

  ScoredCluster getArgMax(Indoc indoc, Set<Cluster> candidates, Searchers searchers);

  Iterable<ScoredCluster> getRanking(Indoc indoc, Set<Cluster> candidates, Searchers searchers);

}
