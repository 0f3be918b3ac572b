/*
 * Attaches a fixed score to an existing cluster and forwards every Cluster method to it, so a
 * ranking can carry scores while still acting as clusters. The score shows only in getScore and
 * toString.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.AliasSource;
import com.google.common.base.Objects;

import org.apache.lucene.index.Term;

public final class ScoredCluster implements Cluster, HasScore {

  /**
   * Set once at creation; a new score needs a new wrapper around the same cluster.
   */
  private final double score;
  private final Cluster delegate;

  private ScoredCluster(Cluster delegate, double score) {
    this.score = score;
    this.delegate = delegate;
  }

  /**
   * Wraps without copying, so the returned object shares the given cluster.
   */
  public static ScoredCluster scoreCluster(Cluster cluster, double score) {
    return new ScoredCluster(cluster, score);
  }

  @Override
  public double getScore() {
    return score;
  }

  @Override
  public String getId() {
    return delegate.getId();
  }

  @Override
  public String getEntityType() {
    return delegate.getEntityType();
  }

  @Override
  public float getAliasScore(String alias, AliasSource aliasSource) {
    return delegate.getAliasScore(alias, aliasSource);
  }

  @Override
  public Iterable<Float> getNormalizedAliasScores(String alias, AliasSource aliasSource) {
    return delegate.getNormalizedAliasScores(alias, aliasSource);
  }

  @Override
  public String getTruthId() {
    return delegate.getTruthId();
  }

  @Override
  public void setTruthId(String truthId) {
    // Writes through to the wrapped cluster, so the change is seen by that cluster and by every
    // other wrapper of it.
    delegate.setTruthId(truthId);
  }

  @Override
  public boolean isPreseeded() {
    return delegate.isPreseeded();
  }

  @Override
  public boolean hasRequiredContext() {
    return delegate.hasRequiredContext();
  }

  @Override
  public int size() {
    return delegate.size();
  }

  @Override
  public int size(Term filterTerm) {
    return delegate.size(filterTerm);
  }

  @Override
  public int evidenceSize() {
    return delegate.evidenceSize();
  }

  @Override
  public int evidenceSize(Term filterTerm) {
    return delegate.evidenceSize(filterTerm);
  }

  /**
   * Equality and hash come only from the wrapped cluster, so the score plays no part. Two scorings
   * of the same cluster are equal and hash alike; another scoring is unwrapped before comparing.
   */
  @Override
  public boolean equals(Object o) {
    return delegate.equals(o instanceof ScoredCluster ? ((ScoredCluster) o).delegate : o);
  }

  @Override
  public int hashCode() {
    // Uses the delegate's hash, so a scored cluster lands in the same hash bucket as the cluster
    // it wraps.
    return delegate.hashCode();
  }

  @Override
  public String toString() {
    // Prints only id, type and score, not the delegate's own toString.
    return Objects.toStringHelper(this)
        .add("id", delegate.getId())
        .add("entityType", delegate.getEntityType())
        .add("score", score)
        .toString();
  }


}
