package com.dorrolia.rosette.res.internal.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Rosette Entity Search specific wrapper around what should otherwise be a normal IndexSearcher.
 * We keep two searchers, one for searching entity documents and one for searching indoc documents.
 *
 */
public class RESSearcherManager {
    /**
     * Every acquire builds two fresh searchers. Each one spans the current readers of all writable
     * managers, followed by the read-only readers for its document type.
     */
    private final SearcherManager[] searcherManagers;
    private final IndexReader[] readOnlyEntityReaders;
    private final IndexReader[] readOnlyIndocReaders;
    private final Similarity similarity;

    public static class Searchers {
        private IndexSearcher[] managedSearchers;
        private IndexSearcher entitySearcher;
        private IndexSearcher indocSearcher;

        private Searchers(IndexSearcher[] managedSearchers, IndexSearcher entitySearcher, IndexSearcher indocSearcher) {
            this.managedSearchers = managedSearchers;
            this.entitySearcher = entitySearcher;
            this.indocSearcher = indocSearcher;
        }

        public IndexSearcher getEntitySearcher() {
            return entitySearcher;
        }

        public IndexSearcher getIndocSearcher() {
            return indocSearcher;
        }
    }

    /**
     *
     * @param searcherManagers The primary created managers that we obtain a reader from
     * @param readOnlyEntityReaders Simple IndexReaders for entity documents from linked indexes
     * @param readOnlyIndocReaders Simple IndexReaders for indoc documents from linked indexes
     * @param similarity A custom similarity specific to Rosette Entity Search
     */
    public RESSearcherManager(SearcherManager[] searcherManagers,
                              IndexReader[] readOnlyEntityReaders,
                              IndexReader[] readOnlyIndocReaders,
                              Similarity similarity) {
        this.searcherManagers = searcherManagers;
        this.readOnlyEntityReaders = readOnlyEntityReaders;
        this.readOnlyIndocReaders = readOnlyIndocReaders;
        this.similarity = similarity;
    }

    /**
     * Find the readers from the contributing searchers and stick them together.
     * @return A wrapper around the found IndexSearchers
     * @throws IOException
     */
    public final Searchers acquire() throws IOException {
        // Writable readers fill the first slots and read-only readers follow. For example, 2
        // managers and 3 entity readers give an array of 5, with the read-only readers at 2 to 4.
        IndexReader[] entityReaders = new IndexReader[searcherManagers.length + readOnlyEntityReaders.length];
        IndexReader[] indocReaders = new IndexReader[searcherManagers.length + readOnlyIndocReaders.length];

        // For each of the writable searcher managers, pull out the associated index searcher and use its reader
        IndexSearcher[] managedSearchers = new IndexSearcher[searcherManagers.length];
        for (int i = 0; i < searcherManagers.length; i++) {
            managedSearchers[i] = searcherManagers[i].acquire();
            entityReaders[i] = managedSearchers[i].getIndexReader();
            indocReaders[i] = managedSearchers[i].getIndexReader();
        }

        // Splice the readOnly entity readers into the array
        System.arraycopy(readOnlyEntityReaders, 0, entityReaders, searcherManagers.length, readOnlyEntityReaders.length);
        // Because closeSubReaders is true, closing this MultiReader would also close the managed
        // and read-only readers. release only returns the managed searchers and leaves it open.
        IndexReader entityMultiReader = new MultiReader(entityReaders, true);

        // Splice the readOnly indoc readers into the array
        System.arraycopy(readOnlyIndocReaders, 0, indocReaders, searcherManagers.length, readOnlyIndocReaders.length);
        IndexReader indocMultiReader = new MultiReader(indocReaders, true);

        IndexSearcher entitySearcher = new IndexSearcher(entityMultiReader);
        entitySearcher.setSimilarity(similarity);

        IndexSearcher indocSearcher = new IndexSearcher(indocMultiReader);
        indocSearcher.setSimilarity(similarity);

        return new Searchers(managedSearchers, entitySearcher, indocSearcher);
    }

    /**
     * The Searchers must come from acquire on this instance, since index i matches manager i.
     * Every acquire needs a release, or the managers keep old readers referenced.
     */
    public final void release(Searchers searchers) throws IOException {
        for (int i = 0; i < searcherManagers.length; i++) {
            searcherManagers[i].release(searchers.managedSearchers[i]);
        }
    }

    /**
     * Only later acquire calls see refreshed readers; Searchers already acquired keep their view.
     */
    public final void maybeRefresh() throws IOException {
        for (SearcherManager sm : searcherManagers) {
            sm.maybeRefresh();
        }
    }

    /**
     * Only the managers are closed. The read-only readers are closed by their owner.
     */
    public final void close() throws IOException {
        for (SearcherManager sm : searcherManagers) {
            sm.close();
        }
    }
}
