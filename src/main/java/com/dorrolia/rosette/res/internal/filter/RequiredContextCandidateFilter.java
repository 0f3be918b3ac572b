/*
 * Finds English-language candidates that declare required context, match none of their
 * required-context terms in the indoc, and have a weak dictionary alias score for the indoc's
 * mention. collect checks the language first. collectNoRequiredContextHitCands then restricts an
 * entity-index search to those candidates' cluster ids and removes every candidate the context
 * query hits. It keeps the rest whose summed normalized alias score is below 0.2. Indocs in any
 * other language always yield an empty set.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.AliasSource;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.UnorderedScoredDocumentCollector;
import com.dorrolia.rosette.res.internal.model.CandidateFilter;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.utils.ScoreReducers;
import com.dorrolia.util.LanguageCode;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

public class RequiredContextCandidateFilter implements CandidateFilter {
    @Override
    public Set<Cluster> collect(Set<Cluster> candidates, Indoc indoc, RESSearcherManager.Searchers searchers) {
        // The resolved language name is compared case-insensitively to English; any other name
        // skips the whole check.
        String indocLang = LanguageCode.lookupByISO639(indoc.get(LuceneIndocField.LANGUAGE)).languageName();
        if ("English".equalsIgnoreCase(indocLang)) {
            return collectNoRequiredContextHitCands(searchers.getEntitySearcher(), indoc, candidates);
        }

        return Sets.newHashSet();
    }

    /**
     * Returns a new set; the candidates argument is only read.
     */
    private Set<Cluster> collectNoRequiredContextHitCands(IndexSearcher searcher, Indoc indoc, Set<Cluster> candidates) {
        Set<Cluster> result = Sets.newHashSet();
        List<Term> candidateTerms = Lists.newArrayList();
        Map<String, Cluster> clusterMap = Maps.newHashMap();
        for (Cluster candidate : candidates) {
            if (candidate.hasRequiredContext()) {
                candidateTerms.add(new Term(LuceneClusterField.CLUSTER_ID.getFieldName(), candidate.getId()));
                // Keyed by cluster id, so when two candidates share an id only the one added last
                // is kept.
                clusterMap.put(candidate.getId(), candidate);
            }
        }
        // When no candidate needs context there is nothing to search, so an empty set is returned
        // before any index work.
        if (candidateTerms.isEmpty()) {
            return result;
        }
        // Limits matches to the documents of required-context candidates, so a hit on any other
        // cluster cannot remove anything from the map.
        Filter filter = new TermsFilter(candidateTerms);

        if (!clusterMap.isEmpty()) {
            /*
             * Query the required context of the candidates with the indoc's context terms,
             * boosted by their counts and capped at about 1000 terms.
             */
            ImmutableMultiset<Term> terms = LuceneHelpers.getTermsForIndoc(indoc, LuceneIndocField.DOC_TERM_CONTEXT, true);
            BooleanQuery query = new BooleanQuery();
            int termCount = 0;
            for (Term term : terms.elementSet()) {
                termCount++;
                TermQuery tq = new TermQuery(new Term(LuceneClusterField.REQUIRED_CONTEXT.getFieldName(), term.text()));
                // Each term's boost is its count in the indoc; for example, a context word that
                // occurs three times weighs 3.
                tq.setBoost(terms.count(term));
                query.add(tq, BooleanClause.Occur.SHOULD);
                // The check runs after the clause is added, so at most 1001 clauses are built.
                if (termCount > 1000) {
                    break;
                }
            }

            UnorderedScoredDocumentCollector collector = new UnorderedScoredDocumentCollector();
            try {
                searcher.search(query, filter, collector);
            } catch (IOException e) {
                throw new RosetteRuntimeException("Error executing context query: " + query.toString(), e);
            }

            String indocMention = indoc.get(LuceneIndocField.LONGEST_MENTION);

            Set<String> fieldSet = ImmutableSet.of(LuceneClusterField.CLUSTER_ID.getFieldName());
            /*
             * We now start removing the context hits from the map of all candidates. This leaves us with the full set of clusters
             * that required, and did not hit, context.
             */
            for (ScoreDoc scoreDoc : collector.getScoreDocs()) {
                // A nonzero score means at least one context term matched, so that candidate met
                // its required context and is dropped from the map.
                if (scoreDoc.score != 0.0f) {
                    String clusterId;
                    try {
                        // Only the stored cluster-id field is loaded, which is enough to map the
                        // hit back to its candidate.
                        clusterId = searcher.doc(scoreDoc.doc, fieldSet).get(LuceneClusterField.CLUSTER_ID.getFieldName());
                    } catch (IOException e) {
                        throw new RosetteRuntimeException("Error getting document by crossdoc ID", e);
                    }
                    clusterMap.remove(clusterId);
                }
            }
            for (Cluster candidate : clusterMap.values()) {
                // The alias scores for this mention from the crosswiki dictionary source are
                // summed. For example, 0.05 and 0.1 give 0.15, which is collected, while 0.15 and
                // 0.1 give 0.25, which is not.
                double normalizedScore = ScoreReducers.SUM_FUNCTION.apply(candidate.getNormalizedAliasScores(indocMention,
                        AliasSource.CROSSWIKI_DICTIONARY));
                /*
                 * Only candidates with a low alias score for this mention are collected.
                 */
                if (normalizedScore < 0.2) {
                    result.add(candidate);
                }
            }
            return result;
        }
        return result;
    }
}
