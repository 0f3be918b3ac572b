/*
 * Stores the mention's in-document chain id as a decimal string, one value per call; the document
 * argument is not read, so the value depends on the mention alone.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class ChainIdFieldInitializer implements IndocFieldInitializer {
    public void initField(
            Indoc indoc,
            LuceneIndocField indocField,
            Mention mention,
            RESDocument inputDocument
    ) {
        indoc.add(indocField, Integer.toString(mention.getIndocChainId()));
    }
}
