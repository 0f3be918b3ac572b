/*
 * Adds the start character offset of each mention in the given mention's chain to the indoc field,
 * as a decimal string. It walks the chain the same way the normalized-text initializer does, but
 * records positions instead of text.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class MentionStartFieldInitializer implements IndocFieldInitializer {
    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        for (Mention m : inputDocument.getTextWrapper().getChainForMention(mention, true)) {
            // Start offset of each chained mention, stored as a string.
            indoc.add(indocField, Integer.toString(m.getStartCharacterOffset()));
        }
    }
}
