package com.dorrolia.rosette.res.internal.score;

import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.ScoredCluster;
import com.dorrolia.rosette.res.internal.utils.JsonUtils;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generically useful methods for working with clusterer scores.
 */
public final class Scores {
    private static final Logger LOG = LoggerFactory.getLogger(Scores.class);

    public enum TraceOption {
        FULL, PARTIAL, OFF;
    }

    private Scores() {
    }

    public static void storeTraceInformation(LuceneIndoc indoc, Map<String, Double> sparseVector,
            Map<String, String> traceData, ScoredCluster scoredCluster, TraceOption option) {
        if (TraceOption.FULL == option) {
            traceData.put("features", readableString(sparseVector));
        }

        traceData.put("score", String.format("%.6f", scoredCluster.getScore()));
        traceData.put("candidate-id", scoredCluster.getId());

        String traceJson = null;
        try {
            traceJson = JsonUtils.toJson(traceData);
        } catch (IOException e) {
            LOG.error("Error producing JSON for trace information", e);
        }

        indoc.add(LuceneIndocField.TRACE_INFORMATION, traceJson);
    }

    public static String readableString(Map<String, Double> sparseVector) {
        ImmutableSortedMap<String, Double> sortedFeatures = ImmutableSortedMap.copyOf(sparseVector, Ordering.natural());
        StringBuilder sb = new StringBuilder();
        for (String key : sortedFeatures.keySet()) {
            sb.append(key).append(":").append(String.format("%.6f", sortedFeatures.get(key))).append(" ");
        }

        return sb.toString();
    }

    /**
     * Adds features to a sparse vector.
     *
     * @param features
     *        The features to apply to the vector.
     * @param sparseVector
     *        The sparse vector to populate.
     * @param traceData
     *        The data to populate with trace information.
     */
    public static void applyFeatures(Iterable<Feature> features,
            Map<String, Double> sparseVector,
            Map<String, String> traceData) {
        for (Feature f : features) {
            double previous;
            if (sparseVector.containsKey(f.getIdentifier())) {
                previous = sparseVector.get(f.getIdentifier());
            } else {
                previous = 0.0;
            }

            sparseVector.put(f.getIdentifier(), previous + f.getValue());
            traceData.putAll(f.getTrace());
        }
    }

    /**
     * Computes the dot product of a sparse feature vector and weight vector.
     *
     * @param sparseVector
     *        The sparse vector to use.
     * @param weightVector
     *        The weight vector.
     * @param defaultWeight
     *        The default weight to apply in case a feature is not defined in
     *        the weight vector.
     * @return The dot product of the two vectors.
     */
    public static double dotProduct(Map<String, Double> sparseVector,
            Map<String, Double> weightVector,
            double defaultWeight) {
        double result = 0;
        for (String identifier : sparseVector.keySet()) {
            double featureValue;
            if (sparseVector.containsKey(identifier)) {
                featureValue = sparseVector.get(identifier);
            } else {
                featureValue = 0.0;
            }

            double weight;
            if (weightVector.containsKey(identifier)) {
                weight = weightVector.get(identifier);
            } else {
                weight = defaultWeight;
            }

            result += featureValue * weight;
        }

        return result;
    }
}
