/*
 * Couples a Lucene document with the double score it was matched with. Instances come only from
 * the static factory, since the constructor is private, and getScore satisfies HasScore so code
 * working with that type can read the score.
 */
package com.dorrolia.rosette.res.internal.model;

import org.apache.lucene.document.Document;

/**
 * Pairs a Lucene document with the score it was matched with.
 */
public final class ScoredDocument implements HasScore {

    private final Document document;
    private final double score;

    private ScoredDocument(Document document, double score) {
        this.document = document;
        this.score = score;
    }

    public static ScoredDocument newScoredDocument(Document document, double score) {
        return new ScoredDocument(document, score);
    }

    public Document getDocument() {
        return document;
    }

    @Override
    public double getScore() {
        return score;
    }
}
