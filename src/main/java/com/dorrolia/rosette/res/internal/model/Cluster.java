package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.AliasSource;

import org.apache.lucene.index.Term;

/**
 * A candidate entity that an indoc can be merged into. NewCluster is a zero-sized implementation
 * of it.
 */
public interface Cluster {

  String getId();

  String getEntityType();

  /**
   * Gets the maximum score from all aliases and all alias scores for a particular alias and source.
   * @param alias Alias to score.
   * @param aliasSource Source of the alias.
   * @return Maximum score from all aliases and all alias scores.
   */
  float getAliasScore(String alias, AliasSource aliasSource);

  /**
   * Get all the correctly constructed alias scores for a particular alias and source.
   * @param alias Alias to get scores for.
   * @param aliasSource Source of the alias.
   * @return All the correctly constructed alias scores for a particular alias and source.
   */
  Iterable<Float> getNormalizedAliasScores(String alias, AliasSource aliasSource);

  String getTruthId();

  /**
   * Writes can be ignored: NewCluster discards them.
   */
  void setTruthId(String truthId);

  boolean isPreseeded();

  boolean hasRequiredContext();

  int size();

  int size(Term filterTerm);

  int evidenceSize();

  int evidenceSize(Term filterTerm);
}
