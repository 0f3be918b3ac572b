/*
 * Bundles one document's ID with the resolved entity for each of its mentions and the text-level
 * clusters built from those entities, as plain values set once in the constructor and exposed
 * through getters.
 */
package com.dorrolia.rosette.res;

import com.dorrolia.rosette.res.internal.model.Cluster;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the resolved entities, one per entity mention and the text-level clusters
 * formed out of these.
 */
public class RESOutput implements Serializable {
    private String docId;
    private List<ResolvedEntity> results;
    /**
     * Being transient, the clusters are skipped by Java serialization, so a deserialized RESOutput
     * returns null from getClusters while keeping its ID and results.
     */
    private transient List<Cluster> clusters;

    public RESOutput(String docId, List<ResolvedEntity> results, List<Cluster> clusters) {
        this.docId = docId;
        this.results = results;
        this.clusters = clusters;
    }

    public List<ResolvedEntity> getResults() {
        return results;
    }

    public String getDocId() {
        return docId;
    }

    public List<Cluster> getClusters() {
        return clusters;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("docId", docId).toString();
    }
}
