/*
 * Processes batches of documents and exposes a step to release and refresh searchers.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.res.internal.clustering.DocumentBatch;

public interface ClusteringAlgorithm {

  void processDocumentBatch(DocumentBatch documentBatch);

  void releaseAndRefreshSearchers();

}
