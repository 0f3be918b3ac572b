package com.dorrolia.rosette.res.internal.lucene;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.FieldInfo;

/**
 * Indexes the whole value as one term, not tokenized, counting repeated values.
 * Omits norms.
 */
public final class TermField extends Field {

    public TermField(String name, String value) {
        super(name, value, TYPE_STORED);
    }

    public static final FieldType TYPE_STORED = new FieldType();
    static {
        TYPE_STORED.setIndexed(true);
        TYPE_STORED.setTokenized(false);
        TYPE_STORED.setOmitNorms(true);
        TYPE_STORED.setIndexOptions(FieldInfo.IndexOptions.DOCS_AND_FREQS);
        TYPE_STORED.setStored(true);
        TYPE_STORED.freeze();
    }
}
