package com.dorrolia.rosette.res.internal;

import com.dorrolia.rosette.res.internal.clustering.DocumentBatch;
import com.dorrolia.rosette.res.internal.lucene.DocumentHandler;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * The DocumentBatchCallable is a target for the executor
 * that transforms the RESDocument to a DocumentBatch.
 */
public class DocumentBatchCallable implements Callable<DocumentBatch> {
    /**
     * Exactly one input path is filled: either resDocument with documentHandler, or indocs,
     * depending on the constructor used.
     */
    private RESDocument resDocument;
    private DocumentHandler documentHandler;
    private Collection<Indoc> indocs;
    private String docid;
    private boolean updateIndex;

    /** constructors
     *
     * @param resDocument a RESDocument to be filtered, analyzed, and added to DocumentBatch
     * @param documentHandler the DocumentHandler that processes RESDocuments for the current schema
     * @param updateIndex whether the Lucene index should be updated, or if this is RNI prior to clustering
     */
    DocumentBatchCallable (RESDocument resDocument, DocumentHandler documentHandler, boolean updateIndex) {
        this.resDocument = resDocument;
        this.documentHandler = documentHandler;
        this.docid = resDocument.getDocId();
        this.updateIndex = updateIndex;
    }

    /**Constructor when there are previously analyzed Indocs available
     *
     * @param docid the id of the Document they belong to
     * @param indocs the Indocs from the document
     * @param updateIndex whether the Lucene index should be updated, or if this is RNI prior to clustering
     */
    DocumentBatchCallable(String docid, Collection<Indoc> indocs, boolean updateIndex) {
        // resDocument and documentHandler stay null here. The indocs passed in must therefore be
        // non-null, or call() would try extraction without a handler.
        this.indocs = indocs; this.docid = docid; this.updateIndex = updateIndex;
    }

    @Override
    public DocumentBatch call() throws Exception {
        // Extracted indocs are kept in the field, so a repeated call reuses them instead of
        // extracting again.
        if (indocs == null) {
            indocs = documentHandler.extractIndocs(resDocument);
        }
        // The updateIndex flag travels with the batch to whatever processes it.
        DocumentBatch batch = new DocumentBatch(docid, updateIndex);
        batch.addAll(indocs); //add each indoc to a DocumentBatch

        return batch;
    }
}
