/*
 * Finds clusters that contain an indoc whose longest mention exactly equals the current indoc's
 * longest mention. The search runs on the indoc index with LuceneHelpers.evidenceFilter applied,
 * collects every matching document with an unordered collector, and converts those indocs to their
 * clusters.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.UnorderedDocumentCollector;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Filter that searches for exact matches of the longest mention against the longest_mention field.
 */
public class ExactMatchFilter extends AbstractFilter implements ClusterFilter {
  /**
   * The field name is resolved once, when the class loads.
   */
  private static final String LONGEST_MENTION_FIELD = LuceneIndocField.LONGEST_MENTION.getFieldName();

  public ExactMatchFilter(int priority) {
    super(priority);
  }

  @Override
  public Iterable<Cluster> filter(RESSearcherManager.Searchers searchers, Indoc indoc) {
    String mention = indoc.get(LuceneIndocField.LONGEST_MENTION);
    // The mention is not normalized here, so the query term must equal the stored term character
    // for character.
    Query query = new TermQuery(new Term(LONGEST_MENTION_FIELD, mention));
    Filter filter = LuceneHelpers.evidenceFilter();
    UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
    try {
      searchers.getIndocSearcher().search(query, filter, collector);
    } catch (IOException e) {
      // The IOException is rethrown unchecked, with its cause kept.
      throw new RosetteRuntimeException("Error searching for exact match clusters", e);
    }
    ImmutableList<Integer> docIds = collector.getDocumentIds();
    return LuceneHelpers.convertIndocsToClusters(docIds, searchers);
  }
}
