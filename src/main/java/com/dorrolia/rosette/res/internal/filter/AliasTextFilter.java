/*
 * Finds candidate clusters whose stored alias text equals the indoc's longest mention. The mention
 * is normalized in NORMALIZE_CHINESE mode and looked up as one exact term in either the ALIAS_HIGH
 * or the ALIAS_LOW field of the entity index. The best-scoring hits, up to maxDocsToRetrieve of
 * them, are turned into clusters through LuceneHelpers.convertEntitiesToClusters.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.utils.Normalizer;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Filter that searches for the text of the largest mention against the high or low confidence alias text fields.
 */
public class AliasTextFilter extends AbstractFilter implements ClusterFilter {
    /**
     * Upper bound on the entity hits taken from the scored search; it is set once, in the
     * constructor.
     */
    private int maxDocsToRetrieve;
    /**
     * Alias field to search; the constructor rejects any value other than ALIAS_HIGH or ALIAS_LOW.
     */
    private LuceneClusterField aliasField;

    /**
     * Constructs the filter; only the high and low alias fields are accepted.
     */
    public AliasTextFilter(int maxDocsToRetrieve, LuceneClusterField aliasField, int priority) {
        super(priority);
        this.maxDocsToRetrieve = maxDocsToRetrieve;
        this.aliasField = aliasField;
        // The fields are assigned before this check, but the exception stops construction, so no
        // instance with another field is ever returned.
        if (aliasField != LuceneClusterField.ALIAS_HIGH && aliasField != LuceneClusterField.ALIAS_LOW) {
            throw new RosetteRuntimeException("AliasTextFilter shouldn't be used with "
                    + aliasField.getFieldName());
        }
    }

    @Override
    public Iterable<Cluster> filter(RESSearcherManager.Searchers searchers, Indoc indoc) {
        String mention = indoc.get(LuceneIndocField.LONGEST_MENTION);
        // The whole normalized mention becomes a single term, not a set of tokens. Only an alias
        // stored as exactly that normalized string matches.
        Term term = new Term(aliasField.getFieldName(),
                Normalizer.normalize(mention, Normalizer.NormalizeMode.NORMALIZE_CHINESE));
        Query query = new TermQuery(term);
        TopDocs topDocs;
        try {
            // The search returns at most maxDocsToRetrieve hits, ordered by score. For example,
            // with a limit of 50 and 80 matching entities, only the best 50 are kept.
            topDocs = searchers.getEntitySearcher().search(query, maxDocsToRetrieve);
        } catch (IOException e) {
            // The checked IOException is rethrown as an unchecked RosetteRuntimeException, so
            // callers of filter need not handle it.
            throw new RosetteRuntimeException("Error searching for alias clusters", e);
        }

        // Document ids are gathered in score order, then copied into an immutable list for the
        // conversion.
        List<Integer> docIds = Lists.newLinkedList();
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            docIds.add(scoreDoc.doc);
        }
        return LuceneHelpers.convertEntitiesToClusters(ImmutableList.copyOf(docIds), searchers);
    }

    @Override
    public String toString() {
        // Reports the hit limit, the alias field name and the priority.
        return Objects.toStringHelper(this).add("maxDocsToRetrieve", maxDocsToRetrieve)
                .add("aliasField", aliasField.getFieldName())
                .add("priority", getPriority())
                .toString();
    }
}
