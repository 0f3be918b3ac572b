/*
 * Common contract for field enums: a Lucene field name plus its FieldType.
 */
package com.dorrolia.rosette.res.internal.lucene;

import org.apache.lucene.document.FieldType;

public interface LuceneField {
  String getFieldName();
  FieldType getFieldType();
}
