package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.EntitySpec;
import com.dorrolia.rosette.res.UnknownEntityException;
import com.dorrolia.rosette.res.UnknownSeededIndexIdentifierException;
import com.google.common.collect.ImmutableList;

import java.util.Date;

/**
 * Creates, merges and looks up clusters. The calls that take seeded data declare exceptions for
 * unknown entities or seeded index identifiers.
 */
public interface ClusterManager {

  Cluster merge(Indoc indoc, Cluster target);

  Cluster newCluster(Indoc indoc);

  Cluster newCluster(Indoc indoc, String id);

  void newCluster(String entityType, EntitySpec spec)
      throws UnknownSeededIndexIdentifierException;

  void updateCluster(String entityId, String truthId, Indoc indoc, boolean add)
      throws UnknownEntityException, UnknownSeededIndexIdentifierException;

  ImmutableList<Indoc> findIndocs(String truthId);

  ImmutableList<Cluster> findEntities(String entityId);

  Cluster getCluster(String entityId);

  // Returns the limit on the number of Indocs to use, to give a limit
  // on the number of seed Indocs in the state.
  int limitStateSize(int targetExcludedStateSize);

  // If a date is provided, then older data will NOT be included in the state.
  int limitStateSize(Date earliestDateToInclude);
}
