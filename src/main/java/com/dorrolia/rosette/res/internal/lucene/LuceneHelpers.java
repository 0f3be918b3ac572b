package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.internal.RESLuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.index.internal.RESRNIField;
import com.dorrolia.rni.index.internal.RESRNIFieldSpec;
import com.dorrolia.rni.index.internal.RESRNIHelper;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.RESSimilarity.SimilarityName;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.utils.CommonUtils;
import com.dorrolia.rosette.res.internal.utils.Normalizer;
import com.dorrolia.rosette.res.internal.utils.Normalizer.NormalizeMode;
import com.dorrolia.rosette.res.internal.utils.RESPredicates;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.ChainedFilter;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldCacheTermsFilter;
import org.apache.lucene.search.FieldValueFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for reading and querying the Lucene indoc and cluster indexes. The analyzer and
 * the filter mode are fixed once, when the class loads.
 */
public final class LuceneHelpers {
    private static final Logger LOG = LoggerFactory.getLogger(LuceneHelpers.class);
    private static Analyzer analyzer;
    private static boolean filterWithFilters;

    static {
        // The stopword list is read as UTF-8. An IOException becomes unchecked, so the class fails
        // to initialize and no analyzer is ever set.
        try (final Reader stopwordsReader =
                        new InputStreamReader(LuceneHelpers.class.getResourceAsStream("stopwords-eng.txt"), Charsets.UTF_8)) {
            analyzer = RESRNIHelper.getPerFieldAnalyzer(new RESAnalyzer(CommonUtils.getLuceneVersion(), stopwordsReader));
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }

        // Read once at class load, so changing the property later has no effect. Any value other
        // than "true" (case-insensitive) selects the query-based candidate filter.
        filterWithFilters = Boolean.parseBoolean(System.getProperty("res.lucene.filterWithFilters", "true"));
        LOG.debug("filterWithFilters: {}", filterWithFilters);
    }

    private LuceneHelpers() {
    }

    /**
     *  Returns the first limit documents for the cluster.
     */
    public static Iterable<Document> getDocuments(Cluster cluster, IndexSearcher searcher, Set<String> fieldsToLoad, int limit) {
        // The search still collects every matching id. The limit only bounds how many stored
        // documents are actually read, because loading is lazy.
        return Iterables.limit(getDocuments(cluster, searcher, fieldsToLoad), limit);
    }

    /**
     *  Returns all the documents making up this cluster.
     */
    public static Iterable<Document> getDocuments(Cluster cluster, IndexSearcher searcher, Set<String> fieldsToLoad) {
        // Membership in a cluster means the indoc's CROSSDOC_ID term equals the cluster id.
        Query query = new TermQuery(new Term(LuceneIndocField.CROSSDOC_ID.getFieldName(), cluster.getId()));

        UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
        try {
            searcher.search(query, collector);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error getting documents for cluster: " + cluster.getId(), e);
        }

        // Lists.transform is a lazy view, so each access reads the document again from the reader.
        // The reader must stay open while the result is iterated, and read errors surface during
        // iteration.
        ImmutableList<Integer> docIds = collector.getDocumentIds();
        Function<Integer, Document> id2doc = newIdToDocumentTransformer(searcher.getIndexReader(), fieldsToLoad);
        return Lists.transform(docIds, id2doc);
    }

    /**
     * Get a multiset of analyzed terms for a field from an index doc
     * @param indoc the lucene indoc
     * @param field the field to get the terms from
     * @param analyzeTerms whether to run the contents through the indexing analyzer  or not
     * @return a Multiset of terms for the field
     */
    public static ImmutableMultiset<Term> getTermsForIndoc(Indoc indoc, LuceneIndocField field, boolean analyzeTerms) {
        Analyzer a = getAnalyzer();

        ImmutableMultiset.Builder<Term> builder = ImmutableMultiset.builder();

        for (IndexableField fieldValue : indoc.getFieldables(field)) {
            try {
                if (analyzeTerms) {
                    // Passing the field name lets the per-field analyzer pick the analysis chain
                    // for that field.
                    TokenStream tokens = a.tokenStream(fieldValue.name(), new StringReader(fieldValue.stringValue()));
                    // Lucene requires reset() before the first incrementToken().
                    tokens.reset();
                    CharTermAttribute termAtt = tokens.addAttribute(CharTermAttribute.class);
                    while (tokens.incrementToken()) {
                        // A multiset keeps repeats. For example, "smith smith" gives the term
                        // smith a count of 2, which createQuery uses as its boost.
                        builder.add(new Term(fieldValue.name(), termAtt.toString()));
                    }
                    // Ending and closing the stream lets the analyzer reuse its components.
                    tokens.end();
                    tokens.close();
                } else {
                    builder.add(new Term(fieldValue.name(), fieldValue.stringValue()));
                }
            } catch (IOException e) {
                LOG.warn("Error getting terms for indoc.", e);
            }
        }
        return builder.build();
    }

    /**
     * Get the Lucene analyzer used for all text indexing.
     * @return the analyzer
     */
    public static Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * The returned function reads stored fields on every apply() and wraps an IOException as a
     * RosetteRuntimeException.
     */
    public static Function<Integer, Document> newIdToDocumentTransformer(final IndexReader reader, final Set<String> fieldsToLoad) {
        return new Function<Integer, Document>() {
            @Override
            public Document apply(final Integer docId) {
                try {
                    return reader.document(docId, fieldsToLoad);
                } catch (IOException e) {
                    throw new RosetteRuntimeException(e);
                }
            }
        };
    }

    static Function<Document, Cluster> newDocumentToClusterTransformer(final RESSearcherManager.Searchers searchers) {
        return new Function<Document, Cluster>() {
            @Override
            public Cluster apply(final Document document) {
                // CLUSTER_ID is checked first, so a document holding both ids is treated as a
                // cluster. A document with neither yields null, which the callers filter out.
                if (document.get(LuceneClusterField.CLUSTER_ID.getFieldName()) != null) {
                    return LuceneClusterManager.deserializeCluster(document, searchers);
                } else if (document.get(LuceneIndocField.DOC_ID.getFieldName()) != null) {
                    return LuceneClusterManager.extractClusterFromIndoc(document, searchers);
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * Convert indoc document results from a Lucene search into clusters.
     * Indoc documents must have at least the DOC_ID and CROSSDOC_ID fields.
     */
    public static Iterable<Cluster> convertIndocsToClusters(ImmutableList<Integer> docIds, RESSearcherManager.Searchers searchers) {
        // Only these two stored fields are loaded, so the cluster is built from DOC_ID and
        // CROSSDOC_ID alone.
        Set<String> fieldsToLoad = ImmutableSet.of(
                LuceneIndocField.DOC_ID.getFieldName(),
                LuceneIndocField.CROSSDOC_ID.getFieldName());
        Function<Integer, Document> id2doc = newIdToDocumentTransformer(searchers.getIndocSearcher().getIndexReader(), fieldsToLoad);
        List<Document> documents = Lists.transform(docIds, id2doc);
        Function<Document, Cluster> doc2cluster = newDocumentToClusterTransformer(searchers);
        // Both transforms are lazy. Documents are re-read and clusters rebuilt on every iteration,
        // and nulls are dropped.
        return Iterables.filter(Lists.transform(documents, doc2cluster), RESPredicates.newNotNullPredicate());
    }

    /**
     * Convert entity document results from a Lucene search into clusters.
     * Clusters must have at least the CLUSTER_ID field.
     */
    public static Iterable<Cluster> convertEntitiesToClusters(ImmutableList<Integer> docIds, RESSearcherManager.Searchers searchers) {
        Set<String> fieldsToLoad = ImmutableSet.of(
                LuceneClusterField.CLUSTER_ID.getFieldName(),
                LuceneClusterField.ENTITY_TYPE.getFieldName());
        Function<Integer, Document> id2doc = newIdToDocumentTransformer(searchers.getEntitySearcher().getIndexReader(), fieldsToLoad);
        List<Document> documents = Lists.transform(docIds, id2doc);
        Function<Document, Cluster> doc2cluster = newDocumentToClusterTransformer(searchers);
        return Iterables.filter(Lists.transform(documents, doc2cluster), RESPredicates.newNotNullPredicate());
    }

    /**
     * Add a single field to a Lucene cluster. Applies normalization if the LuceeClusterField is an alias or Context field.
     * @param doc cluster doc
     * @param fieldId field
     * @param value value
     */
    public static void addClusterField(Document doc, LuceneClusterField fieldId, String value) {

        // Only the alias and context fields get Chinese normalization. Every other field is stored
        // exactly as given.
        if (fieldId == LuceneClusterField.ALIAS_HIGH ||
            fieldId == LuceneClusterField.ALIAS_LOW ||
            fieldId == LuceneClusterField.METADATA_CONTEXT) {
            value = Normalizer.normalize(value, NormalizeMode.NORMALIZE_CHINESE);
        }
        doc.add(new Field(fieldId.getFieldName(), value, fieldId.getFieldType()));
    }

    /**
     * Add a multiple fields to a Lucene cluster. Applies normalization if the LuceeClusterField is an alias or Context field.
     * @param doc cluster doc
     * @param fieldId field
     * @param values values
     */
    public static void addClusterField(Document doc, LuceneClusterField fieldId, Iterable<String> values) {
        for (String value : values) {
            addClusterField(doc, fieldId, value);
        }
    }

    /**
     * Recreates a document when the document came from a searcher over another index.
     */
    public static Document recreateClusterDocument(Document doc) {
        // Stored fields read back from an index no longer carry their indexing type. The type is
        // therefore taken again from the field enum, and each value is copied as a string.
        Document newDoc = new Document();
        for (IndexableField f : doc.getFields()) {
            LuceneClusterField fieldId = LuceneClusterField.fieldForName(f.name());
            newDoc.add(new Field(fieldId.getFieldName(), f.stringValue(), fieldId.getFieldType()));
        }
        return newDoc;
    }

    /**
     * Recreates a document when the document came from a searcher over another index.
     * This must be done since the document was lifted out of its original context (the original lucene index).
     * Fields that correspond to RESRNIField instances will get regenerated based on the name field.
     * Fields that corresond to LuceneIndocField instances will get passed through as-is.
     */
    public static Document recreateIndocDocument(Document doc) {
        RESLuceneNameIndexStoreSessionHelper helper = new RESLuceneNameIndexStoreSessionHelper(new IndexStoreDataModelFlags());
        Document newDoc = new Document();
        // RNI fields are regenerated from the stored name only when NAME_STORE is present.
        // Otherwise none are added.
        if (doc.getField(RESRNIField.NAME_STORE.fieldName()) != null) {
            Name name = helper.deriveNameFromDoc(doc);
            try {
                for (RESRNIFieldSpec spec : helper.deriveFieldsForName(name)) {
                    RESRNIField rniField = spec.getField();
                    if (rniField == RESRNIField.NAME_STORE) {
                        // NAME_STORE stays binary, while every other derived RNI field is added as
                        // a string.
                        newDoc.add(new Field(rniField.fieldName(), spec.getBinaryValue(), rniField.fieldType()));
                    } else {
                        newDoc.add(new Field(rniField.fieldName(), spec.getStringValue(), rniField.fieldType()));
                    }
                }
            } catch (NameIndexStoreException e) {
                throw new RosetteRuntimeException(e);
            }
        }
        for (IndexableField f : doc.getFields()) {
            // RNI fields were already regenerated above, so they are skipped here to avoid adding
            // them twice.
            if (!RESRNIField.getFieldNames().contains(f.name())) {
                LuceneIndocField fieldId = LuceneIndocField.fieldForName(f.name());
                if (LuceneIndocField.LONG_FIELDS.contains(fieldId)) {
                    // Stored long fields come back as numbers and go in again as LongFields, as
                    // LuceneIndoc.add adds them.
                    newDoc.add(new LongField(fieldId.getFieldName(), f.numericValue().longValue(), fieldId.getFieldType()));
                } else {
                    newDoc.add(new Field(fieldId.getFieldName(), f.stringValue(), fieldId.getFieldType()));
                }
            }
        }
        return newDoc;
    }

    /**
     * Recreates an IndexSearcher when the IndexSearcher came from a searcher over another index.
     */
    public static IndexSearcher recreateSearcher(IndexSearcher searcher, SimilarityName similarityName, LuceneIndocField featureField) {
        // With no similarity name, the existing searcher's similarity must be a RESSimilarity, or
        // the cast throws. The per-field similarity for featureField is then used. In both
        // branches the new searcher shares the same reader.
        if (similarityName == null) {
            RESSimilarity similarity = (RESSimilarity) searcher.getSimilarity();
            searcher = new IndexSearcher(searcher.getIndexReader());
            searcher.setSimilarity(similarity.get(featureField.getFieldName()));
        } else {
            searcher = new IndexSearcher(searcher.getIndexReader());
            searcher.setSimilarity(RESSimilarity.getSimilarity(similarityName));
        }
        return searcher;
    }

    /**
     * Create a single Lucene query for the terms of an indoc. This only creates a so should query so at least one term should match.
     * @param indoc query terms source
     * @param termsField indoc field corresponding to the terms that should be extracted from indoc
     * @param queryField field corresponding to the LuceneField to use the values in in the query. Isually either
     *                   the same as termsField or a LuceneNameField
     * @param analyzeTerms whether to run the terms through the analyzer used for indexing during indexing
     * @param normalizeForUnanalyzedMatch whether to normalize the term text when querying a field other than termsField
     * @param termCountLimit limit to prevent large documents from causing massive queries
     * @return the created Lucene query
     */
    public static Query createQuery(Indoc indoc,
                                    LuceneIndocField termsField,
                                    LuceneField queryField,
                                    boolean analyzeTerms,
                                    boolean normalizeForUnanalyzedMatch,
                                    int termCountLimit) {
        ImmutableMultiset<Term> terms = getTermsForIndoc(indoc, termsField, analyzeTerms);

        // Callers must handle null when the indoc has no terms in termsField.
        if (terms.isEmpty()) {
            return null;
        }

        BooleanQuery query = new BooleanQuery();

        int termCount = 0;
        // Each distinct term gets one clause, boosted by its number of occurrences. For example,
        // {a×3, b×1} gives a with boost 3 and b with boost 1.
        for (Term term : terms.elementSet()) {
            termCount++;
            TermQuery tq;
            // Terms carry termsField's name. They are rewritten to queryField only when the two
            // fields differ, and only then is normalization applied.
            if (termsField.equals(queryField)) {
                tq = new TermQuery(term);
            } else {
                String text = term.text();
                if (normalizeForUnanalyzedMatch) {
                    text = Normalizer.normalize(text, NormalizeMode.NORMALIZE_ALL);
                }
                tq = new TermQuery(new Term(queryField.getFieldName(), text));
            }
            tq.setBoost(terms.count(term));
            query.add(tq, BooleanClause.Occur.SHOULD);
            // The check runs after the clause is added, so up to termCountLimit + 1 clauses
            // result. For example, a limit of 2 gives 3 clauses. BooleanQuery's own clause limit
            // still applies.
            if (termCount > termCountLimit) {
                break;
            }
        }

        return query;
    }

    /**
     * Create a Filter which represents the set of allowed candidates for a query.
     * @param candidates initial set of candidates
     * @param field field containing the candidate cluster ids
     * @param filterTerm term associated with searching
     * @param clusterMap HashMap to store the candidate clusters by id for later use
     * @param scoreMap HashMap to store the scores for candidate clusters
     * @return filter to be used during the query
     */
    public static Filter createFilterForCandidates(Set<Cluster> candidates,
                                                   LuceneField field,
                                                   Term filterTerm,
                                                   Map<String, Cluster> clusterMap,
                                                   Map<Cluster, List<Float>> scoreMap) {
        // Chosen once from the system property at class load. Both paths fill clusterMap and
        // scoreMap in the same way.
        if (filterWithFilters) {
            return createFilterForCandidatesFilter(candidates, field, filterTerm, clusterMap, scoreMap);
        } else {
            return createFilterForCandidatesQuery(candidates, field, filterTerm, clusterMap, scoreMap);
        }
    }

    private static Filter createFilterForCandidatesFilter(Set<Cluster> candidates,
                                                          LuceneField field,
                                                          Term filterTerm,
                                                          Map<String, Cluster> clusterMap,
                                                          Map<Cluster, List<Float>> scoreMap) {
        List<Term> clusterTerms =  Lists.newArrayList();
        // As a side effect, every candidate is registered by id with an empty score list. A
        // duplicate id overwrites the earlier entry.
        for (Cluster candidate : candidates) {
            clusterTerms.add(new Term(field.getFieldName(), candidate.getId()));
            clusterMap.put(candidate.getId(), candidate);
            scoreMap.put(candidate, Lists.<Float>newArrayList());
        }

        List<Filter> filters = Lists.newArrayList();
        filters.add(new TermsFilter(clusterTerms));
        if (filterTerm != null) {
            // FieldCacheTermsFilter reads the field cache, so the filter field should hold one
            // indexed term per document.
            filters.add(new FieldCacheTermsFilter(filterTerm.field(), new String[]{filterTerm.text()}));
        }

        // The evidence restriction applies only when candidates are identified through an indoc
        // field.
        if (field instanceof LuceneIndocField) {
            filters.add(evidenceFilter());
        }

        // A document must pass every filter in the list.
        return new ChainedFilter(filters.toArray(new Filter[filters.size()]), ChainedFilter.AND);
    }

    public static Filter createFilterForCandidatesQuery(Set<Cluster> candidates,
                                                         LuceneField field,
                                                         Term filterTerm,
                                                         Map<String, Cluster> clusterMap,
                                                         Map<Cluster, List<Float>> scoreMap) {
        // Candidate ids are SHOULD clauses inside one MUST group, so a document must match at
        // least one id. With no candidates, the group matches nothing.
        BooleanQuery candidateQuery = new BooleanQuery();
        for (Cluster candidate : candidates) {
            candidateQuery.add(new TermQuery(new Term(field.getFieldName(), candidate.getId())), BooleanClause.Occur.SHOULD);
            clusterMap.put(candidate.getId(), candidate);
            scoreMap.put(candidate, Lists.<Float>newArrayList());
        }

        BooleanQuery booleanQuery = new BooleanQuery();
        booleanQuery.add(candidateQuery, BooleanClause.Occur.MUST);

        if (field instanceof LuceneIndocField) {
            booleanQuery.add(evidenceQuery(), BooleanClause.Occur.MUST);
        }

        if (filterTerm != null) {
            booleanQuery.add(new TermQuery(filterTerm), BooleanClause.Occur.MUST);
        }

        // Wrapping as a filter discards scores, so only the match set matters.
        return new QueryWrapperFilter(booleanQuery);
    }

    /**
     * Check if a File is a valid Lucene index.
     * @param f file to check
     * @return true if f is a valid Lucene index.
     */
    public static boolean isLuceneIndex(File f) {
        // A directory counts as an index only if it holds segments.gen.
        return f.isDirectory() && new File(f, "segments.gen").exists();
    }

    /**
     * Looks for a lucene index directly under indexRootDirectory and returns it if exactly one exists.
     * Otherwise, provides a File with the name "index" under indexRootDirectory.
     * @param indexRootDirectory Directory to look in for the Lucene index
     * @return the single Lucene index directory under indexRootDirectory, indexRootDirectory/index otherwise.
     */
    public static File getLuceneIndex(File indexRootDirectory) {
        if (indexRootDirectory.exists()) {
            List<File> indexDirs = Lists.newArrayList();
            // listFiles returns null when the path is not a directory or cannot be read.
            File[] files = indexRootDirectory.listFiles();
            if (files == null) {
                throw new RosetteRuntimeException(indexRootDirectory + " must be a directory");
            }
            for (File f : files) {
                if (isLuceneIndex(f)) {
                    indexDirs.add(f);
                }
            }
            // More than one index is an error. With none, the fallback path "index" is returned,
            // and it may not exist yet.
            if (indexDirs.size() > 1) {
                throw new RosetteRuntimeException("Multiple lucene indexes found under " + indexRootDirectory);
            }
            if (!indexDirs.isEmpty()) {
                return indexDirs.get(0);
            }
        }
        return new File(indexRootDirectory, "index");
    }


    /**
     * Provides a query that matches terms labeled as evidence. That is, they are useful Lucene indoc terms.
     * @return a Query that matches only terms labeled as evidence.
     */
    public static Query evidenceQuery() {
        return new TermQuery(new Term(LuceneIndocField.EVIDENCE.getFieldName(), "true"));
    }

    /**
     * Provides a filter that matches terms labeled as evidence. That is, they are useful Lucene indoc terms.
     * @return a Filter that matches only terms labeled as evidence.
     */
    public static Filter evidenceFilter() {
        // This matches documents with any value in EVIDENCE, whereas evidenceQuery requires the
        // term "true".
        return new FieldValueFilter(LuceneIndocField.EVIDENCE.getFieldName());
    }

    public static Filter seedFilter() {
        // Only IS_SEED equal to "true" passes. This relies on the field cache, like the filterTerm
        // filter.
        return new FieldCacheTermsFilter(LuceneIndocField.IS_SEED.getFieldName(), new String[]{"true"});
    }

}
