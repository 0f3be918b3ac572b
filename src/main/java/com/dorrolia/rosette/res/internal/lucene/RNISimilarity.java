package com.dorrolia.rosette.res.internal.lucene;

import org.apache.lucene.search.similarities.DefaultSimilarity;

/**
 * Similarity of the bt_rni name fields: classic TF-IDF with length norms and coord. These fields
 * keep norms, so this must not be a NoNormSimilarity. It only ranks the first-pass name query;
 * the final name scores come from the name matcher.
 */
public class RNISimilarity extends DefaultSimilarity {
}
