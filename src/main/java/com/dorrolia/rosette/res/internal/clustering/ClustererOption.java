/*
 * Names the run-time options that configure the clusterer.
 */
package com.dorrolia.rosette.res.internal.clustering;

/**
 * Run-time options for RES.
 */
public enum ClustererOption {
    maximumNamesToConsider,
    maximumNamesToCheck,
    minimumScoreToCheck,
    maximumResultsToReturn,
    nameDataMinimumMatchScore,
    maxDocsToRetrieve,
    maxDocsToRetrieveForFiltering,
    exampleFile,
    modelFile,
    featureBinsFile
}
