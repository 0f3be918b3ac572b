/*
 * Adds the end character offset of each chain member returned by getChainForMention with the true
 * flag, one decimal string per member; an empty chain adds nothing.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class MentionEndFieldInitializer implements IndocFieldInitializer {

    public void initField(
            Indoc indoc,
            LuceneIndocField indocField,
            Mention mention,
            RESDocument inputDocument
    ) {
        for (Mention m : inputDocument.getTextWrapper().getChainForMention(mention, true)) {
            indoc.add(indocField, Integer.toString(m.getEndCharacterOffset()));
        }
    }
}
