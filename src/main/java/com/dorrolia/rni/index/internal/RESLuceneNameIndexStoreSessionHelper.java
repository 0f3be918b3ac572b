/*
 * Turns names and entities into Lucene documents, and turns a NameIndexQuery into a tree of query
 * specs that a visitor renders as a Lucene Query or Filter. A name goes through
 * deriveFieldsForName, which computes high-recall keys and emits field specs; deriveDocForName
 * then copies those specs into a Document. On the query side, buildQuerySpec builds either
 * name-matching should clauses or filter must clauses from the same kind of keys and fields. The
 * makeXxxQuery helpers return anonymous RESRNIQuerySpec objects whose accept calls back into the
 * visitor, so one tree can be rendered by either of the two visitors this helper holds. All tuning
 * comes from the shared static PARAM, loaded once when the class is loaded, so every instance
 * indexes and queries under the same switches.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.index.HighRecallKeys;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.InvalidIndexStorageException;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.RNILicenseException;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameSerializer;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lucene-specific helper for the RES name index store session. This collects the logic for creation of lucene terms for matching and storage.
 */
public class RESLuceneNameIndexStoreSessionHelper {
    /**
     * Logging facility.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RESLuceneNameIndexStoreSessionHelper.class);

    /**
     * Serializer for the stored name data.
     */
    private static final NameSerializer NAME_SERIALIZER = new NameSerializer();

    /**
     * Bounds storedIndex in the metaphone loop of buildQueryClauses, so each query alternative is
     * tried against this many stored metaphone fields.
     */
    private static final int NUMBER_OF_STORED_ALTERNATIVES = IndexFields.NAME_INDEX_FIELDS.length;

    // CHECKSTYLE:OFF Field javadoc missing
    // CHECKSTYLE:OFF Visibility

    /**
     * Configuration parameters for index and query construction.
     */
    public static class Params extends ParameterSet {
        /**
         * Fields are package-visible so the static initializer below can overwrite a loaded value
         * directly.
         */
        int minimumOrganizationInitialismLength;
        int maximumOrganizationInitialismLength;
        int minimumPersonInitialismLength;
        int maximumPersonInitialismLength;
        /**
         * When true, addField uses each field's debuggingFieldType instead of its normal fieldType
         * for every document written.
         */
        boolean debuggableIndex;
        boolean doQueryBigrams;
        boolean doQueryCompleted;
        boolean doQueryFullnameOverrides;
        boolean doQueryIndexKeys;
        boolean doQueryInitials;
        boolean doQueryNormalized;
        boolean doQueryTokenOverrides;
        boolean doQueryTranslated;
        /**
         * When true, metaphone tokens longer than three characters are queried with an
         * edit-distance query instead of an exact term; see extendQueryWithGivenDMPHTokens.
         */
        boolean doQueryFuzzy;
        /**
         * Only person names check this flag; organization initialism clauses depend on
         * doQueryInitials alone.
         */
        boolean doQueryPersonInitialisms;

        @Override
        protected void setUp() {
            // Each field is filled from the profile entry that has the same name as the field.
            minimumOrganizationInitialismLength = getInt("minimumOrganizationInitialismLength");
            maximumOrganizationInitialismLength = getInt("maximumOrganizationInitialismLength");
            minimumPersonInitialismLength = getInt("minimumPersonInitialismLength");
            maximumPersonInitialismLength = getInt("maximumPersonInitialismLength");
            doQueryPersonInitialisms = getBoolean("doQueryPersonInitialisms");
            debuggableIndex = getBoolean("debuggableIndex");
            doQueryBigrams = getBoolean("doQueryBigrams");
            doQueryCompleted = getBoolean("doQueryCompleted");
            doQueryFullnameOverrides = getBoolean("doQueryFullnameOverrides");
            doQueryIndexKeys = getBoolean("doQueryIndexKeys");
            doQueryInitials = getBoolean("doQueryInitials");
            doQueryNormalized = getBoolean("doQueryNormalized");
            doQueryTokenOverrides = getBoolean("doQueryTokenOverrides");
            doQueryTranslated = getBoolean("doQueryTranslated");
            doQueryFuzzy = getBoolean("doQueryFuzzy");
        }
    }

    // CHECKSTYLE:ON

    private static final Params PARAM = (Params) ParameterProfile.getDefaultParameterSet(Params.class);

    static {
        // Bigram querying is controlled by a system property and is off by default.
        String doQueryBigrams = System.getProperty("res.rni.doQueryBigrams", "false");
        // Replaces whatever value setUp read from the profile. With the property unset, the
        // default string "false" parses to false, and any text other than "true" in any letter
        // case also gives false.
        PARAM.doQueryBigrams = Boolean.parseBoolean(doQueryBigrams);
        // Logged once, when the class is loaded, so the effective bigram setting shows in the log.
        LOG.info("res.rni.doQueryBigrams: " + PARAM.doQueryBigrams);
    }

    /**
     * Decides whether entity documents may be written and whether a name's extra value is indexed.
     */
    private final IndexStoreDataModelFlags indexStoreFlags;

    /**
     * Renders query specs into Lucene Query objects for buildQuery and buildFilterQuery.
     */
    private final RESRNILuceneQueryVisitor luceneQueryVisitor;
    /**
     * Renders query specs into the form wrapped by CachingWrapperFilter in buildFilter.
     */
    private final RESRNIFilterQueryVisitor filterQueryVisitor;
    
    private static void addField(Document doc, RESRNIField fieldId, String value) {
        // The choice comes from the static PARAM, so every document written in this process uses
        // the same field types.
        FieldType ft = PARAM.debuggableIndex
                ? fieldId.debuggingFieldType()
                : fieldId.fieldType();
        // Used only for entity fields, whose values are plain strings.
        doc.add(new Field(
                fieldId.fieldName(),
                value,
                ft));
    }
    
    private static void addField(Document doc, RESRNIFieldSpec f) {
        RESRNIField fieldId = f.getField();
        FieldType ft = PARAM.debuggableIndex
                ? fieldId.debuggingFieldType()
                : fieldId.fieldType();
        // NAME_STORE is the binary field here: it carries the serialized name that
        // deriveNameFromDoc reads back through binaryValue.
        if (fieldId.isBinary()) {
            doc.add(new Field(
                    fieldId.fieldName(),
                    f.getBinaryValue(),
                    ft));
        } else {
            doc.add(new Field(
                    fieldId.fieldName(),
                    f.getStringValue(),
                    ft));
        }
    }
    
    private static void addField(Collection<RESRNIFieldSpec> pairs, RESRNIField field, String value) {
        // Collects a spec instead of a Lucene field, so callers can get the field list without a
        // Document; deriveDocForName converts them later.
        pairs.add(new RESRNIFieldSpec(field, value));
    }
    
    private static void addField(Collection<RESRNIFieldSpec> pairs, RESRNIField field, byte[] value) {
        // Binary variant, used for the serialized name bytes.
        pairs.add(new RESRNIFieldSpec(field, value));
    }

    /**
     * @param indexStoreFlags data model flags of the index store
     */
    public RESLuceneNameIndexStoreSessionHelper(IndexStoreDataModelFlags indexStoreFlags) {
        // The flags are kept as given and are checked again on each entity or name write.
        this.indexStoreFlags = indexStoreFlags;
        this.luceneQueryVisitor = new RESRNILuceneQueryVisitor();
        this.filterQueryVisitor = new RESRNIFilterQueryVisitor();
    }

    /**
     * @param entity entity to derive the doc for
     * @return Lucene document with fields added for the entity
     * @throws NameIndexStoreException on Lucene error
     * @throws InvalidIndexStorageException if the index does not store entities
     */
    Document deriveDocForEntity(Entity entity) throws NameIndexStoreException, InvalidIndexStorageException {
        // Checked before any field is built, so an index that does not store entities never
        // receives an entity document.
        if (!this.indexStoreFlags.isStoringEntities()) {
            throw new InvalidIndexStorageException("addEntity call on index that does not store entities.");
        }

        Document doc = new Document();
        // The entity UID goes in ENTITY_KEY_FIELD, the same field that buildQueryForEntity and
        // getDeleteEntityTerm search.
        addField(doc, RESRNIField.ENTITY_KEY_FIELD, entity.getUID());
        // Stored as a decimal string; deriveEntityFromDoc turns it back into an int with
        // Integer.parseInt.
        addField(doc, RESRNIField.ENTITY_TYPE_FIELD, Integer.toString(entity.getEntityType()));
        // Associated data is optional. deriveEntityFromDoc handles the field being absent.
        if (null != entity.getAssociatedData()) {
            addField(doc, RESRNIField.ENTITY_ASSOCIATED_DATA_FIELD, entity.getAssociatedData());
        }
        return doc;
    }

    /**
     * @param name name to derive doc for.
     * @return Lucene document with fields set for the name
     * @throws NameIndexStoreException if the index keys for the name cannot be generated
     */
    Document deriveDocForName(Name name) throws NameIndexStoreException {
        Document doc = new Document();
        
        // Going through deriveFieldsForName keeps the Document and the spec collection identical
        // in content and order.
        for (RESRNIFieldSpec f : deriveFieldsForName(name)) {
            addField(doc, f);
        }
        
        return doc;
    }

    /**
     * @param name name to derive fields for
     * @return RESRNIFieldSpec values for search index fields and others
     * @throws NameIndexStoreException if the index keys for the name cannot be generated
     */
    public Collection<RESRNIFieldSpec> deriveFieldsForName(Name name)
            throws NameIndexStoreException {

        HighRecallKeys keys = null;
        try {
            // The same key generation that runs at query time, but in its index flavor; query keys
            // come from generateHighRecallQueryKeys.
            keys = StandardNameIndex.generateHighRecallIndexKeys(name);
        } catch (NameIndexException e) {
            // All three checked failures are wrapped the same way, so callers only handle
            // NameIndexStoreException.
            throw new NameIndexStoreException(e);
        } catch (RNILicenseException e) {
            throw new NameIndexStoreException(e);
        } catch (RNTException e) {
            throw new NameIndexStoreException(e);
        }
        Collection<RESRNIFieldSpec> doc = new ArrayList<>();

        // The whole name is stored serialized, so a search hit can be rebuilt into a Name without
        // reading the other fields.
        addField(doc, RESRNIField.NAME_STORE, NAME_SERIALIZER.nameToBytes(name));

        // Rows are metaphone alternatives; each row is an array of encoded tokens.
        String[][] dmph = keys.getDoubleMetaphone();
        // Japanese names keep every alternative, and row i goes to stored field i. The keys must
        // therefore have no more rows than NAME_INDEX_FIELDS has entries.
        if (name.getLanguage() == LanguageCode.JAPANESE) {
            for (int i = 0; i < dmph.length; i++) {
                addField(doc, RESRNIField.NAME_INDEX_FIELDS[i], NameStringNormalizer.glueTokens(dmph[i]));
            }
        } else {
            if (dmph.length > 0) {
                // For other languages only the first alternative is indexed, in the first stored
                // field.
                addField(doc, RESRNIField.NAME_INDEX_FIELDS[0], NameStringNormalizer.glueTokens(dmph[0]));
            }

            // Index the alternative metaphone only when it differs from the main one.
            String[][] altDmph = keys.getAltDoubleMetaphone();
            // Example: main tokens [KRN] and alternative tokens [KRN] are the same, so field 1 is
            // left empty; main [KRN] with alternative [XRN] writes XRN to field 1. If there is no
            // main row, the alternative is written whenever it exists.
            if (altDmph.length > 0  && (dmph.length == 0 || !sameTokens(dmph[0], altDmph[0]))) {
                addField(doc, RESRNIField.NAME_INDEX_FIELDS[1], NameStringNormalizer.glueTokens(altDmph[0]));
            }
        }

        String normalizedData = name.getNormalizedData();
        // An empty normalized form falls back to the raw name data, so NORMALIZED_DATA_FIELD is
        // never written from an empty normalization.
        if (normalizedData.isEmpty()) {
            normalizedData = name.getData();
        }
        addField(doc, RESRNIField.NORMALIZED_DATA_FIELD, normalizedData);
        // The ISO 639-3 code is prefixed directly to the glued normalized tokens, with no
        // separator.
        addField(doc, RESRNIField.FULLNAME_OVERRIDES_FIELD, name.getLanguage().ISO639_3() + NameStringNormalizer.glueTokens(keys.getNormalized()));
        addField(doc, RESRNIField.COMPLETED_DATA_FIELD, name.getCompletedData());
        if (keys.getTranslation() != null) {
            // Every element of every translation alternative is indexed, without
            // assumptions about how it splits into tokens.
            String[][] latnDataAlternatives = keys.getTranslation();
            // Null alternatives are skipped. Each element is added as its own value of the
            // multi-valued TRANSLATED_DATA_FIELD.
            for (int i = 0; i < latnDataAlternatives.length; i++) {
                if (latnDataAlternatives[i] != null) {
                    for (int j = 0; j < latnDataAlternatives[i].length; j++) {
                        addField(doc, RESRNIField.TRANSLATED_DATA_FIELD, latnDataAlternatives[i][j]);
                    }
                }
            }
        }
        // Completed tokens are glued together with the name's language code passed as the second
        // argument.
        addField(doc, RESRNIField.TOKEN_OVERRIDES_FIELD, NameStringNormalizer.glueTokens(keys.getCompleted(), name.getLanguage().ISO639_3()));

        // The raw name text. buildQueryClauses looks it up verbatim when a query has no completed
        // tokens.
        addField(doc, RESRNIField.ORIGINAL_NAME_FIELD, name.getData());
        String[] keyBigramsText = keys.getBigrams();

        // Only written when bigrams exist, so names without bigrams carry no KEY_BIGRAMS_FIELD.
        if (keyBigramsText.length > 0) {
            addField(doc, RESRNIField.KEY_BIGRAMS_FIELD, NameStringNormalizer.glueTokens(keyBigramsText));
        }

        //
        // Terms for word initials.
        //
        if (supportsInitials(name)) {
            // Initials fields are written only for Latin or Cyrillic names, the same test the
            // query side applies.
            addField(doc, RESRNIField.DERIVED_INITIALS_FIELD, NameStringNormalizer.glueTokens(keys.getInitials()));

            // Found initials are the single-character normalized tokens.
            ArrayList<String> foundInitials = findInitials(keys.getNormalized());
            if (foundInitials.size() > 0) {

                //
                // Pad with 0 markers up to the number of normalized tokens.
                //
                while (foundInitials.size() < keys.getNormalized().length) {
                    // Example: normalized [j, smith, r] gives found [j, r]; there are three
                    // normalized tokens, so one "0" is appended, giving [j, r, 0]. The padding
                    // tracks the token count, not the positions.
                    foundInitials.add("0");
                }
                addField(doc,
                        RESRNIField.FOUND_INITIALS_FIELD,
                        NameStringNormalizer.glueTokens(foundInitials.toArray(new String[foundInitials.size()])));
            }
        }

        //
        // Initialisms
        //
        String[] foundInitialisms = keys.getFoundInitialisms();
        // Found initialisms go to the index field and derived ones to the query field.
        // buildQueryClauses crosses them: query-derived against index-found, and query-found
        // against index-derived.
        if (foundInitialisms.length > 0) {
            addField(doc, RESRNIField.INDEX_INITIALISM_FIELD, NameStringNormalizer.glueTokens(foundInitialisms));
        }

        String[] derivedInitialisms = keys.getDerivedInitialisms();
        if (derivedInitialisms.length > 0) {
            addField(doc, RESRNIField.QUERY_INITIALISM_FIELD, NameStringNormalizer.glueTokens(derivedInitialisms));
        }

        //
        // Stored fields
        addField(doc, RESRNIField.NAME_KEY_FIELD, name.getUID());
        // These stored values use the same formats (ISO 639-3 code, script enum name, decimal
        // type) that buildFilterClauses uses for its must clauses, so filters can match them
        // exactly.
        addField(doc, RESRNIField.NAME_LANGUAGE_FIELD, name.getLanguage().ISO639_3());
        addField(doc, RESRNIField.NAME_SCRIPT_FIELD, name.getScript().name());
        addField(doc, RESRNIField.NAME_ORIGIN_LANGUAGE_FIELD, name.getLanguageOfOrigin().ISO639_3());

        addField(doc, RESRNIField.NAME_ENTITY_TYPE_FIELD, Integer.toString(name.getEntityType()));

        // The extra value is written only when it is non-empty and the store's flags ask for it to
        // be indexed.
        if (name.getExtra().length() != 0 && this.indexStoreFlags.isIndexingNameExtra()) {
            addField(doc, RESRNIField.NAME_EXTRA_FIELD, name.getExtra());
        }
        if (name.isPrimary()) {
            // Only the value "true" is ever written. A missing field means non-primary, and the
            // primary filter tests for "true".
            addField(doc, RESRNIField.NAME_PRIMARY_FIELD, "true");
        }
        if (name.getEntityUID().length() != 0) {
            // Names without an entity UID get no NAME_ENTITY_UID_FIELD.
            addField(doc, RESRNIField.NAME_ENTITY_UID_FIELD, name.getEntityUID());
        }

        return doc;
    }

    /**
     * Derive fields that don't require a high-recall anlaysis, so we can find
     * names matching some criterion without doing a high-recall scan (as we do
     * for delete.)
     * @param name name to derive fields from
     * @return RESRNIFieldSpec values for the name
     */
    public Collection<RESRNIFieldSpec> deriveClientFieldsFromName(Name name) {

        // No high-recall keys are generated here, so this method needs no key generation and
        // declares no checked exceptions.
        Collection<RESRNIFieldSpec> doc = new ArrayList<>();

        addField(doc, RESRNIField.NAME_KEY_FIELD, name.getUID());
        addField(doc, RESRNIField.NAME_LANGUAGE_FIELD, name.getLanguage().ISO639_3());
        addField(doc, RESRNIField.NAME_SCRIPT_FIELD, name.getScript().name());
        addField(doc, RESRNIField.NAME_ORIGIN_LANGUAGE_FIELD, name.getLanguageOfOrigin().ISO639_3());

        addField(doc, RESRNIField.NAME_ENTITY_TYPE_FIELD, Integer.toString(name.getEntityType()));

        // Unlike deriveFieldsForName, the extra value is included whenever it is non-empty,
        // regardless of the store's flags.
        if (name.getExtra().length() != 0) {
            addField(doc, RESRNIField.NAME_EXTRA_FIELD, name.getExtra());
        }
        if (name.isPrimary()) {
            addField(doc, RESRNIField.NAME_PRIMARY_FIELD, "true");
        }
        if (name.getEntityUID().length() != 0) {
            addField(doc, RESRNIField.NAME_ENTITY_UID_FIELD, name.getEntityUID());
        }

        if (name.getData() != null) {
            // NAME_CLIENT_DATA_FIELD appears only in this client field set, not in
            // deriveFieldsForName.
            addField(doc, RESRNIField.NAME_CLIENT_DATA_FIELD, name.getData());
        }

        return doc;
    }
    
    private static void addMustClause(List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses, final RESRNIField field, final String value) {
        // Term clauses are built from a field spec with no explicit boost.
        addMustClause(clauses, new RESRNIFieldSpec(field, value));
    }

    private static void addMustClause(List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses, final RESRNIQuerySpec querySpec) {
        // The clause holds only the spec; the clause visitor decides how a required clause is
        // rendered.
        clauses.add(new RESRNIQueryVisitor.RESRNIClauseSpec() {
            @Override
            public void accept(RESRNIQueryVisitor.RESRNIClauseVisitor cv) {
                cv.mustClause(querySpec);
            }
        });
    }
    
    private static void addShouldClause(List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses, final RESRNIField field, final String value) {
        // The default boost is 1.0; only the found-initials clauses in buildQueryClauses use a
        // lower boost.
        addShouldClause(clauses, new RESRNIFieldSpec(field, value, 1.0f));
    }

    private static void addShouldClause(List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses, final RESRNIField field, final String value, final float boost) {
        addShouldClause(clauses, new RESRNIFieldSpec(field, value, boost));
    }

    private static void addShouldClause(List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses, final RESRNIQuerySpec querySpec) {
        // Same deferred form as addMustClause, but reported to the visitor as an optional clause.
        clauses.add(new RESRNIQueryVisitor.RESRNIClauseSpec() {
            @Override
            public void accept(RESRNIQueryVisitor.RESRNIClauseVisitor cv) {
                cv.shouldClause(querySpec);
            }
        });
    }
    
    /**
     * Walks a clause list and ANDs together the isDisMaxFree flags of all clause specs. An empty
     * list leaves free true.
     */
    private static final class DisMaxFreeClauseVisitor implements RESRNIQueryVisitor.RESRNIClauseVisitor {
        boolean free = true;
        @Override
        public void mustClause(RESRNIQuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }

        @Override
        public void mustNotClause(RESRNIQuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }

        @Override
        public void shouldClause(RESRNIQuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }       
    }
    
    /**
     * The boolean spec is marked dismax-free only if every clause spec is. Because a
     * disjunction-max spec is never free, any boolean query that contains one is not free either.
     */
    private static RESRNIQuerySpec makeBooleanQuery(final List<RESRNIQueryVisitor.RESRNIClauseSpec> clauseSpecs, final int minMatches) {
        DisMaxFreeClauseVisitor cv = new DisMaxFreeClauseVisitor();
        for (RESRNIQueryVisitor.RESRNIClauseSpec clauseSpec : clauseSpecs) {
            clauseSpec.accept(cv);
        }
        
        return new RESRNIQuerySpec(cv.free) {
            @Override
            public <T> T accept(RESRNIQueryVisitor<T> qv) {
                // minMatches is passed through untouched; buildQuerySpec uses 1 for name matching
                // and every other caller uses 0.
                return qv.booleanQuery(this, clauseSpecs, minMatches);
            }
        };
    }    
    
    private static RESRNIQuerySpec makeAndQuery(List<RESRNIQuerySpec> conjuncts) {             
        // A single conjunct is returned unwrapped. An empty list becomes a boolean query with no
        // clauses.
        if (conjuncts.size() == 1) {
            return conjuncts.get(0);
        } else {
            List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses = new ArrayList<>();
            for (RESRNIQuerySpec conjunct : conjuncts) {
                addMustClause(clauses, conjunct);
            }
            return makeBooleanQuery(clauses, 0);
        }
    }
    
    private static RESRNIQuerySpec makeOrQuery(List<RESRNIQuerySpec> disjuncts) {             
        // Same shortcut as makeAndQuery, but the remaining disjuncts become should clauses.
        if (disjuncts.size() == 1) {
            return disjuncts.get(0);
        } else {
            List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses = new ArrayList<>();
            for (RESRNIQuerySpec disjunct : disjuncts) {
                addShouldClause(clauses, disjunct);
            }
            return makeBooleanQuery(clauses, 0);
        }
    }
    
    private static RESRNIQuerySpec makeDisjunctionMaxQuery(final Collection<RESRNIQuerySpec> disjuncts, final float tieBreakerMultiplier) {
        // Constructed with false, so a disjunction-max spec is never dismax-free. Every caller in
        // this class passes a tie breaker of 0, so only the best-scoring disjunct contributes.
        return new RESRNIQuerySpec(false) {
            @Override
            public <T> T accept(RESRNIQueryVisitor<T> qv) {
                return qv.disjunctionMaxQuery(this, disjuncts, tieBreakerMultiplier);
            }
        };
    }
    
    private static boolean supportsInitials(Name name) {
        // Only Latin and Cyrillic scripts take part in initials indexing and querying.
        return name.getScript() == ISO15924.Latn || name.getScript() == ISO15924.Cyrl;
    }

    private static ArrayList<String> findInitials(String[] queryTokens) {
        // Keeps the input order. Duplicates stay, because every single-character token is added.
        ArrayList<String> inits = new ArrayList<String>();
        for (String token : queryTokens) {
            if (isInitial(token)) {
                inits.add(token);
            }
        }

        return inits;
    }

    private static boolean isInitial(String token) {
        // An initial is any token of exactly one character; an empty token does not count.
        return token.length() == 1;
    }

    private static boolean sameTokens(String[] x, String[] y) {
        // Arrays of different lengths are never the same. Otherwise the tokens are compared
        // pairwise with equals; scanning from the end gives the same answer as scanning from the
        // start.
        if (x.length != y.length) {
            return false;
        }

        for (int i = x.length - 1; i >= 0; i--) {
            if (!x[i].equals(y[i])) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Construct a Lucene Query from a NameIndexQuery
     * @param query topical query spec
     * @return Query object
     * @throws NameIndexStoreException in case of lucene error
     */
    public Query buildQuery(NameIndexQuery query) throws NameIndexStoreException {
        // The spec tree is built first and then rendered by this instance's Lucene visitor.
        return buildQuerySpec(query).accept(this.luceneQueryVisitor);
    }

    public RESRNIQuerySpec buildQuerySpec(NameIndexQuery query) throws NameIndexStoreException {
        // Name-matching queries hold only should clauses and require at least one to match; filter
        // criteria for such queries are applied separately through buildFilter or
        // buildFilterQuery. A query that does not test name data becomes a boolean of required
        // filter clauses only.
        if (query.isTestNameData()) {
            // Name matching: at least one of the name clauses must match.
            return makeBooleanQuery(buildQueryClauses(query), 1);
        } else {
            // Filter criteria only: all of them are required clauses.
            return makeBooleanQuery(buildFilterClauses(query), 0);
        }
    }

    private static List<RESRNIQueryVisitor.RESRNIClauseSpec> buildQueryClauses(NameIndexQuery query) throws NameIndexStoreException {
        // Every clause added here is a should clause. Each matching family adds to the score, and
        // the minimum of one match comes from buildQuerySpec.
        List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses = new ArrayList<>();

        // The query combines bigram, normalized, completed/override, initials and
        // metaphone matching, each enabled by its own parameter.
        
        HighRecallKeys queryKeys = generateHighRecallKeys(query);

        //
        // Bigram Matching, if we have any and if configured to try them.
        //
        if (PARAM.doQueryBigrams) {
            // Each non-empty bigram becomes its own term clause on KEY_BIGRAMS_FIELD.
            String[] bitokens = queryKeys.getBigrams();
            for (int tx = 0; tx < bitokens.length; tx++) {
                if (bitokens[tx].length() > 0) {
                    addShouldClause(clauses, RESRNIField.KEY_BIGRAMS_FIELD, bitokens[tx]);
                }
            }
        }

        //
        // Full-name normalized matching, if we have some results and if configured to try.
        //
        String[] normalizedTokens = queryKeys.getNormalized();
        if (PARAM.doQueryNormalized) {
            String[] normToks = normalizedTokens;
            // A normalization that yields one empty token is replaced by the raw query text as a
            // single token, mirroring the fallback used when indexing NORMALIZED_DATA_FIELD.
            if (normToks.length == 1 && normToks[0].isEmpty()) {
                // Fall back to the raw query data when normalization produced nothing.
                normToks = new String[] { query.getName().getData() };
            }

            String[] completedTokens = queryKeys.getCompleted();
            // Normalized clauses are added only when the normalized tokens differ from the
            // completed ones. When they are equal, those tokens are still matched through
            // COMPLETED_DATA_FIELD, if doQueryCompleted is on.
            boolean differentCompletion = !Arrays.equals(normToks, completedTokens);
            if (differentCompletion) {
                for (int tx = 0; tx < normToks.length; tx++) {
                    if (normToks[tx].length() > 0) {
                        // Empty tokens are skipped, so a normalization containing empty entries
                        // adds no empty-term clauses.
                        addShouldClause(clauses, RESRNIField.NORMALIZED_DATA_FIELD, normToks[tx]);
                    }
                }
            }
        }

        //
        // Completed name overrides.
        // If no completion, we check the original name
        // of the full query instead.
        //
        addCompletedNameAndTokenOverrides(clauses, queryKeys, query.getName());

        //
        // Fullname overrides.
        //
        addFullNameOverrides(clauses, queryKeys);

        //
        // Initials Matching
        //
        if (PARAM.doQueryInitials) {
            if (supportsInitials(query.getName())) {
                // Query initials are searched in DERIVED_INITIALS_FIELD, which holds the initials
                // derived from indexed names.
                ArrayList<String> foundInitials = findInitials(normalizedTokens);
                for (String init : foundInitials) {
                    addShouldClause(clauses, RESRNIField.DERIVED_INITIALS_FIELD, init);
                }

                String[] derivedInitials = queryKeys.getInitials();

                for (String init : derivedInitials) {
                    if (!foundInitials.contains(init)) {
                        // Derived query initials that are not already found initials are searched
                        // in FOUND_INITIALS_FIELD at half weight. That field's indexed values
                        // include the "0" padding markers written by deriveFieldsForName.
                        addShouldClause(clauses, RESRNIField.FOUND_INITIALS_FIELD, init, 0.5f);
                    }
                }
            }

            //
            // Initialism matching.
            //
            if (NEConstants.isORGANIZATION(query.getName().getEntityType())) {
                // Derived query initialisms match found index initialisms and vice versa.
                for (String initialism : queryKeys.getDerivedInitialisms()) {
                    // Organizations get initialism clauses whenever doQueryInitials is on.
                    addShouldClause(clauses, RESRNIField.INDEX_INITIALISM_FIELD, initialism);
                }
                for (String initialism : queryKeys.getFoundInitialisms()) {
                    addShouldClause(clauses, RESRNIField.QUERY_INITIALISM_FIELD, initialism);
                }
            } else if (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(query.getName().getEntityType())) {

                // Same initialism matching for people, when configured.
                for (String initialism : queryKeys.getDerivedInitialisms()) {
                    // Persons get the same two crossed clause sets only when
                    // doQueryPersonInitialisms is also on; other entity types get none.
                    addShouldClause(clauses, RESRNIField.INDEX_INITIALISM_FIELD, initialism);
                }
                for (String initialism : queryKeys.getFoundInitialisms()) {
                    addShouldClause(clauses, RESRNIField.QUERY_INITIALISM_FIELD, initialism);
                }
            }
        }

        //
        // Metaphone matching.
        //
        // Only Japanese queries use more than one query alternative.
        int nAlts = 1;
        if (query.getName().getLanguage() == LanguageCode.JAPANESE) {
            // This mirrors indexing, where only Japanese names store more than one metaphone
            // alternative.
            nAlts = queryKeys.countAlternatives();
        }
        Collection<RESRNIQuerySpec> caseQueries = new ArrayList<>();
        // Every query alternative is paired with every stored field. Example: two Japanese query
        // alternatives and two stored fields give four sub-queries. With doQueryIndexKeys off,
        // each sub-query is a boolean with no clauses.
        for (int queryIndex = 0; queryIndex < nAlts; queryIndex++) {
            for (int storedIndex = 0; storedIndex < NUMBER_OF_STORED_ALTERNATIVES; storedIndex++) {
                List<RESRNIQueryVisitor.RESRNIClauseSpec> subClauses = new ArrayList<>();
                extendQueryWithAlternatives(subClauses, queryKeys, queryIndex, storedIndex);
                caseQueries.add(makeBooleanQuery(subClauses, 0));
            }
        }
        // The best-scoring pairing of query and stored alternative wins.
        addShouldClause(clauses, makeDisjunctionMaxQuery(caseQueries, 0f));

        return clauses;
    }

    private static void extendQueryWithAlternatives(
            List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses,
            HighRecallKeys queryKeys,
            int queryIndex,
            int storedIndex) {

        // Only the metaphone tokens are added for a pairing.
        extendQueryWithDMPHTokens(clauses, queryKeys, queryIndex, storedIndex);
    }

    private static void addFullNameOverrides(List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses, HighRecallKeys queryKeys) {
        // With fullname overrides disabled, no clauses from this family are added.
        if (!PARAM.doQueryFullnameOverrides) {
            return;
        }

        String[] fullnameOverrides = queryKeys.getFullNameOverrides();

        for (String fn : fullnameOverrides) {
            // Each override is a separate term on FULLNAME_OVERRIDES_FIELD, the field indexed as
            // language code plus glued normalized tokens.
            addShouldClause(clauses, RESRNIField.FULLNAME_OVERRIDES_FIELD, fn);
        }
    }

    private static void addCompletedNameAndTokenOverrides(
            List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses,
            HighRecallKeys queryKeys,
            Name name) {

        String[] completedTokens = queryKeys.getCompleted();
        String[][] tokenOverrides = queryKeys.getTokenOverrides();

        // A null translation is treated as having no alternatives, so the length test below can be
        // used directly.
        String[][] latnAlts = queryKeys.getTranslation() == null
                ? new String[0][0]
                : queryKeys.getTranslation();

        // No completions: token overrides can't be used,
        // so the original name is looked up verbatim.
        if (completedTokens.length == 0) {
            if (PARAM.doQueryTranslated) {
                // With no completed tokens, the raw query text is looked up in
                // ORIGINAL_NAME_FIELD; this clause is gated by doQueryTranslated.
                addShouldClause(clauses, RESRNIField.ORIGINAL_NAME_FIELD, name.getData());
            }
        } else {
            // Per-token matching of completions and token overrides.
            disjunctiveSubqueryOverrides(clauses, completedTokens, tokenOverrides, queryKeys, name);

            // Plus matching of the translations, if any.
            if (latnAlts.length > 0) {
                // Translations are tried only when the query has completed tokens and at least one
                // translation alternative.
                addTranslatedTokens(clauses, latnAlts);
            }
        }
    }

    private static void disjunctiveSubqueryOverrides(
            List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses,
            String[] completedTokens,
            String[][] tokenOverrides,
            HighRecallKeys queryKeys, Name name) {
        // Collects one disjunction-max per completed token; together they form one boolean should
        // clause, so each matching token adds its best field match.
        List<RESRNIQueryVisitor.RESRNIClauseSpec> acrossTerms = new ArrayList<>();
        // Because && binds tighter than ||, a token is matched on completed or translated data
        // when it is not a single character, or when the script has no initials support and the
        // token is non-empty. For example, "j" in a Latin name is left to the initials clauses but
        // still gets its token overrides below, while the same "j" in a Greek name is also matched
        // as completed data.
        for (int tx = 0; tx < completedTokens.length; tx++) {
            // Disjunction per query token over the completed data and all of its overrides.
            Collection<RESRNIQuerySpec> nameQueries = new ArrayList<>();
            // Initials are matched by the initials clauses when the script supports them.
            if (!isInitial(completedTokens[tx]) || !supportsInitials(name) && completedTokens[tx].length() > 0) {
                // Completion matching for this token.
                if (PARAM.doQueryCompleted) {
                    nameQueries.add(new RESRNIFieldSpec(RESRNIField.COMPLETED_DATA_FIELD, completedTokens[tx]));
                }

                // If the query is not translated, also match Latn tokens
                // against the translated data.
                if (PARAM.doQueryTranslated && queryKeys.getTranslation() == null && name.getScript() == ISO15924.Latn) {
                    // An untranslated Latin query matches its own tokens against the translated
                    // data of indexed names.
                    nameQueries.add(new RESRNIFieldSpec(RESRNIField.TRANSLATED_DATA_FIELD, completedTokens[tx]));
                }
            }

            // Token override matching for this token.
            if (PARAM.doQueryTokenOverrides) {
                // tokenOverrides must have a row for each completed token, because it is indexed
                // with the same tx.
                for (int nx = 0; nx < tokenOverrides[tx].length; nx++) {
                    if (tokenOverrides[tx][nx].length() > 0) {
                        nameQueries.add(new RESRNIFieldSpec(RESRNIField.TOKEN_OVERRIDES_FIELD, tokenOverrides[tx][nx]));
                    }
                }
            }

            // If every flag is off for this token, the disjunction-max has no disjuncts and is
            // still added.
            addShouldClause(acrossTerms, makeDisjunctionMaxQuery(nameQueries, 0f));
        }

        addShouldClause(clauses, makeBooleanQuery(acrossTerms, 0));
    }

    private static void addTranslatedTokens(List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses, String[][] latnTokens) {
        // Translation clauses are skipped entirely when doQueryTranslated is off.
        if (!PARAM.doQueryTranslated) {
            return;
        }

        // For each possible translation, we have a boolean of term searches;
        Collection<RESRNIQuerySpec> nameQueries = new ArrayList<>();
        for (int i = 0; i < latnTokens.length; i++) {
            List<RESRNIQueryVisitor.RESRNIClauseSpec> tobq = new ArrayList<>();
            // Each alternative becomes a boolean of should terms on COMPLETED_DATA_FIELD, skipping
            // empty tokens.
            for (int j = 0; j < latnTokens[i].length; j++) {
                if (latnTokens[i][j].length() > 0) {
                    addShouldClause(tobq, RESRNIField.COMPLETED_DATA_FIELD, latnTokens[i][j]);
                }
            }
            nameQueries.add(makeBooleanQuery(tobq, 0));
        }

        // But, given the set of translations, we take the translation
        // that wins most.
        addShouldClause(clauses, makeDisjunctionMaxQuery(nameQueries, 0f));
    }

    private static HighRecallKeys generateHighRecallKeys(NameIndexQuery query) throws NameIndexStoreException {
        try {
            // The query flavor of key generation; failures are wrapped the same way as at index
            // time.
            return StandardNameIndex.generateHighRecallQueryKeys(query.getName());
        } catch (NameIndexException e) {
            throw new NameIndexStoreException(e);
        } catch (RNILicenseException e) {
            throw new NameIndexStoreException(e);
        } catch (RNTException e) {
            throw new NameIndexStoreException(e);
        }
    }

    /**
     * @param query A query object
     * @return a Lucene query object that matches only static field values 
     * accoridng to the query object, or null if there are none
     * @throws NameIndexStoreException in case of error in Lucene query construction
     */
    public Query buildFilterQuery(NameIndexQuery query) throws NameIndexStoreException {
        RESRNIQuerySpec querySpec = buildFilterQuerySpec(query);
        // A null spec, meaning the query has no filter criteria, gives a null Query rather than an
        // empty one.
        return querySpec == null ? null : querySpec.accept(luceneQueryVisitor);
    }

    public RESRNIQuerySpec buildFilterQuerySpec(NameIndexQuery query) throws NameIndexStoreException {
        List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses = buildFilterClauses(query);
        // An empty clause list is reported as null, the same condition under which buildFilter
        // returns null.
        return clauses.size() > 0 ? makeBooleanQuery(clauses, 0) : null;
    }

    private static List<RESRNIQueryVisitor.RESRNIClauseSpec> buildFilterClauses(NameIndexQuery query) {

        List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses = new ArrayList<>();
        if (query.isTestNameUID()) {
            // Each filter criterion becomes a required exact-term clause, with values written in
            // the same formats deriveFieldsForName stores.
            addMustClause(clauses, RESRNIField.NAME_KEY_FIELD, query.getName().getUID());
        }
        if (query.isTestTargetNameLanguage()) {
            addMustClause(clauses, RESRNIField.NAME_LANGUAGE_FIELD, query.getTargetNameLanguage().ISO639_3());
        }
        if (query.isTestEntityType()) {
            addMustClause(clauses, RESRNIField.NAME_ENTITY_TYPE_FIELD, Integer.toString(query.getName().getEntityType()));
        }
        if (query.isTestTargetNameScript()) {
            addMustClause(clauses, RESRNIField.NAME_SCRIPT_FIELD, query.getTargetNameScript().name());
        }
        if (query.isTestTargetNameDomain()) {
            // Domain filtering that is requested with a null or empty domain list adds no clause,
            // so it does not restrict the results.
            if (query.getTargetNameDomains() != null && query.getTargetNameDomains().size() > 0) {
                addDomainQuery(query, clauses);
            }
        }
        if (query.isTestEntityUID()) {
            // Names without an entity UID have no NAME_ENTITY_UID_FIELD, so they can only match
            // this clause if the UID value is found as a term.
            addMustClause(clauses, RESRNIField.NAME_ENTITY_UID_FIELD, query.getName().getEntityUID());
        }
        if (query.isTestNameExtra()) {
            addMustClause(clauses, RESRNIField.NAME_EXTRA_FIELD, query.getName().getExtra());
        }
        if (query.isTestNamePrimary()) {
            // Matches only names that were indexed with the primary marker.
            addMustClause(clauses, RESRNIField.NAME_PRIMARY_FIELD, "true");
        }
        return clauses;
    }

    private static void addDomainQuery(NameIndexQuery query, List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses) {
        // Any one of the language/script pairs must match.
        List<RESRNIQuerySpec> qDomains = new ArrayList<>();
        // Each domain needs its language and its script to match together.
        for (TextDomain domain : query.getTargetNameDomains()) {
            List<RESRNIQuerySpec> qDomain = new ArrayList<>();
            qDomain.add(new RESRNIFieldSpec(RESRNIField.NAME_LANGUAGE_FIELD, domain.getLanguage().ISO639_3()));
            qDomain.add(new RESRNIFieldSpec(RESRNIField.NAME_SCRIPT_FIELD, domain.getScript().name()));
            qDomains.add(makeAndQuery(qDomain));
        }
        // Example: eng/Latn and rus/Cyrl give (lang=eng AND script=Latn) OR (lang=rus AND
        // script=Cyrl), added as one required clause; a single domain is added as its unwrapped
        // AND.
        addMustClause(clauses, makeOrQuery(qDomains));

    }

    /**
     * Obtain a filter for the Query.
     * @param query see @link{NameIndexQuery}
     * @return null or a search filter
     * @throws NameIndexStoreException wraps lucene error
     */
    public Filter buildFilter(NameIndexQuery query) throws NameIndexStoreException {
        // Uses the same clauses as buildFilterQuery, but renders them with the filter visitor.
        List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses = buildFilterClauses(query);
        if (clauses.size() == 0) {
            return null;
        } else {
            // Each call builds a new CachingWrapperFilter; getFilterKey provides a string key for
            // this same set of criteria.
            return new CachingWrapperFilter(makeBooleanQuery(clauses, 0).accept(this.filterQueryVisitor));
        }
    }

    private static void addTermKey(StringBuilder sb, String prefix, String value) {
        // The length prefix keeps the key unambiguous. For example, prefix " UID=" with value
        // "ab:c" appends " UID=4:ab:c", so a value containing separators cannot run into the next
        // criterion.
        sb.append(prefix);
        sb.append(value.length());
        sb.append(":");
        sb.append(value);
    }

    /**
     * @param query spec of a query
     * @return a string to use as an opaque key for the filter portion of the query
     * of this kind, or null if the query has no filter criteria
     */
    static String getFilterKey(NameIndexQuery query) {
        // The key covers every filter criterion of the query, with its value.

        StringBuilder rv = new StringBuilder();
        if (query.isTestNamePrimary()) {
            // Criteria are appended in a fixed order, so two queries with the same criteria and
            // values produce the same key.
            rv.append(" primary?");
        }
        if (query.isTestNameUID()) {
            addTermKey(rv, " UID=", query.getName().getUID());
        }
        if (query.isTestEntityUID()) {
            addTermKey(rv, " eUID=", query.getName().getEntityUID());
        }
        if (query.isTestNameExtra()) {
            addTermKey(rv, " extra=", query.getName().getExtra());
        }
        if (query.isTestEntityType()) {
            addTermKey(rv, " type=", Integer.toString(query.getName().getEntityType()));
        }
        if (query.isTestTargetNameLanguage()) {
            addTermKey(rv, " lang=", query.getTargetNameLanguage().ISO639_3());
        }
        if (query.isTestTargetNameScript()) {
            addTermKey(rv, " script=", query.getTargetNameScript().name());
        }
        if (query.isTestTargetNameDomain()) {
            if (query.getTargetNameDomains() != null && query.getTargetNameDomains().size() > 0) {
                rv.append(" domains=");
                for (TextDomain domain : query.getTargetNameDomains()) {
                    // Domain values are not length-prefixed. Each pair is written as
                    // language/script followed by a trailing comma, in list order.
                    rv.append(domain.getLanguage().ISO639_3());
                    rv.append("/");
                    rv.append(domain.getScript().name());
                    rv.append(",");
                }
            }
        }
        if (rv.length() == 0) {
            // No criteria means no filter key, which matches buildFilter returning null; a domain
            // test with an empty list adds to neither.
            return null;
        }
        // Every fragment starts with a space. For example, the primary test plus entity type 3
        // gives " primary? type=1:3", returned as "primary? type=1:3".
        return rv.substring(1); // strip lead space
    }

    // CHECKSTYLE:OFF

    private static void extendQueryWithDMPHTokens(
        List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses,
        HighRecallKeys queryKeys,
        int queryIndex,
        int storedIndex) {

        // With doQueryIndexKeys off, every metaphone sub-query stays empty.
        if (!PARAM.doQueryIndexKeys) {
            return;
        }

        // Both the main and the alternative metaphone arrays must have a row at queryIndex.
        String[] reg = queryKeys.getDoubleMetaphone()[queryIndex];
        String[] alt = queryKeys.getAltDoubleMetaphone()[queryIndex];

        // CHECKSTYLE:ON

        extendQueryWithGivenDMPHTokens(clauses, storedIndex, reg);

        // Only query with the metaphone alternative if it differs from the main metaphone
        // query string.
        if (sameTokens(reg, alt)) {
            // Identical main and alternative tokens would only repeat the same clauses.
            return;
        } else {
            extendQueryWithGivenDMPHTokens(clauses, storedIndex, alt);
        }
    }

    private static void extendQueryWithGivenDMPHTokens(final List<RESRNIQueryVisitor.RESRNIClauseSpec> clauses, int storedIndex, final String[] encodedTokens) {
        // storedIndex selects which stored metaphone field the tokens are tested against.
        final RESRNIField field = RESRNIField.NAME_INDEX_FIELDS[storedIndex];
        for (int i = 0; i < encodedTokens.length; i++) {
            final String encodedToken = encodedTokens[i];
            // Empty tokens are checked only when Java assertions are enabled.
            assert (encodedToken.length() > 0);

            if (PARAM.doQueryFuzzy && encodedToken.length() > 3) {
                // The distance is the truncated product of that factor and the token length. For
                // example, length 4 gives 1.2, so 1; length 10 gives 3. Tokens of three or fewer
                // characters get exact term clauses.
                final int editDistance = (int) (0.30000000000000004 * encodedToken.length());
                addShouldClause(clauses, new RESRNIQuerySpec(true) {
                    @Override
                    public <T> T accept(RESRNIQueryVisitor<T> qv) {
                        return qv.fuzzyQuery(this, field, encodedToken, editDistance);
                    }
                });
            } else {
                addShouldClause(clauses, field, encodedToken);
            }
        }

        // Multi-token names also get a proximity clause over all their tokens, so in-order
        // closeness adds score on top of the individual token matches.
        if (encodedTokens.length > 1) {
            final List<RESRNIFieldSpec> fields = new ArrayList<>();
            for (int i = 0; i < encodedTokens.length; i++) {
                fields.add(new RESRNIFieldSpec(field, encodedTokens[i]));
            }
            // Example: three tokens give a slop of 2. The true argument asks the visitor for an
            // in-order span.
            final int slop = encodedTokens.length - 1; // no reversing.
            addShouldClause(clauses, new RESRNIQuerySpec(true) {
                @Override
                public <T> T accept(RESRNIQueryVisitor<T> qv) {
                    return qv.spanNearTermsQuery(this, fields, slop, true);
                }
            });
        }
    }

    /**
     * Derive a name object from a retrieved document.
     * @param d Lucene document as obtained by search 
     * @return re-constituted name object.
     */
    public Name deriveNameFromDoc(Document d) {
        // Reads back the bytes written to NAME_STORE by deriveFieldsForName and deserializes them
        // with the same serializer.
        BytesRef nameBytes = d.getField(RESRNIField.NAME_STORE.fieldName()).binaryValue();
        if (nameBytes == null) {
            throw new RuntimeException("Missing stored name data.");
        }
        return NAME_SERIALIZER.bytesToName(nameBytes.bytes);
    }

    /**
     * @param key name key
     * @return Term for document to delelete
    */
    static Term getDeleteNameTerm(String key) {
        // Name deletion targets NAME_KEY_FIELD, which holds the name UID in both the full and the
        // client field sets.
        return new Term(RESRNIField.NAME_KEY_FIELD.fieldName(), key);
    }

    /**
     * @return Sort
     */
    static Sort getSort() {
        // Results are sorted by relevance score only.
        return new Sort(SortField.FIELD_SCORE);
    }

    /**
     * @param doc stored entity document
     * @return Entity
     */
    static Entity deriveEntityFromDoc(Document doc) {
        Entity entity = new Entity();
        // Associated data is only stored when the entity had some.
        IndexableField associatedData = doc.getField(RESRNIField.ENTITY_ASSOCIATED_DATA_FIELD.fieldName());
        if (associatedData != null) {
            entity.setAssociatedData(associatedData.stringValue());
        }
        // The UID and type fields are always written by deriveDocForEntity, so they are read
        // without null checks.
        entity.setUID(doc.getField(RESRNIField.ENTITY_KEY_FIELD.fieldName()).stringValue());
        entity.setEntityType(Integer.parseInt(doc.getField(RESRNIField.ENTITY_TYPE_FIELD.fieldName()).stringValue()));
        return entity;
    }

    /**
     * @param entityUID entity key
     * @return Query to run to find names for the entity given by the key.
     */
    static TermQuery buildQueryForEntity(String entityUID) {
        // Searches ENTITY_KEY_FIELD, the field where deriveDocForEntity writes the entity UID.
        return new TermQuery(new Term(RESRNIField.ENTITY_KEY_FIELD.fieldName(), entityUID));
    }

    /**
     * @param entityUID entity key
     * @return Term to delete to remove the entity given by the key.
     */
    static Term getDeleteEntityTerm(String entityUID) {
        // Uses the same field and value as buildQueryForEntity, so a delete removes exactly what
        // that query finds.
        return new Term(RESRNIField.ENTITY_KEY_FIELD.fieldName(), entityUID);
    }
}
