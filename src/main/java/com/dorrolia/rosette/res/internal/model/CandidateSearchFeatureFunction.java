/*
 * Scores candidate clusters with one index search per input document and caches the resulting
 * features for each cluster. The subclass supplies the field holding the cluster id, the searcher,
 * the query, a filter term, a collector and the conversion from raw hit scores to features. A
 * filter built from the candidates restricts the search, each hit's cluster id is read from the
 * index, and its score is added to that cluster's list before conversion.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.DocumentCollector;
import com.dorrolia.rosette.res.internal.lucene.LuceneField;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager.Searchers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;

public abstract class CandidateSearchFeatureFunction extends FeatureFunction {

  public CandidateSearchFeatureFunction(String identifier) {
    super(identifier);
  }

  protected abstract LuceneField getLuceneField();

  protected abstract IndexSearcher recreateSearcher(Searchers searchers);

  protected abstract Query createQuery(Indoc indoc);

  protected abstract Term createFilterTerm(Indoc indoc);

  protected abstract DocumentCollector createCollector();

  protected abstract Iterable<Feature> convertScoresToFeatures(Indoc indoc, Iterable<Float> scores,
                                                               IndexSearcher searcher, Cluster cluster);

  @Override
  public final void populateFeatureCache(Indoc indoc, Set<Cluster> candidates,
                                         Map<FeatureCacheKey, Iterable<Feature>> featureCache, Searchers searchers) {

    Map<String, Cluster> clusterMap = Maps.newHashMap();
    Map<Cluster, List<Float>> scoreMap = Maps.newHashMap();

    // An empty candidate set returns before any filter or query is built, leaving the cache
    // unchanged.
    if (candidates.isEmpty()) {
      return;
    }

    Filter filter = LuceneHelpers.createFilterForCandidates(
        candidates, getLuceneField(), createFilterTerm(indoc), clusterMap, scoreMap);
    Query query = createQuery(indoc);

    // With a null query nothing is cached for any candidate, so FeatureFunction.getFeature falls
    // back to an empty list.
    if (query == null) {
      return;
    }

    IndexSearcher searcher = recreateSearcher(searchers);

    DocumentCollector collector = createCollector();

    try {
      searcher.search(query, filter, collector);
    } catch (IOException e) {
      throw new RosetteRuntimeException("Error executing context query: " + query.toString(), e);
    }

    Set<String> fieldsToLoad = ImmutableSet.of(getLuceneField().getFieldName());

    for (ScoreDoc scoreDoc : collector.getScoreDocs()) {
      String clusterId;
      try {
        clusterId = searcher.doc(scoreDoc.doc, fieldsToLoad).get(getLuceneField().getFieldName());
      } catch (IOException e) {
        throw new RosetteRuntimeException("Error getting document by crossdoc ID", e);
      }

      // Both maps start empty and are filled only by createFilterForCandidates; this line relies
      // on each hit's id having an entry there.
      Cluster cluster = clusterMap.get(clusterId);
      scoreMap.get(cluster).add(scoreDoc.score);
    }

    // Each cluster with a list in scoreMap gets a cache entry, so a cluster that had no hits is
    // still converted, with an empty list.
    for (Map.Entry<Cluster, List<Float>> scoreEntry : scoreMap.entrySet()) {
      Iterable<Feature> features = convertScoresToFeatures(
          indoc, scoreEntry.getValue(), searcher, scoreEntry.getKey());
      featureCache.put(new FeatureCacheKey(scoreEntry.getKey(), identifier), features);
    }

  }

}
