// Stand-in for the name library's com.dorrolia.rni.index.internal.IndexFieldType: how a name index
// field is stored, indexed and tokenized (RESRNIField turns each into a Lucene FieldType).
package com.dorrolia.rni.index.internal;

public enum IndexFieldType {
    BINARY,
    STORED_ONLY,
    INDEXED_TOKENIZED_STORED,
    INDEXED_TOKENIZED_STORED_MULTIVALUED,
    INDEXED_TOKENIZED_NOT_STORED,
    INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED,
    INDEXED_NOT_TOKENIZED_STORED,
    INDEXED_NOT_TOKENIZED_NOT_STORED,
    INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS,
    INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS,
    INDEXED_TOKENIZED_STORED_WITH_NORMS,
    INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS
}
