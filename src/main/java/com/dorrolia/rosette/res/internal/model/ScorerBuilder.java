/*
 * Collects feature functions, per-function weights and a default weight, then builds a cluster
 * scorer.
 */
package com.dorrolia.rosette.res.internal.model;

public interface ScorerBuilder {

  ScorerBuilder add(FeatureFunction function);
  ScorerBuilder setWeight(String functionId, double weight);
  ScorerBuilder setDefaultWeight(double defaultWeight);
  ClusterScorer build();

}
