/*
 * Stores the document's language as an ISO 639-3 code, read from the text wrapper rather than from
 * the mention, so all mentions of a document get the same value.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.util.LanguageCode;

public class DocLangFieldInitializer implements IndocFieldInitializer {
    public void initField(
            Indoc indoc,
            LuceneIndocField indocField,
            Mention mention,
            RESDocument inputDocument
    ){
        LanguageCode langCode = inputDocument.getTextWrapper().getDocLang();
        // A missing language falls back to UNKNOWN, so the field gets a value on each call.
        if (langCode == null) {
            langCode = LanguageCode.UNKNOWN;
        }
        // The code is normalized before the three-letter form is taken.
        langCode = LanguageCode.normalizeNonStandard(langCode);
        String docLanguage = langCode.ISO639_3();
        indoc.add(indocField, docLanguage);
    }
}
