package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rosette.res.internal.utils.TextUtils;

import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;

/**
 * TF-IDF normalized by the query alone, with no length norm:
 * score(q,d) = sum over matching t of freq_d(t) * b_t * idf_t^2 / sum over all t of (b_t * idf_t)^2,
 * where b_t is the clause boost. A document holding exactly the query's terms with the query's
 * counts scores 1; documents with more occurrences score above 1.
 * <p>
 * With useExternalIDF, idf comes from the external document-frequency table in TextUtils; otherwise
 * from the searcher's own statistics. Either way idf = ln((N + 1) / (df + 1)) + 1.
 */
public class QueryNormalizedTFIDFSimilarity extends TermFrequencySimilarity {

    private final boolean useExternalIDF;

    public QueryNormalizedTFIDFSimilarity(boolean useExternalIDF) {
        this.useExternalIDF = useExternalIDF;
    }

    @Override
    public float queryNorm(float sumOfSquaredWeights) {
        return sumOfSquaredWeights > 0 ? 1.0f / sumOfSquaredWeights : 1.0f;
    }

    @Override
    public SimWeight computeWeight(float queryBoost, CollectionStatistics collectionStats,
                                   TermStatistics... termStats) {
        if (useExternalIDF) {
            // Loads the table on the first call only.
            TextUtils.loadDocfreq(0);
        }
        float idf = 0.0f;
        for (TermStatistics stats : termStats) {
            idf += useExternalIDF
                    ? idf(TextUtils.getExternalDocfreq(stats.term().utf8ToString()), TextUtils.getExternalMaxDoc())
                    : idf(stats.docFreq(), collectionStats.maxDoc());
        }
        return new Weight(queryBoost, idf);
    }

    private static float idf(long docFreq, long maxDoc) {
        return (float) Math.max(0.0, Math.log((maxDoc + 1) / (double) (docFreq + 1)) + 1.0);
    }
}
