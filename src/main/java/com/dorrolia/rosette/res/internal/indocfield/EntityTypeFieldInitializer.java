/*
 * Stores the given mention's own entity type string, unchanged, as the single field value; unlike
 * the longest-mention fillers it does not go through the chain head.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class EntityTypeFieldInitializer implements IndocFieldInitializer {
    public void initField(
            Indoc indoc,
            LuceneIndocField indocField,
            Mention mention,
            RESDocument inputDocument
    ) {
        indoc.add(
                indocField,
                mention.getEntityType()
        );
    }
}
