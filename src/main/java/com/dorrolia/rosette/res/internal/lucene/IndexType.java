package com.dorrolia.rosette.res.internal.lucene;

/**
 * Kinds of index the Lucene layer distinguishes.
 */
public enum IndexType {
  ENTITY,
  INDOC,
  MIXED
}
