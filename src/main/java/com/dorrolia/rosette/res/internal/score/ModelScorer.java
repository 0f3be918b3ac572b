/*
 * Ranks candidate clusters for one indoc with a DecisionModel, or feeds the model a training
 * instance when it is learning. getRanking fills a shared feature cache and sorts the candidates
 * by id. It then builds three parallel lists (feature vectors, clusters and trace maps), all
 * indexed by the same candidate position. The gold candidate is found through the oracle feature,
 * falling back to the new cluster's position. In learning mode the method adds an instance and
 * returns only the gold cluster. Otherwise it sorts the model's scored positions, optionally
 * stores trace data, and maps the positions back to clusters.
 */
package com.dorrolia.rosette.res.internal.score;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.clustering.Confidence;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;
import com.dorrolia.rosette.res.internal.learning.DecisionInput;
import com.dorrolia.rosette.res.internal.learning.DecisionModel;
import com.dorrolia.rosette.res.internal.learning.DecisionOutput;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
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
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TotalHitCountCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ClusterScorer} implementation which delegates to a {@link DecisionModel}.
 */
public final class ModelScorer implements ClusterScorer {
    private static final Logger LOG = LoggerFactory.getLogger(ModelScorer.class);

    /**
     * Stands in for a null entry in the cluster list when trace data is stored.
     */
    private static final Cluster DUMMY_NEW_CLUSTER = NewCluster.NEW_CLUSTER;
    /**
     * Feature identifier whose value of exactly 1.0 marks a candidate as the true cluster.
     */
    private static final String ORACLE_NAME = FeatureFunctionName.ORACLE.name();

    private final ImmutableList<FeatureFunction> featureFunctions;
    private final DecisionModel model;

    /**
     * Any value other than OFF makes non-learning ranking write trace data into the indoc.
     */
    private Scores.TraceOption trace;

    private ModelScorer(ImmutableList<FeatureFunction> featureFunctions, DecisionModel model, Scores.TraceOption trace) {
        super();
        this.featureFunctions = featureFunctions;
        this.model = model;
        this.trace = trace;
    }

    @Override
    public ScoredCluster getArgMax(Indoc indoc, Set<Cluster> candidates, RESSearcherManager.Searchers searchers) {
        return Iterables.getFirst(getRanking(indoc, candidates, searchers), null);
    }

    /**
     * Results arrive in ranked order, while the feature vectors, trace maps and clusters are
     * indexed by candidate position. Each result's position therefore selects its vector, map and
     * cluster, while index walks the confidences in ranked order.
     */
    private void storeTraceInformation(Indoc indoc, List<DecisionOutput.ScoredDecisionOutput> results, List<Map<String, Double>> featureVectors,
            List<Map<String, String>> traceData, List<Cluster> clusters, DecisionInput input) {
        final Double[] confidences = Iterables.toArray(Confidence.compute(results), Double.class);
        NumberFormat formatter = new DecimalFormat("0.######");

        int index = 0;
        for (DecisionOutput.ScoredDecisionOutput result : results) {
            int position = result.getPosition();
            Cluster cluster = clusters.get(position);
            if (cluster == null) {
                cluster = DUMMY_NEW_CLUSTER;
            }

            ScoredCluster scoredCluster = ScoredCluster.scoreCluster(cluster, result.getScore());
            Map<String, Double> featureVector = featureVectors.get(position);

            Map<String, String> td = traceData.get(position);
            // Up to six decimals are kept, so 0.98765432 is stored as "0.987654".
            td.put("confidence", formatter.format(confidences[index++]));

            // The indoc must be a LuceneIndoc, or this cast throws ClassCastException.
            Scores.storeTraceInformation((LuceneIndoc) indoc, featureVector, td, scoredCluster, trace);
        }
    }

    /**
     * Counts entity-index documents whose truth-cluster field equals entityId; it returns true
     * when there are none. An IOException is rethrown as a RosetteRuntimeException naming the id.
     */
    private boolean isNewCluster(String entityId, IndexSearcher searcher) {
        TotalHitCountCollector countCollector = new TotalHitCountCollector();
        try {
            searcher.search(
                    new TermQuery(new Term(LuceneClusterField.TRUTH_CLUSTER.getFieldName(), entityId)),
                    countCollector
            );
        } catch (IOException e) {
            throw new RosetteRuntimeException(String.format("Error searching for cluster %s", entityId), e);
        }

        return countCollector.getTotalHits() <= 0;
    }

    @Override
    public Iterable<ScoredCluster> getRanking(Indoc indoc, Set<Cluster> candidates, RESSearcherManager.Searchers searchers) {
        final List<Map<String, Double>> featureVectors = Lists.newArrayList();
        final List<Map<String, String>> traceData = Lists.newArrayList();

        // Must come before the vectors are built, since buildFeatureVector only reads from this
        // cache.
        ConcurrentMap<FeatureCacheKey, Iterable<Feature>> featureCache = prepopulateFeatures(indoc, candidates, searchers);
        List<Cluster> candidateList = Lists.newArrayList(candidates);

        // Ordering by id makes each candidate's position depend only on the ids, not on set
        // iteration order. The model's inputs, gold location and returned positions all rely on
        // these positions.
        Collections.sort(candidateList, new Comparator<Cluster>() {
            @Override
            public int compare(Cluster o1, Cluster o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });

        // clusters, featureVectors and traceData grow together, so index i refers to the same
        // candidate in all three.
        List<Cluster> clusters = Lists.newArrayList();
        boolean foundGold = false;
        int goldLocation = -1;
        int newClusterPosition = -1;
        for (Cluster candidate : candidateList) {
            Map<String, String> td = Maps.newHashMap();
            Map<String, Double> fv = buildFeatureVector(candidate, td, featureCache);
            featureVectors.add(fv);
            clusters.add(candidate);
            traceData.add(td);
            // The gold test comes first, so a new cluster that carries the oracle feature is
            // recorded as gold and newClusterPosition stays -1.
            if (isGoldCandidate(fv)) {
                goldLocation = clusters.size() - 1;
                foundGold = true;
            } else if (candidate.equals(NewCluster.NEW_CLUSTER)) {
                newClusterPosition = clusters.size() - 1;
            }
        }

        // If no candidate is gold, fall back to the new cluster position (-1 if there is none).
        if (!foundGold) {
            goldLocation = newClusterPosition;
        }

        // Instance id joins the doc id and chain id with '#', for example "doc7#3"; -1 is passed
        // when no separate new-cluster position was recorded.
        DecisionInput input = model.buildInput(
                featureVectors,
                indoc.get(LuceneIndocField.DOC_ID) + "#" + indoc.get(LuceneIndocField.INDOC_CHAIN_ID),
                newClusterPosition);

        if (model.isLearning()) {
            // Reached when no candidate is gold and none is the new cluster, for example when
            // candidates is empty.
            if (goldLocation == -1) {
                throw new RosetteRuntimeException("No candidates found");
            }

            // A fallback to the new cluster is only trained on when the truth cluster has no
            // documents in the entity index yet; otherwise no instance is added.
            if (foundGold || isNewCluster(indoc.get(LuceneIndocField.TRUTH_CLUSTER), searchers.getEntitySearcher())) {
                model.addInstance(input, goldLocation);
            }
            // During learning the ranking is just the gold (or fallback) cluster with a fixed
            // score of 100.0.
            return ImmutableList.of(ScoredCluster.scoreCluster(clusters.get(goldLocation), 100.0));
        } else if (!model.isLearning()) {
            List<DecisionOutput.ScoredDecisionOutput> results = model.getResults(input);
            // Sorts the model's list in place by descending score, so that list must be mutable.
            Collections.sort(results, new Comparator<DecisionOutput.ScoredDecisionOutput>() {
                @Override
                public int compare(DecisionOutput.ScoredDecisionOutput a, DecisionOutput.ScoredDecisionOutput b) {
                    return Doubles.compare(b.getScore(), a.getScore());
                }
            });

            if (trace != Scores.TraceOption.OFF) {
                storeTraceInformation(indoc, results, featureVectors, traceData, clusters, input);
            }

            // Iterables.transform is a lazy view, so positions are mapped to clusters each time
            // the ranking is iterated; each position must be a valid index into clusters.
            return Iterables.transform(results, new Function<DecisionOutput.ScoredDecisionOutput, ScoredCluster>() {
                @Override
                public ScoredCluster apply(DecisionOutput.ScoredDecisionOutput scoredDecisionOutput) {
                    int location = scoredDecisionOutput.getPosition();
                    double score = scoredDecisionOutput.getScore();
                    return ScoredCluster.scoreCluster(clusters.get(location), score);
                }
            });
        }
        throw new RosetteRuntimeException("Unreachable code!");
    }

    /**
     * The new cluster is left out for functions that do not apply to it, and buildFeatureVector
     * skips the same pairs when reading.
     */
    private ConcurrentMap<FeatureCacheKey, Iterable<Feature>> prepopulateFeatures(Indoc indoc, Set<Cluster> candidates, RESSearcherManager.Searchers searchers) {
        ConcurrentMap<FeatureCacheKey, Iterable<Feature>> featureCache = Maps.newConcurrentMap();
        Set<Cluster> candidatesWithoutNewCluster = Sets.newHashSet(candidates);
        candidatesWithoutNewCluster.remove(NewCluster.NEW_CLUSTER);

        for (FeatureFunction ff : featureFunctions) {
            Set<Cluster> candidatesToPrepopulate = candidates;

            if (!ff.appliesToNewCluster()) {
                candidatesToPrepopulate = candidatesWithoutNewCluster;
            }

            ff.populateFeatureCache(indoc, candidatesToPrepopulate, featureCache, searchers);
        }
        return featureCache;
    }

    /**
     * Missing cache entries count as no features; repeated identifiers are summed, and later trace
     * entries with the same key replace earlier ones.
     */
    private Map<String, Double> buildFeatureVector(Cluster candidate, Map<String, String> traceData,
            Map<FeatureCacheKey, Iterable<Feature>> featureCache) {
        Map<String, Double> sparseVector = Maps.newHashMap();
        for (FeatureFunction ff : featureFunctions) {
            if (candidate.equals(NewCluster.NEW_CLUSTER) && !ff.appliesToNewCluster()) {
                continue;
            }
            Iterable<Feature> result = featureCache.get(new FeatureCacheKey(candidate, ff.getIdentifier()));
            if (result == null) {
                result = ImmutableList.of();
            }
            Scores.applyFeatures(result, sparseVector, traceData);
        }
        return sparseVector;
    }

    private boolean isGoldCandidate(Map<String, Double> featureVector) {
        // Only an exact 1.0 counts, so an oracle value summed to 2.0 by repeated features is not
        // treated as gold.
        return featureVector.containsKey(ORACLE_NAME) && featureVector.get(ORACLE_NAME) == 1.0;
    }

    /**
     * Convenience class for building an immutable model scorer.
     */
    public static class Builder implements ScorerBuilder {

        private ImmutableList.Builder<FeatureFunction> ffBuilder = ImmutableList.builder();
        private final DecisionModel model;
        private final Scores.TraceOption trace;

        public Builder(DecisionModel model, Scores.TraceOption trace) {
            this.model = model;
            this.trace = trace;
        }

        @Override
        public Builder add(FeatureFunction ff) {
            ffBuilder.add(ff);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Added feature function: {}", ff.toString());
            }
            return this;
        }

        /**
         * Scoring comes from the model, so weights are ignored and the builder is returned
         * unchanged.
         */
        @Override
        public Builder setWeight(String identifier, double weight) {
            return this;
        }

        @Override
        public Builder setDefaultWeight(double weight) {
            // Ignored for the same reason as setWeight.
            return this;
        }

        @Override
        public ModelScorer build() {
            // Feature functions keep the order they were added in, which fixes the order they fill
            // the cache and build each vector.
            return new ModelScorer(ffBuilder.build(), model, trace);
        }

    }
}
