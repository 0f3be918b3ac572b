/*
 * Adds the cluster id that a caller-supplied map assigns to the indoc, if there is one. A null
 * map, or an indoc with no entry in it, leaves the field empty.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

import java.util.Map;

public class TruthClusterFieldInitializer implements IndocFieldInitializer {
    private Map<Indoc, String> indocToCluster;

    public TruthClusterFieldInitializer(Map<Indoc, String> indocToCluster) {
        this.indocToCluster = indocToCluster;
    }

    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        if (indocToCluster != null) {
            // The lookup uses the indoc as a map key, so it depends on Indoc's equals and hashCode
            // matching the keys that were put in the map.
            String clusterId = indocToCluster.get(indoc);
            if (clusterId != null) {
                indoc.add(indocField, clusterId);
            }
        }
    }

}
