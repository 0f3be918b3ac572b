/*
 * Gathers every matching document without scoring it. Each hit is stored both as a NaN-scored
 * ScoreDoc and as a plain id, in the order Lucene hands them over.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;

public class UnorderedDocumentCollector extends DocumentCollector {
    private List<ScoreDoc> scoreDocs = Lists.newLinkedList();
    private List<Integer> docIds = Lists.newLinkedList();
    private int base;

    /**
     * The scorer is ignored because no score is read here.
     */
    @Override
    public void setScorer(Scorer scorer) throws IOException {
    }

    @Override
    public void collect(int doc) throws IOException {
        // Segment-local ids become top-level ids by adding the segment's docBase. For example, doc
        // 3 in a segment with docBase 100 is stored as 103.
        scoreDocs.add(new ScoreDoc(doc + base, Float.NaN));
        docIds.add(doc + base);
    }

    @Override
    public void setNextReader(AtomicReaderContext atomicReaderContext) throws IOException {
        this.base = atomicReaderContext.docBase;
    }

    /**
     * Returning true lets Lucene deliver hits out of order, so neither list is sorted.
     */
    @Override
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }

    /**
     * The copy is a snapshot and does not change with later collection.
     */
    public ImmutableList<Integer> getDocumentIds() {
        return ImmutableList.copyOf(docIds);
    }

    @Override
    public ImmutableList<ScoreDoc> getScoreDocs() {
        return ImmutableList.copyOf(scoreDocs);
    }


    @Override
    public String toString() {
        return String.format("%d docs", scoreDocs.size());
    }
}
