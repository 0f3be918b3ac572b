/*
 * Resolves entity mentions in documents to entity clusters kept in Lucene indexes, and answers
 * queries about those clusters. The nested Builder gathers settings, seeded index descriptors and
 * clusterer configurations and checks the license; the private constructor copies them and
 * initialize() builds the LuceneManager (unless one was passed in), the counter datastore, one
 * ClusterManager, one ClusteringAlgorithm per clusterer configuration and the DocumentHandler.
 * Each submit queues a document task on the ForkJoinPool, then one ClusterRunnable per algorithm
 * that is handed the document task's future, and returns a RESFuture over all of them; annotate
 * blocks on that future. The indocOverrides map is shared by reference with every OverrideFilter,
 * and the models map caches decision models by location so that shutdown can save any that are
 * learning. Shutdown drains the pool before closing Lucene and before writing counters and models.
 */
package com.dorrolia.rosette.res.internal;

import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.internal.RESRNIHelper;
import com.dorrolia.rni.index.internal.RESRNISearcher;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rosette.RosetteNoLicenseException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.ResolvedEntity;
import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.internal.misc.LManager;
import com.dorrolia.rosette.res.ClustererConfiguration;
import com.dorrolia.rosette.res.EntityResolver;
import com.dorrolia.rosette.res.EntitySpec;
import com.dorrolia.rosette.res.IndexOpenMode;
import com.dorrolia.rosette.res.InsufficientDataException;
import com.dorrolia.rosette.res.MentionSpan;
import com.dorrolia.rosette.res.RESInitializationException;
import com.dorrolia.rosette.res.RESInputDocument;
import com.dorrolia.rosette.res.RESOutput;
import com.dorrolia.rosette.res.SupportedWikiLanguage;
import com.dorrolia.rosette.res.UnknownEntityException;
import com.dorrolia.rosette.res.UnknownSeededIndexIdentifierException;
import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.clustering.Clustering;
import com.dorrolia.rosette.res.internal.clustering.DocumentBatch;
import com.dorrolia.rosette.res.internal.clustering.FilterOption;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionFactory;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;
import com.dorrolia.rosette.res.internal.feature.PrefixFeatureFunction;
import com.dorrolia.rosette.res.internal.filter.CandidateFilterFactory;
import com.dorrolia.rosette.res.internal.filter.CherryPickCandidateFilter;
import com.dorrolia.rosette.res.internal.filter.ClusterFilterFactory;
import com.dorrolia.rosette.res.internal.filter.OverrideFilter;
import com.dorrolia.rosette.res.internal.indocfield.IndocFieldInitFactory;
import com.dorrolia.rosette.res.internal.learning.DecisionModel;
import com.dorrolia.rosette.res.internal.lucene.DocumentHandler;
import com.dorrolia.rosette.res.internal.lucene.IndexType;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterManager;
import com.dorrolia.rosette.res.internal.lucene.LuceneFieldUtils;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.LuceneManager;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterManager;
import com.dorrolia.rosette.res.internal.model.ClusteringAlgorithm;
import com.dorrolia.rosette.res.internal.model.ClusteringAlgorithmBuilder;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.rosette.res.internal.model.ScorerBuilder;
import com.dorrolia.rosette.res.internal.score.LinearScorer;
import com.dorrolia.rosette.res.internal.score.ModelScorer;
import com.dorrolia.rosette.res.internal.score.Scores;
import com.dorrolia.rosette.res.internal.utils.AtomicIntegerDataStore;
import com.dorrolia.rosette.res.internal.utils.CommonUtils;
import com.dorrolia.rosette.res.internal.utils.DateUtils;
import com.dorrolia.rosette.res.internal.utils.EntityUtils;
import com.dorrolia.rosette.res.internal.utils.FeatureBins;
import com.dorrolia.rosette.res.internal.utils.RNIWrapper;
import com.dorrolia.rosette.res.internal.utils.RNTWrapper;
import com.dorrolia.util.LanguageCode;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as an Annotator for AnnotatedText input only; the CharSequence overload of annotate throws.
 */
public final class RESService implements Annotator {
    private static final Logger LOG = LoggerFactory.getLogger(RESService.class);

    /**
     * Static, so one value is shared by every instance in the JVM; initialize overwrites it from
     * the res.max.indoc.per.doc system property when that property is set, otherwise it keeps 500.
     */
    private static int maxIndocChains = 500;

    /**
     * File name, under the index root directory, of the serialized counter datastore: read in
     * initialize when append mode is on, written in shutdown.
     */
    private static final String RES_METADATA_JSON = "res-metadata.json";
    /**
     * Compared with the seeded-index-version line of each seeded index's metadata file in
     * Builder.addSeededIndex; any other version fails configuration unless the check is switched
     * off by system property.
     */
    private static final String WIKIDATA_INDEX_VERSION = "wikidata-seeded-index-9";

    /**
     * Sized by parallelism and shared by document tasks and clusterer tasks; it is also handed to
     * every ClusteringAlgorithmBuilder, and shutdown drains it before Lucene is closed.
     */
    private ForkJoinPool executorService;
    private LuceneManager luceneManager;
    /**
     * Built once in initialize over the shared LuceneManager and datastore; every clustering
     * algorithm and every query method below go through this same instance.
     */
    private ClusterManager clusterManager;
    private List<ClustererConfiguration> clustererConfigurations;
    /**
     * One algorithm per clusterer configuration, in the order the configurations were added; each
     * submit schedules one cluster task per entry.
     */
    private List<ClusteringAlgorithm> clusteringAlgorithms = Lists.newArrayList();
    private DocumentHandler docHandler;
    /**
     * Union of the entity types of all clusterer configurations; the Builder refuses any type
     * claimed by two configurations, so each type maps to one clusterer.
     */
    private Set<String> allEntityTypes;

    /**
     * Keyed by the modelFile or exampleFile option value, so configurations naming the same
     * location share one model; shutdown saves learning models back to their key.
     */
    private Map<String, DecisionModel> models = Maps.newHashMap();

    /**
     * Set only after shutdown has run all its steps, including when a model save failed, so a
     * repeated shutdown call returns without draining or closing anything twice.
     */
    private boolean shutdownCalled;

    private File indexRootDirectory;
    private boolean appendMode;
    private boolean readOnlyLinking;
    private boolean processOnlyTruthIndocs;
    private File groundTruth;
    private int parallelism;

    /**
     * Window sizes on each side of a mention, handed to IndocFieldInitFactory in
     * configureDocumentHandler; the Builder defaults are 100 for entities, 10 for terms and 3 for
     * local terms.
     */
    private int leftEntityContext, rightEntityContext;
    private int leftTermContext, rightTermContext;
    private int leftLocalTermContext, rightLocalTermContext;
    private Scores.TraceOption trace;
    private boolean includeSelf;
    private boolean crossSentence;
    private boolean persistAll;
    /**
     * Counters handed to the LuceneClusterManager; loaded from res-metadata.json in append mode,
     * otherwise started empty, and written back on shutdown when an index root is set.
     */
    private AtomicIntegerDataStore datastore;

    /**
     * Mention text to its entity overrides; this one map instance is passed to every
     * OverrideFilter, so addOverride and removeOverride change the filters' view without
     * rebuilding any algorithm.
     */
    private ConcurrentMap<String, Set<OverrideFilter.IndocOverride>> indocOverrides;
    /**
     * Logical index id to descriptor; only used in initialize to register the indexes with a newly
     * built LuceneManager, and by getSeededIndexVersion(String) to find metadata.
     */
    private Map<String, SeededIndexDescriptor> seededIndexes;

    /**
     * Immutable record of a seeded index's root directory, open mode and index kind; the
     * package-private constructor means instances come from the Builder's addSeededIndex.
     */
    public static class SeededIndexDescriptor {

        private final File indexRootDir;
        private final IndexOpenMode mode;
        private final IndexType indexType;

        SeededIndexDescriptor(File indexRootDir, IndexOpenMode mode, IndexType indexType) {
            this.indexRootDir = indexRootDir;
            this.mode = mode;
            this.indexType = indexType;
        }

        public File getIndexRootDir() {
            return indexRootDir;
        }

        public IndexOpenMode getMode() {
            return mode;
        }

        public IndexType getIndexType() {
            return indexType;
        }
    }

    /**
     * A future that is complete from the start and reports an error result for every head mention
     * of its document instead of a resolution.
     */
    public static class DocumentInErrorFuture implements Future<RESOutput> {
        private final RESDocument resDocument;

        public DocumentInErrorFuture(RESDocument resDocument) {
            this.resDocument = resDocument;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Nothing is pending, since isDone is already true, so cancellation always fails and
            // isCancelled stays false.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public RESOutput get() throws InterruptedException, ExecutionException {
            // Loop through mentions of the document and create result with error for each
            List<com.dorrolia.rosette.res.ResolvedEntity> resolvedEntities = Lists.newArrayList();
            // The list is rebuilt on each get call from the document's head mentions, carrying
            // each mention's offsets, normalized text and in-document chain id into its error
            // result.
            for (Mention mention : resDocument.getTextWrapper().headMentions()) {
                MentionSpan mentionSpan = new MentionSpan(resDocument.getDocId(),
                        mention.getStartCharacterOffset(),
                        mention.getEndCharacterOffset(),
                        mention.getNormalizedText());
                com.dorrolia.rosette.res.ResolvedEntity resolvedEntity = com.dorrolia.rosette.res.ResolvedEntity.newErrorResult(
                        mentionSpan, mention.getIndocChainId());
                resolvedEntities.add(resolvedEntity);
            }

            return new RESOutput(resDocument.getDocId(), resolvedEntities, null);
        }

        @Override
        public RESOutput get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout is ignored because get does no waiting; it computes the output in the
            // calling thread.
            return get();
        }
    }

    /**
     * Collects settings for one RESService; the seeded index version checks and the entity type
     * clash checks run when the corresponding method is called, while the license is checked only
     * in build.
     */
    public static class Builder {
        private LuceneManager luceneManager;
        private boolean appendMode;
        private boolean readOnlyLinking;
        private File groundTruth;
        /**
         * Becomes the ForkJoinPool parallelism; the default of 1 runs document and cluster tasks
         * with a single worker.
         */
        private int parallelism = 1;
        private boolean processOnlyTruthIndocs;
        private File indexRootDirectory;
        private List<ClustererConfiguration> clustererConfigurations;
        private boolean includeSelf;
        private boolean crossSentence;

        private int leftEntityContext = 100;
        private int rightEntityContext = 100;
        private int leftTermContext = 10;
        private int rightTermContext = 10;
        private int leftLocalTermContext = 3;
        private int rightLocalTermContext = 3;
        /**
         * Passed to whichever scorer builder initialize creates, linear or model based.
         */
        private Scores.TraceOption trace = Scores.TraceOption.PARTIAL;

        private Map<String, SeededIndexDescriptor> seededIndexes;
        /**
         * Grows with each addClustererConfiguration call and is handed over as the service's
         * allEntityTypes.
         */
        private Set<String> allEntityTypes = Sets.newHashSet();

        private boolean persistAll;
        private String xmlLicenseString;

        public Builder() {
            seededIndexes = Maps.newHashMap();
            clustererConfigurations = Lists.newArrayList();
        }

        public Builder setLuceneManager(LuceneManager luceneManager) {
            this.luceneManager = luceneManager;
            return this;
        }

        public Builder setAppendMode(boolean appendMode) {
            this.appendMode = appendMode;
            return this;
        }

        /**
         * Package-private read access to the append flag.
         */
        boolean getAppendMode() {
            return appendMode;
        }

        public Builder setReadOnlyLinking(boolean readOnlyLinking) {
            this.readOnlyLinking = readOnlyLinking;
            return this;
        }

        public Builder setGroundTruth(File groundTruth) {
            this.groundTruth = groundTruth;
            return this;
        }

        public Builder setParallelism(int parallelism) {
            this.parallelism = parallelism;
            return this;
        }

        public Builder setProcessOnlyTruthIndocs(boolean processOnlyTruthIndocs) {
            this.processOnlyTruthIndocs = processOnlyTruthIndocs;
            return this;
        }

        public final Builder setIndexRootDirectory(File indexRootDirectory) {
            this.indexRootDirectory = indexRootDirectory;
            return this;
        }

        public Builder setIncludeSelf(boolean includeSelf) {
            this.includeSelf = includeSelf;
            return this;
        }

        public Builder setCrossSentence(boolean crossSentence) {
            this.crossSentence = crossSentence;
            return this;
        }

        public Builder setLeftEntityContext(int leftEntityContext) {
            this.leftEntityContext = leftEntityContext;
            return this;
        }

        public Builder setRightEntityContext(int rightEntityContext) {
            this.rightEntityContext = rightEntityContext;
            return this;
        }

        public Builder setLeftTermContext(int leftTermContext) {
            this.leftTermContext = leftTermContext;
            return this;
        }

        public Builder setRightTermContext(int rightTermContext) {
            this.rightTermContext = rightTermContext;
            return this;
        }

        public Builder setLeftLocalTermContext(int leftLocalTermContext) {
            this.leftLocalTermContext = leftLocalTermContext;
            return this;
        }

        public Builder setRightLocalTermContext(int rightLocalTermContext) {
            this.rightLocalTermContext = rightLocalTermContext;
            return this;
        }

        public Builder setTrace(Scores.TraceOption trace) {
            this.trace = trace;
            return this;
        }

        /**
         * Registers fixed subdirectories of one root as read-only seeded indexes: the entity index
         * and the English indoc index always, plus one indoc index per further language. For
         * example, languages {SPANISH} gives three entries: wikidata-spec from entity,
         * wikidata-eng from indoc_en and wikidata-spa from indoc_es. Each entry goes through the
         * same version check as addSeededIndex.
         */
        public Builder configureWikidata(File indexRootDirectory, EnumSet<SupportedWikiLanguage> languages) {
            addSeededIndex("wikidata-spec", new File(indexRootDirectory, "entity"), IndexOpenMode.READ, IndexType.ENTITY);
            addSeededIndex("wikidata-eng", new File(indexRootDirectory, "indoc_en"), IndexOpenMode.READ, IndexType.INDOC);
            for (SupportedWikiLanguage lang : languages) {
                switch (lang) {
                    case ENGLISH:
                        // already added above
                        break;
                    case SPANISH:
                        addSeededIndex("wikidata-spa", new File(indexRootDirectory, "indoc_es"), IndexOpenMode.READ, IndexType.INDOC);
                        break;
                    case CHINESE:
                        addSeededIndex("wikidata-zhs", new File(indexRootDirectory, "indoc_zh"), IndexOpenMode.READ, IndexType.INDOC);
                        break;
                    case ARABIC:
                        addSeededIndex("wikidata-ara", new File(indexRootDirectory, "indoc_ar"), IndexOpenMode.READ, IndexType.INDOC);
                        break;
                    case JAPANESE:
                        addSeededIndex("wikidata-jpn", new File(indexRootDirectory, "indoc_ja"), IndexOpenMode.READ, IndexType.INDOC);
                        break;
                    // Reached by any enum constant without a case, so a newly added language fails
                    // loudly instead of being skipped.
                    default:
                        throw new RosetteRuntimeException("No configuration specified for "
                                + lang + ". All languages must "
                                + "be explicitly configured in configureWikidata.");
                }
            }
            return this;
        }

        /**
         * Adds single component seeded index as identified by a particular directory.
         * @param indexId logical name for index
         * @param indexRootDirectory a directory containing the index dirs/files
         * @param mode whether the index is configured for read or write
         * @return the builder to allow calls to be chained
         */
        public Builder addSeededIndex(String indexId, File indexRootDirectory, IndexOpenMode mode) {
            // A single-component index is registered as MIXED.
            addSeededIndex(indexId, indexRootDirectory, mode, IndexType.MIXED);
            return this;
        }

        private Builder addSeededIndex(String indexId, File indexRootDirectory,
                                       IndexOpenMode mode, IndexType indexType) {
            String version = null;
            // Without a metadata file the version stays null and the version check below is
            // skipped; a file that exists but has no version line yields "unknown version", which
            // fails the check when it is enabled.
            if (getIndexMetadataFile(indexRootDirectory).exists()) {
                version = getSeededIndexVersion(indexRootDirectory);
            } else {
                LOG.info("{}: No index metadata; skipping version check", indexRootDirectory);
            }
            LOG.info("configuring seeded index {} from {}", version, indexRootDirectory);

            // Boolean.parseBoolean is true only for "true" in any case, so any other property
            // value disables the check; with the property unset the default "true" keeps it on.
            if (Boolean.parseBoolean(System.getProperty("res.check_seeded_index_version", "true"))
                    && version != null && !WIKIDATA_INDEX_VERSION.equals(version)) {
                throw new RosetteRuntimeException(
                        String.format("Expected index version '%s' but found '%s' from %s",
                                WIKIDATA_INDEX_VERSION,
                                version,
                                indexRootDirectory));
            }
            // A HashMap put, so registering the same indexId again replaces the earlier
            // descriptor.
            seededIndexes.put(indexId, new SeededIndexDescriptor(indexRootDirectory, mode, indexType));
            return this;
        }

        /**
         * Adds multiple component seeded indexes as described by their directory tree.
         * @param indexId logical name for index
         * @param indexRootDirectory a directory that contains one or more indexes in its subdirs
         * @return the builder to allow calls to be chained
         */
        public Builder addSeededIndexTree(String indexId, File indexRootDirectory) {
            // listFiles returns null when the root is not a directory or cannot be read; the null
            // check below turns that into the "no index dirs" error.
            File[] dirs = indexRootDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            List<File> indexDirs = Lists.newArrayList();
            if (dirs != null) {
                for (File dir : dirs) {
                    // A subdirectory counts as a component only when it contains a directory named
                    // "index"; the descriptor then points at the subdirectory itself, its parent.
                    File indexDir = new File(dir, "index");
                    if (indexDir.isDirectory()) {
                        indexDirs.add(indexDir);
                    }
                }
            }
            if (indexDirs.isEmpty()) {
                throw new RosetteRuntimeException("no index dirs found under " + indexRootDirectory);
            }
            // The component id is indexId plus "-" plus the directory name, and the name prefix
            // picks the type. For example, indexId "kb" with subdirectories entity_a, indoc_en and
            // misc, each holding an index directory, gives kb-entity_a as ENTITY, kb-indoc_en as
            // INDOC and kb-misc as MIXED with a warning.
            for (File indexDir : indexDirs) {
                File componentIndexRoot = indexDir.getParentFile();
                String dirName = componentIndexRoot.getName();
                String componentIndexId = indexId + "-" + dirName;
                IndexType indexType = null;
                if (dirName.startsWith("entity")) {
                    indexType = IndexType.ENTITY;
                } else if (dirName.startsWith("indoc")) {
                    indexType = IndexType.INDOC;
                } else {
                    LOG.warn("adding MIXED index for {}", componentIndexRoot);
                    indexType = IndexType.MIXED;
                }

                addSeededIndex(componentIndexId, componentIndexRoot, IndexOpenMode.READ, indexType);
            }

            return this;
        }

        public Builder setPersistAll(boolean persistAll) {
            this.persistAll = persistAll;
            return this;
        }

        /**
         * An entity type may belong to only one clusterer configuration across all calls; a second
         * claim throws, and the configuration that clashes is not added to the list.
         */
        public Builder addClustererConfiguration(ClustererConfiguration clustererConfiguration) {
            for (String entityType : clustererConfiguration.getEntityTypes()) {

                if (allEntityTypes.contains(entityType)) {
                    throw new RosetteRuntimeException(String.format(
                            "attempted to use entityType '%s' in more than one clusterer", entityType));
                }
                allEntityTypes.add(entityType);
            }
            clustererConfigurations.add(clustererConfiguration);
            return this;
        }

        public Builder setLicense(String xmlLicenseString) {
            this.xmlLicenseString = xmlLicenseString;
            return this;
        }

        public Builder setLicense(File xmlLicenseFile) {
            try {
                // A file that cannot be read is reported as a missing license, not as an I/O
                // error.
                setLicense(FileUtils.readFileToString(xmlLicenseFile, "UTF-8"));
                return this;
            } catch (IOException e) {
                throw new RosetteNoLicenseException(e);
            }
        }

        /**
         * An explicitly set license string wins; otherwise /res-license.xml is read from the
         * classpath, and when neither exists construction fails before any index or pool is
         * created.
         */
        private void checkLicense() {
            LManager licenseManager;
            if (xmlLicenseString == null) {
                InputStream in = getClass().getResourceAsStream("/res-license.xml");
                if (in == null) {
                    throw new RosetteNoLicenseException(
                            "setLicense not called and res-license.xml not found on classpath");
                }
                licenseManager = new LManager(in);
            } else {
                licenseManager = new LManager(xmlLicenseString);
            }
            licenseManager.checkFeature("RES", 1, true);
        }

        /**
         * The license check runs first, so an unlicensed build fails before the constructor opens
         * indexes or starts threads.
         */
        public RESService build() throws RESInitializationException, IOException {
            checkLicense();
            return new RESService(this);
        }
    }

    /**
     * Builder collections such as seededIndexes and clustererConfigurations are assigned, not
     * copied, and initialize reads every field, so it must stay the last step.
     */
    private RESService(Builder builder) throws RESInitializationException, IOException {
        this.luceneManager = builder.luceneManager;
        this.appendMode = builder.appendMode;
        this.readOnlyLinking = builder.readOnlyLinking;
        this.groundTruth = builder.groundTruth;
        this.parallelism = builder.parallelism;
        this.processOnlyTruthIndocs = builder.processOnlyTruthIndocs;
        this.indexRootDirectory = builder.indexRootDirectory;
        this.includeSelf = builder.includeSelf;
        this.crossSentence = builder.crossSentence;
        this.leftEntityContext = builder.leftEntityContext;
        this.rightEntityContext = builder.rightEntityContext;
        this.leftTermContext = builder.leftTermContext;
        this.rightTermContext = builder.rightTermContext;
        this.leftLocalTermContext = builder.leftLocalTermContext;
        this.rightLocalTermContext = builder.rightLocalTermContext;
        this.trace = builder.trace;
        this.seededIndexes = builder.seededIndexes;
        this.clustererConfigurations = builder.clustererConfigurations;
        this.allEntityTypes = builder.allEntityTypes;
        this.persistAll = builder.persistAll;

        // Concurrent because override edits and the clustering threads' filters use it at the same
        // time; each value is a synchronized set created in addOverride.
        this.indocOverrides = Maps.newConcurrentMap();

        initialize();
    }

    /**
     * Reads the version property from the bundled res.properties; a missing resource gives
     * "unknown", a resource without the key gives null, and an I/O error becomes a runtime
     * exception.
     */
    public static String getVersion() {
        String version = "unknown";
        try (InputStream in = RESService.class
                .getResourceAsStream("/com/dorrolia/rosette/res/res.properties")) {
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                version = props.getProperty("version");
            }
            return version;
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Determine the version of the seeded index.
     *
     * @param metadataFile The source file
     * @return a version string, or "unknown version"
     */
    private static String parseSeededIndexVersion(File metadataFile) {
        // Takes the first line whose text before the first colon is exactly seeded-index-version
        // and returns the trimmed second field. For example, "seeded-index-version: abc" gives
        // "abc", while "seeded-index-version : abc" does not match because of the space. A missing
        // or unreadable file is logged and gives the default.
        String version = "unknown version";
        try (FileInputStream in = new FileInputStream(metadataFile);
             BufferedReader br = new BufferedReader(new InputStreamReader(in, Charsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] fields = line.split(":");
                if (fields.length > 1
                        && fields[0].equals("seeded-index-version")) {
                    version = fields[1].trim();
                    break;
                }
            }
        } catch (IOException e) {
            LOG.error("Cannot access seeded index:", e);
        }
        return version;
    }

    private static File getIndexMetadataFile(File indexRootDirectory) {
        return new File(indexRootDirectory, "index-metadata.txt");
    }

    /**
     * An unknown id gives "unknown version" without touching the disk; a known id reads that
     * index's metadata file on every call.
     */
    public String getSeededIndexVersion(String indexId) {
        String componentVersion = "unknown version";
        SeededIndexDescriptor d = seededIndexes.get(indexId);
        if (d != null) {
            File indexMeta = getIndexMetadataFile(d.getIndexRootDir());
            componentVersion = parseSeededIndexVersion(indexMeta);
        }
        return componentVersion;
    }

    /**
     * Static form used by the Builder before any service exists.
     */
    public static String getSeededIndexVersion(File indexRootDirectory) {
        File indexMeta = getIndexMetadataFile(indexRootDirectory);
        return RESService.parseSeededIndexVersion(indexMeta);
    }

    public static int getMaxIndocChains() {
        return maxIndocChains;
    }

    /**
     * Logs the runtime setup at startup; maxMemory is shown in MB, for example 2147483648 bytes /
     * 1048576 = 2048.
     */
    private void logSystemConfiguration() {
        String btRoot = CommonUtils.setRosetteRoot();
        LOG.info("btRoot: " + btRoot);

        LOG.info("RNI/RNT version: " + RESRNIHelper.getRLPNCVersion());

        LOG.info("StoreLevel: " + LuceneFieldUtils.getStoreLevel());

        LOG.info("parallelism: {}", parallelism);

        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        LOG.info("maxMemory (MB): " + (maxMemory / (1024 * 1024)));

        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = "UnknownHost";
        }
        LOG.info("hostname: " + hostname);

        LOG.info("java.version: " + System.getProperty("java.version"));
    }

    /**
     * Order matters: the pool must exist before the algorithm builders receive it, the
     * LuceneManager before the datastore, cluster manager and searchers, and the cluster manager
     * before any algorithm is built.
     */
    private void initialize() throws RESInitializationException, IOException {
        logSystemConfiguration();
        RNTWrapper.init();

        String maxIndocCount = System.getProperty("res.max.indoc.per.doc");
        if (maxIndocCount != null) {
            // A non-numeric property value throws NumberFormatException and fails construction.
            maxIndocChains = Integer.parseInt(maxIndocCount);
        }

        executorService = newForkJoinPool();
        if (LOG.isDebugEnabled()) {
            LOG.debug("leftEntityContext: {}", leftEntityContext);
            LOG.debug("rightEntityContext: {}", rightEntityContext);
        }

        // create LuceneManager if not provided
        if (luceneManager == null) {
            LOG.info("indexRootDirectory: {}", indexRootDirectory);
            LOG.info("appendMode: {}", appendMode);
            LuceneManager.Builder builder = new LuceneManager.Builder();
            builder.setIndexRootDirectory(indexRootDirectory);
            builder.setAppendMode(appendMode);
            builder.setReadOnlyLinking(readOnlyLinking);

            // Every descriptor collected by the Builder is registered with the new manager under
            // its logical id.
            for (String indexId : seededIndexes.keySet()) {
                SeededIndexDescriptor d = seededIndexes.get(indexId);
                builder.addSeededIndex(indexId, d.getIndexRootDir(), d.getMode(), d.getIndexType());
            }

            luceneManager = builder.build();
        } else {
            // this happens when we have been deployed into solr context
            LOG.info("Using passed LuceneManager, i.e. we were launched from Solr");
            if (indexRootDirectory != null) {
                // An externally supplied manager already owns its directory, so giving a root
                // directory as well is rejected.
                throw new RESInitializationException("Cannot specify indexRootDirectory with Solr");
            }
            LOG.info("Directory: {}", luceneManager.getIndexWriter().getDirectory());
        }

        if (appendMode) {
            // In append mode the counters continue from the file written by an earlier shutdown in
            // the same index root.
            datastore = AtomicIntegerDataStore.deserialize(new File(getIndexRootDirectory(), RES_METADATA_JSON));
        } else {
            datastore = new AtomicIntegerDataStore();
        }
        clusterManager = new LuceneClusterManager(luceneManager, persistAll, datastore);

        // One candidate filter factory serves all configurations.
        CandidateFilterFactory candidateFilterFactory = new CandidateFilterFactory();
        for (ClustererConfiguration cc : clustererConfigurations) {
            // Each configuration supplies its own algorithm builder, which is wired to the shared
            // cluster manager, searcher manager and pool.
            ClusteringAlgorithmBuilder builder = cc.getBuilder();
            builder.setEntityTypes(cc.getEntityTypes());
            builder.setClusterManager(clusterManager);
            builder.setLuceneSearcherManager(luceneManager.getSearcherManager());
            builder.setExecutorService(executorService);

            ImmutableMap<FilterOption, Integer> filterOptions = cc.getFilterOptions();
            ImmutableMap<ClustererOption, String> clustererOptions = cc.getClustererOptions();
            ImmutableMap<String, String> featureFunctionOptions = cc.getFeatureFunctionOptions();

            // Feature functions are resolved against this configuration's config directory, while
            // ClusterFilterFactory is configured through a static call, once per configuration.
            FeatureFunctionFactory fff = new FeatureFunctionFactory(cc.getConfigDir());
            fff.configure(clustererOptions);
            ClusterFilterFactory.configure(clustererOptions);
            // Three prefix builders, combined below according to the feature function option
            // values.
            PrefixFeatureFunction.Builder entityTypePrefixFFBuilder = new PrefixFeatureFunction.Builder(PrefixFeatureFunction.ENTITY_TYPE_AGREEMENT_PREFIX_FUNCTION);
            PrefixFeatureFunction.Builder entityTypeKBPrefixFFBuilder = new PrefixFeatureFunction.Builder(PrefixFeatureFunction.ENTITY_TYPE_AGREEMENT_KB_PREFIX_FUNCTION);
            PrefixFeatureFunction.Builder langPrefixFFBuilder = new PrefixFeatureFunction.Builder(PrefixFeatureFunction.DOC_LANGUAGE_PREFIX_FUNCTION);

            ScorerBuilder scorerBuilder = null;
            // modelFile and exampleFile exclude each other; with neither a linear scorer is used,
            // with either a model scorer is used.
            if (clustererOptions.containsKey(ClustererOption.modelFile)
                    && clustererOptions.containsKey(ClustererOption.exampleFile)) {
                throw new RESInitializationException("You must not specify modelFile and exampleFile as this is confusing!");
            }
            if (!clustererOptions.containsKey(ClustererOption.modelFile)
                    && !clustererOptions.containsKey(ClustererOption.exampleFile)) {
                scorerBuilder = new LinearScorer.Builder(trace);
            } else {
                ClustererOption modelLocationOption =
                        clustererOptions.containsKey(ClustererOption.modelFile)
                                ? ClustererOption.modelFile
                                : ClustererOption.exampleFile;
                // configureModel loads or creates the model and caches it in models, which is why
                // the lookup on the next lines finds it.
                scorerBuilder = configureModel(clustererOptions, filterOptions,
                        featureFunctionOptions, modelLocationOption, cc.getConfigDir());
                String modelLocation = clustererOptions.get(modelLocationOption);
                DecisionModel model = models.get(modelLocation);
                // With a trained model, feature bins come from the model and the model's stored
                // options are merged into this configuration's options; any key present in both
                // fails initialization.
                if (clustererOptions.containsKey(ClustererOption.modelFile)) {
                    if (clustererOptions.containsKey(ClustererOption.featureBinsFile)) {
                        throw new RESInitializationException(
                                "Cannot use both modelFile and featureBinsFile.  Bins are embedded in model.");
                    }
                    fff.setFeatureBins(model.getFeatureBins());
                    clustererOptions = updateClustererOptionsFromModel(clustererOptions, model);
                    filterOptions = updateFilterOptionsFromModel(filterOptions, model);
                    featureFunctionOptions = updateFeatureFunctionOptionsFromModel(
                            featureFunctionOptions, model);
                } else if (clustererOptions.containsKey(ClustererOption.exampleFile)) {
                    Map<FilterOption, Integer> tmpFilterOptions = Maps.newHashMap(filterOptions);
                    Map<String, String> tmpFeatureFunctionOptions = Maps
                            .newHashMap(featureFunctionOptions);
                    // In example-generation mode the ORACLE feature is added with weight 1.0; the
                    // filter options are copied unchanged.
                    tmpFeatureFunctionOptions.put(FeatureFunctionName.ORACLE.name(), "1.0");
                    filterOptions = ImmutableMap.copyOf(tmpFilterOptions);
                    featureFunctionOptions = ImmutableMap.copyOf(tmpFeatureFunctionOptions);
                }
            }

            // Every algorithm receives the override filter and a newClusterFilter with value 1
            // before any configured cluster filter is added.
            builder.addClusterFilter(new OverrideFilter(indocOverrides));
            builder.addClusterFilter(ClusterFilterFactory.newInstance(FilterOption.newClusterFilter, 1));

            // Each configured filter option is added as a cluster or candidate filter according to
            // its type; options of any other type are ignored.
            for (FilterOption option : filterOptions.keySet()) {
                switch (option.getType()) {
                    case CLUSTER_FILTER:
                        builder.addClusterFilter(ClusterFilterFactory.newInstance(option, filterOptions.get(option)));
                        break;
                    case CANDIDATE_FILTER:
                        builder.addCandidateFilter(candidateFilterFactory.newInstance(option));
                        break;
                    default:
                        break;
                }
            }
            // Each line is tab-separated: mention, entity id and an optional LanguageCode constant
            // name, such as "Paris<TAB>E1" which stores an UNKNOWN-language override. Any other
            // field count, or an unknown language name, fails initialization. The file is read
            // once per clusterer configuration into the single shared overrides map.
            String overridesFilterPath = System.getProperty("res.overrides_filter_path");
            if (overridesFilterPath != null) {
                try (BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(new FileInputStream(overridesFilterPath), Charsets.UTF_8))) {
                    String line;
                    int counter = 0;
                    while ((line = reader.readLine()) != null) {
                        String[] fields = line.split("\\t");
                        if (fields.length == 2) {
                            addOverride(fields[0], fields[1]);
                        } else if (fields.length == 3) {
                            addOverride(fields[0], fields[1], LanguageCode.valueOf(fields[2]));
                        } else {
                            throw new RosetteRuntimeException("Bad overrides input: " + line);
                        }
                        ++counter;
                    }
                    // The count is of lines read from the file, not of distinct overrides stored.
                    LOG.info(String.format("Loaded %d mention to entity ID overrides", counter));
                }
            }

            // The option value chooses the prefix mode: TYPE, LANG and their combinations select
            // discard mode, and the ADAPT forms select adaptation mode. Any other value, such as a
            // numeric weight, clears the prefix. The same value is then handed on as the weight.
            for (String name : featureFunctionOptions.keySet()) {
                String value = featureFunctionOptions.get(name);
                if ("TYPE".equals(value)) {
                    fff.setPrefixBuilder(entityTypePrefixFFBuilder.noConcat()
                            .discardMode());
                } else if ("LANG".equals(value)) {
                    fff.setPrefixBuilder(langPrefixFFBuilder.noConcat()
                                    .discardMode()
                    );
                } else if ("TYPE+LANG".equals(value) || "LANG+TYPE".equals(value)) {
                    fff.setPrefixBuilder(langPrefixFFBuilder
                            .concat(entityTypePrefixFFBuilder.discardMode())
                            .discardMode());
                } else if ("ADAPTTYPE".equals(value)) {
                    fff.setPrefixBuilder(entityTypePrefixFFBuilder.noConcat()
                            .adaptationMode());
                } else if ("ADAPTLANG".equals(value)) {
                    fff.setPrefixBuilder(langPrefixFFBuilder.noConcat()
                            .adaptationMode());
                } else if ("ADAPTTYPE+ADAPTLANG".equals(value) || "ADAPTLANG+ADAPTTYPE".equals(value)) {
                    fff.setPrefixBuilder(langPrefixFFBuilder
                            .concat(entityTypePrefixFFBuilder.adaptationMode())
                            .adaptationMode());
                } else if ("ADAPTTYPEKB+ADAPTLANG".equals(value) || "ADAPTLANG+ADAPTTYPEKB".equals(value)) {
                    fff.setPrefixBuilder(langPrefixFFBuilder
                            .concat(entityTypeKBPrefixFFBuilder.adaptationMode())
                            .adaptationMode());
                } else {
                    fff.setNoPrefixBuilder();
                }
                addFeatureAndSetWeight(scorerBuilder, fff, name, value);
            }

            // check for filter data
            Set<String> clustersToKeep;
            // The scorer is built only after every feature function has been added, so features
            // must be registered above this line.
            builder.setScorer(scorerBuilder.build());

            // The file lists one entity id per line; a candidate filter built from that set is
            // added to this algorithm, and the file is read again for each configuration.
            String cherryPickFilterPath = System.getProperty("res.cherry_pick_filter_path");
            if (cherryPickFilterPath != null) {
                clustersToKeep = Sets.newHashSet();
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(cherryPickFilterPath), Charsets.UTF_8))) {
                    String entityId;
                    while ((entityId = in.readLine()) != null) {
                        clustersToKeep.add(entityId);
                    }
                }
                builder.addCandidateFilter(new CherryPickCandidateFilter(clustersToKeep));
            }
            // Appended in configuration order, which matches the order of cluster tasks in submit.
            clusteringAlgorithms.add(builder.build());
        }

        // Built last because it acquires searchers from the LuceneManager created above.
        docHandler = configureDocumentHandler();

        LOG.info("Initialization complete");
    }

    /**
     * Puts the model's stored clusterer options first, then the configured ones; a key present in
     * both throws. For example, model {a=1} with configuration {b=2} gives {a=1, b=2}, while
     * configuration {a=3} fails.
     */
    private ImmutableMap<ClustererOption, String> updateClustererOptionsFromModel(
            ImmutableMap<ClustererOption, String> options,
            DecisionModel model) throws RESInitializationException {
        ImmutableMap.Builder<ClustererOption, String> optionsBuilder =
                ImmutableMap.builder();
        for (Map.Entry<ClustererOption, String> e : model.getClustererOptions().entrySet()) {
            ClustererOption key = e.getKey();
            if (options.containsKey(key)) {
                throw new RESInitializationException("model options cannot overlap specified configuration options: " + key);
            }
            optionsBuilder.put(e);
        }
        optionsBuilder.putAll(options);
        return optionsBuilder.build();
    }

    private ImmutableMap<FilterOption, Integer> updateFilterOptionsFromModel(
            ImmutableMap<FilterOption, Integer> options,
            DecisionModel model) throws RESInitializationException {
        ImmutableMap.Builder<FilterOption, Integer> optionsBuilder =
                ImmutableMap.builder();
        List<Map.Entry<FilterOption, Integer>> filterOptions = Lists.newArrayList(model.getFilterOptions().entrySet());
        // Model filter options are sorted by key before merging, so the order in which initialize
        // adds their filters does not depend on the model map's iteration order.
        Collections.sort(filterOptions, new Comparator<Map.Entry<FilterOption, Integer>>() {

            @Override
            public int compare(Map.Entry<FilterOption, Integer> o1,
                               Map.Entry<FilterOption, Integer> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }

        });
        for (Map.Entry<FilterOption, Integer> e : filterOptions) {
            FilterOption key = e.getKey();
            if (options.containsKey(key)) {
                throw new RESInitializationException("model options cannot overlap specified configuration options: " + key);
            }
            optionsBuilder.put(e);
        }
        optionsBuilder.putAll(options);
        return optionsBuilder.build();
    }

    private ImmutableMap<String, String> updateFeatureFunctionOptionsFromModel(
            ImmutableMap<String, String> options,
            DecisionModel model) throws RESInitializationException {
        ImmutableMap.Builder<String, String> optionsBuilder =
                ImmutableMap.builder();
        List<Map.Entry<String, String>> featureFunctionOptions = Lists.newArrayList(model.getFeatureFunctionOptions().entrySet());
        // Feature options are sorted by name so that feature functions are added to the scorer in
        // a fixed order; overlap with configured names throws, as for the other option kinds.
        Collections.sort(featureFunctionOptions, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1,
                               Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }

        });
        for (Map.Entry<String, String> e : featureFunctionOptions) {
            String key = e.getKey();
            if (options.containsKey(key)) {
                throw new RESInitializationException("model options cannot overlap specified configuration options: " + key);
            }
            optionsBuilder.put(e);
        }
        optionsBuilder.putAll(options);
        return optionsBuilder.build();
    }

    /**
     * A cached model is reused and only a new scorer builder is made around it. Otherwise an
     * exampleFile location creates a fresh model from option copies without exampleFile and
     * tacKBFilter, and a modelFile location is loaded first as a classpath resource relative to
     * DefaultConfigurations, then as a file path.
     */
    private ScorerBuilder configureModel(
            ImmutableMap<ClustererOption, String> clustererOptions,
            ImmutableMap<FilterOption, Integer> filterOptions,
            ImmutableMap<String, String> featureFunctionOptions,
            ClustererOption locationOption,
            File configDir) throws RESInitializationException, IOException {
        String modelLocation = clustererOptions.get(locationOption);
        DecisionModel model = models.get(modelLocation);
        if (model == null) {
            if (locationOption == ClustererOption.exampleFile) {
                Map<ClustererOption, String> copyClusterOptions = Maps
                        .newHashMap(clustererOptions);
                copyClusterOptions.remove(ClustererOption.exampleFile);
                Map<FilterOption, Integer> copyFilterOptions = Maps
                        .newHashMap(filterOptions);
                if (copyFilterOptions.containsKey(FilterOption.tacKBFilter)) {
                    copyFilterOptions.remove(FilterOption.tacKBFilter);
                }
                model = createNewModel(ImmutableMap.copyOf(copyClusterOptions),
                    ImmutableMap.copyOf(copyFilterOptions),
                    featureFunctionOptions, configDir);
            } else {
                try (InputStream istream =
                            DefaultConfigurations.class.getResourceAsStream(modelLocation)) {
                    if (istream != null) {
                        LOG.info("loading model from resource: " + modelLocation);
                        model = DecisionModel.load(istream);
                    } else {
                        LOG.info("loading model from file: " + modelLocation);
                        model = DecisionModel.load(modelLocation);
                    }
                } catch (ClassNotFoundException e) {
                    // Loading a model can raise ClassNotFoundException; it is reported as an
                    // initialization failure.
                    throw new RESInitializationException(e);
                }
            }
            // Cached under its location string so that other configurations naming it share the
            // instance and shutdown can save it there.
            models.put(modelLocation, model);
        }
        return new ModelScorer.Builder(model, trace);
    }

    private DecisionModel createNewModel(
            ImmutableMap<ClustererOption, String> clustererOptions,
            ImmutableMap<FilterOption, Integer> filterOptions,
            ImmutableMap<String, String> featureFunctionOptions,
            File configDir) throws RESInitializationException {
        // Example generation needs both a truth file and truth-only processing; either missing
        // fails initialization.
        if (getGroundTruth() == null) {
            throw new RESInitializationException("Specified exampleFile but no truth file. Truth file required for generating examples.");
        }
        if (!isProcessOnlyTruthIndocs()) {
            throw new RESInitializationException("Specified exampleFile but did not use onlyTruth. Examples can only be generated in onlyTruth mode.");
        }
        String path = clustererOptions.get(ClustererOption.featureBinsFile);
        FeatureBins featureBins = null;
        try {
            // A featureBinsFile path is resolved against the configuration directory; without one,
            // default bins are used.
            if (path != null) {
                featureBins = new FeatureBins(new File(configDir, path));
            } else {
                featureBins = new FeatureBins();
            }
        } catch (IOException e) {
            throw new RESInitializationException(e);
        }
        return new DecisionModel(clustererOptions, filterOptions, featureFunctionOptions, featureBins);
    }

    /**
     * A numeric value adds the feature with that weight unless it is zero, in which case the
     * feature is left out entirely. A non-numeric value, such as a prefix mode name, adds the
     * feature with no explicit weight. Any other runtime failure, such as an unknown feature name,
     * fails initialization. For example, "0.5" adds it weighted 0.5, "0" skips it and "LANG" adds
     * it unweighted.
     */
    private void addFeatureAndSetWeight(
            ScorerBuilder scorerBuilder,
            FeatureFunctionFactory fff,
            String name,
            String value) throws RESInitializationException {
        try {
            double weight = Double.valueOf(value);
            if (weight != 0) {
                scorerBuilder.add(fff.newFeatureFunction(name));
                scorerBuilder.setWeight(name, weight);
            }
        } catch (NumberFormatException e) {
            // This catch must come before the RuntimeException catch below, because
            // NumberFormatException is a RuntimeException and would otherwise be reported as a
            // configuration failure.
            scorerBuilder.add(fff.newFeatureFunction(name));
        } catch (RuntimeException e) {
            throw new RESInitializationException(
                    String.format("Could not configure '%s' with value '%s'", name, value), e);
        }

    }

    /**
     * Builds the indoc field factory from the optional truth file and the window sizes, and gives
     * it the entity searcher from a freshly acquired set of searchers.
     */
    private DocumentHandler configureDocumentHandler() throws IOException {
        IndocFieldInitFactory fif = new IndocFieldInitFactory();
        if (getGroundTruth() != null) {
            fif.loadTruth(getGroundTruth());
        }
        fif.setIncludeSelf(includeSelf);
        fif.setCrossSentence(crossSentence);
        fif.setLeftTermWindowSize(leftTermContext);
        fif.setRightTermWindowSize(rightTermContext);
        fif.setLeftLocalTermWindowSize(leftLocalTermContext);
        fif.setRightLocalTermWindowSize(rightLocalTermContext);
        fif.setLeftEntityWindowSize(leftEntityContext);
        fif.setRightEntityWindowSize(rightEntityContext);

        RESSearcherManager.Searchers searchers = luceneManager.getSearcherManager().acquire();
        IndexSearcher searcher = searchers.getEntitySearcher();
        fif.setSearcher(searcher);
        return new DocumentHandler(allEntityTypes, fif, processOnlyTruthIndocs);
    }

    private ForkJoinPool newForkJoinPool() {
        // ForkJoinPool rejects a parallelism of zero or less with IllegalArgumentException, so a
        // bad Builder value fails construction here.
        return new ForkJoinPool(parallelism);
    }

    /**
     * Shutdown order matters. The executor is drained first so that no document or clusterer task
     * is still using Lucene when the LuceneManager is closed. Counters are written only after
     * that, so they include every finished task. Models that were learning are saved last, to the
     * location they were loaded from or created for; a model that cannot be saved fails the call
     * with an IOException once the rest is shut down. A second call returns at once.
     */
    public void shutdown() throws IOException, InterruptedException {
        if (shutdownCalled) {
            return;
        }
        LOG.info("shutting down RESService");
        executorService.shutdown();
        // Waits in 10-second steps with no overall limit, logging each time a step expires.
        while (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
            LOG.info("Awaiting termination of executor service");
        }
        luceneManager.shutdown();

        // Persist counters
        if (getIndexRootDirectory() != null) {
            if (!AtomicIntegerDataStore.serialize(datastore,
                    new File(getIndexRootDirectory(), RES_METADATA_JSON))) {
                LOG.warn("Could not serialize counter datastore.");
            }
        }

        RNTWrapper.close();

        IOException saveError = null;
        for (String modelFile : models.keySet()) {
            DecisionModel model = models.get(modelFile);
            if (model.isLearning()) {
                try {
                    model.save(modelFile);
                } catch (Exception e) {
                    LOG.error("Error saving examples to model", e);
                    // Only the last failure becomes the thrown exception's cause; earlier ones are
                    // logged only.
                    saveError = new IOException("Error saving examples to model " + modelFile, e);
                }
            }
        }

        RESRNISearcher.shutdown();
        shutdownCalled = true;
        if (saveError != null) {
            throw saveError;
        }
    }

    /**
     * The document task is submitted first so that each cluster task can be given its future; the
     * call returns at once and the results come through the RESFuture.
     */
    public Future<RESOutput> submit(Callable<DocumentBatch> documentCallable)
            throws IOException, ExecutionException, InterruptedException {
        Collection<Future<?>> clustererFutures = Lists.newArrayList();
        Future<DocumentBatch> documentTask = executorService.submit(documentCallable);
        for (ClusteringAlgorithm clusterer : clusteringAlgorithms) {
            ClusterRunnable action = new ClusterRunnable(clusterer, documentTask);
            clustererFutures.add(executorService.submit(action));
        }
        return new RESFuture(documentTask, clustererFutures);
    }

    /**
     * With updateIndex false the document is linked against the index without being added to it.
     */
    public Future<RESOutput> submit(
            RESDocument resDocument,
            boolean updateIndex) throws IOException, ExecutionException, InterruptedException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("docId: " + resDocument.getDocId());
        }
        return submit(new DocumentBatchCallable(resDocument, docHandler, updateIndex));
    }

    /**
     * Submit a document to be processed by RES in a background thread and add Indoc to RES index.
     *
     * @param resDocument A document to be processed for linking to entries in RES.
     * @return a Future for retrieval of result when processing completes
     */
    public Future<RESOutput> submit(RESDocument resDocument)
            throws IOException, ExecutionException, InterruptedException {
        // Always updates the index, whatever readOnlyLinking is set to.
        return submit(new DocumentBatchCallable(resDocument, docHandler, true));
    }

    public Future<RESOutput> submit(List<Indoc> indocs, boolean updateIndex)
            throws IOException, ExecutionException, InterruptedException {
        // Takes the batch's document id from the DOC_ID field of the first indoc.
        return submit(new DocumentBatchCallable(indocs.isEmpty() ? "" : indocs.get(0).get(LuceneIndocField.DOC_ID), indocs, updateIndex));
    }

    @Override
    public AnnotatedText annotate(CharSequence input) {
        throw new UnsupportedOperationException("RES does not support annotate from CharSequence");
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        // The document id comes from the first value of the doc-id metadata key.
        List<String> values = input.getDocumentMetadata().get(EntityResolver.DOC_ID_KEY);
        String docId;
        AnnotatedText.Builder builder = new AnnotatedText.Builder(input);
        if (values != null && !values.isEmpty()) {
            docId = values.get(0);
        } else {
            // we need to synthesize a value to use for the doc id. But we need to propagate it into the
            // result so that the caller can have a reliable way of matching up outputs to input docs. So arrange
            // to insert into it.
            docId = "res-document-" + UUID.randomUUID().toString();
            builder.documentMetadata(EntityResolver.DOC_ID_KEY, docId);
        }
        Date date = null;
        // The process date is optional; a value DateUtils cannot parse is rejected with the
        // document id in the message.
        values = input.getDocumentMetadata().get(EntityResolver.PROCESS_DATE_KEY);
        if (values != null && !values.isEmpty()) {
            String dateString = values.get(0);
            try {
                date = DateUtils.parse(dateString);
            } catch (ParseException e) {
                String msg = String.format("Invalid date format for docid '%s'.", docId);
                throw new IllegalArgumentException(msg, e);
            }
        }

        RESInputDocument resInputDocument = new RESInputDocument(docId, input);
        resInputDocument.setProcessDate(date);

        RESDocument resDocument = RESDocument.create(resInputDocument);
        RESOutput resOutput = null;
        // readOnlyLinking turns index updates off for annotate only.
        boolean updateIndex = !readOnlyLinking;
        try {
            // Blocks the calling thread until the document and all cluster tasks finish; an
            // ExecutionException is unwrapped so that the task's own failure is reported.
            resOutput = submit(resDocument, updateIndex).get();
        } catch (InterruptedException | IOException e) {
            throw new RosetteRuntimeException(e);
        } catch (ExecutionException e) {
            throw new RosetteRuntimeException(e.getCause());
        }

        // Each result becomes a data-model ResolvedEntity with the mention offsets, entity id,
        // chain id and confidence, added on top of a copy of the input.
        ListAttribute.Builder<ResolvedEntity> reListBuilder = new ListAttribute.Builder<>(ResolvedEntity.class);
        for (com.dorrolia.rosette.res.ResolvedEntity r : resOutput.getResults()) {
            ResolvedEntity.Builder reBuilder = new ResolvedEntity.Builder(r.getMentionSpan().getStart(), r.getMentionSpan().getEnd(), r.getEntityId());
            reBuilder.coreferenceChainId(r.getChainId());
            reBuilder.confidence(r.getConfidence());
            reListBuilder.add(reBuilder.build());
        }

        return builder.resolvedEntities(reListBuilder.build()).build();
    }

    public File getIndexRootDirectory() {
        return indexRootDirectory;
    }

    public boolean isAppendMode() {
        return appendMode;
    }

    public int getParallelism() {
        return parallelism;
    }

    public boolean isReadOnlyLinking() {
        return readOnlyLinking;
    }

    File getGroundTruth() {
        return groundTruth;
    }

    boolean isProcessOnlyTruthIndocs() {
        return processOnlyTruthIndocs;
    }

    public boolean isPersistAll() {
        return persistAll;
    }

    /**
     * Lists the non-seed indocs of an entity as the span of their longest mention; offsets are
     * stored as strings in the index and parsed back here.
     */
    public List<MentionSpan> findMentions(String entityId) {
        List<MentionSpan> results = Lists.newArrayList();
        for (Indoc indoc : clusterManager.findIndocs(entityId)) {
            if (indoc.isSeed()) {
                // ignore seeds
                continue;
            }
            String docid = indoc.get(LuceneIndocField.DOC_ID);
            String start = indoc.get(LuceneIndocField.LONGEST_MENTION_START);
            String end = indoc.get(LuceneIndocField.LONGEST_MENTION_END);
            String surfaceForm = indoc.get(LuceneIndocField.LONGEST_MENTION);
            results.add(new MentionSpan(docid, Integer.valueOf(start), Integer.valueOf(end), surfaceForm));
        }
        return results;
    }

    public List<String> findEntities(String surfaceForm) {
        // Keeps the cluster manager's order and maps each cluster to its id.
        ImmutableList<Cluster> clusters = clusterManager.findEntities(surfaceForm);
        List<String> result = Lists.newArrayList();
        for (Cluster c : clusters) {
            result.add(c.getId());
        }
        return result;
    }

    /**
     * Runs a name-match query for the surface form, typed for the name matcher, against indocs
     * only; the returned cluster ids are deduplicated in a HashSet, so their order is not defined.
     */
    public List<String> fuzzyMatchEntities(String surfaceForm, String entityType, double threshold) {
        RNIWrapper rni =
                new RNIWrapper(50, 1000, 100, 0, threshold);
        Name name = RESRNIHelper.buildName(
                NameBuilder.data(surfaceForm).entityType(EntityUtils.parseEntityTypeForRNI(entityType)));
        NameIndexQuery nameQuery = rni.buildNameQuery(name);

        RESSearcherManager.Searchers searchers = null;
        Set<String> results = Sets.newHashSet();
        BooleanQuery bq = new BooleanQuery();
        // Lucene matches nothing for a query made only of MUST_NOT clauses, so the match-all MUST
        // clause is needed to select every document that is not a seed.
        bq.add(new TermQuery(new Term(LuceneIndocField.IS_SEED.getFieldName(), "true")), BooleanClause.Occur.MUST_NOT);
        bq.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        QueryWrapperFilter filter = new QueryWrapperFilter(bq);
        try {
            searchers = luceneManager.getSearcherManager().acquire();
            for (Cluster c : rni.runRNIResultsAsClusters(nameQuery, filter, searchers)) {
                results.add(c.getId());
            }
        } catch (IOException e) {
            // A search failure is logged and the ids collected so far are returned, possibly none.
            LOG.warn("Error getting clusters for fuzzy query", e);
        } finally {
            try {
                luceneManager.getSearcherManager().release(searchers);
            } catch (IOException e) {
                LOG.warn("Error releasing searcher", e);
            }
        }
        return Lists.newArrayList(results);
    }

    public List<String> fuzzyMatchEntities(String surfaceForm, double threshold) {
        // The entity type defaults to PERSON.
        return fuzzyMatchEntities(surfaceForm, "PERSON", threshold);
    }

    public List<String> fuzzyMatchEntities(String surfaceForm) {
        // The threshold defaults to 0.8.
        return fuzzyMatchEntities(surfaceForm, 0.8);
    }

    public String deriveEntityType(String entityId) throws UnknownEntityException {
        // Both deriveEntityType and the label methods check that the cluster exists first and
        // report an unknown id as UnknownEntityException.
        Cluster c = clusterManager.getCluster(entityId);
        if (c == null) {
            throw new UnknownEntityException(String.format(
                    "%s is not present in the system.", entityId));
        }
        return c.getEntityType();
    }

    /**
     * Delegates to the cluster manager under the given knowledge-base id.
     */
    public void specifyEntity(String kbId, EntitySpec entitySpec) throws UnknownSeededIndexIdentifierException {
        clusterManager.newCluster(kbId, entitySpec);
    }

    public void seed(String kbId, String entityId, RESDocument resDoc, MentionSpan mentionSpan, boolean checkForCluster)
            throws UnknownEntityException, UnknownSeededIndexIdentifierException {
        // An indoc whose extraction reported an error is dropped without notice; otherwise it is
        // added to the entity's cluster, and commitSeeds later calls maybeRefresh on the searcher
        // manager.
        Indoc indoc = docHandler.extractIndoc(resDoc, mentionSpan);
        if (indoc.getError() == null) {
            clusterManager.updateCluster(kbId, entityId, indoc, checkForCluster);
        }
    }

    public void commitSeeds() {
        try {
            // A refresh failure is thrown as a runtime exception here, unlike in limitStateSize,
            // which only logs it.
            luceneManager.getSearcherManager().maybeRefresh();
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Each mention maps to a synchronized set, because the same set is shared with the override
     * filters. An override without a language is stored with LanguageCode.UNKNOWN. Adding and
     * removing overrides are synchronized with each other, so neither loses the other's change.
     */
    public synchronized void addOverride(String mention, String entityId, LanguageCode langCode) {
        if (indocOverrides.containsKey(mention)) {
            indocOverrides.get(mention).add(new OverrideFilter.IndocOverride(entityId, langCode));
        } else {
            Set<OverrideFilter.IndocOverride> overrides = Collections.synchronizedSet(new HashSet<OverrideFilter.IndocOverride>());
            overrides.add(new OverrideFilter.IndocOverride(entityId, langCode));
            indocOverrides.put(mention, overrides);
        }
    }

    public void addOverride(String mention, String entityId) {
        addOverride(mention, entityId, LanguageCode.UNKNOWN);
    }

    /**
     * With LanguageCode.UNKNOWN every override of the entity id is removed, whatever its language;
     * with a specific language only the first match of that language is removed. For example,
     * overrides {(E1, SPA), (E1, ENG)}: removing E1 with UNKNOWN clears both, while removing E1
     * with SPA leaves (E1, ENG).
     */
    public synchronized void removeOverride(String mention, String entityId, LanguageCode langCode) {
        if (indocOverrides.containsKey(mention)) {
            Set<OverrideFilter.IndocOverride> overrides = indocOverrides.get(mention);
            // Iterating a synchronized set needs an explicit lock on the set, because the override
            // filters may read it at the same time.
            synchronized (overrides) {
                Iterator<OverrideFilter.IndocOverride> itr = overrides.iterator();
                while (itr.hasNext()) {
                    OverrideFilter.IndocOverride override = itr.next();
                    if ((langCode != LanguageCode.UNKNOWN && langCode != override.getLangCode())
                            || !entityId.equals(override.getEntityId())) {
                        continue;
                    }
                    itr.remove();
                    if (langCode != LanguageCode.UNKNOWN) {
                        break;
                    }
                }
            }
            // An empty set is dropped so that a mention with no overrides has no entry in the map.
            if (overrides.isEmpty()) {
                indocOverrides.remove(mention);
            }
        }
    }

    public void removeOverride(String mention, String entityId) {
        removeOverride(mention, entityId, LanguageCode.UNKNOWN);
    }

    /**
     * Drops the mention's whole override set at once, whatever the language.
     */
    public void removeOverrides(String mention) {
        if (indocOverrides.containsKey(mention)) {
            indocOverrides.remove(mention);
        }
    }

    /**
     * The label is the derived mention text, a hash sign and the entity id, for example
     * "Paris#E1". A searcher failure is logged and gives null instead of an exception.
     */
    public String deriveLabel(String entityId, LanguageCode languageCode)
            throws UnknownEntityException, InsufficientDataException {
        Cluster c = clusterManager.getCluster(entityId);
        if (c == null) {
            throw new UnknownEntityException(String.format(
                    "%s is not present in the system.", entityId));
        }
        RESSearcherManager.Searchers searchers = null;
        try {
            searchers = luceneManager.getSearcherManager().acquire();
            String mention = Clustering.deriveLabel(entityId, languageCode, searchers.getIndocSearcher());
            return String.format("%s#%s", mention, entityId);
        } catch (IOException e) {
            LOG.warn("Error acquiring searcher", e);
        } finally {
            try {
                luceneManager.getSearcherManager().release(searchers);
            } catch (IOException e) {
                LOG.warn("Error releasing searcher", e);
            }
        }
        return null;
    }

    public String deriveLabel(String entityId)
            throws UnknownEntityException, InsufficientDataException {
        return deriveLabel(entityId, LanguageCode.UNKNOWN);
    }

    /**
     * Returns one label per language in the same mention#entityId form; a searcher failure is
     * logged and gives null.
     */
    public Map<LanguageCode, String> deriveAllLabels(String entityId)
            throws UnknownEntityException, InsufficientDataException {
        Cluster c = clusterManager.getCluster(entityId);
        if (c == null) {
            throw new UnknownEntityException(String.format(
                    "%s is not present in the system.", entityId));
        }
        RESSearcherManager.Searchers searchers = null;
        try {
            searchers = luceneManager.getSearcherManager().acquire();
            Map<LanguageCode, String> labels = Maps.newHashMap();
            Map<LanguageCode, String> m = Clustering.deriveAllLabels(entityId, searchers.getIndocSearcher());
            for (LanguageCode langCode : m.keySet()) {
                labels.put(langCode, String.format("%s#%s", m.get(langCode), entityId));
            }
            return labels;
        } catch (IOException e) {
            LOG.warn("Error acquiring searcher", e);
        } finally {
            try {
                luceneManager.getSearcherManager().release(searchers);
            } catch (IOException e) {
                LOG.warn("Error releasing searcher", e);
            }
        }
        return null;
    }

    /**
     * Refreshes the searchers first, as limitStateSize(int) does, so that the count matches what
     * is deleted.
     */
    public int limitStateSize(Date date) {
        try {
            luceneManager.getSearcherManager().maybeRefresh();
        } catch (IOException e) {
            // A refresh failure is only logged; pruning still goes ahead.
            LOG.warn("Error refreshing searcher manager", e);
        }
        return clusterManager.limitStateSize(date);
    }

    /**
     * The cutoff is documentDate minus limitDays days, keeping the time of day; the log prints
     * Calendar's zero-based month plus one.
     */
    public void limitState(Date documentDate, int limitDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(documentDate);
        // subtract
        cal.add(Calendar.DAY_OF_YEAR, -limitDays);
        long begin = System.currentTimeMillis();
        int n = limitStateSize(cal.getTime());
        LOG.info(String.format("limiting state: %d indocs before %04d-%02d-%02d have been deleted (%d ms)",
                n, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                System.currentTimeMillis() - begin));
    }

    /**
     * Same refresh-then-prune sequence as the Date overload, with n passed straight to the cluster
     * manager.
     */
    public int limitStateSize(int n) {
        try {
            luceneManager.getSearcherManager().maybeRefresh();
        } catch (IOException e) {
            LOG.warn("Error refreshing searcher manager", e);
        }
        return clusterManager.limitStateSize(n);
    }

    /**
     * Exposes the shared cluster manager used by every algorithm.
     */
    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    /**
     * Delegates to each clustering algorithm in configuration order.
     */
    public void releaseAndRefreshSearchers() {
        for (ClusteringAlgorithm algorithm : clusteringAlgorithms) {
            algorithm.releaseAndRefreshSearchers();
        }
    }
}
