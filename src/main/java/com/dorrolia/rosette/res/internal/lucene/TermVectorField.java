/*
 * Defines a stored, tokenized field that records per-document term counts and term vectors but no
 * positions and no norms. The shared field type is frozen after setup, so any later setter call on
 * it fails and every instance uses these settings.
 */
package com.dorrolia.rosette.res.internal.lucene;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.FieldInfo;

/**
 * Tokenized text with term frequencies and term vectors.
 * Omits norms.
 */
public final class TermVectorField extends Field {

    public TermVectorField(String name, String value) {
        super(name, value, TYPE_STORED);
    }

    public static final FieldType TYPE_STORED = new FieldType();
    static {
        TYPE_STORED.setIndexed(true);
        TYPE_STORED.setTokenized(true);
        TYPE_STORED.setOmitNorms(true);
        TYPE_STORED.setIndexOptions(FieldInfo.IndexOptions.DOCS_AND_FREQS);
        TYPE_STORED.setStoreTermVectors(true);
        TYPE_STORED.setStored(true);
        TYPE_STORED.freeze();
    }
}
