package com.dorrolia.rosette.res.internal.lucene;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.util.BytesRef;

/**
 * Raw term counts: score(q,d) = sum over matching t of b_t * freq_d(t), where b_t is the clause
 * boost. No idf, no query norm, no coord, no length norm, so scores are not bounded by 1.
 */
public class TermFrequencySimilarity extends NoNormSimilarity {

    @Override
    public float coord(int overlap, int maxOverlap) {
        return 1.0f;
    }

    @Override
    public float queryNorm(float sumOfSquaredWeights) {
        return 1.0f;
    }

    @Override
    public SimWeight computeWeight(float queryBoost, CollectionStatistics collectionStats,
                                   TermStatistics... termStats) {
        return new Weight(queryBoost, 1.0f);
    }

    @Override
    public ExactSimScorer exactSimScorer(SimWeight weight, AtomicReaderContext context) {
        final float value = ((Weight) weight).value;
        return new ExactSimScorer() {
            @Override
            public float score(int doc, int freq) {
                return freq * value;
            }
        };
    }

    @Override
    public SloppySimScorer sloppySimScorer(SimWeight weight, AtomicReaderContext context) {
        final float value = ((Weight) weight).value;
        return new SloppySimScorer() {
            @Override
            public float score(int doc, float freq) {
                return freq * value;
            }

            @Override
            public float computeSlopFactor(int distance) {
                return 1.0f / (distance + 1);
            }

            @Override
            public float computePayloadFactor(int doc, int start, int end, BytesRef payload) {
                return 1.0f;
            }
        };
    }

    /** Scores freq * value; the query normalization squares the clause boost times idf. */
    protected static final class Weight extends SimWeight {
        private final float idf;
        /** The clause boost times idf; its square is the clause's share of the query norm. */
        private final float queryWeight;
        /** Per-occurrence score: queryWeight * idf * queryNorm * topLevelBoost. */
        private float value;

        Weight(float queryBoost, float idf) {
            this.idf = idf;
            this.queryWeight = queryBoost * idf;
            this.value = queryWeight * idf;
        }

        @Override
        public float getValueForNormalization() {
            return queryWeight * queryWeight;
        }

        @Override
        public void normalize(float queryNorm, float topLevelBoost) {
            value = queryWeight * idf * queryNorm * topLevelBoost;
        }
    }
}
