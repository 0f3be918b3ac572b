/*
 * Computes one feature per candidate cluster after letting each base function fill the shared
 * cache first, so a subclass's generateFeature can read base features from that cache.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager.Searchers;

import java.util.Map;
import java.util.Set;

public abstract class BasicFeatureFunction extends FeatureFunction {

  protected final FeatureFunction[] bases;

  public BasicFeatureFunction(String identifier, FeatureFunction ... bases) {
    super(identifier);
    this.bases = bases;
  }

  @Override
  public void populateFeatureCache(Indoc indoc, Set<Cluster> candidates,
                                   Map<FeatureCacheKey, Iterable<Feature>> featureCache, Searchers searchers) {
    // Bases run before this function's own loop so their entries already exist when
    // generateFeature looks them up; with no bases this loop does nothing.
    for (FeatureFunction base : bases) {
      base.populateFeatureCache(indoc, candidates, featureCache, searchers);
    }
    for (Cluster candidate : candidates) {
      featureCache.put(new FeatureCacheKey(candidate, identifier),
                       generateFeature(indoc, candidate, featureCache, searchers));
    }


  }

  public abstract Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                                    Map<FeatureCacheKey, Iterable<Feature>> featureCache, Searchers searchers);

}
