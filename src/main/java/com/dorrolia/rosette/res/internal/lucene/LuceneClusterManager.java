/*
 * Stores and looks up entity clusters and the in-document mentions ("indocs") assigned to them,
 * backed by Lucene indexes reached through a LuceneManager. A new cluster gets an id from a
 * per-entity-type counter, and a cluster document is written to the main index. Each merged indoc
 * is then tagged with its crossdoc id, evidence flags, a running indoc counter and a day-rounded
 * date before it is written. Lookups acquire a searcher pair, search the indoc or entity index,
 * and release the pair in a finally block. Seeded entities and their indocs go to a
 * per-knowledge-base seeded index writer, and limitStateSize forgets old non-seed evidence by
 * deleting, or re-adding as non-evidence, the indocs matched by a date or counter range.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.AliasMeta;
import com.dorrolia.rosette.res.AliasSource;
import com.dorrolia.rosette.res.EntitySpec;
import com.dorrolia.rosette.res.UnknownEntityException;
import com.dorrolia.rosette.res.UnknownSeededIndexIdentifierException;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterManager;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.utils.AtomicIntegerDataStore;
import com.dorrolia.rosette.res.internal.utils.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides cluster manager capabilities for the Lucene model.
 */
public class LuceneClusterManager implements ClusterManager {
    /**
     * Shared by the static initializers below, which log a threshold only when it differs from its
     * default.
     */
    static final Logger LOG = LoggerFactory.getLogger(LuceneClusterManager.class);

    /**
     * Evidence-count threshold below which a merged indoc is always evidence and is also flagged
     * as initial evidence; read once at class load from res.cluster.minEvidenceSize, default 0. A
     * non-numeric property value makes Integer.parseInt throw during class initialization.
     */
    static int minEvidenceSize;

    static {
        minEvidenceSize = Integer.parseInt(System.getProperty("res.cluster.minEvidenceSize", "0"));
        if (minEvidenceSize != 0) {
            LOG.info("minEvidenceSize: {}", minEvidenceSize);
        }
    }

    /**
     * Per-language evidence count at or above which merged indocs stop being evidence; 0 means
     * every merged indoc is evidence. Read once at class load from res.cluster.maxEvidenceSize,
     * default 10.
     */
    static int maxEvidenceSize;

    static {
        maxEvidenceSize = Integer.parseInt(System.getProperty("res.cluster.maxEvidenceSize", "10"));
        if (maxEvidenceSize != 10) {
            LOG.info("maxEvidenceSize: {}", maxEvidenceSize);
        }
    }

    private static final String CROSSDOC_ID_FIELD = LuceneIndocField.CROSSDOC_ID.getFieldName();
    /**
     * Cluster ids are "<count>-<entityType>"; getMaxClusterId parses this same shape back, for
     * example "3-PERSON" yields 3.
     */
    private static final String CLUSTERID_FORMAT = "%d-%s";
    /**
     * Only these stored fields are loaded for the indocs returned by findIndocs, so other fields
     * are absent from those LuceneIndoc objects.
     */
    private static final HashSet<String> INDOC_FIELDS_TO_LOAD = Sets.newHashSet(LuceneIndocField.LONGEST_MENTION.getFieldName(),
                                                                                LuceneIndocField.LONGEST_MENTION_START.getFieldName(),
                                                                                LuceneIndocField.LONGEST_MENTION_END.getFieldName(),
                                                                                LuceneIndocField.DOC_ID.getFieldName(),
                                                                                LuceneIndocField.ENTITY_TYPE.getFieldName(),
                                                                                LuceneIndocField.IS_SEED.getFieldName());

    private final LuceneManager manager;
    /**
     * When false, merged indocs that are not evidence are never written, and forgotten evidence is
     * deleted rather than re-added as non-evidence.
     */
    private final boolean persistAll;

    /**
     * Key of the global indoc counter; per-entity-type cluster counters live in the same store,
     * keyed by the entity type string.
     */
    private static final String INDOC_COUNTER_KEY = "indoc-counter";
    // thread-safe: key is added once and only once, atomic integers are thread-safe
    private final AtomicIntegerDataStore counters;

    /**
     * Create the cluster manager backed by the given {@link LuceneManager}. The provided AtomicIntegerDataStore holds
     * the counters used for cluster ids and indoc numbering.
     *
     * @param manager Manager for lucene state
     * @param persistAll Should this cluster manager keep all documents, indocs, or just evidence docs?
     * @param dataStore Secondary storage
     */
    public LuceneClusterManager(
            final LuceneManager manager,
            final boolean persistAll,
            final AtomicIntegerDataStore dataStore) {
        this.manager = manager;
        this.persistAll = persistAll;
        counters = dataStore;
        // Creates the indoc counter up front, because updateCluster and limitStateSize call
        // counters.get on this key rather than getOrInsert.
        counters.getOrInsert(INDOC_COUNTER_KEY);
    }

    /**
     * Create the cluster manager backed by the given {@link LuceneManager}.
     *
     * @param manager Manager for lucene state
     * @param persistAll Should this cluster manager keep all documents, indocs, or just evidence docs?
     */
    public LuceneClusterManager(
            final LuceneManager manager,
            final boolean persistAll) {
        // A fresh store starts every counter from scratch, so cluster ids restart at 1 for each
        // entity type unless the caller supplies a populated store.
        this(manager, persistAll, new AtomicIntegerDataStore());
    }

    /**
     * Create a cluster manager backed by the given {@link LuceneManager}.
     *
     * @param manager Manager for persistence state
     */
    public LuceneClusterManager(final LuceneManager manager) {
        // Defaults to keeping every merged indoc, evidence or not.
        this(manager, true);
    }

    @Override
    public ImmutableList<Indoc> findIndocs(final String entityId) {
        RESSearcherManager.Searchers searchers = null;
        // Exact term match on the crossdoc id field, which updateCluster sets to the owning
        // cluster's id.
        final Query query = new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(), entityId));
        final UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
        final ImmutableList.Builder<Indoc> builder = ImmutableList.builder();

        // On an IOException the failure is only logged, and the indocs collected so far, possibly
        // none, are returned.
        try {
            searchers = manager.getSearcherManager().acquire();
            IndexSearcher searcher = searchers.getIndocSearcher();
            searcher.search(query, collector);
            // Converts Lucene doc ids to Documents holding only INDOC_FIELDS_TO_LOAD, using the
            // same reader the search ran against.
            Function<Integer, Document> converter = LuceneHelpers.newIdToDocumentTransformer(searcher.getIndexReader(), INDOC_FIELDS_TO_LOAD);
            for (Integer docId: collector.getDocumentIds()) {
                builder.add(new LuceneIndoc(converter.apply(docId)));
            }
        } catch (IOException e) {
            LOG.warn("Error getting indocs for cluster", e);
        } finally {
            try {
                // Runs even when acquire failed, in which case it is passed the null searchers
                // value.
                manager.getSearcherManager().release(searchers);
            } catch (IOException e) {
                LOG.warn("Error releasing searcher", e);
            }
            searchers = null;
        }

        return builder.build();
    }

    @Override
    public ImmutableList<Cluster> findEntities(final String longestMention) {
        RESSearcherManager.Searchers searchers = null;
        final ImmutableList.Builder<Cluster> builder = ImmutableList.builder();

        try {
            searchers = manager.getSearcherManager().acquire();
            final BooleanQuery query = new BooleanQuery();
            final TermQuery lmq = new TermQuery(new Term(LuceneIndocField.LONGEST_MENTION.getFieldName(), longestMention));
            // The mention must match the indexed term exactly; no analysis is applied to the query
            // string here.
            query.add(lmq, BooleanClause.Occur.MUST);
            final TermQuery seedq = new TermQuery(new Term(LuceneIndocField.IS_SEED.getFieldName(), "true"));
            // Excludes seeded indocs, which the public updateCluster marks with IS_SEED "true", so
            // only clusters reached through ordinary merged indocs are returned.
            query.add(seedq, BooleanClause.Occur.MUST_NOT);
            final UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
            searchers.getIndocSearcher().search(query, collector);

            // Each indoc's crossdoc id becomes a cluster; clusters compare equal by id alone,
            // which is what lets the hash set below collapse duplicates.
            final Iterable<Cluster> results = LuceneHelpers.convertIndocsToClusters(collector.getDocumentIds(), searchers);
            // Several indocs may map to the same cluster; keep each cluster once.
            builder.addAll(Sets.newHashSet(results));
        } catch (IOException e) {
            LOG.warn("Error getting clusters for exact query", e);
        } finally {
            try {
                manager.getSearcherManager().release(searchers);
            } catch (IOException e) {
                LOG.warn("Error releasing searcher", e);
            }
            searchers = null;
        }

        return builder.build();
    }

    /**
     * Returns null when no cluster document has this id or when the search fails with an
     * IOException.
     */
    @Override
    public Cluster getCluster(final String clusterId) {
        RESSearcherManager.Searchers searchers = null;
        try {
            searchers = manager.getSearcherManager().acquire();
            final IndexSearcher searcher = searchers.getEntitySearcher();
            // Cluster documents live in the entity index, keyed by CLUSTER_ID as written by
            // addClusterToIndex or the seeded newCluster.
            final TermQuery tq = new TermQuery(new Term(LuceneClusterField.CLUSTER_ID.getFieldName(), clusterId));
            final UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
            searcher.search(tq, collector);

            // The id and type are read here, and the rest of the cluster document is loaded
            // before the searchers are released below.
            if (collector.getDocumentIds().size() > 0) {
                // Only the first matching document is used if more than one carries the id.
                final Document d = searcher.doc(collector.getDocumentIds().get(0),
                                                Sets.newHashSet(LuceneClusterField.CLUSTER_ID.getFieldName(), LuceneClusterField.ENTITY_TYPE.getFieldName()));
                // deserializeCluster always builds a LazyLuceneCluster, so this cast holds.
                final LazyLuceneCluster cluster = (LazyLuceneCluster) deserializeCluster(d, searchers);
                // Loading eagerly here means the returned cluster's alias, truth and preseeded
                // data need no further searches against the searchers released below.
                cluster.populateFields();
                return cluster;
            }
        } catch (IOException e) {
            LOG.warn("Error getting clusters for exact query", e);
        } finally {
            try {
                manager.getSearcherManager().release(searchers);
            } catch (IOException e) {
                LOG.warn("Error releasing searcher", e);
            }
            searchers = null;
        }

        return null;
    }

    @Override
    public Cluster merge(final Indoc indoc, final Cluster cluster) {
        try {
            // The private updateCluster writes the indoc under this cluster's id and returns the
            // same cluster object; its IOException is rethrown unchecked.
            return updateCluster(indoc, cluster);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Failed to merge indoc into cluster", e);
        }
    }

    @Override
    public Cluster newCluster(final Indoc indoc, final String clusterId) {
        // The indoc's entity type selects both the counter used for a generated id and the type
        // stored on the cluster document.
        final String entityType = indoc.get(LuceneIndocField.ENTITY_TYPE);
        // If we're creating a new cluster, we need to get the next counter value for this entity type.
        String id = clusterId;
        if (id == null) {
            // Counters are per entity type and start at 0; for example, the third PERSON cluster
            // created through this store gets count 3 and id "3-PERSON".
            final AtomicInteger counter = this.counters.getOrInsert(entityType);
            int count = counter.incrementAndGet();
            id = String.format(CLUSTERID_FORMAT, count, entityType);
        }

        final String truthCluster = indoc.get(LuceneIndocField.TRUTH_CLUSTER);
        // An immutable cluster reports zero sizes, so the first indoc sees an evidence count of 0
        // and, with the default maximum of 10, is written as evidence.
        final Cluster cluster = new ImmutableLuceneCluster(id, entityType, truthCluster);

        try {
            // The cluster document is written before the first indoc so that a lookup by the
            // indoc's crossdoc id can find the cluster once the searchers refresh.
            addClusterToIndex(cluster);
            updateCluster(indoc, cluster);
            return cluster;
        } catch (IOException e) {
            throw new RosetteRuntimeException("Failed to create a new cluster", e);
        }
    }

    @Override
    public Cluster newCluster(final Indoc indoc) {
        // A null id makes the two-argument overload generate one from the entity-type counter.
        return newCluster(indoc, null);
    }

    /**
     * Builds a preseeded cluster document for an externally specified entity and writes it to the
     * seeded index of the given knowledge base.
     */
    @Override
    public void newCluster(final String kbId, final EntitySpec entitySpec) throws UnknownSeededIndexIdentifierException {
        final Document doc = new Document();
        LuceneHelpers.addClusterField(doc, LuceneClusterField.CLUSTER_ID, entitySpec.getEntityId());
        LuceneHelpers.addClusterField(doc, LuceneClusterField.ENTITY_TYPE, entitySpec.getEntityType());

        // Metadata context is stored only when it has non-blank text; blank or null values leave
        // the field out.
        if (entitySpec.getMetadataContext() != null && !entitySpec.getMetadataContext().trim().isEmpty()) {
            LuceneHelpers.addClusterField(doc, LuceneClusterField.METADATA_CONTEXT, entitySpec.getMetadataContext());
        }
        LuceneHelpers.addClusterField(doc, LuceneClusterField.PRESEEDED, "true");
        // A seeded entity is its own truth cluster, so the truth field equals the entity id.
        LuceneHelpers.addClusterField(doc, LuceneClusterField.TRUTH_CLUSTER, entitySpec.getEntityId());
        if (entitySpec.getResolvedEntityContext() != null && !entitySpec.getResolvedEntityContext().isEmpty()) {
            for (String resolvedEntityId : entitySpec.getResolvedEntityContext()) {
                LuceneHelpers.addClusterField(doc, LuceneClusterField.RESOLVED_ENTITY_CONTEXT, resolvedEntityId);
            }
        }

        Map<String, Map<AliasSource, AliasMeta>> aliasMap = entitySpec.getAliasData();
        if (aliasMap != null) {
            Map<String, Map<AliasSource, Float>> aliasMapCopy = Maps.newHashMap();
            for (Map.Entry<String, Map<AliasSource, AliasMeta>> entry : aliasMap.entrySet()) {
                String alias = entry.getKey();
                Map<AliasSource, AliasMeta> sourceToMeta = entry.getValue();
                Map<AliasSource, Float> sourceToMetaCopy = Maps.newHashMap();
                for (AliasSource source : sourceToMeta.keySet()) {
                    // Each alias is indexed once per source under the high or low alias field
                    // according to that source's quality, so an alias known from a HIGH and a LOW
                    // source appears in both fields.
                    LuceneClusterField clusterField = sourceToMeta.get(source).getQuality() == AliasMeta.Quality.HIGH
                            ? LuceneClusterField.ALIAS_HIGH : LuceneClusterField.ALIAS_LOW;
                    LuceneHelpers.addClusterField(doc, clusterField, alias);
                    // Only the probability of each source is kept in the copy, so the serialized
                    // metadata maps alias to source to probability.
                    sourceToMetaCopy.put(source, sourceToMeta.get(source).getProbability());
                }
                aliasMapCopy.put(alias, sourceToMetaCopy);
            }
            try {
                if (!aliasMapCopy.isEmpty()) {
                    // This JSON is what LazyLuceneCluster.populateFields reads back as Map<String,
                    // Map<AliasSource, Float>>; nothing is stored when there are no aliases.
                    LuceneHelpers.addClusterField(doc, LuceneClusterField.ALIAS_METADATA, new ObjectMapper().writeValueAsString(aliasMapCopy));
                }
            } catch (JsonProcessingException e) {
                throw new RosetteRuntimeException(e);
            }
        }
        try {
            IndexWriter seededIndexWriter = manager.getSeededIndexWriter(kbId);
            // An unknown knowledge-base id is reported as a checked exception, and no document is
            // written.
            if (seededIndexWriter == null) {
                throw new UnknownSeededIndexIdentifierException(String.format("Seeded index '%s' has not been configured.", kbId));
            }
            // updateDocument replaces any seeded document with the same cluster id, so specifying
            // an entity again overwrites its earlier definition instead of adding a duplicate.
            seededIndexWriter.updateDocument(new Term(LuceneClusterField.CLUSTER_ID.getFieldName(), entitySpec.getEntityId()), doc);
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Adds a seed indoc to a specified entity in the given knowledge base's seeded index; it is
     * never merged through the evidence rules of the private updateCluster.
     */
    @Override
    public void updateCluster(final String kbId, final String entityId,
            final Indoc indoc, final boolean checkForCluster) throws UnknownEntityException, UnknownSeededIndexIdentifierException {
        if (checkForCluster) {
            try {
                // Refreshes first so that an entity specified just before this call is visible to
                // getCluster.
                manager.getSearcherManager().maybeRefresh();
            } catch (IOException e) {
                 throw new RosetteRuntimeException(e);
            }
            Cluster cluster = getCluster(entityId);
            if (cluster == null) {
                throw new UnknownEntityException(String.format("Entity '%s' not found.  Did you call specifyEntity?", entityId));
            }
        }
        // These flags make the indoc full-confidence initial evidence and mark it as a seed;
        // IS_SEED "true" keeps it out of findEntities results and out of forgettableEvidenceQuery,
        // so limitStateSize never removes it.
        indoc.add(LuceneIndocField.CROSSDOC_ID, entityId);
        indoc.add(LuceneIndocField.EVIDENCE, "true");
        indoc.add(LuceneIndocField.IS_SEED, "true");
        indoc.add(LuceneIndocField.TRUTH_CLUSTER, entityId);
        indoc.add(LuceneIndocField.CLUSTER_SIZE, "0");
        indoc.add(LuceneIndocField.CONFIDENCE, "1.0");
        indoc.add(LuceneIndocField.INITIAL_EVIDENCE, "true");

        try {
            // The cast requires the LuceneIndoc implementation; any other Indoc fails here with a
            // ClassCastException.
            final LuceneIndoc luceneIndoc = (LuceneIndoc) indoc;
            // Transient fields are dropped before the document is written so they are not indexed.
            luceneIndoc.purgeTransientFields();
            IndexWriter seededIndexWriter = manager.getSeededIndexWriter(kbId);
            if (seededIndexWriter == null) {
                throw new UnknownSeededIndexIdentifierException(String.format("Seeded index '%s' has not been configured.", kbId));
            }
            seededIndexWriter.addDocument(luceneIndoc.getDocument(), manager.getAnalyzer());
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error adding indoc to the cluster: " + entityId, e);
        }
    }

    /**
     * Tags an indoc with its cluster id, evidence flags, indoc counter, seed flag and date, then
     * writes it to the main index when persistAll is set or the indoc is evidence. The fields must
     * all be added before the document is written, since the write copies the document as it
     * stands.
     */
    private Cluster updateCluster(final Indoc indoc, final Cluster cluster) throws IOException {

        final String clusterId = cluster.getId();

        // Add the crossdoc id, so we can search for it.
        // TODO: Move to LuceneIndoc.setCrossdocId?
        indoc.add(LuceneIndocField.CROSSDOC_ID, clusterId);

        // Add whether or not this indoc can be treated as evidence as a new field.
        // TODO: *normally* the min is less than max, but we could get some weirdness
        // if they're changed so we guard against that here.
        final Term languageTerm = new Term(LuceneIndocField.DOC_LANGUAGE.getFieldName(),
                                           indoc.get(LuceneIndocField.DOC_LANGUAGE));
        // The evidence count is per language: only evidence indocs of this cluster whose
        // DOC_LANGUAGE equals this indoc's language are counted.
        final int evidenceSize = cluster.evidenceSize(languageTerm);
        // With the defaults (min 0, max 10), an indoc is evidence while the cluster has 0 to 9
        // same-language evidence indocs, and the 11th such indoc (count 10) is not. A count below
        // min forces evidence even when max is smaller.
        final boolean evidence =
                evidenceSize < minEvidenceSize ||
                        maxEvidenceSize == 0 ||
                        evidenceSize < maxEvidenceSize;

        // Initial evidence is only possible when minEvidenceSize is positive; with the default of
        // 0 no count is below it, so this is false.
        final boolean initialEvidence = evidenceSize < minEvidenceSize;
        if (evidence) {
            indoc.add(LuceneIndocField.EVIDENCE, "true");
        }

        // Always written, as "true" or "false", because forgettableEvidenceQuery requires the term
        // INITIAL_EVIDENCE:"false" to select a document.
        indoc.add(LuceneIndocField.INITIAL_EVIDENCE, Boolean.toString(initialEvidence));

        // Make sure we have an indoc count - for limiting state.
        indoc.add(LuceneIndocField.INDOC_COUNTER,
                  String.valueOf(this.counters.get(INDOC_COUNTER_KEY).incrementAndGet()));

        // Add whether or not this is a 'seed', IE only for training and not to be
        // returned as candidates for a title query.  We assume that evidence entries
        // don't come from a seed set.
        indoc.add(LuceneIndocField.IS_SEED, "false");

        // Record the date.
        final Date date = indoc.getDate() == null ? new Date() : indoc.getDate();
        // The stored date is the day-rounded millisecond value, matching how beforeDateQuery
        // rounds its bound, so indocs from the cut-off day fall inside the range.
        indoc.add(LuceneIndocField.DATE, String.valueOf(dateToRoundedTime(date)));

        final LuceneIndoc luceneIndoc = (LuceneIndoc) indoc;
        luceneIndoc.purgeTransientFields();
        // Indocs that are neither evidence nor kept under persistAll are dropped here, yet the
        // cluster is still returned as if merged.
        if (persistAll || evidence) {
            try {
                this.manager.getIndexWriter().addDocument(luceneIndoc.getDocument(), this.manager.getAnalyzer());
            } catch (IOException e) {
                throw new RosetteRuntimeException("Error adding indoc to the cluster: " + clusterId, e);
            }
        }

        final String longestMention = indoc.get(LuceneIndocField.LONGEST_MENTION);
        // The trace output is built only when trace logging is on, and it goes to standard error
        // rather than the logger.
        if (LOG.isTraceEnabled()) {
            final String docId = indoc.get(LuceneIndocField.DOC_ID);
            StringBuilder fullTrace = new StringBuilder();
            List<String> lines = Arrays.asList(luceneIndoc.getDocument().getValues(LuceneIndocField.TRACE_INFORMATION.getFieldName()));
            //need to sort the lines - need to treat the json parts as a map so to sort them
            //unfortunately
            for (int i = 0; i < lines.size(); i++) {
                // Each trace line is parsed as JSON and rebuilt through a TreeMap so its keys
                // print in sorted order; then the lines themselves are sorted, giving the same
                // output regardless of insertion order.
                Map<String, String> m = JsonUtils.fromJson(lines.get(i));
                m = new TreeMap<String, String>(m);
                lines.set(i, JsonUtils.toJson(m));
            }
            Collections.sort(lines);
            for (String line : lines) {
                fullTrace.append(line);
                fullTrace.append("\n");
            }
            System.err.printf("updateCluster: %s, %s, %s\n%s\n", clusterId, docId, longestMention, fullTrace.toString());
        }

        return cluster;
    }

    /**
     * Writes the bare cluster document (id, type, and truth id when present) to the main index,
     * where getCluster and populateFields look it up by CLUSTER_ID.
     */
    private void addClusterToIndex(final Cluster cluster) {
        final Document document = new Document();
        LuceneHelpers.addClusterField(document, LuceneClusterField.CLUSTER_ID, cluster.getId());
        LuceneHelpers.addClusterField(document, LuceneClusterField.ENTITY_TYPE, cluster.getEntityType());
        if (cluster.getTruthId() != null) {
            LuceneHelpers.addClusterField(document, LuceneClusterField.TRUTH_CLUSTER, cluster.getTruthId());
        }
        try {
            manager.getIndexWriter().addDocument(document, manager.getAnalyzer());
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error adding cluster to index: " + cluster.getId(), e);
        }
    }

    @Override
    public int limitStateSize(final Date date) {
        // The base query selects only ordinary evidence: non-seed, not initial evidence, and
        // marked evidence.
        final BooleanQuery bq = forgettableEvidenceQuery();
        // Adds the date range clause to the mutable query returned by forgettableEvidenceQuery.
        bq.add(beforeDateQuery(date), BooleanClause.Occur.MUST);
        return forgetDocumentsForQuery(bq);
    }

    @Override
    public int limitStateSize(final int numberOfIndocs) {
        // Assume that we should remove the earlier most indocs.
        int oldestIndoc = this.counters.get(INDOC_COUNTER_KEY).get() - numberOfIndocs;
        final BooleanQuery bq = forgettableEvidenceQuery();
        bq.add(beforeStateSizeQuery(oldestIndoc), BooleanClause.Occur.MUST);
        return forgetDocumentsForQuery(bq);
    }

    /**
     * Returns how many documents matched the query. Under persistAll each match is re-added
     * without its EVIDENCE field before the delete, and the re-added copy no longer matches
     * EVIDENCE:"true", so the delete leaves it in place.
     */
    private int forgetDocumentsForQuery(final BooleanQuery bq) {
        int deletedDocuments;

        RESSearcherManager.Searchers searchers = null;
        try {
            searchers = manager.getSearcherManager().acquire();
            final UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
            IndexSearcher searcher = searchers.getIndocSearcher();
            searcher.search(bq, collector);

            deletedDocuments = collector.getDocumentIds().size();
            if (persistAll) {
                for (int id: collector.getDocumentIds()) {
                    // Loads the full stored document, since it is rebuilt and written back as a
                    // new indoc.
                    Document d = searcher.doc(id);
                    // Drop the evidence field and add the document again as a non-evidence indoc.
                    d.removeField(LuceneIndocField.EVIDENCE.getFieldName());
                    // recreateIndocDocument rebuilds the indexable document from the stored copy
                    // before it is written back.
                    manager.getIndexWriter().addDocument(LuceneHelpers.recreateIndocDocument(d));
                }
            }

            // Remove the documents matching the query, and refresh so that later searches, and
            // the next resolve, no longer see them.
            manager.getIndexWriter().deleteDocuments(bq);
            // A searcher acquired before this refresh still sees the old documents until it is
            // released.
            manager.getSearcherManager().maybeRefresh();
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error searching or writing documents", e);
        } finally {
            // Release is attempted only when acquire succeeded; a release failure is rethrown
            // unchecked, unlike the lookup methods, which only log it.
            if (searchers != null) {
                try {
                    manager.getSearcherManager().release(searchers);
                } catch (IOException e) {
                    throw new RosetteRuntimeException("Error releasing searchers", e);
                }
            }
        }

        return deletedDocuments;
    }

    /**
     * A fresh BooleanQuery is returned on each call because callers add one more required clause
     * to it.
     */
    private BooleanQuery forgettableEvidenceQuery() {
        final BooleanQuery bq = new BooleanQuery();
        final Term seedTerm = new Term(LuceneIndocField.IS_SEED.getFieldName(), "false");
        bq.add(new TermQuery(seedTerm), BooleanClause.Occur.MUST);
        final Term initialEvidenceTerm = new Term(LuceneIndocField.INITIAL_EVIDENCE.getFieldName(), "false");
        bq.add(new TermQuery(initialEvidenceTerm), BooleanClause.Occur.MUST);
        final Term evidenceTerm = new Term(LuceneIndocField.EVIDENCE.getFieldName(), "true");
        bq.add(new TermQuery(evidenceTerm), BooleanClause.Occur.MUST);
        return bq;
    }

    private Query beforeDateQuery(final Date date) {
        final long time = dateToRoundedTime(date);
        // The range is inclusive at both ends, so indocs from the rounded cut-off day itself are
        // forgotten too.
        return NumericRangeQuery.newLongRange(LuceneIndocField.DATE.getFieldName(),
                                              0L, time, // low, high
                                              true, true); // include low/high
    }

    private Query beforeStateSizeQuery(final int stateSize) {
        // Inclusive range on the indoc counter; a negative bound, which arises when more indocs
        // are requested than were ever counted, matches nothing.
        return NumericRangeQuery.newLongRange(LuceneIndocField.INDOC_COUNTER.getFieldName(),
                                              0L, new Long(stateSize),
                                              true, true); // include low/high
    }

    private long dateToRoundedTime(final Date date) {
        // Rounds down to the start of the day, using the GMT calendar that Lucene's DateTools
        // works in, so every time within one day maps to the same value.
        return DateTools.round(date, DateTools.Resolution.DAY).getTime();
    }
    /**
     * Look through the index for cluster ids and return the highest found.
     *
     * @param searcher to search the index
     * @param entityType the entity we're looking for
     * @return highest cluster id
     */
    static int getMaxClusterId(final IndexSearcher searcher, final String entityType) throws IOException {
        // Scans index terms instead of running queries, because the highest number must be pulled
        // out of the id strings themselves.
        final String fieldName = LuceneClusterField.CLUSTER_ID.getFieldName();
        // The entity type is placed into the pattern as given; for example, type PERSON matches
        // "17-PERSON" and captures 17, but "17-PERSONA" does not match.
        final Pattern p = Pattern.compile(String.format("^(\\d+)-%s$", entityType));

        int max = 0;
        // Each segment has its own term dictionary, so the maximum is taken across all leaves; the
        // result is 0 when no id of this type exists.
        for (AtomicReaderContext atomicReaderContext : searcher.getIndexReader().leaves()) {
            final AtomicReader reader = atomicReaderContext.reader();
            final Fields fields = reader.fields();

            for (final String field : fields) {
                if (fieldName.equals(field)) {
                    final Terms terms = fields.terms(field);
                    if (terms != null) {
                        final int thisMax = extractMax(p, terms);
                        if (thisMax > max) {
                            max = thisMax;
                        }
                    }
                    // Only one field per segment can equal the cluster id field name, so the loop
                    // stops once it is found.
                    break;
                }
            }
        }
        return max;
    }

    private static int extractMax(final Pattern p, final Terms terms) throws IOException {
        int currentMax = 0;
        BytesRef text;
        // The terms iterator walks each distinct term of the field once, regardless of how many
        // documents carry it.
        final TermsEnum termsEnum = terms.iterator(null);

        while ((text = termsEnum.next()) != null) {
            final String textValue = text.utf8ToString();
            final Matcher m = p.matcher(textValue);
            if (m.matches()) {
                // The pattern captures only digits; a run of digits too large for an int makes
                // parseInt throw.
                final int n = Integer.parseInt(m.group(1));
                if (n > currentMax) {
                    currentMax = n;
                }
            }
        }
        return currentMax;
    }

    /**
     * Build a lazily populated cluster from a cluster document.
     *
     * @param document cluster document; must contain the cluster id field
     * @param searchers searchers used to load the remaining cluster data
     * @return the cluster
     */
    public static Cluster deserializeCluster(final Document document,
                                             final RESSearcherManager.Searchers searchers) {
        // The id is required; the entity type may be absent, in which case the lazy cluster loads
        // it on first use.
        final String clusterId = document.get(LuceneClusterField.CLUSTER_ID.getFieldName());
        if (clusterId == null) {
            throw new UnsupportedOperationException("Cannot create a cluster from a document without field: " + LuceneClusterField.CLUSTER_ID.getFieldName());
        }

        final String entityType = document.get(LuceneClusterField.ENTITY_TYPE.getFieldName());
        return new LazyLuceneCluster(clusterId, entityType, searchers);
    }

    /**
     * Build a lazily populated cluster from the crossdoc id of an indoc document.
     *
     * @param indoc indoc document; must contain the crossdoc id field
     * @param searchers searchers used to load the cluster data
     * @return the cluster the indoc belongs to
     */
    public static LazyLuceneCluster extractClusterFromIndoc(final Document indoc,
                                                            final RESSearcherManager.Searchers searchers) {
        // An indoc's crossdoc id is the id of the cluster it was merged into, so it serves
        // directly as the cluster id.
        final String clusterId = indoc.get(CROSSDOC_ID_FIELD);
        if (clusterId == null) {
            throw new UnsupportedOperationException("Cannot create a cluster from a document without field: " + CROSSDOC_ID_FIELD);
        }
        // No entity type is passed, so the first getEntityType call triggers a full field load.
        return new LazyLuceneCluster(clusterId, searchers);
    }

    /**
     * A cluster whose stored fields and sizes are read on demand through the searchers it was
     * built with. Field data is loaded once under a lock; evidence counts are cached per instance,
     * while size counts are recomputed on each call.
     */
    private static final class LazyLuceneCluster implements Cluster {
        /**
         * Matches runs of combining marks or ASCII characters that are not letters or digits;
         * normalize deletes these after NFD decomposition.
         */
        private static final Pattern NORMALIZE_PATTERN =
            Pattern.compile("(?:\\p{M}|[\\p{ASCII}&&[^\\p{Alnum}]])+");
        private final String id;
        private final RESSearcherManager.Searchers searchers;

        private String entityType;
        /**
         * Alias to source to probability, read from the ALIAS_METADATA JSON; empty when the
         * cluster document has none.
         */
        private Map<String, Map<AliasSource, Float>> aliasMetadataMap;
        /**
         * Same data keyed by normalized alias; aliases that normalize alike have their
         * probabilities gathered into one list per source.
         */
        private Map<String, Map<AliasSource, List<Float>>> normalizedAliasMetadataMap;
        private String truth;
        private boolean populated;
        private boolean isPreseeded;
        private boolean hasRequiredContext;

        /**
         * Caches evidenceSize(Term) per filter term for this instance's lifetime, so later
         * evidence written to the index is not reflected.
         */
        private Map<Term, Integer> evidenceSizeMap = Maps.newConcurrentMap();
        /**
         * -1 marks "not yet counted"; volatile so a count set by one thread is seen by others.
         */
        private volatile int evidenceSize = -1;

        private LazyLuceneCluster(final String id, final String entityType,
                                 final RESSearcherManager.Searchers searchers) {
            this.id = id;
            this.entityType = entityType;
            this.searchers = searchers;
        }

        private LazyLuceneCluster(final String id, final RESSearcherManager.Searchers searchers) {
            this(id, null, searchers);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getEntityType() {
            // Only a missing type forces a load; a type given at construction is returned without
            // searching.
            if (this.entityType == null) {
                populateFields();
            }
            return entityType;
        }

        @Override
        public float getAliasScore(final String alias, final AliasSource source) {
            // Every alias lookup ensures the maps are loaded; after the first call this is only a
            // lock and a flag check.
            populateFields();
            if (aliasMetadataMap.containsKey(alias)) {
                Map<AliasSource, Float> sourceMap = aliasMetadataMap.get(alias);
                if (sourceMap.containsKey(source)) {
                    return sourceMap.get(source);
                }
            }
            // 0 stands for both an unknown alias and a known alias lacking this source.
            return 0f;
        }

        @Override
        public Iterable<Float> getNormalizedAliasScores(final String alias, final AliasSource source) {
            populateFields();

            // The query alias is normalized the same way as the stored keys; for example,
            // "Café-Noir" decomposes to "Cafe" plus a combining accent and "-Noir", the accent and
            // hyphen are removed, and the lowercase result is "cafenoir".
            String aliasKey = normalize(alias);
            if (normalizedAliasMetadataMap.containsKey(aliasKey)) {
                Map<AliasSource, List<Float>> sourceMap = normalizedAliasMetadataMap.get(aliasKey);
                if (sourceMap.containsKey(source)) {
                    return sourceMap.get(source);
                }
            }
            return ImmutableList.of();
        }

        @Override
        public String getTruthId() {
            populateFields();

            return truth;
        }

        @Override
        public void setTruthId(String truthId) {
            // A value set before the first field load is replaced by the stored truth id when
            // populateFields later runs.
            this.truth = truthId;
        }

        @Override
        public boolean isPreseeded() {
            populateFields();

            // True whenever the PRESEEDED field is present at all; its stored value is not
            // examined.
            return isPreseeded;
        }

        @Override
        public boolean hasRequiredContext() {
            populateFields();

            // Like isPreseeded, this checks only that REQUIRED_CONTEXT is present.
            return hasRequiredContext;
        }

        @Override
        public int size() {
            // Counts every indoc with this crossdoc id, evidence or not, on every call without
            // caching.
            TotalHitCountCollector countCollector = new TotalHitCountCollector();
            Query query = new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(), getId()));
            try {
                searchers.getIndocSearcher().search(query, countCollector);
            } catch (IOException e) {
                throw new RosetteRuntimeException("Error getting cluster size.", e);
            }
            return countCollector.getTotalHits();
        }

        @Override
        public int size(final Term filterTerm) {
            final TotalHitCountCollector countCollector = new TotalHitCountCollector();
            // The filter restricts the count to indocs with the given term without affecting which
            // documents the crossdoc query matches.
            final Filter filter = new QueryWrapperFilter(new TermQuery(filterTerm));
            try {
                searchers.getIndocSearcher().search(
                        new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(), getId())),
                        filter, countCollector);
            } catch (IOException e) {
                throw new RosetteRuntimeException("Error getting cluster size.", e);
            }
            return countCollector.getTotalHits();
        }

        @Override
        public int evidenceSize() {
            if (evidenceSize == -1) {
                TotalHitCountCollector countCollector = new TotalHitCountCollector();
                // Constant scoring skips relevance work, since only the number of hits is needed.
                Query query = new ConstantScoreQuery(
                        new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(), getId())));
                try {
                    searchers.getIndocSearcher().search(query, LuceneHelpers.evidenceFilter(), countCollector);
                } catch (IOException e) {
                    throw new RosetteRuntimeException("Error getting cluster size.", e);
                }
                // Cached once counted; later calls return this value even after more indocs are
                // added.
                evidenceSize = countCollector.getTotalHits();
            }
            return evidenceSize;
        }

        @Override
        public int evidenceSize(final Term filterTerm) {
            // Two threads may both count a term not yet cached; they store the same total, so the
            // cache stays consistent.
            if (! evidenceSizeMap.containsKey(filterTerm)) {
                final TotalHitCountCollector countCollector = new TotalHitCountCollector();
                final BooleanQuery query = new BooleanQuery();
                query.add(new ConstantScoreQuery(new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(), getId()))), BooleanClause.Occur.MUST);
                // Both clauses are required, so an indoc is counted only when it belongs to this
                // cluster, carries the filter term and passes the evidence filter.
                query.add(new ConstantScoreQuery(new TermQuery(filterTerm)), BooleanClause.Occur.MUST);
                final Filter filter = LuceneHelpers.evidenceFilter();
                try {
                    searchers.getIndocSearcher().search(query, filter, countCollector);
                } catch (IOException e) {
                    throw new RosetteRuntimeException("Error getting cluster size.", e);
                }
                evidenceSizeMap.put(filterTerm, countCollector.getTotalHits());
            }
            return evidenceSizeMap.get(filterTerm);
        }

        /**
         * Loads alias metadata, normalized aliases, truth, preseeded and required-context flags,
         * and the entity type in one pass; synchronized with the populated flag so the search runs
         * at most once per instance.
         */
        private synchronized void populateFields() {
            if (!populated) {
                // The maps are reset first, so a cluster document without alias metadata still
                // leaves empty maps, not nulls.
                aliasMetadataMap = Maps.newHashMap();
                normalizedAliasMetadataMap = Maps.newHashMap();

                final Query query = new TermQuery(new Term(LuceneClusterField.CLUSTER_ID.getFieldName(), getId()));
                final UnorderedDocumentCollector collector = new UnorderedDocumentCollector();

                try {
                    searchers.getEntitySearcher().search(query, collector);
                } catch (IOException e) {
                    throw new RosetteRuntimeException("Error searching for cluster information: " + getId(), e);
                }

                final List<Integer> docIds = collector.getDocumentIds();
                // A cluster with no document in the entity index cannot be loaded, and any
                // accessor that triggers loading throws.
                if (docIds.isEmpty()) {
                    //TODO: return null instead?
                    throw new RosetteRuntimeException("Could not find cluster document: " + getId());
                }
                Set<String> fieldsToLoad = ImmutableSet.of(LuceneClusterField.ALIAS_METADATA.getFieldName(), LuceneClusterField.TRUTH_CLUSTER.getFieldName(),
                        LuceneClusterField.PRESEEDED.getFieldName(), LuceneClusterField.REQUIRED_CONTEXT.getFieldName(), LuceneClusterField.ENTITY_TYPE.getFieldName());
                Function<Integer, Document> id2doc = LuceneHelpers.newIdToDocumentTransformer(searchers.getEntitySearcher().getIndexReader(), fieldsToLoad);
                final List<Document> documents = Lists.transform(docIds, id2doc);
                // Lists.transform is lazy, so only the first document is actually loaded from the
                // index.
                final Document result = documents.get(0);
                entityType = result.get(LuceneClusterField.ENTITY_TYPE.getFieldName());

                final String aliasMetadata = result.get(LuceneClusterField.ALIAS_METADATA.getFieldName());
                if (aliasMetadata != null) {
                    try {
                        this.aliasMetadataMap =
                                new ObjectMapper().readValue(aliasMetadata, new TypeReference<Map<String, Map<AliasSource, Float>>>() {});
                        // The normalized map is built only after the raw map has been read, since
                        // it is derived from it.
                        populateNormalizedAliasMetadataMap();
                    } catch (IOException e) {
                        throw new RosetteRuntimeException(e);
                    }
                }
                truth = result.get(LuceneClusterField.TRUTH_CLUSTER.getFieldName());
                isPreseeded = result.get(LuceneClusterField.PRESEEDED.getFieldName()) != null;
                hasRequiredContext = result.get(LuceneClusterField.REQUIRED_CONTEXT.getFieldName()) != null;

                // Set last, so an exception earlier in this method leaves the cluster unpopulated
                // and a later call tries again.
                populated = true;
            }
        }

        /**
         * Folds the raw alias map into normalizedAliasMetadataMap; for example, {"Café": {S: 0.9},
         * "cafe": {S: 0.4}} becomes {"cafe": {S: [0.9, 0.4]}}, with list order following the raw
         * map's iteration order.
         */
        private synchronized void populateNormalizedAliasMetadataMap() {
            for (Map.Entry<String, Map<AliasSource, Float>> aliasEntry : aliasMetadataMap.entrySet()) {
                String normalizedAlias = normalize(aliasEntry.getKey());
                for (Map.Entry<AliasSource, Float> sourceEntry : aliasEntry.getValue().entrySet()) {
                    AliasSource source = sourceEntry.getKey();
                    float probability = sourceEntry.getValue();
                    if (normalizedAliasMetadataMap.containsKey(normalizedAlias)) {
                        Map<AliasSource, List<Float>> sourceMap = normalizedAliasMetadataMap.get(normalizedAlias);
                        if (sourceMap.containsKey(source)) {
                            sourceMap.get(source).add(probability);
                        } else {
                            List<Float> probabilities = Lists.newArrayList();
                            probabilities.add(probability);
                            sourceMap.put(source, probabilities);
                        }
                    } else {
                        List<Float> probabilities = Lists.newArrayList();
                        probabilities.add(probability);
                        Map<AliasSource, List<Float>> sourceMap = Maps.newHashMap();
                        sourceMap.put(source, probabilities);
                        normalizedAliasMetadataMap.put(normalizedAlias, sourceMap);
                    }
                }
            }
        }

        private String normalize(final String str) {
            // NFD splits accented letters into base letter plus combining mark, so the mark can be
            // stripped by the pattern; lowercasing uses a fixed locale so the result does not
            // depend on the default locale.
            Matcher matcher = NORMALIZE_PATTERN.matcher(Normalizer.normalize(str, Normalizer.Form.NFD));
            return matcher.replaceAll("").toLowerCase(Locale.ENGLISH);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) { return true; }
            if (o == null || !(o instanceof Cluster)) { return false; }

            final Cluster that = (Cluster) o;

            // Equality is by id alone and accepts any Cluster implementation, so a lazy and an
            // immutable cluster with the same id are equal; findEntities relies on this to remove
            // duplicates.
            return id.equals(that.getId());
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(this).add("id", id).add("entityType", entityType).toString();
        }
    }

    /**
     * The cluster object newCluster returns right after creating a cluster: it holds only id, type
     * and truth id. It reports no aliases and zero for every size, and its preseeded and
     * required-context flags are never set, so both are always false.
     */
    private static final class ImmutableLuceneCluster implements Cluster {
        private final String id;
        private final String entityType;

        private String truth;
        private boolean isPreseeded;
        private boolean hasRequiredContext;

        private ImmutableLuceneCluster(final String id, final String entityType, final String truth) {
            this.id = id;
            this.entityType = entityType;
            this.truth = truth;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getEntityType() {
            return entityType;
        }

        @Override
        public float getAliasScore(final String alias, final AliasSource source) {
            // No alias data is held, so every alias scores 0.
            return 0;
        }

        @Override
        public Iterable<Float> getNormalizedAliasScores(final String alias, final AliasSource source) {
            return ImmutableList.of();
        }

        @Override
        public String getTruthId() {
            return truth;
        }

        @Override
        public void setTruthId(String truthId) {
            // The truth id is fixed at construction and any attempt to change it throws.
            throw new UnsupportedOperationException("Illegal attempt to modify an immutable cluster");
        }

        @Override
        public boolean isPreseeded() {
            return isPreseeded;
        }

        @Override
        public boolean hasRequiredContext() {
            return hasRequiredContext;
        }

        @Override
        public int size() {
            // Always 0 regardless of what has since been written; newCluster relies on this to
            // treat the first indoc as evidence.
            return 0;
        }

        @Override
        public int size(final Term filterTerm) {
            return 0;
        }

        @Override
        public int evidenceSize() {
            return 0;
        }

        @Override
        public int evidenceSize(final Term filterTerm) {
            return 0;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) { return true; }
            if (o == null || !(o instanceof Cluster)) { return false; }

            final Cluster that = (Cluster) o;

            // Same id-only equality as LazyLuceneCluster, which keeps the two implementations
            // interchangeable in hash-based collections.
            return id.equals(that.getId());
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(this).add("id", id).add("entityType", entityType).toString();
        }
    }
}
