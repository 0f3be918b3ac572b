/*
 * Gathers every matching document with its score, in the order Lucene hands them over. Ids are
 * mapped to top-level ids through each segment's docBase.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;

public class UnorderedScoredDocumentCollector extends DocumentCollector {
    private List<ScoreDoc> scoreDocs = Lists.newLinkedList();
    private int base;
    private Scorer scorer;

    @Override
    public void setScorer(Scorer scorer) throws IOException {
        this.scorer = scorer;
    }

    @Override
    public void collect(int doc) throws IOException {
        // score() is read during collect because the scorer reports only the current document. For
        // example, doc 3 in a segment with docBase 100 is stored as 103.
        scoreDocs.add(new ScoreDoc(doc + base, scorer.score()));
    }

    @Override
    public void setNextReader(AtomicReaderContext atomicReaderContext) throws IOException {
        this.base = atomicReaderContext.docBase;
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }

    @Override
    public ImmutableList<ScoreDoc> getScoreDocs() {
        return ImmutableList.copyOf(scoreDocs);
    }


}
