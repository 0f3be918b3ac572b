package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.IndexOpenMode;
import com.dorrolia.rosette.res.internal.utils.CommonUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NRTCachingDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the main index writer, the seeded index readers and writers, and the searcher manager built
 * over them; shutdown closes what this manager opened.
 */
public final class LuceneManager {
    private static final Logger LOG = LoggerFactory.getLogger(LuceneManager.class);

    // Controls idf calculations involving values from external indexes (e.g., lookup indexes)
    // for scoring query terms.
    private static final boolean USE_EXTERNAL_IDF = true;

    private static final double DEFAULT_RAM_BUFFER_SIZE_MB = 100.0;

    private IndexWriter writer;

    private Map<String, IndexReaderSpec> seededIndexReaders; // map indexId to IndexReaderSpec
	private Map<String, IndexWriter> seededIndexWriters; // map indexId to IndexWriter

    private RESSearcherManager searcherManager;
    private final File indexRootDirectory;
    private IndexWriterConfig config;
    private boolean closeWriter;
    private boolean readOnlyLinking;

	
	/**
	 * The Builder class is used to setup the Lucene Manager.
	 * Set the append mode and/or indexWriterConfig and/or indexRoot and/or init a indexWriter,
	 * whatever is supplied, will be used by the underlying object.
	 */
	public static final class Builder {
        private boolean appendMode;
        private boolean readOnlyLinking;
        private IndexWriterConfig config;
        private Map<String, IndexReaderSpec> seededIndexReaders = Maps.newHashMap();
        private Map<String, IndexWriter> seededIndexWriters = Maps.newHashMap();
        private File indexRootDirectory;
        private IndexWriter writer;

        public Builder setAppendMode(boolean appendMode) {
            this.appendMode = appendMode;
            return this;
        }

        public Builder setReadOnlyLinking(boolean readOnlyLinking) {
            this.readOnlyLinking = readOnlyLinking;
            return this;
        }    
        
        public Builder setIndexWriterConfig(IndexWriterConfig config) {
            this.config = config;
            return this;
        }

        public Builder setIndexRootDirectory(File indexRootDirectory) {
            this.indexRootDirectory = indexRootDirectory;
            return this;
        }

        public Builder setIndexWriter(IndexWriter writer) {
        	this.writer = writer;
            return this;
        }

        /**
         * A READ index is opened as a plain reader, WRITE opens a writer in CREATE mode, which
         * empties any index already there, and APPEND opens one in CREATE_OR_APPEND mode. A
         * repeated indexId replaces the earlier map entry, so shutdown only closes the latest one.
         */
        public Builder addSeededIndex(String indexId, File indexRootDirectory, IndexOpenMode mode, IndexType indexType) throws IOException {
        	File directoryFile = LuceneHelpers.getLuceneIndex(indexRootDirectory);
        	// APPEND keeps this mode; WRITE overwrites it before falling through.
        	IndexWriterConfig.OpenMode luceneMode = IndexWriterConfig.OpenMode.CREATE_OR_APPEND;
        	switch (mode) {
        	case READ:
        		Directory dir = FSDirectory.open(directoryFile);
        		IndexReader reader = DirectoryReader.open(dir);
        		LOG.info("read-only seeded index: {}: numDocs: {}", indexRootDirectory, reader.numDocs());
        		seededIndexReaders.put(indexId, new IndexReaderSpec(reader, indexType));
        		break;
        	case WRITE:
        		luceneMode = IndexWriterConfig.OpenMode.CREATE; // case WRITE drops through to APPEND, opening the writer in CREATE mode
        	case APPEND:
				IndexWriterConfig newconfig = getDefaultIndexWriterConfig();
				newconfig.setRAMBufferSizeMB(newconfig.getRAMBufferSizeMB());
				newconfig.setOpenMode(luceneMode);
				newconfig.setSimilarity(newconfig.getSimilarity());
				Directory indexDirectory = new MMapDirectory(directoryFile);
				// Newly flushed or merged segments up to 5 MB are cached in RAM, up to 60 MB in
				// total, before they go to the memory-mapped directory.
				NRTCachingDirectory cacheDirectory = new NRTCachingDirectory(indexDirectory, 5.0, 60.0);
				IndexWriter myWriter = new IndexWriter(cacheDirectory, newconfig);
				LOG.info("writable seeded index: {}: maxDoc on startup: {}", directoryFile, myWriter.maxDoc());
				seededIndexWriters.put(indexId, myWriter);
        		break;
        	default:
        		throw new RosetteRuntimeException(mode + " is not supported");
        	}
        	return this;
        }

        public LuceneManager build() throws IOException {
        	return new LuceneManager(this);
        }
	}


	private static final class IndexReaderSpec {
		IndexReader reader;
		IndexType indexType;
		IndexReaderSpec(IndexReader reader, IndexType indexType) {
			this.reader = reader;
			this.indexType = indexType;
		}
	}

    /**
     * The open mode is set on the config object itself, including one supplied to the builder.
     * With appendMode false the main writer opens in CREATE mode and empties the index under the
     * root directory.
     */
    private LuceneManager(Builder builder) throws IOException {
        this.config = builder.config != null ? builder.config : getDefaultIndexWriterConfig();
        if (builder.appendMode) {
            this.config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        }
        else {
            this.config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        }
        this.readOnlyLinking = builder.readOnlyLinking;
        this.seededIndexReaders = builder.seededIndexReaders;
        this.seededIndexWriters = builder.seededIndexWriters;
        this.indexRootDirectory = builder.indexRootDirectory;
        this.writer = builder.writer;
        // A supplied writer is used as is and not closed by this manager; a root directory
        // makes this manager create (and later close) its own writer.

        if (indexRootDirectory != null || writer != null) {
	        if (indexRootDirectory == null && writer != null) {
	            this.closeWriter = false;
	        }
	        else if (indexRootDirectory != null && writer == null) {
	            this.writer = createIndex();
	            this.closeWriter = true;
	        }
	        else if (indexRootDirectory != null && writer != null) {
	            throw new RosetteRuntimeException("cannot set both indexWriter and indexRootDirectory");
	        }
        }
        // This must run after the main writer is set, because the searcher manager reads the
        // writer's similarity and wraps the writer.
        this.searcherManager = createSearcherManager();
    }

    /**
     * Construct the 'main' searcher manager.
     * @return a SearcherManager that supports the Rosette Entity Search queries appropriately.
     */
    private RESSearcherManager createSearcherManager() throws IOException {
        Similarity similarity;
        // if we're creating the manager around a read/write index, we know what similarity it is using.  If not,
        // use the Rosette Entity Search similarity.
        if (writer != null) {
            similarity = writer.getConfig().getSimilarity();
        }
        else {
            similarity = new RESSimilarity(USE_EXTERNAL_IDF);
        }
        Collection<SearcherManager> searcherManagers = Lists.newArrayList();
        List<IndexWriter> writers = Lists.newArrayList(seededIndexWriters.values());
        // With readOnlyLinking the main writer still exists and takes updates, but its documents
        // are not searched.
        if (writer != null && ! readOnlyLinking) {
        	writers.add(writer);
        }
        for (IndexWriter w: writers) {
        	searcherManagers.add(searcherManagerFromWriter(w));
        }

        Collection<IndexReader> entityReaders = Lists.newArrayList();
        Collection<IndexReader> indocReaders = Lists.newArrayList();
        // Split the seededIndexReaders into the appropriate collections
        for (IndexReaderSpec spec : seededIndexReaders.values()) {
            switch (spec.indexType) {
                case ENTITY:
                    entityReaders.add(spec.reader);
                    break;
                case INDOC:
                    indocReaders.add(spec.reader);
                    break;
                case MIXED:
                    entityReaders.add(spec.reader);
                    indocReaders.add(spec.reader);
                    break;
                default:
                    throw new RosetteRuntimeException("Unexpected indexType: " + spec.indexType);
            }
        }
        return new RESSearcherManager(
                searcherManagers.toArray(new SearcherManager[searcherManagers.size()]),
                entityReaders.toArray(new IndexReader[entityReaders.size()]),
                indocReaders.toArray(new IndexReader[indocReaders.size()]),
                similarity);
    }

    /**
     * Create the writer, which this manager closes on shutdown.
     *
     * @return an index writer built from a copy of the manager's config.
     * @throws IOException if you can't open a Lucene index.
     */
    private synchronized IndexWriter createIndex() throws IOException {
        // Only the analyzer, RAM buffer size, open mode and similarity are copied; other settings
        // on a supplied config are not carried over.
        IndexWriterConfig clonedConfig = cloneConfig(config); // the writer gets its own copy of the config.
        return createIndexWriter(clonedConfig);
    }


    /**
     * Create a SearcherManager based on the supplied IndexWriter, whose searchers use the writer's similarity.
     * @param writer the underlying index writer.
     * @return a suitable searcher manager.
     */
    private SearcherManager searcherManagerFromWriter(IndexWriter writer) throws IOException {
        final Similarity similarity = writer.getConfig().getSimilarity();
        // The second argument makes new searchers see deletes not yet committed. The factory sets
        // the similarity because a new IndexSearcher otherwise uses Lucene's default.
        return new SearcherManager(writer, true, new SearcherFactory() {
            @Override
            public IndexSearcher newSearcher(IndexReader r) throws IOException {
                IndexSearcher searcher = new IndexSearcher(r);
                searcher.setSimilarity(similarity);
                return searcher;
            }
        });
    }

    /**
     * Construct an index writer on the index under the root directory.
     * @return a suitably configured index writer
     */
    private IndexWriter createIndexWriter(IndexWriterConfig clonedConfig) throws IOException {
        File directoryFile = LuceneHelpers.getLuceneIndex(indexRootDirectory);
        Directory indexDirectory = new MMapDirectory(directoryFile);
        NRTCachingDirectory cacheDirectory = new NRTCachingDirectory(indexDirectory, 5.0, 60.0);
        IndexWriter myWriter = new IndexWriter(cacheDirectory, clonedConfig);
        LOG.info("writable index: {}: maxDoc on startup: {}", directoryFile, myWriter.maxDoc());
        return myWriter;
    }

    public IndexWriter getIndexWriter() {
        return writer;
    }

    /**
     * Returns null for an unknown indexId and for an index added in READ mode.
     */
    public IndexWriter getSeededIndexWriter(String indexId) {
    	return seededIndexWriters.get(indexId);
    }

    public RESSearcherManager getSearcherManager() {
        return searcherManager;
    }

	public void shutdown()  throws IOException {
        // Close the main writer only if this manager created it; an externally supplied
        // writer is left to the caller.
		if (closeWriter) {
			// closeWriter is only true when this manager created the writer, so the writer is
			// non-null here.
			writer.close();
		}
        // Close all seeded indexes
        for (IndexWriter seededWriter : seededIndexWriters.values()) {
        	seededWriter.close();
        }
        for (IndexReaderSpec readerSpec : seededIndexReaders.values()) {
        	readerSpec.reader.close();
        	// The directory that addSeededIndex opened for the reader is closed with it.
        	((DirectoryReader) readerSpec.reader).directory().close();
        }
		searcherManager.close();
	}

    public Analyzer getAnalyzer() {
        if (config != null) {
            return config.getAnalyzer();
        }
        return LuceneHelpers.getAnalyzer();
    }

    /**
     * The defaults are a 100 MB RAM buffer, CREATE mode, which empties an existing index, and
     * RESSimilarity with external idf.
     */
    public static IndexWriterConfig getDefaultIndexWriterConfig() {
        IndexWriterConfig defaultConfig = new IndexWriterConfig(
                CommonUtils.getLuceneVersion(), LuceneHelpers.getAnalyzer());
        defaultConfig.setRAMBufferSizeMB(DEFAULT_RAM_BUFFER_SIZE_MB);
        defaultConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        defaultConfig.setSimilarity(new RESSimilarity(USE_EXTERNAL_IDF));
        return defaultConfig;
    }

    /**
     * Clone enough of the writer config for us to make another one.
     *
     * @param config Original
     * @return copy.
     */
    private IndexWriterConfig cloneConfig(IndexWriterConfig config) {
        IndexWriterConfig newconfig = new IndexWriterConfig(
                CommonUtils.getLuceneVersion(), config.getAnalyzer());
        newconfig.setRAMBufferSizeMB(config.getRAMBufferSizeMB());
        newconfig.setOpenMode(config.getOpenMode());
        newconfig.setSimilarity(config.getSimilarity());
		return newconfig;
    }

    /**
     * This requires a main writer. Seeded writers are committed after it, so if the main commit
     * throws, they stay uncommitted.
     */
    public void commit() throws IOException {
        writer.commit();
        for (IndexWriter seededIndexWriter : seededIndexWriters.values()) {
        	seededIndexWriter.commit();
        }
    }
}
