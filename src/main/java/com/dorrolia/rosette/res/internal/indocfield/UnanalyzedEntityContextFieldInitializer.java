/*
 * Collects the entity mentions within a window of entity positions around a mention and adds the
 * trimmed normalized text of each one's chain head as a separate field value. Heads whose type
 * starts with IDENTIFIER or TEMPORAL are dropped. When includeSelf is off, any mention chained to
 * the given one is skipped.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.google.common.collect.ImmutableList;

public class UnanalyzedEntityContextFieldInitializer implements IndocFieldInitializer {
    private final int leftWindowSize;
    private final int rightWindowSize;
    private final boolean includeSelf;

    public UnanalyzedEntityContextFieldInitializer(int leftEntityWindowSize, int rightEntityWindowSize,
            boolean includeSelf) {
        this.leftWindowSize = leftEntityWindowSize;
        this.rightWindowSize = rightEntityWindowSize;
        this.includeSelf = includeSelf;
    }

    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        ImmutableList<String> context = getContext(mention, inputDocument);
        for (String s : context) {
            indoc.add(indocField, s);
        }
    }

    public ImmutableList<String> getContext(Mention mention, RESDocument inputDocument) {
        // Example: entity index 4 with windows 2 and 1 asks the text wrapper for mentions(2, 6).
        int start = mention.getEntityIndex() - this.leftWindowSize;
        int end = mention.getEntityIndex() + this.rightWindowSize + 1;

        ImmutableList.Builder<String> contextBuilder = ImmutableList.builder();

        for (Mention contextMention : inputDocument.getTextWrapper().mentions(start, end)) {
            if (!this.includeSelf && contextMention.isChainedTo(mention)) {
                continue;
            }
            // Each context mention contributes its chain head's text and nothing removes repeats,
            // so two mentions of one chain inside the window add the same string twice.
            Mention headMention = contextMention.getHeadMentionOfChain();
            if (!headMention.getEntityType().startsWith("IDENTIFIER")
                    && !headMention.getEntityType().startsWith("TEMPORAL")) {
                String normalizedMention = headMention.getNormalizedText().trim();
                contextBuilder.add(normalizedMention);
            }
        }

        return contextBuilder.build();

    }
}
