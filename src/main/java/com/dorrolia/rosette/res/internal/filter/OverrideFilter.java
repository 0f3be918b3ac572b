/*
 * Builds candidate clusters for an indoc from a shared map of override entries keyed by longest
 * mention. filter looks up the indoc's longest mention and keeps each override whose language
 * agrees with the indoc's. For each kept override it runs an exact cluster-id term query against
 * the entity searcher and concatenates the clusters built from the hits. The map and its value
 * sets are shared with whoever built the filter, and the per-mention set is locked while it is
 * read.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.UnorderedDocumentCollector;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.util.LanguageCode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverrideFilter extends AbstractFilter implements ClusterFilter {
    private static final Logger LOG = LoggerFactory.getLogger(OverrideFilter.class);
    /**
     * Field name resolved once; each override's entity id is matched as an exact term in this
     * field.
     */
    private static final String CLUSTER_FIELD = LuceneClusterField.CLUSTER_ID.getFieldName();

    /**
     * Held by reference rather than copied, so entries the caller adds to its map later are seen
     * by later filter calls.
     */
    private ConcurrentMap<String, Set<IndocOverride>> indocOverrides;

    /**
     * Pairs an entity id with a language; it defines no equals or hashCode, so two instances with
     * the same values are distinct members of a set.
     */
    public static class IndocOverride {
        private final String entityId;
        private final LanguageCode langCode;

        public IndocOverride(String entityId, LanguageCode langCode) {
            this.entityId = entityId;
            this.langCode = langCode;
        }

        public String getEntityId() {
            return entityId;
        }

        public LanguageCode getLangCode() {
            return langCode;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("OverrideFilter.IndocOverride{");
            sb.append("entityId=").append(entityId);
            sb.append(", langCode=").append(langCode);
            sb.append('}');
            return sb.toString();
        }
    }


    public OverrideFilter(ConcurrentMap<String, Set<IndocOverride>> indocOverrides) {
        // Priority is fixed at 0 here, while the other filters take theirs as a constructor
        // argument.
        super(0);
        this.indocOverrides = indocOverrides;
    }

    @Override
    public Iterable<Cluster> filter(RESSearcherManager.Searchers searchers, Indoc indoc) {
        // Starts empty, so a mention with no overrides yields an empty result; each kept
        // override's clusters are appended to it as a lazy concatenated view.
        Iterable<Cluster> candidates = Sets.newHashSet();
        /*
         * Check the indoc longest mention against the overrides
         */
        String mention = indoc.get(LuceneIndocField.LONGEST_MENTION);
        if (indocOverrides.containsKey(mention)) {
            String iso639 = indoc.get(LuceneIndocField.LANGUAGE);
            LanguageCode indocLangCode = LanguageCode.lookupByISO639(iso639);
            Set<IndocOverride> overrides = indocOverrides.get(mention);
            // The iteration only sees a stable set if writers to this set lock the same set
            // object.
            synchronized (overrides) {
                for (IndocOverride override : overrides) {
                    // An UNKNOWN language on either side matches anything: an override in one
                    // language is skipped for an indoc in another, but an override with UNKNOWN
                    // language is kept for every indoc.
                    if ((override.getLangCode() != LanguageCode.UNKNOWN) && (indocLangCode != LanguageCode.UNKNOWN)) {
                    /*
                     * Skip overrides whose language differs from the indoc language
                     */
                        if (override.getLangCode() != indocLangCode) {
                            continue;
                        }
                    }
                     /*
                     * Look for the override's cluster in the index.
                     */
                    Query query = new TermQuery(new Term(CLUSTER_FIELD, override.getEntityId()));
                    UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
                    try {
                        searchers.getEntitySearcher().search(query, collector);
                    } catch (IOException e) {
                        // An index read failure aborts the whole filter call rather than skipping
                        // just this override.
                        throw new RosetteRuntimeException("Error searching for override cluster.", e);
                    }
                    ImmutableList<Integer> docIds = collector.getDocumentIds();
                    // A missing cluster only logs a warning; conversion still runs on the empty id
                    // list.
                    if (docIds.size() == 0) {
                        LOG.warn("Override not found in index!: " + override.getEntityId());
                    }

                    candidates = Iterables.concat(candidates, LuceneHelpers.convertEntitiesToClusters(docIds, searchers));
                }
            }
        }
        // Copying evaluates the lazy views built above and collapses repeated clusters, as judged
        // by Cluster's equals, when several overrides name the same entity; the returned set is
        // immutable.
        return ImmutableSet.copyOf(candidates);
    }
}
