/*
 * Holds a named numeric value plus optional string trace and metadata maps, each created only on
 * its first write. containsFeature matches features by identifier and by value within a small
 * tolerance.
 */
package com.dorrolia.rosette.res.internal.model;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Class representing a feature that can be scored.
 */
public final class Feature {

  private final Double value;
  private final String identifier;
  private Map<String, String> trace;
  private Map<String, String> metadata;

  private Feature(String identifier, Double value) {
    this.identifier = identifier;
    this.value = value;
  }

  public static Feature newInstance(String identifier, Double value) {
    return new Feature(identifier, value);
  }

  /**
   * Unboxes the stored Double, so a feature built with a null value throws NullPointerException
   * here.
   */
  public double getValue() {
    return value;
  }

  public String getIdentifier() {
    return identifier;
  }

  public void addTrace(String key, String value) {
    if (trace == null) {
      trace = Maps.newHashMap();
    }
    trace.put(key, value);
  }

  /**
   * Returns a copy, so later addTrace calls do not change a map already handed out.
   */
  public ImmutableMap<String, String> getTrace() {
    if (trace == null) {
      return ImmutableMap.of();
    } else {
      return ImmutableMap.copyOf(trace);
    }
  }

  /**
   * Entries from other overwrite any entries here that have the same key.
   */
  public void copyTrace(Feature other) {
    for (Map.Entry<String, String> entry : other.getTrace().entrySet()) {
      addTrace(entry.getKey(), entry.getValue());
    }
  }

  public void addMetadata(String key, String value) {
    if (metadata == null) {
      metadata = Maps.newHashMap();
    }
    metadata.put(key, value);
  }

  public String getMetadata(String key) {
    String result = null;
    if (metadata != null) {
      result = metadata.get(key);
    }
    return result;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("identifier", identifier)
        .add("value", value)
        .toString();
  }

  /**
   * Values count as equal when they differ by less than 1e-07, e.g. 0.5 and 0.50000005 match but
   * 0.5 and 0.5000002 do not.
   */
  public static boolean containsFeature(Iterable<Feature> features, Feature feature) {

    for (Feature f : features) {
      if (feature.getIdentifier().equals(f.getIdentifier())) {
        double v1 = feature.getValue();
        double v2 = f.getValue();
        if (Math.abs(v1 - v2) < 1e-07) {
          return true;
        }
      }
    }

    return false;
  }

}
