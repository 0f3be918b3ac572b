/*
 * Narrows a set of candidate clusters for one input document using the searchers.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager.Searchers;

import java.util.Set;

public interface CandidateFilter {

  Set<Cluster> collect(Set<Cluster> candidates, Indoc indoc, Searchers searchers);

}
