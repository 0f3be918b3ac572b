/*
 * Runs name-index searches over Lucene indexes and turns the hits into scored documents or scored
 * clusters. A caller usually builds a NameIndexQuery with buildNameQuery, which copies this
 * wrapper's five thresholds into it. The caller then passes that query to runRNI,
 * runRNIResultsAsClusters or runRNIforQuery. runRNI runs the search once, before returning, and
 * gives back a lazy Iterable that reads each hit's document and score by index. runRNIforQuery
 * first narrows the candidates with an ordinary Lucene query, then re-scores the names derived
 * from them in a second pass. Checked name-index, license, translation and I/O failures are
 * rethrown as RosetteRuntimeException.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.RNILicenseException;
import com.dorrolia.rni.index.internal.RESRNIField;
import com.dorrolia.rni.index.internal.RESRNIHelper;
import com.dorrolia.rni.index.internal.RESRNISearcher;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterManager;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.lucene.UnorderedDocumentCollector;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.ScoredCluster;
import com.dorrolia.rosette.res.internal.model.ScoredDocument;
import com.dorrolia.util.LanguageCode;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RNIWrapper {

  static final Logger LOG = LoggerFactory.getLogger(RNIWrapper.class);
  /**
   * Only these stored fields are loaded for each hit in runRNIforQuery, which is enough for the
   * helper to rebuild a Name.
   */
  private static final Set<String> FIELDS_FOR_NAMES = RESRNIField.getFieldNames();
  /**
   * Wraps each candidate name with a score of 1.0 so it fits the list type runRNISecondPass takes;
   * the real score comes back in the second-pass results.
   */
  private static final Function<Name, NameIndexQueryResult> CONVERT_NAME_TO_NIQR =
      new Function<Name, NameIndexQueryResult>() {
        @Override
        public NameIndexQueryResult apply(Name name) {
          return new NameIndexQueryResult(name, 1.0);
        }
      };

  /**
   * These thresholds are fixed at construction and are read only by buildNameQuery and toString.
   */
  private int maximumResultsToReturn;
  private int maximumNamesToCheck;
  private int maximumNamesToConsider;
  private double minimumScoreToCheck;
  private double nameDataMinimumMatchScore;

  /**
   * Shared by every call on this wrapper to turn stored documents or indocs into Names.
   */
  private RESRNIHelper helper;

  public RNIWrapper(int maximumResultsToReturn, int maximumNamesToCheck, int maximumNamesToConsider,
      double minimumScoreToCheck, double nameDataMinimumMatchScore) {
    this.maximumResultsToReturn = maximumResultsToReturn;
    this.maximumNamesToCheck = maximumNamesToCheck;
    this.maximumNamesToConsider = maximumNamesToConsider;
    this.minimumScoreToCheck = minimumScoreToCheck;
    this.nameDataMinimumMatchScore = nameDataMinimumMatchScore;
    this.helper = new RESRNIHelper();
  }

  public Iterable<ScoredCluster>
      runRNIResultsAsClusters(final NameIndexQuery nameQuery, final RESSearcherManager.Searchers searchers) {
    return runRNIResultsAsClusters(nameQuery, null, searchers);
  }

  /**
   * The documents are searched once, right away, but the cluster for each hit is extracted lazily,
   * when an iterator reaches it, so walking the result twice extracts the clusters twice. A null
   * filter, which the two-argument overload passes, goes through to runRNI unchanged.
   */
  public Iterable<ScoredCluster> runRNIResultsAsClusters(final NameIndexQuery nameQuery,
      final Filter filter, final RESSearcherManager.Searchers searchers) {

    final Iterable<ScoredDocument> documents = runRNI(nameQuery, filter, searchers
        .getIndocSearcher());
    return Iterables.transform(documents, new Function<ScoredDocument, ScoredCluster>() {
      @Override
      public ScoredCluster apply(ScoredDocument scoredDocument) {
        Cluster cluster = LuceneClusterManager
            .extractClusterFromIndoc(scoredDocument.getDocument(), searchers);
        return ScoredCluster.scoreCluster(cluster, scoredDocument.getScore());
      }
    });

  }

  /**
   * The search runs before this method returns and fixes resultCount. Each iterator then starts at
   * index 0 and reads the document and match score from the same RESRNISearcher, so the Iterable
   * can be walked more than once. With zero hits, hasNext is false at once.
   */
  public Iterable<ScoredDocument> runRNI(final NameIndexQuery nameQuery, final Filter filter,
      final IndexSearcher searcher) {
    final RESRNISearcher rniSearcher = new RESRNISearcher(searcher);
    try {
      final int resultCount = rniSearcher.search(nameQuery, filter);
      return new Iterable<ScoredDocument>() {
        @Override
        public Iterator<ScoredDocument> iterator() {
          return new Iterator<ScoredDocument>() {
            private int currentIndex;

            @Override
            public boolean hasNext() {
              return currentIndex < resultCount;
            }

            @Override
            public ScoredDocument next() {
              if (!hasNext()) {
                throw new NoSuchElementException();
              }
              Document document = rniSearcher.getDocument(currentIndex);
              double score = rniSearcher.getMatchScore(currentIndex);
              // Advance only after both reads, so the document and the score come from the same
              // hit index.
              ++currentIndex;
              return ScoredDocument.newScoredDocument(document, score);
            }

            @Override
            public void remove() {
              throw new UnsupportedOperationException();
            }
          };
        }

      };
    } catch (NameIndexException | RNILicenseException | IOException | RNTException e) {
      throw new RosetteRuntimeException(e);
    }
  }

  // Run RNI after performing a first pass using a standard search (not RNI).
  // In this case, perform a query for the documents and then take their extracted names
  // and run RNI on the remaining queries.
  public Iterable<ScoredDocument> runRNIforQuery(final NameIndexQuery nameQuery,
      final Query docQuery,
      final IndexSearcher searcher) {
    final RESRNISearcher rniSearcher = new RESRNISearcher(searcher);
    // Groups the matching Lucene doc ids under the Name derived from each document, so documents
    // whose names are equal share one second-pass candidate and later get the same score.
    final Multimap<Name, Integer> nameDocMap = HashMultimap.create();
    try {
      // Collect all the ints that match docQuery
      final UnorderedDocumentCollector collector = new UnorderedDocumentCollector();
      searcher.search(docQuery, collector);
      final ImmutableList<Integer> docIds = collector.getDocumentIds();

      // Now get a reader and get the extracted names associated with each docid.
      final IndexReader reader = searcher.getIndexReader();
      for (Integer id : docIds) {
        // Loads only the name fields, not the whole stored document.
        final Document indoc = reader.document(id, FIELDS_FOR_NAMES);
        Name n = helper.deriveNameFromDoc(indoc);
        nameDocMap.put(n, id);
      }
    } catch (IOException e) {
      throw new RosetteRuntimeException(e);
    }

    // Now perform the RNI query against the extracted names
    List<NameIndexQueryResult> queries = Lists.transform(Lists.newArrayList(nameDocMap.keySet()),
        CONVERT_NAME_TO_NIQR);

    final List<NameIndexQueryResult> results;
    try {
      // Scores every distinct candidate name against the query's name; a failure here is rethrown
      // unchecked, as in the first pass.
      results = rniSearcher.runRNISecondPass(nameQuery.getName(), queries);
    } catch (NameIndexException | RNILicenseException | RNTException e) {
      throw new RosetteRuntimeException(e);
    }
    // Flattens the results back to documents: for each scored name, in result order, it yields
    // every doc id stored under that name, loaded with cluster and indoc fields and given that
    // name's score. Example: a map of A->{3,7} and B->{5} with results [B 0.9, A 0.8] gives doc 5
    // at 0.9, then docs 3 and 7 at 0.8, with 3 and 7 in the HashMultimap set's order.
    return new Iterable<ScoredDocument>() {

      @Override
      public Iterator<ScoredDocument> iterator() {
        return new Iterator<ScoredDocument>() {

          final Iterator<NameIndexQueryResult> iter = results.iterator();
          // Starts empty so the first next() falls through to the first result.
          Iterator<Document> docs = Iterators.emptyIterator();
          // Score of the name whose documents docs is currently yielding.
          double score;
          final Function<Integer, Document> id2docs = LuceneHelpers
              .newIdToDocumentTransformer(searcher.getIndexReader(),
                  Sets.union(LuceneClusterField.getFieldNames(), LuceneIndocField.getFieldNames()));

          @Override
          public boolean hasNext() {
            return docs.hasNext() || iter.hasNext();
          }

          @Override
          public ScoredDocument next() {
            if (docs.hasNext()) {
              return ScoredDocument.newScoredDocument(docs.next(), score);
            }

            final NameIndexQueryResult r = iter.next();
            // Replaces the used-up document iterator with the ids of the next name, then recurses
            // once to return its first document.
            docs = Iterators.transform(nameDocMap.get(r.getName()).iterator(), id2docs);
            score = r.getMatchScore();
            return next();
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };

  }

  /**
   * Builds the query from the indoc's derived name, so the query carries this wrapper's
   * thresholds.
   */
  public NameIndexQuery buildNameQuery(Indoc indoc) {
    Name name = deriveNameFromIndoc(indoc);
    return buildNameQuery(name);
  }

  /**
   * Copies the constructor's limits into a new query for the given name; nothing here checks their
   * ranges.
   */
  public NameIndexQuery buildNameQuery(Name name) {
    NameIndexQuery nameQuery = new NameIndexQuery(name);
    nameQuery.setMaximumNamesToConsider(Integer.MAX_VALUE);
    nameQuery.setMaximumNamesToCheck(maximumNamesToCheck);
    nameQuery.setMaximumResultsToReturn(maximumResultsToReturn);
    nameQuery.setMaximumNamesToConsider(maximumNamesToConsider);
    nameQuery.setMinimumScoreToCheck(minimumScoreToCheck);
    nameQuery.setNameDataMinimumMatchScore(nameDataMinimumMatchScore);
    return nameQuery;
  }

  /**
   * A LuceneIndoc already holds a stored document, so the helper reads the name from it. Any other
   * Indoc is rebuilt from its language, longest mention and entity type, and the helper then
   * completes it.
   */
  public Name deriveNameFromIndoc(Indoc indoc) {
    Name name;
    if (indoc instanceof LuceneIndoc) {
      name = helper.deriveNameFromDoc(((LuceneIndoc) indoc).getDocument());
    } else {
      final String iso639 = indoc.get(LuceneIndocField.LANGUAGE);
      // A missing language falls back to UNKNOWN instead of passing null to the lookup.
      final LanguageCode langCode = iso639 != null ? LanguageCode.lookupByISO639(iso639) :
          LanguageCode.UNKNOWN;
      final String longestMention = indoc.get(LuceneIndocField.LONGEST_MENTION);
      final String entityType = indoc.getEntityType();
      name = RESRNIHelper.buildName(
          NameBuilder.data(longestMention)
              .language(langCode)
              .entityType(EntityUtils.parseEntityTypeForRNI(entityType)));
      try {
        // An ImpossibleNameContentException is logged before being rethrown unchecked, so the
        // cause shows in the error log.
        helper.completeName(name, true);
      } catch (ImpossibleNameContentException e) {
        LOG.error("Impossible Name Content", e);
        throw new RosetteRuntimeException(e);
      }
    }
    return name;
  }

  /**
   * Lists the five thresholds; the helper is left out.
   */
  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("maximumResultsToReturn", maximumResultsToReturn)
        .add("maximumNamesToCheck", maximumNamesToCheck)
        .add("maximumNamesToConsider", maximumNamesToConsider)
        .add("minimumScoreToCheck", minimumScoreToCheck)
        .add("nameDataMinimumMatchScore", nameDataMinimumMatchScore)
        .toString();

  }

}
