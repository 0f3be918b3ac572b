/*
 * Names the fields of a cluster document, pairing each "c-"-prefixed name with a FieldType from
 * LuceneFieldUtils that sets how it is indexed and whether it is stored. Types marked OPTIONALLY
 * depend on the store level chosen at startup. A reverse map built at class load turns field names
 * back into constants.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.FieldType;

public enum LuceneClusterField implements LuceneField {
  CLUSTER_ID("c-cluster-id", LuceneFieldUtils.STRING_STORE_ALWAYS),
  METADATA_CONTEXT("c-metadata-context", LuceneFieldUtils.TERM_VECTOR_STORE_OPTIONALLY),
  REQUIRED_CONTEXT("c-required-context", LuceneFieldUtils.TERM_VECTOR_STORE_ALWAYS),
  PRESEEDED("c-seeded", LuceneFieldUtils.STRING_STORE_ALWAYS),
  ENTITY_TYPE("c-entity-type", LuceneFieldUtils.STRING_STORE_ALWAYS),
  TRUTH_CLUSTER("c-truth-id", LuceneFieldUtils.STRING_STORE_ALWAYS),
  ALIAS_HIGH("c-alias-high", LuceneFieldUtils.STRING_STORE_OPTIONALLY),
  ALIAS_LOW("c-alias-low", LuceneFieldUtils.STRING_STORE_OPTIONALLY),
  ALIAS_METADATA("c-alias-metadata", LuceneFieldUtils.METADATA_STORE_ALWAYS),
  RESOLVED_ENTITY_CONTEXT("c-resolved-entity-context", LuceneFieldUtils.STRING_STORE_OPTIONALLY);

  /**
   * Filled once in the static block below; every name is distinct, so the map holds one entry per
   * constant.
   */
  final private static Map<String, LuceneClusterField> FIELD_NAME_TO_ENUM = Maps.newHashMap();

  static {
    for (LuceneClusterField f : values()) {
      FIELD_NAME_TO_ENUM.put(f.getFieldName(), f);
    }
  }


  private final String fieldName;
  private final FieldType fieldType;

  LuceneClusterField(String fieldName, FieldType fieldType) {
    this.fieldName = fieldName;
    this.fieldType = fieldType;
  }

  @Override
  public String getFieldName() {
    return this.fieldName;
  }

  @Override
  public FieldType getFieldType() {
    return this.fieldType;
  }

  /**
   * Returns null for a name that is not a cluster field.
   */
  public static LuceneClusterField fieldForName(String fieldName) {
    return FIELD_NAME_TO_ENUM.get(fieldName);
  }

  /**
   * Returns the map's key view rather than a copy, so removing through it would alter the name
   * lookup.
   */
  public static Set<String> getFieldNames() {
    return FIELD_NAME_TO_ENUM.keySet();
  }
}
