/*
 * Defines a field type that is stored for retrieval but adds no terms to the index, shared by
 * every instance of this field class.
 */
package com.dorrolia.rosette.res.internal.lucene;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.FieldInfo;

/**
 * Stores the field value verbatim without indexing it. No tokenizing.
 * Omits norms.
 */
public class MetadataField extends Field {

    public MetadataField(String name, String value) {
        super(name, value, TYPE);
    }

    public static final FieldType TYPE = new FieldType();
    static {
        TYPE.setIndexed(false);
        TYPE.setOmitNorms(true);
        TYPE.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        TYPE.setStored(true);
        TYPE.setTokenized(false);
        // Freezing the shared type makes any later setter call on it throw, so no caller can alter
        // the settings for other fields.
        TYPE.freeze();
    }
}
