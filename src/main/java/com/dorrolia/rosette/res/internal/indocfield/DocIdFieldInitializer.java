/*
 * Stores the input document's id as the single field value and ignores the mention, so every indoc
 * built from one document carries the same id.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class DocIdFieldInitializer implements IndocFieldInitializer {
    public void initField(
            Indoc indoc,
            LuceneIndocField indocField,
            Mention mention,
            RESDocument inputDocument
    ) {
        indoc.add(indocField, inputDocument.getDocId());
    }
}
