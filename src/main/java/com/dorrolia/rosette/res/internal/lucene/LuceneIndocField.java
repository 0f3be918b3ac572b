/*
 * Defines the fixed set of Lucene fields used for in-document passage search, each constant
 * carrying a field name, a Lucene FieldType, a transient flag and a normalization mode. Constants
 * that override getFieldInitializer build an IndocFieldInitializer, usually configured from window
 * sizes, the include-self and cross-sentence flags, truth data or a searcher supplied by the
 * IndocFieldInitFactory; the others fall back to a no-op initializer. A name-to-constant map built
 * once during class initialization backs fieldForName and getFieldNames. LONG_FIELDS marks the two
 * constants whose type is LONG_STORE_OPTIONALLY.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rosette.res.internal.indocfield.AdjacentEntityContextFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.CandidateEntityContextFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.ChainIdFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.DocIdFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.DocLangFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.EntityTypeFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.FocalEntityContextFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.HeadMentionEntityContextFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.IndocFieldInitFactory;
import com.dorrolia.rosette.res.internal.indocfield.IndocFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.LongestMentionEndFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.LongestMentionFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.LongestMentionStartFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.MentionEndFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.MentionFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.MentionStartFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.NoopFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.NormalizedLongestMentionFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.RawContextFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.TermContextFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.TruthClusterFieldInitializer;
import com.dorrolia.rosette.res.internal.indocfield.UnanalyzedEntityContextFieldInitializer;
import com.dorrolia.rosette.res.internal.utils.Normalizer.NormalizeMode;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;

/**
 * Lucene fields that are used to construct the IndexReader/IndexSearcher for document oriented search
 */
public enum LuceneIndocField implements LuceneField {
  /**
   * Constants built with the two-argument constructor, like this one, are non-transient and use
   * NormalizeMode.NOOP; this initializer takes nothing from the factory.
   */
  DOC_ID("doc-id", LuceneFieldUtils.STRING_STORE_ALWAYS) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new DocIdFieldInitializer();
    }
  },
  DOC_LANGUAGE("doc-language", LuceneFieldUtils.STRING_STORE_ALWAYS) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new DocLangFieldInitializer();
    }
  },
  INDOC_CHAIN_ID("indoc-chain-id", LuceneFieldUtils.STRING_STORE_ALWAYS) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new ChainIdFieldInitializer();
    }
  },
  /**
   * Passing false and NOOP explicitly gives the same settings as the two-argument constructor; the
   * normalized variant below differs in its mode (NORMALIZE_CHINESE) and its initializer.
   */
  LONGEST_MENTION("longest-mention", LuceneFieldUtils.STRING_STORE_ALWAYS, false, NormalizeMode.NOOP) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new LongestMentionFieldInitializer();
    }
  },
  LONGEST_MENTION_START("longest-mention-start", LuceneFieldUtils.STRING_STORE_ALWAYS) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new LongestMentionStartFieldInitializer();
    }
  },
  LONGEST_MENTION_END("longest-mention-end", LuceneFieldUtils.STRING_STORE_ALWAYS) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new LongestMentionEndFieldInitializer();
    }
  },
  NORMALIZED_LONGEST_MENTION("normalized-longest-mention", LuceneFieldUtils.STRING_STORE_ALWAYS, false,
      NormalizeMode.NORMALIZE_CHINESE) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new NormalizedLongestMentionFieldInitializer();
    }
  },
  ENTITY_TYPE("entity-type", LuceneFieldUtils.STRING_STORE_ALWAYS) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new EntityTypeFieldInitializer();
    }
  },
  /**
   * The three mention fields share STRING_STORE_FOR_SCORING_TAC rather than the
   * STRING_STORE_ALWAYS used by the longest-mention fields, and their initializers take no factory
   * parameters.
   */
  MENTION("mention", LuceneFieldUtils.STRING_STORE_FOR_SCORING_TAC) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new MentionFieldInitializer();
    }
  },
  MENTION_START("mention-start", LuceneFieldUtils.STRING_STORE_FOR_SCORING_TAC) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new MentionStartFieldInitializer();
    }
  },
  MENTION_END("mention-end", LuceneFieldUtils.STRING_STORE_FOR_SCORING_TAC) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new MentionEndFieldInitializer();
    }
  },
  /**
   * No getFieldInitializer override, so this constant gets the no-op default initializer.
   */
  CROSSDOC_ID("crossdoc-id", LuceneFieldUtils.STRING_STORE_ALWAYS, false, NormalizeMode.NOOP),
  /**
   * Lookup by name must use "text-context", not the constant's name. Window sizes and the
   * include-self and cross-sentence flags are read from the factory on each call, so different
   * factories produce differently configured initializers.
   */
  TERM_CONTEXT("text-context", LuceneFieldUtils.TERM_VECTOR_STORE_OPTIONALLY, false, NormalizeMode.NORMALIZE_CHINESE) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new TermContextFieldInitializer(fif.getLeftTermWindowSize(),
          fif.getRightTermWindowSize(), fif.getIncludeSelf(),
          fif.getCrossSentence());
    }
  },
  /**
   * Unlike TERM_CONTEXT, this reads the factory's local window sizes, passes an extra true
   * argument, and keeps NOOP normalization because it uses the two-argument constructor.
   */
  LOCAL_TERM_CONTEXT("local-context", LuceneFieldUtils.TERM_VECTOR_STORE_OPTIONALLY) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new TermContextFieldInitializer(fif.getLeftLocalTermWindowSize(),
          fif.getRightLocalTermWindowSize(), fif.getIncludeSelf(),
          fif.getCrossSentence(), true);
    }
  },
  /**
   * The factory is ignored: windows are fixed at 500 on each side, and the two positions that
   * TERM_CONTEXT fills with include-self and cross-sentence are both true.
   */
  DOC_TERM_CONTEXT("doc-context", LuceneFieldUtils.TERM_VECTOR_STORE_OPTIONALLY, false, NormalizeMode.NORMALIZE_CHINESE) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new TermContextFieldInitializer(500, 500, true, true);
    }
  },
  /**
   * Fixed window arguments of 10 and 10, independent of the factory, with an optional string
   * storage type.
   */
  RAW_CONTEXT("raw-context", LuceneFieldUtils.STRING_STORE_OPTIONALLY) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new RawContextFieldInitializer(10, 10);
    }
  },
  /**
   * Only the include-self flag comes from the factory; the field is stored with term vectors and
   * Chinese normalization.
   */
  ADJACENT_ENTITY_CONTEXT("adjacent-entity-context", LuceneFieldUtils.TERM_VECTOR_STORE_OPTIONALLY, false,
      NormalizeMode.NORMALIZE_CHINESE) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new AdjacentEntityContextFieldInitializer(fif.getIncludeSelf());
    }
  },
  /**
   * Uses TERM_STORE_OPTIONALLY rather than the term-vector type of the neighbouring context
   * fields, and its initializer takes no factory parameters.
   */
  FOCAL_ENTITY_CONTEXT("focal-entity-context", LuceneFieldUtils.TERM_STORE_OPTIONALLY, false,
      NormalizeMode.NORMALIZE_CHINESE) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new FocalEntityContextFieldInitializer();
    }
  },
  /**
   * This constant, TRANSLATED_ENTITY_CONTEXT and UNANALYZED_TRANSLATED_ENTITY_CONTEXT share one
   * initializer class and the same factory windows; they differ only in the two trailing booleans
   * (false/false, false/true, true/true) and in field type.
   */
  HEAD_MENTION_ENTITY_CONTEXT("head-mention-entity-context", LuceneFieldUtils.TERM_VECTOR_STORE_OPTIONALLY, false,
      NormalizeMode.NORMALIZE_CHINESE) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new HeadMentionEntityContextFieldInitializer(fif.getLeftEntityWindowSize(),
          fif.getRightEntityWindowSize(), fif.getIncludeSelf(),
          false, false);
    }
  },
  /**
   * The only context fields with NORMALIZE_ALL are this one and UNANALYZED_DOC_ENTITY_CONTEXT.
   */
  UNANALYZED_ENTITY_CONTEXT("unanalyzed-entity-context", LuceneFieldUtils.TERM_STORE_OPTIONALLY, false,
      NormalizeMode.NORMALIZE_ALL) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new UnanalyzedEntityContextFieldInitializer(fif.getLeftEntityWindowSize(),
          fif.getRightEntityWindowSize(), fif.getIncludeSelf());
    }
  },
  /**
   * Same initializer as UNANALYZED_ENTITY_CONTEXT, but with windows fixed at 500 on each side
   * instead of the factory's entity window sizes; include-self still comes from the factory.
   */
  UNANALYZED_DOC_ENTITY_CONTEXT("unanalyzed-doc-entity-context", LuceneFieldUtils.TERM_STORE_OPTIONALLY, false,
      NormalizeMode.NORMALIZE_ALL) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new UnanalyzedEntityContextFieldInitializer(500, 500,
          fif.getIncludeSelf());
    }
  },
  /**
   * Differs from HEAD_MENTION_ENTITY_CONTEXT only in the last initializer flag, which is true
   * here.
   */
  TRANSLATED_ENTITY_CONTEXT("translated-entity-context", LuceneFieldUtils.TERM_VECTOR_STORE_OPTIONALLY, false,
      NormalizeMode.NORMALIZE_CHINESE) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new HeadMentionEntityContextFieldInitializer(fif.getLeftEntityWindowSize(),
          fif.getRightEntityWindowSize(), fif.getIncludeSelf(),
          false, true);
    }
  },
  /**
   * Both trailing flags are true, and the storage type has no term vectors, unlike
   * TRANSLATED_ENTITY_CONTEXT.
   */
  UNANALYZED_TRANSLATED_ENTITY_CONTEXT("unanalyzed-translated-entity-context", LuceneFieldUtils.TERM_STORE_OPTIONALLY, false,
      NormalizeMode.NORMALIZE_CHINESE) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new HeadMentionEntityContextFieldInitializer(fif.getLeftEntityWindowSize(),
          fif.getRightEntityWindowSize(), fif.getIncludeSelf(),
          true, true);
    }
  },
  /**
   * This is the only constant built with isTransient true, so isTransient() returns true for it
   * alone. It is also the only initializer given the factory's searcher, with windows fixed at 500
   * on each side.
   */
  CANDIDATE_ENTITY_CONTEXT("candidate-entity-context", LuceneFieldUtils.TERM_STORE_OPTIONALLY, true, NormalizeMode.NOOP) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new CandidateEntityContextFieldInitializer(fif.getSearcher(),
          500, 500, fif.getIncludeSelf());
    }
  },
  /**
   * From here to the end, only TRUTH_CLUSTER overrides getFieldInitializer; every other constant
   * gets the no-op default.
   */
  LANGUAGE("name-language", LuceneFieldUtils.STRING_STORE_ALWAYS),
  NORMALIZED_DATA("name-normalized-data", LuceneFieldUtils.STRING_STORE_ALWAYS),
  NAME_TOKEN_COUNT("name-token-count", LuceneFieldUtils.STRING_STORE_ALWAYS),
  CONFIDENCE("confidence", LuceneFieldUtils.STRING_STORE_ALWAYS),
  MAX_SIM("max-sim", LuceneFieldUtils.STRING_STORE_OPTIONALLY),
  CONTEXT_SCORE("context-score", LuceneFieldUtils.STRING_STORE_OPTIONALLY),
  RNI_SCORE("rni-score", LuceneFieldUtils.STRING_STORE_OPTIONALLY),
  RNI_MATCHED_NAME("rni-matched-name", LuceneFieldUtils.STRING_STORE_OPTIONALLY),
  CLUSTER_SIZE("cluster-size", LuceneFieldUtils.STRING_STORE_OPTIONALLY),
  /**
   * The initializer receives the factory's truth data, so the factory must be able to supply it
   * when this field is initialized.
   */
  TRUTH_CLUSTER("truth-cluster", LuceneFieldUtils.STRING_STORE_ALWAYS) {
    @Override
    public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
      return new TruthClusterFieldInitializer(fif.getTruthData());
    }
  },
  IS_SEED("is-seed", LuceneFieldUtils.STRING_STORE_ALWAYS),
  /**
   * Uses Lucene's StoredField.TYPE directly, which stores the value without indexing it, instead
   * of a LuceneFieldUtils type.
   */
  TRACE_INFORMATION("trace-information", StoredField.TYPE),
  EVIDENCE("evidence", LuceneFieldUtils.STRING_STORE_ALWAYS),
  INITIAL_EVIDENCE("initial-evidence", LuceneFieldUtils.STRING_STORE_ALWAYS),
  /**
   * INDOC_COUNTER, stored under the name "counter", and DATE are the members of LONG_FIELDS.
   */
  INDOC_COUNTER("counter", LuceneFieldUtils.LONG_STORE_OPTIONALLY),
  DATE("date", LuceneFieldUtils.LONG_STORE_OPTIONALLY);

  /**
   * A set of all fields that are indexed as longs instead of strings.
   */
  public static final Set<LuceneIndocField> LONG_FIELDS = ImmutableSet.of(INDOC_COUNTER, DATE);

  /**
   * Written only by the static block below; every field name in the enum is distinct, so each
   * constant has exactly one entry and no put overwrites another.
   */
  private static final Map<String, LuceneIndocField> FIELD_NAME_TO_ENUM = Maps.newHashMap();

  static {
    // The map is filled here rather than in the constructor because an enum constructor cannot
    // refer to the enum's own static fields; by this point every constant has been constructed and
    // getFieldName is set.
    for (LuceneIndocField f : values()) {
      FIELD_NAME_TO_ENUM.put(f.getFieldName(), f);
    }
  }

  private final String fieldName;
  private final FieldType fieldType;
  private final boolean isTransient;
  private final NormalizeMode normalizeMode;

  /**
   * @param fieldName   Lucene field name to initialize the LuceneField.
   * @param fieldType   The field type of this field
   * @param isTransient A flag to indicate whether or not this field should be committed to the
   *                    passage index.
   * @param normalizeMode the normalization mode applied to this field
   */
  private LuceneIndocField(String fieldName, FieldType fieldType, boolean isTransient, NormalizeMode normalizeMode) {
    this.fieldName = fieldName;
    this.fieldType = fieldType;
    this.isTransient = isTransient;
    this.normalizeMode = normalizeMode;
  }

  /**
   * @param fieldName Lucene field name to initialize the LuceneField.
   * @param fieldType The field type of this field
   */
  private LuceneIndocField(String fieldName, FieldType fieldType) {
    // Defaults to non-transient storage and NOOP normalization.
    this(fieldName, fieldType, false, NormalizeMode.NOOP);
  }

  @Override
  public String getFieldName() {
    return this.fieldName;
  }

  @Override
  public FieldType getFieldType() {
    return this.fieldType;
  }

  /**
   * Check to see if this field is transient.
   *
   * @return True if the field is transient, false if it is stored.
   */
  public boolean isTransient() {
    // The flag is set only at construction; among the constants above it is true only for
    // CANDIDATE_ENTITY_CONTEXT.
    return isTransient;
  }

  /**
   * Get the LuceneField for the given field name. This does a lookup in a hash map created once
   * during the static initialization for the LuceneField enum.
   *
   * @param fieldName the field name whose LuceneField is to be retrieved
   * @return the LuceneField for the given name, or null if no LuceneField matches
   */
  public static LuceneIndocField fieldForName(final String fieldName) {
    // The match is exact and case-sensitive on the Lucene name: for example, "text-context" yields
    // TERM_CONTEXT, while "TERM_CONTEXT" or an unknown name yields null.
    return FIELD_NAME_TO_ENUM.get(fieldName);
  }

  /**
   * Get all field names for document passages.
   *
   * @return set of all field names
   */
  public static Set<String> getFieldNames() {
    // Returns the lookup map's own key set, which iterates in hash order, not declaration order.
    return FIELD_NAME_TO_ENUM.keySet();
  }

  /**
   * Get a field initializer used for setting the value of this field in the searcher/reader.
   *
   * @param fif The field initialization factory used for field parameters
   * @return an instance of an IndocFieldInitializer implementation for each field
   */
  public IndocFieldInitializer getFieldInitializer(IndocFieldInitFactory fif) {
    // Default for every constant without its own override, such as CROSSDOC_ID and most of the
    // name and score fields.
    return new NoopFieldInitializer(); // does nothing
  }

  /**
   * NOOP for every constant built with the two-argument constructor; only constants built with the
   * four-argument constructor can have another mode.
   */
  public NormalizeMode getNormalizeMode() {
    return this.normalizeMode;
  }


}
