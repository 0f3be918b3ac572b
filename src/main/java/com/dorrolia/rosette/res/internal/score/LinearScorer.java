/*
 * Ranks candidate clusters for one indoc by a weighted sum of features. getRanking first has every
 * feature function fill one shared cache for all candidates, leaving out the new-cluster candidate
 * for functions that do not apply to it. It then reads each candidate's features from that cache
 * into a sparse vector, scores the vector with Scores.dotProduct against the weight vector, and
 * sorts the results by descending score; getArgMax takes the head of that list. When tracing is
 * on, the feature vectors and trace maps are kept by cluster id and written to the indoc with a
 * confidence for each ranked result.
 */
package com.dorrolia.rosette.res.internal.score;

import com.dorrolia.rosette.res.internal.clustering.Confidence;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterScorer;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.FeatureFunction;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.NewCluster;
import com.dorrolia.rosette.res.internal.model.ScoredCluster;
import com.dorrolia.rosette.res.internal.model.ScorerBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A linear scoring model, for which the score of a candidate is the dot product
 * of a feature vector and a weight vector, both sparse string to double maps.
 */
public final class LinearScorer implements ClusterScorer {

    private static final Logger LOG = LoggerFactory.getLogger(LinearScorer.class);

    private final ImmutableList<FeatureFunction> featureFunctions;
    /**
     * Weights keyed by feature identifier; a feature missing from this map is scored with
     * defaultWeight instead.
     */
    private ImmutableMap<String, Double> weightVector;

    private final double defaultWeight;

    /**
     * Any value other than OFF makes getRanking write trace data into the indoc.
     */
    private final Scores.TraceOption trace;

    /**
     * Constructs a new instance of this scorer.
     *
     * @param featureFunctions The feature functions that populate the feature
     *                         vector.
     * @param weightVector The weight vector.
     * @param defaultWeight A default weight to use when a feature is undefined
     *                      in the weight vector.
     */
    private LinearScorer(ImmutableList<FeatureFunction> featureFunctions,
            ImmutableMap<String, Double> weightVector, double defaultWeight,
            Scores.TraceOption trace) {
        this.featureFunctions = featureFunctions;
        this.weightVector = weightVector;
        this.defaultWeight = defaultWeight;
        this.trace = trace;
    }

    @Override
    public ScoredCluster getArgMax(Indoc indoc, Set<Cluster> candidates,
            RESSearcherManager.Searchers searchers) {
        // Returns the top-ranked candidate, or null when candidates is empty.
        return Iterables.getFirst(getRanking(indoc, candidates, searchers), null);
    }

    @Override
    public Iterable<ScoredCluster> getRanking(Indoc indoc,
            Set<Cluster> candidates, RESSearcherManager.Searchers searchers) {
        Map<String, Map<String, Double>> clusterIdToFeatureVectors = Maps.newHashMap();
        Map<String, Map<String, String>> clusterIdTotraceData = Maps.newHashMap();

        List<ScoredCluster> results = Lists.newArrayList();
        // Works on a copy so the caller's set is left unchanged while the new cluster is removed
        // for functions that do not apply to it.
        Set<Cluster> candidatesWithoutNewCluster = Sets.newHashSet(candidates);
        candidatesWithoutNewCluster.remove(NewCluster.NEW_CLUSTER);

        // Keyed by (candidate, feature function identifier); the first loop fills it and the
        // second loop only reads it.
        Map<FeatureCacheKey, Iterable<Feature>> featureCache = Maps.newHashMap();

        for (FeatureFunction ff : featureFunctions) {
            Set<Cluster> candidatesToPrepopulate = candidates;
            if (!ff.appliesToNewCluster()) {
                candidatesToPrepopulate = candidatesWithoutNewCluster;
            }
            ff.populateFeatureCache(indoc, candidatesToPrepopulate,
                    featureCache, searchers);
        }

        for (Cluster candidate : candidates) {
            Map<String, Double> sparseVector = Maps.newHashMap();
            Map<String, String> td = Maps.newHashMap();
            for (FeatureFunction ff : featureFunctions) {
                // Mirrors the prepopulation step, which never computed these functions for the new
                // cluster, so there is nothing to read.
                if (candidate.equals(NewCluster.NEW_CLUSTER) && !ff.appliesToNewCluster()) {
                    continue;
                }
                Iterable<Feature> result = featureCache.get(
                        new FeatureCacheKey(candidate, ff.getIdentifier()));
                // A missing entry means the function produced nothing for this candidate, and it
                // is treated as contributing no features.
                if (result == null) {
                    result = ImmutableList.of();
                }
                // Values for a repeated identifier are added, so two functions each emitting
                // feature "x" with 0.5 and 0.25 give x=0.75.
                Scores.applyFeatures(result, sparseVector, td);
            }
            // Only features present in the vector count; for example {a:2.0, b:1.0} with weights
            // {a:0.5} and default 0.1 scores 2.0*0.5 + 1.0*0.1 = 1.1.
            double score = Scores.dotProduct(sparseVector, weightVector, defaultWeight);
            ScoredCluster scoredCluster = ScoredCluster.scoreCluster(candidate, score);
            results.add(scoredCluster);

            clusterIdToFeatureVectors.put(scoredCluster.getId(), sparseVector);
            clusterIdTotraceData.put(scoredCluster.getId(), td);
        }

        // Sorts by descending score; Collections.sort is stable, so tied candidates keep their set
        // iteration order.
        Collections.sort(results, new Comparator<ScoredCluster>() {
            @Override
            public int compare(ScoredCluster a, ScoredCluster b) {
                return Doubles.compare(b.getScore(), a.getScore());
            }
        });

        // Runs after sorting because confidences are computed over the ranked list and matched to
        // it by index.
        if (trace != Scores.TraceOption.OFF) {
            storeTraceInformation(indoc, results, clusterIdToFeatureVectors, clusterIdTotraceData);
        }

        return results;
    }

    private void storeTraceInformation(Indoc indoc, List<ScoredCluster> results,
            Map<String, Map<String, Double>> clusterIdToFeatureVectors,
            Map<String, Map<String, String>> clusterIdTotraceData) {
        // Confidences come back in the same order as results, so index walks both lists in step.
        final Double[] confidences = Iterables.toArray(Confidence.compute(results), Double.class);
        NumberFormat formatter = new DecimalFormat("0.######");
        int index = 0;
        for (ScoredCluster result : results) {
            Map<String, Double> featureVector = clusterIdToFeatureVectors.get(result.getId());

            Map<String, String> td = clusterIdTotraceData.get(result.getId());
            // Mutates the same trace map kept for this cluster earlier; up to six decimals are
            // kept, so 0.12345678 becomes "0.123457".
            td.put("confidence", formatter.format(confidences[index++]));
            // The indoc must be a LuceneIndoc, or this cast throws ClassCastException.
            Scores.storeTraceInformation((LuceneIndoc) indoc, featureVector, td, result, trace);
        }
    }

    /**
     * Convenience class for building an immutable linear scorer.
     */
    public static class Builder implements ScorerBuilder {

        private ImmutableList.Builder<FeatureFunction> ffBuilder =
                ImmutableList.builder();
        private ImmutableMap.Builder<String, Double> weightBuilder =
                ImmutableMap.builder();
        /**
         * Stays 0.0 unless setDefaultWeight is called, so features without an explicit weight then
         * add nothing to the score.
         */
        private double defaultWeight;
        private final Scores.TraceOption trace;

        public Builder(Scores.TraceOption trace) {
            this.trace = trace;
        }

        @Override
        public Builder add(FeatureFunction ff) {
            ffBuilder.add(ff);
            LOG.info("Added feature function: {}", ff.toString());
            return this;
        }

        @Override
        public Builder setWeight(String identifier, double weight) {
            // Guava's ImmutableMap.Builder rejects duplicate keys, so setting the same identifier
            // twice makes build() throw.
            weightBuilder.put(identifier, weight);
            LOG.info("Set {} weight to {}", identifier, weight);
            return this;
        }

        @Override
        public Builder setDefaultWeight(double weight) {
            this.defaultWeight = weight;
            return this;
        }

        @Override
        public ClusterScorer build() {
            // Feature functions keep the order in which they were added, which is also the order
            // they fill the cache and apply features.
            return new LinearScorer(ffBuilder.build(), weightBuilder.build(),
                    defaultWeight, trace);
        }

    }

}
