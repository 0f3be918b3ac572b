package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.RNILicenseException;
import com.dorrolia.rni.index.SupportedDomainPairs;
import com.dorrolia.rni.index.UnsupportedNameDomainException;
import com.dorrolia.rni.match.InvalidNameException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.rosette.res.internal.utils.CommonUtils;
import com.dorrolia.rosette.res.internal.utils.EntityUtils;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * This class directly interfaces with the RNI code to provide indexing and query services.
 */
public class RESRNIHelper {

    /**
     * Session helper built with default data model flags; query building and name derivation go
     * through it.
     */
    RESLuceneNameIndexStoreSessionHelper helper;

    /**
     * Each instance gets its own session helper over a fresh flags object.
     */
    public RESRNIHelper() {
        IndexStoreDataModelFlags flags = new IndexStoreDataModelFlags();
        this.helper = new RESLuceneNameIndexStoreSessionHelper(flags);
    }

    /**
     * @param mention the selected longest mention of this entity (contains normalizedText and entityType values)
     * @param docLangCode the RLI reported language of input document (includes UNKNOWN as a value)
     * @param docScriptCode the ISO-15924 script code that the RLI reported was the most popular script found in the input document
     *
     * @return a Name object formed using the normalized char sequence of the entity mention; the document
     *          language is only applied when the name's script matches the document script
     */
    public Name constructName( Mention mention, LanguageCode docLangCode, ISO15924 docScriptCode ) {

        // A missing document language becomes UNKNOWN, so the default script lookup and the
        // language passed to the builder are never null.
        LanguageCode nameLangCode = docLangCode != null ? docLangCode : LanguageCode.UNKNOWN;
        String normalizedText = mention.getNormalizedText();
        int entityType = EntityUtils
                .parseEntityTypeForRNI(mention.getEntityType());

        // -- build name keeping the same script & language --
        Name name = buildName(NameBuilder.data(normalizedText).entityType(entityType));

        // -- rebuild name with given language
        if (docScriptCode == null) {
            // With no document script, the language's default script stands in so that the script
            // comparison below can still be made.
            docScriptCode = nameLangCode.getDefaultScript();
        }
        // any Han script is treated as Hani
        if (docScriptCode.toString().matches("Han[bist]")) {
            // The Han script codes Hanb, Hans and Hant become Hani, so a Chinese document still
            // matches a name whose script was read as Hani. Hangul (Hang) and Hanunoo (Hano) stay.
            docScriptCode = ISO15924.Hani;
        }

        // The document language is applied only when the script found in the name itself equals
        // the document script. A Latin name inside a Chinese document therefore keeps the language
        // the builder inferred.
        if (name.getScript() == docScriptCode) {
            name = buildName(NameBuilder.data(normalizedText).language(nameLangCode).entityType(entityType));
        }

        return name;
    }

    /**
     * Prepares the name for encoding.
     * @param name name to complete
     * @param isQuery true if this should complete the name for a query (as if it were an input name)
     * @throws ImpossibleNameContentException
     */
    public void completeName(Name name, boolean isQuery) throws ImpossibleNameContentException {
        try {
            // Only RNT and license failures become unchecked; ImpossibleNameContentException
            // passes through to the caller.
            StandardNameIndexHelperSingleton.getInstance().prepareForEncoding(name, isQuery);
        } catch (RNTException|RNILicenseException rnte) {
            throw new RosetteRuntimeException(rnte);
        }
    }

    public Query buildQuery(NameIndexQuery nameQuery) throws NameIndexStoreException {
        return this.helper.buildQuery(nameQuery);
    }

    public Sort getSort() {
        return RESLuceneNameIndexStoreSessionHelper.getSort();
    }

    /**
     * Extracts information needed from a full Lucene document to create a minimal Name
     * for scoring.
     * @param doc input document
     * @return new Name built from document
     */
    public Name deriveNameFromDoc(Document doc) {
        return helper.deriveNameFromDoc(doc);
    }

    private boolean isInSupportedDomain(Name n) {
        // Support is judged on script and language only, with the transliteration scheme left as
        // UNKNOWN.
        TextDomain domain = new TextDomain(n.getScript(),n.getLanguage(),TransliterationScheme.UNKNOWN);
        return (SupportedDomainPairs.isDomainSupported(domain));
    }

    /**
     * Adds the RNI fields of the mention's name to the Lucene document of the indoc.
     * This method has side effects on the Indoc.
     * @param indoc existing indoc.
     * @param mention the mention
     * @param inputDocument the document processed by RLI
     * @throws NameIndexStoreException
     * @throws ImpossibleNameContentException
     * @throws UnsupportedNameDomainException
     */
    public void addRNIFields(Indoc indoc, Mention mention, RESDocument inputDocument)
        throws NameIndexStoreException, ImpossibleNameContentException, UnsupportedNameDomainException {

        // -- create Name struct for this entity mention data --
        LanguageCode langCode = inputDocument.getTextWrapper().getDocLang();
        ISO15924 scriptCode = inputDocument.getTextWrapper().getDocScript();
        Name name = constructName(mention, langCode, scriptCode);
        // The indoc must be a LuceneIndoc; any other type fails here with a ClassCastException
        // before anything is added.
        LuceneIndoc luceneIndoc = (LuceneIndoc)indoc;
        Document doc = luceneIndoc.getDocument();
        
        // -- check that name is in a supported domain for indexing --
        if (!isInSupportedDomain(name)) {
            // Thrown before any field is added, so an unsupported name leaves the document
            // unchanged.
            throw new UnsupportedNameDomainException(String.format("Name to index (%s) is not in a supported script/language text domain: %s/%s", name.getData(), name.getScript().englishName(), name.getLanguage().languageName()));
        }

        // -- complete the name and copy its index fields --
        completeName(name, false);
        // completeName must run first, because the derived fields and the completed data below
        // depend on it. False means the name is completed as an indexed name, not a query.
        Document rniDoc = helper.deriveDocForName(name);
        for (IndexableField rniField : rniDoc.getFields()) {
            doc.add(rniField);
        }
        
        // -- add tokens in name to Lucene doc --
        int nameTokenCount = name.getCompletedData().split("\\s+").length;
        LuceneIndocField field = LuceneIndocField.NAME_TOKEN_COUNT;
        doc.add(new Field(field.getFieldName(), Integer.toString(nameTokenCount), field.getFieldType()));            
        
        // -- add ISO-639 3-letter code to doc --
        field = LuceneIndocField.LANGUAGE;
        doc.add(new Field(field.getFieldName(), name.getLanguage().ISO639_3(), field.getFieldType()));

        // add normalized name data text to document
        field = LuceneIndocField.NORMALIZED_DATA;
        doc.add(new Field(field.getFieldName(), name.getNormalizedData(), field.getFieldType()));
    }

    /**
     * Fields listed in IndexFields are split only by MinimalTokenizer; all other fields use the
     * given default analyzer.
     */
    public static Analyzer getPerFieldAnalyzer(Analyzer defaultAnalyzer) {

        // -- list of index fields which should use minimal analyzer (vs. default) --
        List<String> rniFields = Lists.newArrayList();
        for (IndexFields field : IndexFields.values()) {
            rniFields.add(field.fieldName());
        }

        Map<String, Analyzer> fieldAnalyzers = new HashMap<String, Analyzer>();
        for (String rniField : rniFields) {
            // Each field gets its own analyzer instance. The Reader-taking createComponents
            // signature ties this to the Lucene 4.x API.
            Analyzer minimalAnalyzer = new Analyzer() {
                @Override
                protected Analyzer.TokenStreamComponents createComponents(
                        String fieldName, Reader reader) {
                    return new Analyzer.TokenStreamComponents(new MinimalTokenizer(
                            CommonUtils.getLuceneVersion(), reader));
                }
            };
            fieldAnalyzers.put(rniField, minimalAnalyzer);
        }
        return new PerFieldAnalyzerWrapper(defaultAnalyzer, fieldAnalyzers);
    }

    /**
     * Adds three key/value documents. Keys are stored as untokenized terms so they can be found by
     * exact match; values are stored only and are not searchable. Each call adds a new set and
     * does not replace an earlier one.
     */
    public static void setOverheadValues(IndexWriter indexWriter)
            throws CorruptIndexException, IOException {

        // set storage flag as false
        Document doc = new Document();
        Field keyField = new Field(
        		"indexInformationKey", 
        		"storingEntities",
                StringField.TYPE_STORED);
        doc.add(keyField);
        Field valField = new StoredField(
        		"indexInformationValue", 
        		"false");
        doc.add(valField);
        indexWriter.addDocument(doc);

        // set storage flag as false
        doc = new Document();
        keyField = new Field(
        		"indexInformationKey", 
        		"storingTransliterations", 
        		StringField.TYPE_STORED);
        doc.add(keyField);
        valField = new StoredField(
        		"indexInformationValue", "false");
        doc.add(valField);
        indexWriter.addDocument(doc);

        // set version info
        doc = new Document();
        keyField = new Field(
        		"indexInformationKey",
        		"version",
                StringField.TYPE_STORED);
        doc.add(keyField);
        // The version written here is the same value getRLPNCVersion returns.
        valField = new StoredField(
        		"indexInformationValue",
                LuceneNameIndexStore.VERSION);
        doc.add(valField);
        indexWriter.addDocument(doc);
    }

    public static String getRLPNCVersion() {
        return LuceneNameIndexStore.VERSION;
    }

    /**
     * Converts NameBuilder to Name.
     *
     * @param builder builder to convert.
     * @return a formed Name
     */
    public static Name buildName(NameBuilder builder) {
        // Never returns null; a builder rejection becomes an unchecked RosetteRuntimeException.
        try {
            return builder.build();
        } catch (InvalidNameException invalidNameException) {
            throw new RosetteRuntimeException(
                    "Unable to build name", invalidNameException);
        }
    }

}
