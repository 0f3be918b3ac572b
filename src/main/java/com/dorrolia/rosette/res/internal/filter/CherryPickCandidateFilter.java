/*
 * Returns the candidates to drop: every cluster whose id is neither the new-cluster id nor in the
 * configured keep set.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.CandidateFilter;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.NewCluster;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Candidate filter that limits to a given set of clusters.
 * 
 * @see CandidateFilter
 */
public class CherryPickCandidateFilter implements CandidateFilter {
    /**
     * Ids of the clusters to keep. The set passed in is stored as given, not copied.
     */
    private Set<String> entityIdsToKeep;
    
    public CherryPickCandidateFilter(Set<String> entityIdsToKeep) {
        this.entityIdsToKeep = entityIdsToKeep;
    }

    @Override
    public Set<Cluster> collect(Set<Cluster> candidates,
                                Indoc indoc, RESSearcherManager.Searchers searchers) {
        // The result holds the clusters to remove, not those to keep. The input set is not
        // modified.
        Set<Cluster> candidatesToRemove = Sets.newHashSet();
        for (Cluster cluster : candidates) {
            String id = cluster.getId();
            // The new-cluster placeholder always survives, even when the keep set is empty.
            if (NewCluster.NEW_CLUSTER_ID.equals(id) || entityIdsToKeep.contains(id)) {
                continue;
            } else {
                candidatesToRemove.add(cluster);
            }
        }
        return candidatesToRemove;
    }    
}
