/*
 * Adds the normalized text of every mention in the chain that the document's text wrapper returns
 * for the given mention to the indoc field, as one value per chained mention.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class MentionFieldInitializer implements IndocFieldInitializer {

    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        for (Mention m : inputDocument.getTextWrapper().getChainForMention(mention, true)) {
            indoc.add(indocField, m.getNormalizedText());
        }
    }

}
