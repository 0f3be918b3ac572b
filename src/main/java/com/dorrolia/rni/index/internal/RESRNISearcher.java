package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.RNILicenseException;
import com.dorrolia.rni.index.StandardNameIndexFilter;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSimilarity;
import com.dorrolia.rosette.res.internal.model.ScoredDocument;
import com.dorrolia.rosette.res.internal.utils.RNIRNTConfiguration;
import com.dorrolia.util.NEConstants;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main search loop for RNI. Calls {@link RESRNIHelper} to generate a Query and then sort and rescore
 * the results.
 */
public class RESRNISearcher {
    private static final Logger LOG = LoggerFactory.getLogger(RESRNISearcher.class);

    private static final Set<String> SEARCH_FIELDS_TO_LOAD;
    private static final Set<String> FIRST_PASS_FIELDS_TO_LOAD;

    static {
        SEARCH_FIELDS_TO_LOAD = Sets.newHashSet(LuceneClusterField.getFieldNames());
        SEARCH_FIELDS_TO_LOAD.addAll(LuceneIndocField.getFieldNames());

        FIRST_PASS_FIELDS_TO_LOAD = Sets.newHashSet(RESRNIField.getFieldNames());
        FIRST_PASS_FIELDS_TO_LOAD.add(LuceneIndocField.CROSSDOC_ID.getFieldName());
    }

    // test/debug code for some cache stats.
    private static AtomicInteger requests = new AtomicInteger();
    private static AtomicInteger issuedRequests = new AtomicInteger();
    private static AtomicInteger cachedRequests = new AtomicInteger();
    private static AtomicInteger numberOfCalls = new AtomicInteger();
    private static AtomicInteger numberOfZeroCalls = new AtomicInteger();
    private static boolean used;
    private static boolean dumpAllRniQueries;
    private static JsonGenerator rniQueryDump;

    private final Ehcache ehcache;

    private RESRNIHelper helper;
    private IndexSearcher searcher;
    private TopDocs topDocs;
    private List<ScoredDocument> candidateResults;
    private static StandardNameIndexFilter standardNameIndexFilter;

    public RESRNISearcher(IndexSearcher searcher) {
        // Lets shutdown() log statistics only if a searcher was ever constructed.
        used = true;
        this.helper = new RESRNIHelper();

        // The filter is static and shared by all instances. shutdown() closes and clears it, so
        // the next constructor creates a new one.
        standardNameIndexFilter = getStandardNameIndexFilter();

        CacheManager cm = CacheManager.create(RESRNISearcher.class.getResource("/ehcache.xml"));
        ehcache = cm.getCache("rniCache");

        this.searcher = searcher;
        RESSimilarity similarity = (RESSimilarity) searcher.getSimilarity();
        // Setting the similarity on a fresh searcher over the same reader leaves the caller's
        // searcher unchanged.
        this.searcher = new IndexSearcher(searcher.getIndexReader());
        this.searcher.setSimilarity(similarity.get("bt_rni"));

        String dumpTarget = System.getProperty("bt.res.rni.log");
        // The dump flag is static, so the file is opened, in append mode, at most once per JVM
        // while it stays set.
        if (!dumpAllRniQueries && dumpTarget != null) {
            try {
                rniQueryDump = new JsonFactory().createGenerator(new FileOutputStream(dumpTarget, true));
                dumpAllRniQueries = true;

                // Close the dump stream on JVM exit so that it gets flushed.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Closing flushes buffered output. Failures are ignored because the
                            // JVM is already exiting.
                            rniQueryDump.close();
                        } catch (IOException io) {
                        }
                    }
                });
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
        }
    }

    /**
     * Closes the shared filter and logs the cache statistics.
     */
    public static void shutdown() {
        if (standardNameIndexFilter != null) {
            standardNameIndexFilter.close();
            standardNameIndexFilter = null;
        }
        if (used) {
            CacheManager cacheManager = CacheManager.getInstance();
            LOG.info(cacheManager.getCache("rniCache").getStatistics().toString());

            LOG.info(String.format("Second pass RNI: %d calls, %d completely cached, %f",
                    numberOfCalls.get(), numberOfZeroCalls.get(), (double) numberOfZeroCalls.get() / (double) numberOfCalls.get()));
            LOG.info(String.format("Second pass RNI: %d total requests. %d issued, %d cached",
                    requests.get(), issuedRequests.get(), cachedRequests.get()));

            // Cache statistics are logged before this call because it ends the shared cache
            // manager.
            cacheManager.shutdown();
        }
    }

    /**
     * Run the search.
     *
     * @param nameQuery the name to search for and options
     * @return the number of hits that matched well enough to consider
     * @throws IOException               on error
     * @throws NameIndexException        on error
     * @throws RNILicenseException       if no license is available
     * @throws RNTException              on error
     */
    public int search(NameIndexQuery nameQuery, Filter filter) throws IOException, NameIndexException, RNILicenseException, RNTException {

        /**
         * Among a set of clusters that map to the same candidate name, we must decide how to populate the
         * {@code candidateResults} list. In the end, there must be just one {@link ScoredDocument} in the list
         * for each cluster. So we need a way of keeping track of all the clusters and all the docIds in each
         * cluster that map to the given name. For each cluster we have the docIds in the original ordering returned by
         * RNI high-precision compare. The order of the cluster keys does not matter.
         *
         * The structure of the clusterMap is: [ {@code candidateName.getData()} -> [clusterId -> [ doc_id, ... ]]]
         */
        Map<String, Map<String, List<Integer>>> clusterMap = Maps.newHashMap();

        // Perform the first pass (high-recall) search.
        List<NameIndexQueryResult> highRecallResults = runRNIFirstPass(nameQuery, filter, clusterMap);

        // Run the second pass (high-precision) search.
        Name queryName = nameQuery.getName();
        List<NameIndexQueryResult> completeResults = runRNISecondPass(queryName, highRecallResults);

        // Put the best candidates together.
        candidateResults = Lists.newArrayList();
        Set<String> seenClusters = Sets.newHashSet();

        // Fill candidateResults with the best representative Document for each cluster
        // in the order given by RNI high-precision names comparison. Use the clusterMap
        // to find the best representative Document for each cluster. The first document
        // in each cluster list mapped to by clusterMap is the best.
        int maxClustersToReturn = nameQuery.getMaximumResultsToReturn();
        for (NameIndexQueryResult r : completeResults) {
            if (candidateResults.size() >= maxClustersToReturn) {
                LOG.trace("maximumResultsToReturn {} reached; limiting candidateResults to {}",
                        maxClustersToReturn, candidateResults.size());
                break;
            }
            if (r.getMatchScore() >= nameQuery.getNameDataMinimumMatchScore()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("high-precision: {} ({})", r.getName().getData(), r.getMatchScore());
                }
                // Now the real actual name from our source list.
                Name candidateName = r.getName();
                String candidateText = candidateName.getData();

                // Get the keys into the clusterMap.
                for (String clusterId : clusterMap.get(candidateText).keySet()) {
                    // A null cluster id is never skipped, so each name adds its own entry for
                    // documents without a cross-doc id.
                    if (clusterId!=null && seenClusters.contains(clusterId))
                        continue; 
                    // Get the first element from the list of docNumbers in the cluster map
                    // for this {@code candidateName.getData()} and {@code clusterId}.
                    int i = clusterMap.get(candidateText).get(clusterId).get(0);

                    candidateResults.add(
                            ScoredDocument.newScoredDocument(
                                    searcher.doc(topDocs.scoreDocs[i].doc, SEARCH_FIELDS_TO_LOAD),
                                    r.getMatchScore())
                    );
                    seenClusters.add(clusterId);
                }
            }
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("highRecallResults: {}, candidateResults: {}", highRecallResults.size(), candidateResults.size());
        }
        if (LOG.isTraceEnabled() && candidateResults.size() > 0) {
            LOG.trace("best score: " + candidateResults.get(0).getScore());
        }

        return this.candidateResults.size();
    }

    protected List<NameIndexQueryResult> runRNIFirstPass(NameIndexQuery nameQuery, Filter filter,
                                                         Map<String, Map<String, List<Integer>>> clusterMap) throws ImpossibleNameContentException, NameIndexStoreException, IOException {
        // Get Queries and sort
        if (NEConstants.isNONE(nameQuery.getName().getEntityType())) {
            // Entity type NONE is rejected before a query is built.
            throw new IllegalArgumentException("Name cannot have entityType NONE");
        }
        Query q = this.helper.buildQuery(nameQuery);
        // Doc scores and the max score are tracked because results are ordered by the helper's
        // sort, not by score, and the loop below still needs each score.
        topDocs = searcher.search(q, filter, nameQuery.getMaximumNamesToConsider(), this.helper.getSort(), true, true);

        if (LOG.isTraceEnabled()) {
            LOG.trace("query for: " + nameQuery.getName().getData());
            LOG.trace("topDocs.totalHits: {}, topDocs.scoreDocs.length: {}", topDocs.totalHits, topDocs.scoreDocs.length);
            LOG.trace(q.toString());
        }

        List<NameIndexQueryResult> highRecallResults = Lists.newArrayList();

        for (int i = 0; i < topDocs.scoreDocs.length; i++) {
            // The scan stops at the first document below the minimum score, in sort order. Later
            // documents are not examined.
            if (topDocs.scoreDocs[i].score < nameQuery.getMinimumScoreToCheck()) {
                break;
            }

            Document foundDoc = searcher.doc(topDocs.scoreDocs[i].doc, FIRST_PASS_FIELDS_TO_LOAD);

            float score = topDocs.scoreDocs[i].score;
            Name foundName = this.helper.deriveNameFromDoc(foundDoc);
            NameIndexQueryResult nameResult = new NameIndexQueryResult(foundName, score);

            String clusterId = foundDoc.get(LuceneIndocField.CROSSDOC_ID.getFieldName());
            String text = foundName.getData();
            if (LOG.isTraceEnabled()) {
                LOG.trace("high-recall: {} ({})", text, topDocs.scoreDocs[i].score);
            }
            Map<String, List<Integer>> clusters = clusterMap.get(text);
            List<Integer> ids = null;
            if (clusters == null) {
                // The cap counts only distinct name texts. Repeats of a name already seen are
                // still recorded under their clusters and do not count against it.
                if (highRecallResults.size() == nameQuery.getMaximumNamesToCheck()) {
                    break;
                }
                highRecallResults.add(nameResult);
                clusters = new HashMap<String, List<Integer>>();
                clusterMap.put(text, clusters);
            } else {
                ids = clusters.get(clusterId);
            }
            if (ids == null) {
                ids = new ArrayList<Integer>();
                clusters.put(clusterId, ids);
            }
            // The stored value is the position in topDocs.scoreDocs, not the Lucene doc id.
            // search() resolves it through topDocs, so topDocs must still hold this same
            // first-pass result. The first position in each list is the earliest in the helper's
            // sort order, which is why search() takes get(0) as the cluster's representative.
            ids.add(i);
        }
        if (LOG.isTraceEnabled()) {
            for (String candidateText : clusterMap.keySet()) {
                LOG.trace("clusterMap: {}: {}", candidateText, clusterMap.get(candidateText).toString());
            }
        }
        if (dumpAllRniQueries) {
            // The generator is static and shared by all instances, so each query's record is
            // written under the class lock to keep records from interleaving.
            synchronized (RESRNISearcher.class) {
                rniQueryDump.writeStartObject();
                rniQueryDump.writeStringField("query", nameQuery.getName().getData());
                rniQueryDump.writeArrayFieldStart("against");
                for (NameIndexQueryResult niqr : highRecallResults) {
                    rniQueryDump.writeString(niqr.getName().getData());
                }
                rniQueryDump.writeEndArray();
                rniQueryDump.writeEndObject();
                // One JSON object per line. It lists only the distinct first-pass names, not their
                // second-pass scores.
                rniQueryDump.writeRaw("\n");
            }
        }
        return highRecallResults;
    }

    private void addResultToCache(Name name, NameIndexQueryResult result) {
        Name n = result.getName();
        Set<Name> item = ImmutableSet.of(name, n);
        // Put only when absent, so a score already cached for this pair is kept.
        Element e = ehcache.get(item);
        if (e == null) {
            e = new Element(item, result.getMatchScore());
            ehcache.put(e);
        }
    }

    /**
     * Looks up each candidate's score in the cache, sends only the misses to the filter, caches
     * the new scores, then merges both and sorts them with NameIndexQueryResult's natural order.
     * search() walks that order as best first.
     */
    public List<NameIndexQueryResult> runRNISecondPass(Name queryName, List<NameIndexQueryResult> firstPassResults) throws NameIndexException, RNILicenseException, RNTException {
        numberOfCalls.incrementAndGet();
        requests.addAndGet(firstPassResults.size());
        List<NameIndexQueryResult> cachedResults = Lists.newArrayList();
        List<NameIndexQueryResult> cachedFirstPassResults = Lists.newArrayList();
        for (NameIndexQueryResult r : firstPassResults) {
            Name n = r.getName();
            // The key is an unordered pair, so (query, candidate) and (candidate, query) share one
            // cache entry. If both names are equal, the set holds a single element.
            Set<Name> item = ImmutableSet.of(queryName, n);
            Element element = ehcache.get(item);
            if (element != null) {
                NameIndexQueryResult result = new NameIndexQueryResult(n, (Double) element.getObjectValue());
                cachedResults.add(result);
                cachedFirstPassResults.add(r);
                cachedRequests.incrementAndGet();
            }
        }
        // This removes entries from the caller's list. In search(), highRecallResults afterwards
        // holds only the names that were not cached, so the size traced there counts only those.
        firstPassResults.removeAll(cachedFirstPassResults);

        // Only the names not found in the cache are sent to the filter.
        issuedRequests.addAndGet(firstPassResults.size());
        List<NameIndexQueryResult> queryResults = null;
        // When every name was cached, the filter is not called, and the call is counted as
        // completely cached.
        if (firstPassResults.isEmpty()) {
            numberOfZeroCalls.incrementAndGet();
            queryResults = Lists.newArrayList();
        } else {
            NameIndexQuery query = new NameIndexQuery(queryName);
            query.setTestEntityType(true);
            queryResults = standardNameIndexFilter.query(query, firstPassResults, false);
        }
        for (NameIndexQueryResult result : queryResults) {
            addResultToCache(queryName, result);
        }
        List<NameIndexQueryResult> completeResults = Lists.newArrayList(cachedResults);
        completeResults.addAll(queryResults);
        Collections.sort(completeResults);
        return completeResults;
    }

    public int search(NameIndexQuery nameQuery) throws IOException, NameIndexException, RNILicenseException, RNTException {
        return search(nameQuery, null);
    }

    /**
     * The index is valid from 0 up to, but not including, the count returned by the last search().
     */
    private ScoredDocument getCandidate(int i) {
        return this.candidateResults.get(i);
    }

    /**
     * Normalized name.
     *
     * @param i index of the document
     * @return normalized name text.
     */
    String getNormalizedName(int i) {
        return getDocument(i).get(LuceneIndocField.NORMALIZED_DATA.getFieldName());
    }

    /**
     * Get the match score.
     *
     * @param i index of the document
     * @return score.
     */
    public double getMatchScore(int i) {
        return getCandidate(i).getScore();
    }

    /**
     * Get the document.
     *
     * @param i index of the document
     * @return the doc.
     */
    public Document getDocument(int i) {
        return getCandidate(i).getDocument();
    }

    // Lazily creates the shared filter and applies the RNI/RNT configuration.
    private static synchronized StandardNameIndexFilter getStandardNameIndexFilter() {
        // Synchronized so concurrent constructors create and configure only one filter.
        if (standardNameIndexFilter == null) {
            try {
                standardNameIndexFilter = new StandardNameIndexFilter();
                RNIRNTConfiguration.apply();
            } catch (RNTException | RNILicenseException e) {
                throw new RosetteRuntimeException(e);
            }
        }
        return standardNameIndexFilter;
    }
}
