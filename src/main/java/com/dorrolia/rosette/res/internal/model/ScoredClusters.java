/*
 * A sequence of scored clusters that is both iterable and its own iterator.
 */
package com.dorrolia.rosette.res.internal.model;

import java.util.Iterator;

public interface ScoredClusters extends Iterable<ScoredCluster>, Iterator<ScoredCluster> {
}
