/*
 * Picks out of a candidate set the preseeded clusters whose ids are absent from a fixed id set
 * given at construction. Clusters that are not preseeded are never returned, whatever their id.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.CandidateFilter;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

public class PinKnowledgeBaseCandidateFilter implements CandidateFilter {
    private final Set<String> validClusters;

    public PinKnowledgeBaseCandidateFilter(Set<String> validClusters) {
        // Guava copy: later changes to the caller's set are not seen, and a null set or null
        // element throws here.
        this.validClusters = ImmutableSet.copyOf(validClusters);
    }

    @Override
    public Set<Cluster> collect(Set<Cluster> candidates, Indoc indoc, RESSearcherManager.Searchers searchers) {
        // A fresh set, so the candidates argument is never changed; empty candidates give an empty
        // result.
        Set<Cluster> result = Sets.newHashSet();
        /*
         * Collect the preseeded clusters that are not among the valid clusters
         */
        for (Cluster c : candidates) {
            String id = c.getId();
            if (c.isPreseeded() && !validClusters.contains(id)) {
                result.add(c);
            }
        }

        return result;
    }
}
