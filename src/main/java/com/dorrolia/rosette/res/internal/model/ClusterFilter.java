/*
 * Yields clusters for an input document from the searchers, with a priority value.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager.Searchers;

public interface ClusterFilter {

  public Iterable<? extends Cluster> filter(Searchers searchers, Indoc inputDoc);

  public int getPriority();
}
