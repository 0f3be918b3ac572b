/*
 * Copies the candidates that are neither preseeded nor NewCluster instances into a new set and
 * returns it, leaving the input set untouched.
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
 * Limits candidates to KB entries.
 */
public class KnowledgeBaseCandidateFilter implements CandidateFilter {
    @Override
    public Set<Cluster> collect(Set<Cluster> candidates,
                                Indoc indoc, RESSearcherManager.Searchers searchers) {
        Set<Cluster> result = Sets.newHashSet();
        for (Cluster c : candidates) {
            // A cluster must pass both tests. A preseeded cluster, or the new-cluster placeholder,
            // is left out.
            if (!c.isPreseeded() && !(c instanceof NewCluster)) {
                result.add(c);
            }
        }
        return result;
    }
}
