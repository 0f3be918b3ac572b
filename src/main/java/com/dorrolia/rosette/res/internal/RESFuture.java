package com.dorrolia.rosette.res.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.RESOutput;
import com.dorrolia.rosette.res.ResolvedEntity;
import com.dorrolia.rosette.res.internal.clustering.DocumentBatch;
import com.dorrolia.rosette.res.internal.clustering.QueuedDocument;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.NewCluster;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This future collates the results of the other
 * futures so they can be accessed by the user of
 * the API.
 *
 */
class RESFuture implements Future<RESOutput>{
    private Collection<Future<?>> clustererFutures;
    private Future<DocumentBatch> documentBatch;

    RESFuture (Future<DocumentBatch> documentBatch, Collection<Future<?>> clustererFutures){
        this.documentBatch = documentBatch;
        this.clustererFutures = clustererFutures;

    }

    /**
     * The cancel method iterates over all futures, and calls
     * their cancel methods. It then returns the boolean OR of
     * their results
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // This is true if at least one clusterer future was cancelled by this call. The document
        // batch future itself is never cancelled here.
        boolean anyCancelled = false;
        for (Future<?> f : clustererFutures) {
            anyCancelled |= f.cancel(mayInterruptIfRunning);
        }
        return anyCancelled;
    }

    /**
     * The get method does a blocking call to each of the clusterer futures
     * so it returns only when clustering is completed.
     */
    @Override
    public RESOutput get() throws InterruptedException, ExecutionException {
        for (Future<?> f : clustererFutures) { //wait for each clusterer to finish
            f.get();
        }
        return createOutput();
    }

    /**
     * The get method does a blocking call to each of the clusterer futures
     * so it returns only when clustering is completed.
     */
    @Override
    public RESOutput get(long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout bounds the whole wait: each future gets only what is left of it.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        for (Future<?> f : clustererFutures) { //wait for each clusterer to finish
            f.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
        }
        return createOutput();
    }

    /**
     * Returns true if any of the clusterer futures are cancelled.
     */

    @Override
    public boolean isCancelled() {
        // Reports cancelled as soon as any single clusterer future is cancelled.
        boolean anyCancelled = false;
        for (Future<?> f : clustererFutures) {
            anyCancelled |= f.isCancelled();
        }
        return anyCancelled;
    }

    /*
     * Returns true if all the clusterer futures are done.
     */
    @Override
    public boolean isDone() {
        // With no clusterer futures, this returns true, and get() goes straight to building the
        // output.
        for (Future<?> f : clustererFutures) {
            if (!f.isDone()) {
                return false;
            }
        }
        return true;
    }

    /*
     * This goes through each of the documents in the batch gathering
     * the clustering results, and populates
     * the results lists
     */
    private RESOutput createOutput () {
        List<ResolvedEntity> results = Lists.newArrayList();
        List<Cluster> clusters = Lists.newArrayList();
        DocumentBatch batch;
        try {
            // A failure while building the batch surfaces here as a RosetteRuntimeException rather
            // than as the ExecutionException declared by get().
            batch = documentBatch.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RosetteRuntimeException(e);
        }
        for (QueuedDocument qdoc : batch.getDocuments()) {
            ResolvedEntity result = qdoc.getResult();
            //skip bogus "NEW-CLUSTER"
            if (result != null && (result.getEntityId() == null ||
            		!result.getEntityId().equals(NewCluster.NEW_CLUSTER_ID))) {
                // Results and clusters are appended together, so entry i of each list belongs to
                // the same document.
                results.add(result);
                clusters.add(qdoc.getCluster());
            }
        }
        return new RESOutput(batch.getId(), results, clusters);
    }
}
