package com.dorrolia.rni.index.internal;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

/**
 * Each constant pairs the field name written to the Lucene index with its IndexFieldType. The
 * constructor turns that category into two prebuilt Lucene field types: one for normal indexing
 * and one for when the index is being debugged.
 */
public enum RESRNIField {

	// fields without tokenization nor indexing (contain binary data)
	NAME_STORE                       ("bt_rni_Name_Store", IndexFieldType.BINARY),

	// non-name fields
	ENTITY_KEY_FIELD                 ("entityKey", IndexFieldType.INDEXED_NOT_TOKENIZED_STORED),
	ENTITY_ASSOCIATED_DATA_FIELD     ("entityData", IndexFieldType.STORED_ONLY),
	ENTITY_TYPE_FIELD                ("entityType", IndexFieldType.STORED_ONLY),

	// name fields with no tokenization nor storing (indexed)
	NAME_ENTITY_UID_FIELD            ("bt_rni_Name_EntityUID", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED),

	// tokenized fields (indexed)
	NAME_EXTRA_FIELD                 ("bt_rni_Name_Extra", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),

	// name fields with tokenization (indexed)
	NAME_INDEX_FIELD                 ("bt_rni_NameHRK_encodedName", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	NAME_INDEX_FIELD2                ("bt_rni_NameHRK_encodedName2", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	NAME_INDEX_FIELD3                ("bt_rni_NameHRK_encodedName3", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	NAME_INDEX_FIELD4                ("bt_rni_NameHRK_encodedName4", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	NAME_INDEX_FIELD5                ("bt_rni_NameHRK_encodedName5", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	NAME_INDEX_FIELD6                ("bt_rni_NameHRK_encodedName6", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),

	// name fields with no tokenization (indexed)
	NAME_KEY_FIELD                   ("bt_rni_Name_UID", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED),
	NAME_LANGUAGE_FIELD              ("bt_rni_Name_Language", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED),
	NAME_PRIMARY_FIELD               ("bt_rni_Name_isPrimary", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED),
	NAME_SCRIPT_FIELD                ("bt_rni_Name_Script", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED),
	NAME_ORIGIN_LANGUAGE_FIELD       ("bt_rni_Name_LanguageOfOrigin", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED),
	NAME_ENTITY_TYPE_FIELD           ("bt_rni_Name_EntityType", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED),

	// original name (with norms) and key bigrams (indexed)
	ORIGINAL_NAME_FIELD              ("bt_rni_NameHRK_originalName", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS),
	KEY_BIGRAMS_FIELD                ("bt_rni_NameHRK_keyBigrams", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),

	// name fields with tokenization and no storing (indexed)
	NORMALIZED_DATA_FIELD            ("bt_rni_Name_NormalizedData", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),

	// name fields with tokenization, multi-value and no storing (indexed)
	TRANSLATED_DATA_FIELD            ("bt_rni_NameHRK_translatedName", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED),

	// name fields with tokenization and no storing (indexed)
	FOUND_INITIALS_FIELD              ("bt_rni_NameHRK_foundInitials", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	DERIVED_INITIALS_FIELD            ("bt_rni_NameHRK_derivedInitials", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	INDEX_INITIALISM_FIELD            ("bt_rni_NameHRK_indexInitialism", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	QUERY_INITIALISM_FIELD            ("bt_rni_NameHRK_queryInitialism", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),

	// name fields with no storing (indexed); the full name overrides keep norms
	COMPLETED_DATA_FIELD             ("bt_rni_Name_CompletedData", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	TOKEN_OVERRIDES_FIELD            ("bt_rni_Name_TokenOverrides", IndexFieldType.INDEXED_TOKENIZED_NOT_STORED),
	FULLNAME_OVERRIDES_FIELD         ("bt_rni_Name_FullnameOverrides", IndexFieldType.INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS),

	// client-specific name data for the client to store miscellaneous name data (e.g. JSON data); not indexed
	NAME_CLIENT_DATA_FIELD           ("bt_rni_name", IndexFieldType.STORED_ONLY);

	/** Array of the name index fields */
	public static final RESRNIField[] NAME_INDEX_FIELDS = {NAME_INDEX_FIELD, NAME_INDEX_FIELD2, NAME_INDEX_FIELD3, NAME_INDEX_FIELD4, NAME_INDEX_FIELD5, NAME_INDEX_FIELD6};
	static {
		// The check runs only when assertions are enabled (-ea). It keeps this array in step with
		// the six NAME_INDEX_FIELD constants.
		assert NAME_INDEX_FIELDS.length == 6;
	}

	/**
	 * This map is filled in a static block rather than in the constructor. An enum's constructors
	 * run before its other static fields are initialized, so the map would still be null there.
	 */
	private static final Map<String, RESRNIField> FIELD_NAME_TO_ENUM =
			new HashMap<String, RESRNIField>();
	static {
		for (RESRNIField f : RESRNIField.values()) {
			// Field names must stay unique. A duplicate would silently replace the earlier
			// constant, and fieldForName would then never return that constant.
			FIELD_NAME_TO_ENUM.put(f.fieldName(), f);
		}
	}

	/** The field name (String) as stored in the Lucene index. */
	private final String fieldName;

	/** The field type for the corresponding field value as used as BT-specific. */
	private final IndexFieldType fieldType;

	/**
	 * The actual underlying Lucene field type the field will use,
	 * derived from the IndexFieldType category of the field.
	 */
	private final FieldType luceneFieldType;

	/**
	 * The actual underlying Lucene field type the field will use if generated when
	 * debugging the index is true.
	 */
	private final FieldType debuggingLuceneFieldType;

	/**
	 * Construct one of the enums for the Lucene index.
	 * @param fieldName The Lucene field name as a String.
	 * @param fieldType The corresponding RESRNI {@link IndexFieldType} value
	 * at use by the Lucene field in the Lucene index.
	 */
	RESRNIField(String fieldName, IndexFieldType fieldType) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;

		// The debugging type always stores the value so it can be read back from the index.
		// Indexing, tokenization and norms match the normal type, so only the stored content
		// differs.
		switch (fieldType) {
		case STORED_ONLY:
		case BINARY:
			// These types are stored but never indexed, so their values cannot be searched. BINARY
			// differs from STORED_ONLY only through isBinary.
			this.luceneFieldType = StoredField.TYPE;
			this.debuggingLuceneFieldType = StoredField.TYPE;
			break;
		case INDEXED_TOKENIZED_STORED:
		case INDEXED_TOKENIZED_STORED_MULTIVALUED:
			this.luceneFieldType = TextField.TYPE_STORED;
			this.debuggingLuceneFieldType = TextField.TYPE_STORED;
			break;
		case INDEXED_TOKENIZED_NOT_STORED:
		case INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED:
			this.luceneFieldType = TextField.TYPE_NOT_STORED;
			this.debuggingLuceneFieldType = TextField.TYPE_STORED;
			break;
		case INDEXED_NOT_TOKENIZED_STORED:
			this.luceneFieldType = StringField.TYPE_STORED;
			this.debuggingLuceneFieldType = StringField.TYPE_STORED;
			break;
		case INDEXED_NOT_TOKENIZED_NOT_STORED:
			this.luceneFieldType = StringField.TYPE_NOT_STORED;
			this.debuggingLuceneFieldType = StringField.TYPE_STORED;
			break;
		case INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS:
			this.luceneFieldType = StringFieldWithNorms.TYPE_STORED;
			this.debuggingLuceneFieldType = StringFieldWithNorms.TYPE_STORED;
			break;
		case INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS:
			this.luceneFieldType = StringFieldWithNorms.TYPE_NOT_STORED;
			this.debuggingLuceneFieldType = StringFieldWithNorms.TYPE_STORED;
			break;
		case INDEXED_TOKENIZED_STORED_WITH_NORMS:
			this.luceneFieldType = StringFieldWithNorms.TYPE_STORED;
			this.debuggingLuceneFieldType = StringFieldWithNorms.TYPE_STORED;
			break;
		case INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS:
			this.luceneFieldType = TextFieldWithNorms.TYPE_NOT_STORED;
			this.debuggingLuceneFieldType = TextFieldWithNorms.TYPE_STORED;
			break;
		default:
			// The default branch is also needed for the final fields to be definitely assigned. It
			// is reached only if IndexFieldType gains a constant not listed here, and then
			// initializing this enum fails.
			throw new RuntimeException("Unknown IndexFieldType: " + fieldType);
		}
	}

	/**
	 * Get the Lucene field name.
	 * @return The field name as used in the Lucene index.
	 */
	public String fieldName(){
		return fieldName;
	}

	/**
	 * Check if the field is binary (i.e. not a string).
	 * @return {@code true} if the field contains binary data (i.e. not a string).
	 */
	public boolean isBinary(){
		return this.fieldType == IndexFieldType.BINARY;
	}
	/**
	 * Get the Lucene field type.
	 * @return Lucene field type as an approriate prebuilt Lucene
	 *         {@link org.apache.lucene.document.FieldType}.
	 */
	public FieldType fieldType(){
		return luceneFieldType;
	}

	/**
	 * Get the Lucene field type used for debugging purposes when debugging the index is turned on.
	 * @return Lucene field type used for debugging purposes
	 *         when debugging the index is turned on.
	 */
	public FieldType debuggingFieldType(){
		return debuggingLuceneFieldType;
	}

	/**
	 * This returns the category the field was declared with. fieldType() returns the Lucene
	 * FieldType derived from it.
	 */
	public IndexFieldType getFieldType(){
		return fieldType;
	}

	/**
	 * A custom Lucene Field class which includes norms (holding an entire single value, can be stored),
	 * similar to {@link org.apache.lucene.document.StringField}.
	 */
	private final static class StringFieldWithNorms extends Field{
		/** Indexed, but not tokenized field type which is not stored */
		public static final FieldType TYPE_NOT_STORED = new FieldType();
		/** Indexed, but not tokenized field type which must be stored */
		public static final FieldType TYPE_STORED = new FieldType();
		static {
			TYPE_NOT_STORED.setIndexed(true);
			// Unlike StringField, norms are kept, so this single-term value carries norms for
			// scoring.
			TYPE_NOT_STORED.setOmitNorms(false);
			TYPE_NOT_STORED.setTokenized(false);
			// Freezing makes the type immutable. It is shared by every field built with it, and
			// any later setter call throws.
			TYPE_NOT_STORED.freeze();

			TYPE_STORED.setIndexed(true);
			TYPE_STORED.setOmitNorms(false);
			// Stored is set explicitly only here. TYPE_NOT_STORED leaves it at the FieldType
			// default of false.
			TYPE_STORED.setStored(true);
			TYPE_STORED.setTokenized(false);
			TYPE_STORED.freeze();
		}
		/** Create a StringField with the provided value
		 * @param name field name
		 * @param value String value
		 * @param stored Store.YES if the content should also be stored
		 */
		public StringFieldWithNorms(String name, String value, Store stored) {
			// Any Store value other than YES selects the unstored type.
			super(name, value, stored == Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
		}
	}

	/**
	 * A custom Lucene Field class which includes norms (holding tokenized values, can be stored),
	 * similar to {@link org.apache.lucene.document.TextField}.
	 */
	private final static class TextFieldWithNorms extends Field{
		/** Indexed, tokenized field type which is not stored */
		public static final FieldType TYPE_NOT_STORED = new FieldType();
		/** Indexed, tokenized field type which must be stored */
		public static final FieldType TYPE_STORED = new FieldType();
		static {
			TYPE_NOT_STORED.setIndexed(true);
			TYPE_NOT_STORED.setOmitNorms(false);
			// These are the same settings as StringFieldWithNorms, except that values are run
			// through the analyzer into tokens.
			TYPE_NOT_STORED.setTokenized(true);
			TYPE_NOT_STORED.freeze();

			TYPE_STORED.setIndexed(true);
			TYPE_STORED.setOmitNorms(false);
			TYPE_STORED.setStored(true);
			TYPE_STORED.setTokenized(true);
			TYPE_STORED.freeze();
		}
		/** Creates a new TextFieldWithNorms with String value.
		 * @param name field name
		 * @param value String value
		 * @param stored Store.YES if the content should also be stored
		 */
		public TextFieldWithNorms(String name, String value, Store stored) {
			super(name, value, stored == Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
		}
	}


	/**
	 * Get a RESRNI index field by the name of the field.
	 * @param fieldName The name of the RESRNI index field.
	 * @return The {@link RESRNIField} corresponding to the given name. If a field
	 * by the given name is not found, {@code null} is returned.
	 */
	public static RESRNIField fieldForName(String fieldName){
		// Lookup is an exact, case-sensitive match on the Lucene field name (e.g. "entityKey"),
		// not on the constant name. Unknown names give null.
		return FIELD_NAME_TO_ENUM.get(fieldName);
	}

	/**
	 * Get the collection of all the unique field names of the RESRNI fields.
	 * @return The Set of unique field names of the RESRNI fields.
	 */
	public static Set<String> getFieldNames(){
		// The returned set is a live view of the lookup map. Removing a name from it would also
		// make fieldForName stop finding that field.
		return FIELD_NAME_TO_ENUM.keySet();
	}

	/** Indexed, tokenized field.
	 * Term norms are omitted.
	 */
	@SuppressWarnings("unused")
	private final static class TextFieldNoNorms extends Field {

		/** Indexed, tokenized field type which is not stored */
		public static final FieldType TYPE_NOT_STORED = new FieldType();
		/** Indexed, tokenized field type which must be stored */
		public static final FieldType TYPE_STORED = new FieldType();

		static {
			TYPE_NOT_STORED.setIndexed(true);
			TYPE_NOT_STORED.setTokenized(true);
			TYPE_NOT_STORED.setOmitNorms(true);
			TYPE_NOT_STORED.freeze();

			TYPE_STORED.setIndexed(true);
			TYPE_STORED.setTokenized(true);
			TYPE_STORED.setStored(true);
			TYPE_STORED.setOmitNorms(true);
			TYPE_STORED.freeze();
		}

		/** Creates a new not stored TextFieldNoNorms with Reader value.
		 * @param name field name
		 * @param reader reader value
		 */
		public TextFieldNoNorms(String name, Reader reader) {
			super(name, reader, TYPE_NOT_STORED);
		}

		/** Creates a new TextFieldNoNorms with String value.
		 * @param name field name
		 * @param value String value
		 * @param store Store.YES if the content should also be stored
		 */
		public TextFieldNoNorms(String name, String value, Store store) {
			super(name, value, store == Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
		}

		/** Creates a new not stored TextFieldNoNorms with TokenStream value.
		 * @param name field name
		 * @param stream TokenStream value
		 */
		public TextFieldNoNorms(String name, TokenStream stream) {
			super(name, stream, TYPE_NOT_STORED);
		}
	}
}
