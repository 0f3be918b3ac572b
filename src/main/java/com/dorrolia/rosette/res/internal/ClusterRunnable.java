package com.dorrolia.rosette.res.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.clustering.DocumentBatch;
import com.dorrolia.rosette.res.internal.model.ClusteringAlgorithm;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Runnable simply carries a future to the Clustering Algorithm.
 * When it is run, it causes the """get""" on the DocumentBatch Future to run, then
 * sends the DocumentBatch to the algorithm.
 */
class ClusterRunnable implements Runnable {
    static final Logger LOG = LoggerFactory.getLogger(ClusterRunnable.class);

    private ClusteringAlgorithm clusterer;
    private Future<DocumentBatch> documentBatchTask;

    ClusterRunnable (ClusteringAlgorithm clusterer, Future<DocumentBatch> documentBatchTask) {
        this.clusterer = clusterer;
        this.documentBatchTask = documentBatchTask;
    }

    @Override
    public void run() {
        try {
            // Blocks until the document batch is built, so clustering of a batch never starts
            // before its batch exists.
            clusterer.processDocumentBatch(documentBatchTask.get());
        }
        catch (InterruptedException | ExecutionException e) {
            // run() cannot throw checked exceptions, so an interrupt or a failure while building
            // the batch leaves run() as an unchecked exception.
            throw new RosetteRuntimeException(e);
        }
    }

}
