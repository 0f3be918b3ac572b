/*
 * Clusters a batch of documents in parallel against one acquired set of index searchers. Each
 * selected document runs as a fork-join task through four steps: generate candidate clusters from
 * the cluster filters in priority order, remove candidates flagged by the candidate filters, rank
 * the rest with the scorer, and record the result through Clustering.populateResults. The batch
 * waits for every task before releasing the searchers. When the batch updates the index, the
 * searchers are then refreshed so the next batch sees the new or merged clusters.
 */
package com.dorrolia.rosette.res.internal.clustering;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.filter.NewClusterFilter;
import com.dorrolia.rosette.res.internal.filter.OracleFilter;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.CandidateFilter;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.ClusterManager;
import com.dorrolia.rosette.res.internal.model.ClusterScorer;
import com.dorrolia.rosette.res.internal.model.ClusteringAlgorithm;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.ScoredCluster;
import com.dorrolia.rosette.res.internal.utils.RESPredicates;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-realtime clustering algorithm that processes entities in batches, using multiple threads
 * and batched IndexSearchers to improve performance.
 *
 * The ClusterManger only adds new clusters if updateIndex is set to true.
 */
public class BatchIncrementalClusteringAlgorithm implements ClusteringAlgorithm {

    private static final Logger LOG = LoggerFactory.getLogger(BatchIncrementalClusteringAlgorithm.class);

    private final ClusterManager manager;
    private final RESSearcherManager searcherManager;
    /**
     * Only documents with no error and with one of the configured entity types are clustered.
     * Other documents keep whatever result DocumentBatch.add set.
     */
    private final Predicate<QueuedDocument> documentSelector;

    private final ForkJoinPool executorService;
    private final ClusterScorer scorer;

    /**
     * Keys iterate in ascending priority. Ordering.arbitrary() orders distinct filter instances
     * within one priority in a consistent order, so several filters can share a priority.
     */
    private final SortedSetMultimap<Integer, ClusterFilter> clusterFilters =
        TreeMultimap.create(Ordering.natural(), Ordering.arbitrary());
    private final ImmutableList<CandidateFilter> candidateFilters;

    public BatchIncrementalClusteringAlgorithm(Iterable<String> entityTypes,
                                               List<ClusterFilter> clusterFilters,
                                               List<CandidateFilter> candidateFilters,
                                               ClusterScorer scorer,
                                               ClusterManager manager,
                                               RESSearcherManager searcherManager,
                                               ForkJoinPool executorService) {
        for (ClusterFilter filter : clusterFilters) {
            this.clusterFilters.put(filter.getPriority(), filter);
        }
        this.candidateFilters = ImmutableList.copyOf(candidateFilters);
        this.scorer = scorer;
        this.manager = manager;
        this.searcherManager = searcherManager;
        this.executorService = executorService;
        // NoErrorPredicate is tested before EntityTypePredicate.
        this.documentSelector = Predicates.and(new RESPredicates.NoErrorPredicate(),
                new RESPredicates.EntityTypePredicate(entityTypes));
    }

    @Override
    public void processDocumentBatch(final DocumentBatch batch) {
        // Declared outside the try so the finally block can release what was acquired.
        RESSearcherManager.Searchers searchers = null;
        try {
            searchers = searcherManager.acquire();
            // Effectively-final copy so the anonymous Runnable can capture it.
            final RESSearcherManager.Searchers s = searchers;
            final List<ForkJoinTask<?>> tasks = Lists.newArrayList();
            for (final QueuedDocument queuedDocument : Iterables.filter(batch.getDocuments(), documentSelector)) {
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        Indoc indoc = queuedDocument.getIndoc();
                        // All tasks share the same searchers, and each writes only to its own
                        // QueuedDocument and indoc, apart from calls into the shared manager.
                        Set<Cluster> candidates = generateCandidates(indoc, s);
                        Set<Cluster> filteredCandidates = filterCandidates(indoc, candidates, s);
                        Iterable<ScoredCluster> rankedResults = rankCandidates(indoc, filteredCandidates, s);
                        Clustering.populateResults(rankedResults, queuedDocument, manager, batch.isUpdateIndex());
                    }
                };
                // The task goes to the configured pool, whichever thread processes the batch.
                ForkJoinTask<?> fjt = ForkJoinTask.adapt(runner);
                executorService.execute(fjt);
                tasks.add(fjt);
            }
            // Joining every task before the finally block keeps the searchers acquired until all
            // work ends. join() rethrows a task's failure unchecked, and the finally block still
            // releases the searchers.
            for (ForkJoinTask<?> fjt : tasks) {
                fjt.join();
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        } finally {
            try {
                searcherManager.release(searchers);
                // Refreshing only after index updates lets clusters created or merged in this
                // batch become searchable for the next batch.
                if (batch.isUpdateIndex()) {
                    searcherManager.maybeRefresh();
                }
            } catch (IOException e) {
                throw new RosetteRuntimeException("Error releasing searcher", e);
            }
        }
    }

    @Override
    public void releaseAndRefreshSearchers() {
        throw new UnsupportedOperationException("releaseAndRefreshSearchers is not supported. See RD-1052");
    }

    /**
     * Visits priorities in ascending order and runs every filter at the current priority, pooling
     * their clusters into one set, so a duplicate cluster counts once. After a priority where some
     * filter other than NewClusterFilter or OracleFilter returned a cluster, no higher priority is
     * tried. Example: priority 1 has only a NewClusterFilter yielding the new-cluster sentinel, so
     * the loop goes on. At priority 2 an exact-match filter returns two clusters, giving three
     * candidates, and priority 3 never runs.
     */
    Set<Cluster> generateCandidates(Indoc indoc, RESSearcherManager.Searchers searchers) {
        Set<Cluster> candidates = Sets.newHashSet();
        boolean stop = false;
        for (int priority : clusterFilters.keySet()) {
            for (ClusterFilter filter : clusterFilters.get(priority)) {
                Iterable<? extends Cluster> filterCands = filter.filter(searchers, indoc);
                Iterables.addAll(candidates, filterCands);
                // Calls iterator() a second time on filterCands, so each filter's result must be
                // iterable more than once.
                if (filterCands.iterator().hasNext() &&
                        !(filter instanceof NewClusterFilter) &&
                        !(filter instanceof OracleFilter)) {
                    stop = true;
                }
            }
            if (stop) {
                break;
            }
        }
        return candidates;
    }

    /**
     * Each filter's collect() receives the full original candidate set, not the set already
     * narrowed by earlier filters, and all returned clusters are removed from a copy. Example:
     * from {A,B,C}, one filter flags A and another flags A and C, leaving {B}. With no filters,
     * the input set itself is returned.
     */
    Set<Cluster> filterCandidates(Indoc indoc, Set<Cluster> candidates, RESSearcherManager.Searchers searchers) {
        if (candidateFilters.isEmpty()) {
            return candidates;
        } else {
            Set<Cluster> returnedCandidates = Sets.newHashSet(candidates);
            for (CandidateFilter filter : candidateFilters) {
                returnedCandidates.removeAll(filter.collect(candidates, indoc, searchers));
            }
            return returnedCandidates;
        }
    }

    private Iterable<ScoredCluster> rankCandidates(Indoc indoc, Set<Cluster> candidates,
                                                   RESSearcherManager.Searchers searchers) {
        // The guard avoids building the message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            String msg = String.format("%s-%s: %d candidates", indoc.get(LuceneIndocField.DOC_ID),
                    indoc.get(LuceneIndocField.INDOC_CHAIN_ID), candidates.size());
            LOG.debug(msg);
        }
        // The ranking order matters: populateResults treats the first ranked cluster as the best
        // one.
        return scorer.getRanking(indoc, candidates, searchers);
    }

    /**
     * Passes the accumulated builder fields straight to the constructor, which copies the
     * candidate filters and indexes the cluster filters by priority.
     */
    public static class Builder extends AbstractClusteringAlgorithmBuilder {

        @Override
        public BatchIncrementalClusteringAlgorithm build() {
            return new BatchIncrementalClusteringAlgorithm(entityTypes, clusterFilters, candidateFilters,
                    scorer, manager, searcherManager, executorService);
        }
    }
}
