/*
 * Describes an input document as named field values, also available as index fields, together with
 * its entity type, seed flag, date and any recorded error.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.google.common.collect.ImmutableList;

import java.util.Date;

import org.apache.lucene.index.IndexableField;

public interface Indoc {

  String get(LuceneIndocField field);

  void add(LuceneIndocField field, String value);

  ImmutableList<IndexableField> getFieldables(LuceneIndocField field);

  ImmutableList<String> getValues(LuceneIndocField field);

  String getEntityType();

  boolean isSeed();

  void setError(Throwable error);

  Throwable getError();

  void purgeTransientFields();

  void setDate(Date date);

  Date getDate();

}
