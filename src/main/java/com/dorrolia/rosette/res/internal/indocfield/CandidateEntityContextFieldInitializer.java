/*
 * Turns the entity context strings from UnanalyzedEntityContextFieldInitializer into cluster ids
 * and adds them as field values. Each string is searched as an exact term in the cluster index's
 * alias field, and the cluster ids of up to 50 hits are kept. Results are memoised in a named
 * Ehcache cache keyed by the string, so a repeated string is searched again only when it is not in
 * the cache. A system property read at class load can switch the whole field off.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CandidateEntityContextFieldInitializer implements IndocFieldInitializer {
    private static final Logger LOG = LoggerFactory.getLogger(CandidateEntityContextFieldInitializer.class);

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static boolean disabled = Boolean.parseBoolean(System.getProperty("res.indocfield.candidateentitycontext.disable", "false"));
    private static URL cacheConfig;

    static {
        if (disabled) {
            LOG.info("Candidate Entity Context Field is disabled");
        }
        // Resolved from the classpath root; Class.getResource gives null when the resource is
        // absent.
        cacheConfig = CandidateEntityContextFieldInitializer.class.getResource("/ehcache.xml");
    }

    /**
     * May be null; getCandidateSubset then returns empty sets, and no ids are added.
     */
    private IndexSearcher searcher;
    private UnanalyzedEntityContextFieldInitializer unanalyzedInitializer;

    public CandidateEntityContextFieldInitializer(IndexSearcher searcher, int leftEntityWindowSize, int rightEntityWindowSize, boolean includeSelf) {
        this.searcher = searcher;
        // The window sizes and includeSelf are only passed through; this class uses only the
        // context strings it returns.
        unanalyzedInitializer = new UnanalyzedEntityContextFieldInitializer(leftEntityWindowSize, rightEntityWindowSize, includeSelf);
    }

    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        // When disabled, the call adds nothing and does not touch the searcher or the cache.
        if (disabled) {
            return;
        }

        Iterable<String> unAnalyzedContext = unanalyzedInitializer.getContext(mention, inputDocument);
        Set<String> candidates = Sets.newHashSet();
        // A null context is handled like an empty one.
        if (unAnalyzedContext != null) {
            for (String entity : unAnalyzedContext) {
                Set<String> entityCandidates;
                try {
                    entityCandidates = getCandidates(entity);
                } catch (IOException e) {
                    // Index read failures are rethrown unchecked, because initField declares no
                    // checked exceptions.
                    throw new RosetteRuntimeException("Error generating candidate context", e);
                }

                // Union over all context strings; the HashSet merges ids found for several
                // strings.
                candidates.addAll(entityCandidates);
            }
        }

        // Value order follows HashSet iteration, so it carries no ranking.
        ImmutableList.Builder<String> contextBuilder = ImmutableList.builder();
        contextBuilder.addAll(candidates);
        ImmutableList<String> candidateContext = contextBuilder.build();

        for (String candidate : candidateContext) {
            // Each cluster id becomes a separate value of the field.
            indoc.add(indocField, candidate);
        }
    }

    private Set<String> getCandidates(String entity) throws IOException {
        Cache cache = getCache();
        // Cached values are the same set objects returned here; initField only reads them.
        Element e = cache.get(entity);
        Set<String> candidates;
        // On a miss the search result is stored even when empty, so strings with no hits are
        // cached too.
        if (e == null) {
            candidates = getCandidateSubset(entity, searcher);
            e = new Element(entity, candidates);
            cache.put(e);
        } else {
            // Unchecked cast; the entries this method writes hold Set<String> values.
            candidates = (Set<String>) e.getObjectValue();
        }
        return candidates;
    }

    private Set<String> getCandidateSubset(String entity, IndexSearcher searcher) throws IOException {
        Set<String> candidates = Sets.newHashSet();
        if (searcher != null) {
            String field = LuceneClusterField.ALIAS_HIGH.getFieldName();
            // TermQuery matches the exact indexed term, so the entity string is not analyzed and
            // must equal a stored alias term.
            TermQuery query = new TermQuery(new Term(
                    field,
                     entity));
            // At most the 50 best-scoring cluster documents contribute ids.
            int numResults = 50;
            TopDocs topDocs = searcher.search(query, numResults);
            Set<String> fieldsToLoad = ImmutableSet.of(
                    LuceneClusterField.CLUSTER_ID.getFieldName()
            );
            for (int i = 0; i < topDocs.scoreDocs.length; i++) {
                // Loads only the cluster-id stored field instead of the whole document.
                Document d = searcher.doc(topDocs.scoreDocs[i].doc, fieldsToLoad);
                String clusterId = d.get(LuceneClusterField.CLUSTER_ID.getFieldName());
                candidates.add(clusterId);
            }
        }
        return candidates;
    }

    private static Cache getCache() {
        // CacheManager.create returns the shared singleton manager, so every lookup reaches the
        // same named cache.
        CacheManager cacheManager = CacheManager.create(cacheConfig);
        return cacheManager.getCache("candidateEntityCache");
    }
}
