/*
 * Central set of Lucene FieldType presets shared by the field enums. The ALWAYS presets are stock
 * stored types. The FOR_SCORING and OPTIONALLY presets are private copies whose stored flag is
 * switched off at class load according to the res.store.level system property. How much an index
 * stores is therefore fixed for the life of the JVM.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rosette.RosetteRuntimeException;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;

public final class LuceneFieldUtils {

  public enum StoreLevel {
    ALL,     // store everything
    SCORING, // store only fields critical to scoring
    NONE     // store absolutely nothing extra
  };

  // store always
  static final FieldType STRING_STORE_ALWAYS = StringField.TYPE_STORED;
  static final FieldType TERM_VECTOR_STORE_ALWAYS = TermVectorField.TYPE_STORED;
  static final FieldType TERM_STORE_ALWAYS = TermField.TYPE_STORED;
  static final FieldType METADATA_STORE_ALWAYS = MetadataField.TYPE;

  // optional stores
  static final FieldType STRING_STORE_FOR_SCORING = new FieldType(StringField.TYPE_STORED);
  static final FieldType STRING_STORE_FOR_SCORING_TAC = new FieldType(StringField.TYPE_STORED);
  static final FieldType STRING_STORE_OPTIONALLY = new FieldType(StringField.TYPE_STORED);
  static final FieldType TERM_VECTOR_STORE_OPTIONALLY = new FieldType(TermVectorField.TYPE_STORED);
  static final FieldType TERM_STORE_OPTIONALLY = new FieldType(TermField.TYPE_STORED);
  static final FieldType LONG_STORE_OPTIONALLY = new FieldType(LongField.TYPE_STORED);

  // determine store level for optional fields
  private static final String STORE_LEVEL_PROPERTY = "res.store.level";

  private static StoreLevel STORE_LEVEL;

  static {
    String s = System.getProperty(STORE_LEVEL_PROPERTY);
    if (s != null) {
      // valueOf needs the exact constant name, such as SCORING; any other value throws during
      // class loading.
      STORE_LEVEL = StoreLevel.valueOf(s);
    } else {
      STORE_LEVEL = StoreLevel.SCORING;
    }
    switch(STORE_LEVEL) {
    case ALL:
      break;
    // SCORING, the default, keeps the FOR_SCORING copies stored and clears only the OPTIONALLY
    // ones.
    case SCORING:
      STRING_STORE_OPTIONALLY.setStored(false);
      TERM_VECTOR_STORE_OPTIONALLY.setStored(false);
      TERM_STORE_OPTIONALLY.setStored(false);
      LONG_STORE_OPTIONALLY.setStored(false);
      break;
    // NONE clears every copy, while the ALWAYS presets stay stored at every level.
    case NONE:
      STRING_STORE_FOR_SCORING.setStored(false);
      STRING_STORE_FOR_SCORING_TAC.setStored(false);
      STRING_STORE_OPTIONALLY.setStored(false);
      TERM_VECTOR_STORE_OPTIONALLY.setStored(false);
      TERM_STORE_OPTIONALLY.setStored(false);
      LONG_STORE_OPTIONALLY.setStored(false);
      break;
    default:
      throw new RosetteRuntimeException("Invalid StoreLevel: " + STORE_LEVEL);
    }
  }

  private LuceneFieldUtils() {}

  public static StoreLevel getStoreLevel() {
    return STORE_LEVEL;
  }
}
