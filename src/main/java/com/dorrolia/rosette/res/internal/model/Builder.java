package com.dorrolia.rosette.res.internal.model;

/**
 * Interface for builders.
 */
public interface Builder<T> {

  /**
   * Build the object.
   * @return object.
   */
  T build();

}
