/*
 * Holds one document's indoc while it waits in a batch, together with its outcome: an error, or a
 * ResolvedEntity built from the chosen cluster.
 */
package com.dorrolia.rosette.res.internal.clustering;

import com.dorrolia.rosette.res.MentionSpan;
import com.dorrolia.rosette.res.ResolvedEntity;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Indoc;

public class QueuedDocument {
    private Indoc indoc;
    private Throwable error;
    private String id;
    private ResolvedEntity result;
    private Cluster cluster;

    public QueuedDocument(Indoc indoc, String id) {
        this.indoc = indoc;
        this.id = id;
    }

    public Indoc getIndoc() {
        return indoc;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Builds the error result from the indoc's doc id, longest-mention start, end and text, and
     * chain id. The start, end and chain id fields must parse as integers, otherwise
     * Integer.valueOf throws.
     */
    public void setError(Throwable error) {
        this.error = error;
        MentionSpan mentionSpan = new MentionSpan(indoc.get(LuceneIndocField.DOC_ID),
                Integer.valueOf(indoc.get(LuceneIndocField.LONGEST_MENTION_START)),
                Integer.valueOf(indoc.get(LuceneIndocField.LONGEST_MENTION_END)),
                indoc.get(LuceneIndocField.LONGEST_MENTION));
        this.result = ResolvedEntity.newErrorResult(mentionSpan,
                Integer.valueOf(indoc.get(LuceneIndocField.INDOC_CHAIN_ID)));
    }


    public String getId() {
        return id;
    }

    public ResolvedEntity getResult() {
        return result;
    }

    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Leaves the cluster field alone, so getCluster stays null when only this overload has been
     * called.
     */
    public void setResult(Cluster cluster, MentionSpan mentionSpan, int chainId, double confidence) {
        this.result = new ResolvedEntity(mentionSpan, chainId, cluster.getId(), confidence);
    }

    /**
     * Used when the index is not updated: it also records the raw score and the cluster itself.
     */
    public void setResult(Cluster cluster, MentionSpan mentionSpan, int chainId, double confidence, double score) {
        setResult(cluster, mentionSpan, chainId, confidence);
        this.result.setScore(score);
        this.cluster = cluster;
    }
}
