/*
 * Leaves the indoc untouched: initField ignores all of its arguments and adds no value, so a field
 * bound to this initializer stays empty.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class NoopFieldInitializer implements IndocFieldInitializer {

    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {

    }
}
