/*
 * Maps each feature name to a builder that creates a new FeatureFunction, combining fixed
 * arguments written into each constant with settings read from the FeatureFunctionFactory passed
 * in. Plain constants construct one function directly, passing name() so the function carries the
 * constant's identifier, for example "BIAS". Derived constants call another constant's
 * getFeatureFunction with the same factory, so the whole chain is rebuilt on every call. BINNED_
 * constants wrap a base function in a BucketFeatureFunction, with a predicate that picks which of
 * its features to bin and bins that the factory looks up by constant. Nothing is cached in the
 * enum, so two calls never return the same object.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.AliasSource;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSimilarity;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureFunction;
import com.dorrolia.rosette.res.internal.utils.RNIWrapper;
import com.dorrolia.rosette.res.internal.utils.ScoreReducers;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

/**
 * Names of the FeatureFunctions, grouped by the types of data sources they use.
 * This is *not* a singleton enum; they hold no state themselves.
 */
public enum FeatureFunctionName {
  /**
   * The factory argument is ignored here, so no setting can change this function; only the
   * constant's name reaches the constructor.
   */
  BIAS {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BiasFeatureFunction(name());
    }
  },
  NEW_CLUSTER_BIAS {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new NewClusterBiasFeatureFunction(name());
    }
  },
  /**
   * Like BIAS and NEW_CLUSTER_BIAS, this needs no factory settings.
   */
  ORACLE {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new OracleFeatureFunction(name());
    }
  },

  /**
   * This is the six-argument LuceneSearchFeatureFunction form: name, one in-document field, a
   * score reducer, two booleans, and the retrieval limit taken from the factory. The AVERAGE
   * variants pass true, true.
   */
  TERM_CONTEXT_AVERAGE {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.TERM_CONTEXT,
              ScoreReducers.AVERAGE_FUNCTION, true, true, fff.getMaxDocsToRetrieve());
    }
  },
  /**
   * This differs from TERM_CONTEXT_AVERAGE only in the second boolean, which is false; field,
   * reducer and limit are the same.
   */
  TERM_CONTEXT_AVERAGE_NOCAP {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.TERM_CONTEXT,
              ScoreReducers.AVERAGE_FUNCTION, true, false, fff.getMaxDocsToRetrieve());
    }
  },
  /**
   * This passes MIN_FUNCTION_0 with booleans false, true, the same arguments every _MIN constant
   * gives for its own field.
   */
  TERM_CONTEXT_MI {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.TERM_CONTEXT,
              ScoreReducers.MIN_FUNCTION_0, false, true, fff.getMaxDocsToRetrieve());
    }
  },
  /**
   * This matches TERM_CONTEXT_MI except that the reducer is MAX_FUNCTION_0; the booleans stay
   * false, true.
   */
  TERM_CONTEXT_MAX {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.TERM_CONTEXT,
              ScoreReducers.MAX_FUNCTION_0, false, true, fff.getMaxDocsToRetrieve());
    }
  },

  /**
   * The adjacent-entity group repeats the four-way pattern of the term group over
   * ADJACENT_ENTITY_CONTEXT: AVERAGE (true, true), AVERAGE_NOCAP (true, false), MIN and MAX
   * (false, true).
   */
  ADJACENT_ENTITY_CONTEXT_AVERAGE {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.ADJACENT_ENTITY_CONTEXT,
              ScoreReducers.AVERAGE_FUNCTION, true, true, fff.getMaxDocsToRetrieve());
    }
  },
  ADJACENT_ENTITY_CONTEXT_AVERAGE_NOCAP {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.ADJACENT_ENTITY_CONTEXT,
              ScoreReducers.AVERAGE_FUNCTION, true, false, fff.getMaxDocsToRetrieve());
    }
  },
  /**
   * Same arguments as the other _MIN constants, with ADJACENT_ENTITY_CONTEXT as the field.
   */
  ADJACENT_ENTITY_CONTEXT_MIN {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.ADJACENT_ENTITY_CONTEXT,
              ScoreReducers.MIN_FUNCTION_0, false, true, fff.getMaxDocsToRetrieve());
    }
  },
  ADJACENT_ENTITY_CONTEXT_MAX {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.ADJACENT_ENTITY_CONTEXT,
              ScoreReducers.MAX_FUNCTION_0, false, true, fff.getMaxDocsToRetrieve());
    }
  },

  // Naming convention for these lucene search based features:
  //
  // * It's not [field1] vs. [field2], it's [field1] on [field2].
  //    - [field1] on [field2] could be thought of as "what does [field1] look like when sorted by [field2]?"
  //    - This is an order that makes sense given that we formulate lucene queries by query_foo_document,
  //      and we're thinking about what foo is relative to document
  // * sum is used to signal that we just take the "raw" max score and treat it as a feature
  // * "context" is turned into shorter field names
  //
  // This results in, for example, FOCAL_ENTITY_CONTEXT_ON_UNANALYZED_ENTITY_SUM being a sum over results where we
  // generated a query based on the UNANALYZED_ENTITY_CONTEXT and indexed against the FOCAL_ENTITY_CONTEXT.
  FOCAL_ENTITY_CONTEXT_ON_UNANALYZED_ENTITY_SUM {
    // This is the nine-argument form, which takes two fields. Following the naming comment above,
    // the query side is UNANALYZED_ENTITY_CONTEXT and the indexed side is FOCAL_ENTITY_CONTEXT.
    // The retrieval limit is fixed at Integer.MAX_VALUE rather than read from the factory, so the
    // factory's max-docs setting has no effect here. All three booleans are false, and scoring
    // uses the QUERY_NORMALIZED_TFIDF similarity.
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_ENTITY_CONTEXT,
              LuceneIndocField.FOCAL_ENTITY_CONTEXT,
              ScoreReducers.MAX_FUNCTION_0, false, false, Integer.MAX_VALUE, false, RESSimilarity.SimilarityName.QUERY_NORMALIZED_TFIDF);
    }
  },
  /**
   * This mirrors FOCAL_ENTITY_CONTEXT_ON_UNANALYZED_ENTITY_SUM with the two fields swapped:
   * FOCAL_ENTITY_CONTEXT first, UNANALYZED_ENTITY_CONTEXT second. The remaining arguments are
   * identical.
   */
  UNANALYZED_ENTITY_CONTEXT_ON_FOCAL_ENTITY_SUM {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.FOCAL_ENTITY_CONTEXT,
              LuceneIndocField.UNANALYZED_ENTITY_CONTEXT,
              ScoreReducers.MAX_FUNCTION_0, false, false, Integer.MAX_VALUE, false, RESSimilarity.SimilarityName.QUERY_NORMALIZED_TFIDF);
    }
  },

  /**
   * The head-mention group repeats the same AVERAGE, AVERAGE_NOCAP, MIN and MAX arguments over
   * HEAD_MENTION_ENTITY_CONTEXT.
   */
  HEAD_MENTION_ENTITY_CONTEXT_AVERAGE {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.HEAD_MENTION_ENTITY_CONTEXT,
              ScoreReducers.AVERAGE_FUNCTION, true, true, fff.getMaxDocsToRetrieve());
    }
  },
  HEAD_MENTION_ENTITY_CONTEXT_AVERAGE_NOCAP {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.HEAD_MENTION_ENTITY_CONTEXT,
              ScoreReducers.AVERAGE_FUNCTION, true, false, fff.getMaxDocsToRetrieve());
    }
  },
  HEAD_MENTION_ENTITY_CONTEXT_MIN {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.HEAD_MENTION_ENTITY_CONTEXT,
              ScoreReducers.MIN_FUNCTION_0, false, true, fff.getMaxDocsToRetrieve());
    }
  },
  HEAD_MENTION_ENTITY_CONTEXT_MAX {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.HEAD_MENTION_ENTITY_CONTEXT,
              ScoreReducers.MAX_FUNCTION_0, false, true, fff.getMaxDocsToRetrieve());
    }
  },

  /**
   * The unanalyzed group uses a seven-argument form, which adds a trailing false after the
   * retrieval limit. Otherwise its four constants mirror the booleans and reducers of the other
   * groups.
   */
  UNANALYZED_ENTITY_CONTEXT_AVERAGE {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_ENTITY_CONTEXT,
              ScoreReducers.AVERAGE_FUNCTION, true, true, fff.getMaxDocsToRetrieve(), false);
    }
  },
  UNANALYZED_ENTITY_CONTEXT_AVERAGE_NOCAP {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_ENTITY_CONTEXT,
              ScoreReducers.AVERAGE_FUNCTION, true, false, fff.getMaxDocsToRetrieve(), false);
    }
  },
  /**
   * Like the other _MIN constants, plus the trailing false shared by this group.
   */
  UNANALYZED_ENTITY_CONTEXT_MIN {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_ENTITY_CONTEXT,
              ScoreReducers.MIN_FUNCTION_0, false, true, fff.getMaxDocsToRetrieve(), false);
    }
  },
  UNANALYZED_ENTITY_CONTEXT_MAX {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_ENTITY_CONTEXT,
              ScoreReducers.MAX_FUNCTION_0, false, true, fff.getMaxDocsToRetrieve(), false);
    }
  },
  /**
   * Each call builds a new RNIWrapper from five factory settings, passed in this fixed order:
   * maximum results to return, maximum names to check, maximum names to consider, minimum score to
   * check, and name-data minimum match score. Reordering these arguments would silently swap
   * settings of the same type.
   */
  RNI {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new RNIFeatureFunction(name(), new RNIWrapper(
              fff.getMaximumResultsToReturn(),
              fff.getMaximumNamesToCheck(),
              fff.getMaximumNamesToConsider(),
              fff.getMinimumScoreToCheck(),
              fff.getNameDataMinimumMatchScore()));
    }
  },
  /**
   * This obtains its inner function through RNI.getFeatureFunction, so it gets its own new
   * RNIFeatureFunction and wrapper rather than one shared with any other constant. The cast cannot
   * fail because RNI's builder always constructs an RNIFeatureFunction.
   */
  RNI_SCORE {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new RNIScoreFeatureFunction(name(), (RNIFeatureFunction)RNI.getFeatureFunction(fff));
    }
  },
  RNI_DIFF_LANGUAGE {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new RNIDiffLanguageFeatureFunction(name(), (RNIFeatureFunction)RNI.getFeatureFunction(fff));
    }
  },
  /**
   * This adds four ranges to a fresh RNI function: exactly 1, exactly 2, exactly 3, and 4 or more.
   * For example, 7 falls only in atLeast(4), while 0 or a negative value falls in none of them.
   */
  RNI_NAME_LENGTH {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new NameLengthRNIFeatureFunction(name(), (RNIFeatureFunction)RNI.getFeatureFunction(fff),
              ImmutableList.of(Range.singleton(1), Range.singleton(2), Range.singleton(3), Range.atLeast(4)));
    }
  },
  /**
   * Like the other RNI_ derivatives, this receives a newly built RNI function cast from RNI's
   * builder.
   */
  RNI_MISMATCHED_MIDDLE_INITIAL {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new RNIMismatchedMiddleInitialFeatureFunction(name(), (RNIFeatureFunction)RNI.getFeatureFunction(fff));
    }
  },
  RNI_ACRONYM {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new AcronymRNINameFeatureFunction(name(), (RNIFeatureFunction)RNI.getFeatureFunction(fff));
    }
  },
  /**
   * This uses LOCAL_TERM_CONTEXT as both field arguments and the TERM_FREQUENCY similarity, unlike
   * the three-argument cluster constants below, which pass only a single field.
   */
  LOCAL_TERM_CONTEXT {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.LOCAL_TERM_CONTEXT, LuceneIndocField.LOCAL_TERM_CONTEXT, true, RESSimilarity.SimilarityName.TERM_FREQUENCY);
    }
  },
  /**
   * This is the three-argument cluster form: name, one field, and a boolean. The analyzed fields
   * pass true.
   */
  TERM_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.TERM_CONTEXT, true);
    }
  },
  ADJACENT_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.ADJACENT_ENTITY_CONTEXT, true);
    }
  },
  HEAD_MENTION_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.HEAD_MENTION_ENTITY_CONTEXT, true);
    }
  },
  /**
   * The unanalyzed field passes false where the analyzed cluster constants pass true.
   */
  UNANALYZED_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_ENTITY_CONTEXT, false);
    }
  },
  /**
   * Despite its name, the first field is HEAD_MENTION_ENTITY_CONTEXT, with
   * TRANSLATED_ENTITY_CONTEXT as the second. The boolean is true, as for the other analyzed
   * fields.
   */
  TRANSLATED_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.HEAD_MENTION_ENTITY_CONTEXT,
              LuceneIndocField.TRANSLATED_ENTITY_CONTEXT, true);
    }
  },
  /**
   * The unanalyzed counterpart pairs UNANALYZED_ENTITY_CONTEXT with
   * UNANALYZED_TRANSLATED_ENTITY_CONTEXT and passes false.
   */
  UNANALYZED_TRANSLATED_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_ENTITY_CONTEXT,
              LuceneIndocField.UNANALYZED_TRANSLATED_ENTITY_CONTEXT, false);
    }
  },
  /**
   * This pairs an in-document field with the cluster field RESOLVED_ENTITY_CONTEXT, passing false
   * and the TERM_FREQUENCY similarity. The three KB_CONTEXT_ON_ constants below use the shorter
   * form, which always targets METADATA_CONTEXT.
   */
  KB_CANDIDATE_CONTEXT {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new KBFeatureFunction(name(),LuceneIndocField.CANDIDATE_ENTITY_CONTEXT, LuceneClusterField.RESOLVED_ENTITY_CONTEXT, false, RESSimilarity.SimilarityName.TERM_FREQUENCY);
    }
  },
  KB_CONTEXT_ON_ENTITY {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new KBFeatureFunction(name(),LuceneIndocField.HEAD_MENTION_ENTITY_CONTEXT, LuceneClusterField.METADATA_CONTEXT);
    }
  },
  /**
   * Same cluster field as KB_CONTEXT_ON_ENTITY; only the in-document field changes, here to
   * TERM_CONTEXT.
   */
  KB_CONTEXT_ON_TERM {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new KBFeatureFunction(name(),LuceneIndocField.TERM_CONTEXT, LuceneClusterField.METADATA_CONTEXT);
    }
  },
  KB_CONTEXT_ON_ADJACENT_ENTITY {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new KBFeatureFunction(name(),LuceneIndocField.ADJACENT_ENTITY_CONTEXT, LuceneClusterField.METADATA_CONTEXT);
    }
  },
  /**
   * This needs no factory settings, and neither does CASCADE_OF_DICTIONARIES.
   */
  SPLIT_LOCATION {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new SplitLocationFeatureFunction(name());
    }
  },
  CASCADE_OF_DICTIONARIES {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new CascadeOfDictionariesFeatureFunction(name());
    }
  },
  /**
   * Each call builds a new mutable HashSet holding the chosen alias sources and passes 0.0 with
   * it. Because the set is created per call, functions from separate calls never share it.
   */
  ALIAS_CROSSWIKI_DICTIONARY {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new AliasTextFeatureFunction(name(), Sets.newHashSet(AliasSource.CROSSWIKI_DICTIONARY), 0.0);
    }
  },
  ALIAS_CROSSWIKI_INV_DICT {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new AliasTextFeatureFunction(name(), Sets.newHashSet(AliasSource.CROSSWIKI_INV_DICT), 0.0);
    }
  },
  ALIAS_INFOBOX {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new AliasTextFeatureFunction(name(), Sets.newHashSet(AliasSource.INFOBOX), 0.0);
    }
  },
  /**
   * The three redirect sources go into one set, so a single feature covers all of them instead of
   * one feature per source.
   */
  ALIAS_REDIRECTS {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new AliasTextFeatureFunction(name(), Sets.newHashSet(AliasSource.EN_REDIRECT, AliasSource.ZH_REDIRECT, AliasSource.ES_REDIRECT), 0.0);
    }
  },
  /**
   * Grouped the same way as ALIAS_REDIRECTS, here over the three disambiguation sources.
   */
  ALIAS_DISAMBIG {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new AliasTextFeatureFunction(name(), Sets.newHashSet(AliasSource.EN_DISAMBIG, AliasSource.ZH_DISAMBIG, AliasSource.ES_DISAMBIG), 0.0);
    }
  },
  PRESEEDED_INDICATOR {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new PreseededIndicatorFeatureFunction(name());
    }
  },
  /**
   * This is the three-argument cluster form over DOC_TERM_CONTEXT with true.
   */
  DOCUMENT_TERM_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.DOC_TERM_CONTEXT, true);
    }
  },
  /**
   * This pairs the document-wide DOC_TERM_CONTEXT with the per-mention TERM_CONTEXT, using the
   * same two-field cluster form as TRANSLATED_ENTITY_CONTEXT_CLUSTER.
   */
  LOCAL_DOCUMENT_TERM_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.DOC_TERM_CONTEXT, LuceneIndocField.TERM_CONTEXT, true);
    }
  },
  /**
   * This passes UNANALYZED_DOC_ENTITY_CONTEXT as both fields and false, as unanalyzed fields do
   * elsewhere.
   */
  DOCUMENT_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_DOC_ENTITY_CONTEXT, LuceneIndocField.UNANALYZED_DOC_ENTITY_CONTEXT, false);
    }
  },
  /**
   * This pairs UNANALYZED_DOC_ENTITY_CONTEXT with UNANALYZED_ENTITY_CONTEXT, in the same way
   * LOCAL_DOCUMENT_TERM_CONTEXT_CLUSTER pairs the analyzed fields.
   */
  LOCAL_DOCUMENT_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new LuceneClusterSearchFeatureFunction(name(), LuceneIndocField.UNANALYZED_DOC_ENTITY_CONTEXT, LuceneIndocField.UNANALYZED_ENTITY_CONTEXT, false);
    }
  },
  /**
   * TYPE_AGREEMENT, MENTION_IN_CLUSTER_ENTITY_CONTEXT and KB_MENTION_MATCH each take only their
   * name and ignore the factory.
   */
  TYPE_AGREEMENT {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new EntityTypeAgreementFeatureFunction(name());
    }
  },
   MENTION_IN_CLUSTER_ENTITY_CONTEXT {
     @Override
     public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
       return new MentionInClusterFeatureFunction(name());
     }
   },
  KB_MENTION_MATCH {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new KBMentionMatchFeatureFunction(name());
    }
  },
  /**
   * This wraps a fresh RNI_NAME_LENGTH function and bins the features whose identifier contains
   * "_score" anywhere in it, so several features can match. The bins are looked up under
   * RNI_SCORE, not RNI_NAME_LENGTH. Unlike every other BINNED_ constant, it passes no fourth
   * argument.
   */
  BINNED_RNI_NAME_LENGTH {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(RNI_NAME_LENGTH.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          // The test is a substring check, not equality: "x_score_y" matches just as "_score"
          // does.
          return feature.getIdentifier().contains("_score");
        }
      }, fff.getFeatureBins().getBins(RNI_SCORE));
    }},
  /**
   * This wraps a fresh RNI function and bins only the feature whose identifier exactly equals that
   * function's score identifier. It uses the RNI_SCORE bins and passes false.
   */
  BINNED_RNI_WITH_SCORES {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(RNI.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          // Each predicate test builds another RNI function, including a new RNIWrapper, through
          // the captured factory, only to read its score identifier. Changing RNI's builder
          // therefore changes what this predicate compares against.
          return feature.getIdentifier().equals(((RNIFeatureFunction)RNI.getFeatureFunction(fff)).getScoreIdentifier());
        }
      }, fff.getFeatureBins().getBins(RNI_SCORE), false);
    }},
  /**
   * The general BINNED_ pattern: wrap a newly built base function and keep only the feature whose
   * identifier exactly equals the base constant's name(), the same name the base function was
   * constructed with. The bins are looked up under that base constant, and false is passed. For
   * example, "TERM_CONTEXT_CLUSTER" matches, but "TERM_CONTEXT_CLUSTER_X" does not.
   */
  BINNED_TERM_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(TERM_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          // Matching by name() ties this predicate to the base constant's identifier, so renaming
          // the base constant changes both the selected feature and the bin lookup together.
          return feature.getIdentifier().equals(TERM_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(TERM_CONTEXT_CLUSTER), false);
    }},
  BINNED_ADJACENT_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(ADJACENT_ENTITY_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(ADJACENT_ENTITY_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(ADJACENT_ENTITY_CONTEXT_CLUSTER), false);
    }},
  /**
   * The same pattern applied to an alias feature; bins come from the ALIAS_CROSSWIKI_DICTIONARY
   * entry of the factory's feature bins.
   */
  BINNED_ALIAS_CROSSWIKI_DICTIONARY {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(ALIAS_CROSSWIKI_DICTIONARY.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(ALIAS_CROSSWIKI_DICTIONARY.name());
        }
      }, fff.getFeatureBins().getBins(ALIAS_CROSSWIKI_DICTIONARY), false);
    }},
  BINNED_ALIAS_CROSSWIKI_INV_DICT {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(ALIAS_CROSSWIKI_INV_DICT.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(ALIAS_CROSSWIKI_INV_DICT.name());
        }
      }, fff.getFeatureBins().getBins(ALIAS_CROSSWIKI_INV_DICT), false);
    }},
  /**
   * The same pattern over the document-wide term cluster feature, with its own bins.
   */
  BINNED_DOCUMENT_TERM_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(DOCUMENT_TERM_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(DOCUMENT_TERM_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(DOCUMENT_TERM_CONTEXT_CLUSTER), false);
    }},
  /**
   * Bins are looked up under LOCAL_DOCUMENT_TERM_CONTEXT_CLUSTER, separate from the non-local
   * document term bins above.
   */
  BINNED_LOCAL_DOCUMENT_TERM_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(LOCAL_DOCUMENT_TERM_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(LOCAL_DOCUMENT_TERM_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(LOCAL_DOCUMENT_TERM_CONTEXT_CLUSTER), false);
    }},
  BINNED_DOCUMENT_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(DOCUMENT_ENTITY_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(DOCUMENT_ENTITY_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(DOCUMENT_ENTITY_CONTEXT_CLUSTER), false);
    }},
  BINNED_LOCAL_DOCUMENT_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(LOCAL_DOCUMENT_ENTITY_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(LOCAL_DOCUMENT_ENTITY_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(LOCAL_DOCUMENT_ENTITY_CONTEXT_CLUSTER), false);
    }},
  /**
   * The same pattern over a KB feature; each of the three KB_CONTEXT_ON_ constants gets its own
   * bins.
   */
  BINNED_KB_CONTEXT_ON_ENTITY {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(KB_CONTEXT_ON_ENTITY.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(KB_CONTEXT_ON_ENTITY.name());
        }
      }, fff.getFeatureBins().getBins(KB_CONTEXT_ON_ENTITY), false);
    }},
  BINNED_KB_CONTEXT_ON_TERM {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(KB_CONTEXT_ON_TERM.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(KB_CONTEXT_ON_TERM.name());
        }
      }, fff.getFeatureBins().getBins(KB_CONTEXT_ON_TERM), false);
    }},
  BINNED_KB_CONTEXT_ON_ADJACENT_ENTITY {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(KB_CONTEXT_ON_ADJACENT_ENTITY.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(KB_CONTEXT_ON_ADJACENT_ENTITY.name());
        }
      }, fff.getFeatureBins().getBins(KB_CONTEXT_ON_ADJACENT_ENTITY), false);
    }},
  BINNED_HEAD_MENTION_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(HEAD_MENTION_ENTITY_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(HEAD_MENTION_ENTITY_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(HEAD_MENTION_ENTITY_CONTEXT_CLUSTER), false);
    }},
  /**
   * The same pattern over the unanalyzed entity cluster feature, matched by its exact name.
   */
  BINNED_UNANALYZED_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(UNANALYZED_ENTITY_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(UNANALYZED_ENTITY_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(UNANALYZED_ENTITY_CONTEXT_CLUSTER), false);
    }},
  BINNED_UNANALYZED_TRANSLATED_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(UNANALYZED_TRANSLATED_ENTITY_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(UNANALYZED_TRANSLATED_ENTITY_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(UNANALYZED_TRANSLATED_ENTITY_CONTEXT_CLUSTER), false);
    }},
  /**
   * The last constant follows the same pattern over TRANSLATED_ENTITY_CONTEXT_CLUSTER, which
   * itself builds from the head-mention and translated fields.
   */
  BINNED_TRANSLATED_ENTITY_CONTEXT_CLUSTER {
    @Override
    public FeatureFunction getFeatureFunction(FeatureFunctionFactory fff) {
      return new BucketFeatureFunction(TRANSLATED_ENTITY_CONTEXT_CLUSTER.getFeatureFunction(fff), new Predicate<Feature>() {
        @Override
        public boolean apply(Feature feature) {
          return feature.getIdentifier().equals(TRANSLATED_ENTITY_CONTEXT_CLUSTER.name());
        }
      }, fff.getFeatureBins().getBins(TRANSLATED_ENTITY_CONTEXT_CLUSTER), false);
    }},
  /**
   * The semicolon ends the constant list before the abstract method. Because the method is
   * abstract, every constant must supply a body, and a constant added without an override will not
   * compile.
   */
  ;

  /**
   * Create a new FeatureFunction for this name.
   *
   * @param fff factory that supplies the settings for the FeatureFunction
   * @return the corresponding feature function
   */
  public abstract FeatureFunction getFeatureFunction(FeatureFunctionFactory fff);
}
