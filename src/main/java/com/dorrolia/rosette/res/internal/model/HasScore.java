package com.dorrolia.rosette.res.internal.model;

/**
 * Interface that indicates that the class has a score.
 */
public interface HasScore {

  /**
   * ScoredCluster implements this with a score fixed at construction.
   */
  double getScore();

}
