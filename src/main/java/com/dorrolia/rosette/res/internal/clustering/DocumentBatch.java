/*
 * Collects the indocs of one batch as QueuedDocuments under a batch id, with a flag saying whether
 * clustering should update the index. Each document gets an id made of the batch id and its chain
 * id. Documents whose indoc already carries an error are marked with an error result when added.
 */
package com.dorrolia.rosette.res.internal.clustering;

import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Container for a batch of documents.
 */
public class DocumentBatch {

    private String id;
    private List<QueuedDocument> queuedDocuments;
    private final boolean updateIndex;

    public DocumentBatch(String id, boolean updateIndex) {
        this.id = id;
        this.updateIndex = updateIndex;
        this.queuedDocuments = new ArrayList<>();
    }

    public void add(Indoc indoc) {
        String chainId = indoc.get(LuceneIndocField.INDOC_CHAIN_ID);
        // Ids combine the batch id and the chain id, e.g. batch "b7" and chain "3" give "b7:3".
        QueuedDocument queuedDocument = new QueuedDocument(indoc, id + ":" + chainId);
        Throwable error = queuedDocument.getIndoc().getError();
        // Marking the error here gives the document an error result, so it still has a result
        // after the clustering algorithm's selector skips it.
        if (error != null) {
            queuedDocument.setError(error);
        }
        queuedDocuments.add(queuedDocument);
    }

    public void addAll(Collection<Indoc> indocs) {
        for (Indoc indoc : indocs) {
            add(indoc);
        }
    }

    /**
     * Returns the live list, so changes made through it affect the batch.
     */
    public List<QueuedDocument> getDocuments() {
        return queuedDocuments;
    }

    public String getId() {
        return id;
    }

    public boolean isUpdateIndex() {
        return updateIndex;
    }
}
