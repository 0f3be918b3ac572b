/*
 * Stores the normalized text of the head of the mention's chain, not of the mention itself, as one
 * field value; the document argument is not read.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class LongestMentionFieldInitializer implements IndocFieldInitializer {
    public void initField(
            Indoc indoc,
            LuceneIndocField indocField,
            Mention mention,
            RESDocument inputDocument
    ) {
        Mention longestMention = mention.getHeadMentionOfChain();
        indoc.add(indocField, longestMention.getNormalizedText());
    }
}
