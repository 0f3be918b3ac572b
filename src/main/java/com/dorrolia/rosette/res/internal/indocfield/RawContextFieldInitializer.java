/*
 * Adds, as one field value, the raw text spanning a mention plus a fixed number of tokens on each
 * side.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;

public class RawContextFieldInitializer implements IndocFieldInitializer {
    private final int leftWindowSize;
    private final int rightWindowSize;

    public RawContextFieldInitializer(int leftWindowSize, int rightWindowSize) {
        this.leftWindowSize = leftWindowSize;
        this.rightWindowSize = rightWindowSize;
    }

    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        // The window is widened by token counts: a mention on tokens 5 to 7 with windows 3 and 2
        // asks for raw text from token 2 to token 9. No clamping is done here, so the bounds are
        // handed to getRawText exactly as computed.
        int startToken = mention.getStartTokenIndex() - leftWindowSize;
        int endToken = mention.getEndTokenIndex() + rightWindowSize;
        String rawContext = inputDocument.getTextWrapper().getRawText(startToken, endToken);
        indoc.add(indocField, rawContext);
    }
}
