/*
 * Returns at most one cluster, reached through indocs that share the current indoc's truth-cluster
 * label. The label is looked up as an exact term in the TRUTH_CLUSTER field of the indoc index.
 * Every matching indoc is collected and converted to clusters, and the result is cut to the first
 * one.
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
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Filter that searches for the designated truth cluster in the evaluation data.
 */
public class OracleFilter extends AbstractFilter implements ClusterFilter {
  private static final String TRUTH_FIELD = LuceneIndocField.TRUTH_CLUSTER.getFieldName();

  public OracleFilter(int priority) {
    super(priority);
  }

  @Override
  public Iterable<Cluster> filter(RESSearcherManager.Searchers searchers, Indoc indoc) {
    String trueCluster = indoc.get(LuceneIndocField.TRUTH_CLUSTER);
    // An indoc without a truth label gets no candidate rather than an error.
    if (trueCluster == null) {
      return ImmutableSet.of();
    }
    Query query = new TermQuery(new Term(TRUTH_FIELD, trueCluster));
    UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
    try {
      // No evidence filter is applied here, so any indoc carrying the label counts.
      searchers.getIndocSearcher().search(query, collector);
    } catch (IOException e) {
      throw new RosetteRuntimeException("Error searching for oracle clusters", e);
    }
    ImmutableList<Integer> docIds = collector.getDocumentIds();
    Iterable<Cluster> clusters = LuceneHelpers.convertIndocsToClusters(docIds, searchers);
    // Iterables.limit gives a lazy view of at most one cluster. Which one comes first depends on
    // the order in which convertIndocsToClusters returns them.
    return Iterables.limit(clusters, 1);
  }
}
