/*
 * Copies the value already stored under the normalized-data field of the indoc's underlying Lucene
 * document into the target field, ignoring both the mention and the input document.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rni.index.internal.RESRNIField;
import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class NormalizedLongestMentionFieldInitializer implements IndocFieldInitializer {
    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        // The indoc must be a LuceneIndoc, because any other Indoc implementation fails this cast
        // with a ClassCastException.
        LuceneIndoc luceneIndoc = (LuceneIndoc) indoc;
        indoc.add(indocField, luceneIndoc.getDocument().get(RESRNIField.NORMALIZED_DATA_FIELD.fieldName()));
    }
}
