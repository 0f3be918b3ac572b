/*
 * Holds the resolution of one entity mention: its span, in-document chain ID, chosen entity ID,
 * confidence and a separately settable score. There are three ways to build one: the public
 * four-argument constructor for a real result, the no-argument constructor for a null resolution
 * with no span and chain -1, and newErrorResult, which keeps span and chain but has no entity ID
 * and sets the error flag.
 */
package com.dorrolia.rosette.res;

import java.io.Serializable;

/**
 * A resolved entity, one per entity mention.
 */
public class ResolvedEntity implements Serializable {
    private final MentionSpan mentionSpan;
    private final int chainId;
    private final String entityId;
    private final double confidence;
    /**
     * True only for objects made by newErrorResult through the private constructor; both public
     * constructors leave it false.
     */
    private final boolean error;
    /**
     * The only mutable field; it stays 0.0 until setScore is called and is independent of
     * confidence.
     */
    private double score;

    public ResolvedEntity(MentionSpan mentionSpan, int chainId, String entityId, double confidence) {
        this.mentionSpan = mentionSpan;
        this.chainId = chainId;
        this.entityId = entityId;
        this.confidence = confidence;
        this.error = false;
    }

    /**
     * A null resolution.
     */
    public ResolvedEntity() {
        this.mentionSpan = null;
        // A null resolution uses -1 as its chain, which RESInputDocument also rejects as a sign
        // that in-document chaining is off, so it matches no real chain.
        this.chainId = -1;
        this.entityId = null;
        this.confidence = 0;
        this.error = false;
    }

    private ResolvedEntity(MentionSpan mentionSpan, int chainId) {
        this.mentionSpan = mentionSpan;
        this.chainId = chainId;
        this.entityId = null;
        this.confidence = 0;
        this.error = true;
    }

    public static ResolvedEntity newErrorResult(MentionSpan mentionSpan, int chainId) {
        return new ResolvedEntity(mentionSpan, chainId);
    }

    public MentionSpan getMentionSpan() {
        return mentionSpan;
    }

    public int getChainId() {
        return chainId;
    }

    public String getEntityId() {
        return entityId;
    }

    public double getConfidence() {
        return confidence;
    }

    public boolean isError() {
        return error;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ResolvedEntity{");
        sb.append("mentionSpan=").append(mentionSpan);
        sb.append(", chainId=").append(chainId);
        sb.append(", entityId=").append(entityId);
        sb.append(", confidence=").append(confidence);
        sb.append('}');
        return sb.toString();
    }
}
