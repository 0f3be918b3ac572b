/*
 * Pairs a cluster with a feature function identifier to key the feature cache; equality and hash
 * use both parts, and neither may be null.
 */
package com.dorrolia.rosette.res.internal.model;

public class FeatureCacheKey {
  private final Cluster cluster;
  private final String id;

  public FeatureCacheKey(Cluster cluster, String id) {
    this.cluster = cluster;
    this.id = id;
  }

  @Override
  public int hashCode() {
    return cluster.hashCode() ^ id.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FeatureCacheKey)) {
      return false;
    }

    FeatureCacheKey other = (FeatureCacheKey) o;

    return cluster.equals(other.cluster) && id.equals(other.id);
  }
}
