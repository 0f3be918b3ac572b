/*
 * Picks a scoring similarity for each field. Fields named with the "bt_rni" prefix get an RNI
 * similarity, and all other fields share one query-normalized TF-IDF instance built in the
 * constructor.
 */
package com.dorrolia.rosette.res.internal.lucene;

import org.apache.lucene.search.similarities.PerFieldSimilarityWrapper;
import org.apache.lucene.search.similarities.Similarity;

public class RESSimilarity extends PerFieldSimilarityWrapper {
    public enum SimilarityName {
        QUERY_NORMALIZED_TFIDF,
        QUERY_NORMALIZED_TFIDF_NO_EXTERNAL_IDF,
        TERM_FREQUENCY,
        RNI ;
    }

    private final Similarity corefSimilarity;

    public RESSimilarity(boolean useExternalIDF) {
        this.corefSimilarity = new QueryNormalizedTFIDFSimilarity(useExternalIDF);
    }
    /**
     * Gives the same result as RESSimilarity(true), so external idf is on.
     */
    public RESSimilarity() {
        this.corefSimilarity = new QueryNormalizedTFIDFSimilarity(true);
    }

    @Override
    public Similarity get(String fieldName) {
        // Each call for an RNI field builds a new RNISimilarity through getSimilarity, while the
        // TF-IDF instance is reused.
        if (fieldName.startsWith("bt_rni")) {
            return getSimilarity(SimilarityName.RNI);
        }
        else {
            return corefSimilarity;
        }
    }

    /**
     * Returns a new instance on every call. A null name throws NullPointerException at the switch.
     */
    public static Similarity getSimilarity(SimilarityName name) {
        switch (name) {
            case QUERY_NORMALIZED_TFIDF:
                return new QueryNormalizedTFIDFSimilarity(true);
            case QUERY_NORMALIZED_TFIDF_NO_EXTERNAL_IDF:
                return new QueryNormalizedTFIDFSimilarity(false);
            case TERM_FREQUENCY:
                return new TermFrequencySimilarity();
            case RNI:
                return new RNISimilarity();
            default:
                throw new IllegalArgumentException("No such similarity with name:" + name.toString());
        }
    }
}
