/*
 * Base for functions that compute features for candidate clusters and store them in a shared cache
 * keyed by cluster and the function's identifier.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager.Searchers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public abstract class FeatureFunction {

  /**
   * Second half of every cache key this function writes or reads.
   */
  protected final String identifier;

  public FeatureFunction(String identifier) {
    this.identifier = identifier;
  }

  public String getIdentifier() {
    return identifier;
  }

  public abstract void populateFeatureCache(
      Indoc indoc, Set<Cluster> candidates,
      Map<FeatureCacheKey, Iterable<Feature>> featureCache, Searchers searchers);

  /**
   * On a cache miss, populates the cache for this one cluster and reads again; if the entry is
   * still absent, an empty list is returned rather than null.
   */
  public Iterable<Feature> getFeature(Indoc indoc, Cluster cluster,
                                      Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                      Searchers searchers) {
    Iterable<Feature> features = featureCache.get(new FeatureCacheKey(cluster, identifier));

    if (features == null) {
      populateFeatureCache(indoc, Sets.newHashSet(cluster), featureCache, searchers);
      features = featureCache.get(new FeatureCacheKey(cluster, identifier));
      if (features == null) {
        features = ImmutableList.of();
      }
    }

    return features;
  }

  public boolean appliesToNewCluster() {
    return false;
  }


}
