/*
 * A single shared empty cluster with a fixed id: every alias score and size is zero, the truth id
 * is empty and both flags are false.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.AliasSource;
import com.google.common.collect.ImmutableList;

import org.apache.lucene.index.Term;

public final class NewCluster implements Cluster {

  /**
   * The private constructor makes this the only instance, and equality is inherited identity, so
   * only this object equals it.
   */
  public static final Cluster NEW_CLUSTER = new NewCluster();
  public static final String NEW_CLUSTER_ID = "NEW-CLUSTER";

  private NewCluster() {
  }

  @Override
  public String getId() {
    return NEW_CLUSTER_ID;
  }

  @Override
  public String getEntityType() {
    // The entity type is the fixed string NA, not taken from any document.
    return "NA";
  }

  @Override
  public float getAliasScore(String alias, AliasSource aliasSource) {
    return 0;
  }

  @Override
  public Iterable<Float> getNormalizedAliasScores(String alias, AliasSource aliasSource) {
    return ImmutableList.of();
  }

  @Override
  public String getTruthId() {
    return "";
  }

  /**
   * Ignores the value, so getTruthId stays empty.
   */
  @Override
  public void setTruthId(String truthId) {
  }

  @Override
  public boolean isPreseeded() {
    return false;
  }

  @Override
  public boolean hasRequiredContext() {
    return false;
  }

  @Override
  public int size() {
    return 0;
  }

  @Override
  public int size(Term filterTerm) {
    return 0;
  }

  @Override
  public int evidenceSize() {
    return 0;
  }

  @Override
  public int evidenceSize(Term filterTerm) {
    return 0;
  }

}
