package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rosette.RosetteRuntimeException;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.similarities.Similarity;

/**
 * An abstract class that just throws an exception if you try to compute the norm.
 */
public abstract class NoNormSimilarity extends Similarity {
    public static class FieldTypeIncludesNormException extends RosetteRuntimeException {
        public FieldTypeIncludesNormException(String msg) {
            super(msg);
        }
    }

    /**
     * This is final so subclasses cannot bring norms back. Indexing any field that keeps norms
     * under such a similarity fails with this exception.
     */
    @Override
    public final long computeNorm(FieldInvertState state) {
        throw new FieldTypeIncludesNormException(
                "computeNorm() should not be called; use FieldType.setOmitNorms(true)");
    }
}
