/*
 * Base for Lucene collectors that, after a search, hand back the matched hits as an immutable
 * list.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.google.common.collect.ImmutableList;

import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ScoreDoc;

public abstract class DocumentCollector extends Collector {
  public abstract ImmutableList<ScoreDoc> getScoreDocs();
}
