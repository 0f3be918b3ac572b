/*
 * Collects the chain heads of mentions in a window of entity indices around a mention and stores
 * them as context. Each nearby mention is replaced by its chain's head, and identifier and
 * temporal heads are skipped. Flags choose whether a head adds raw terms, one normalized string or
 * RNTWrapper translations, and whether results form one space-joined value or one value each.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.rosette.res.internal.utils.Normalizer;
import com.dorrolia.rosette.res.internal.utils.RNTWrapper;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

public class HeadMentionEntityContextFieldInitializer implements IndocFieldInitializer {
    private static final String[] ENTITY_TYPES = {"LOCATION", "ORGANIZATION", "PERSON"};
    private final int leftWindowSize;
    private final int rightWindowSize;
    private final boolean includeSelf;
    /**
     * True stores each collected string as its own value; false joins them with spaces into one
     * value.
     */
    private final boolean multivalued;
    private final boolean includeIndividualTokens = false; // currently fixed, not configurable
    /**
     * When true, heads add only translations of Chinese names, so other heads add nothing in
     * either mode.
     */
    private final boolean translated;

    public HeadMentionEntityContextFieldInitializer(
            int leftEntityWindowSize,
            int rightEntityWindowSize,
            boolean includeSelf,
            boolean multivalued,
            boolean translated
    )
    {
        leftWindowSize = leftEntityWindowSize;
        rightWindowSize = rightEntityWindowSize;
        this.includeSelf = includeSelf;
        this.multivalued = multivalued;
        this.translated = translated;
    }

    public void initField(
            Indoc indoc,
            LuceneIndocField indocField,
            Mention mention,
            RESDocument inputDocument
    ) {

        // Window in mention-index units: entity index 7 with windows 2 and 3 passes 5 and 11 to
        // mentions; start is not clamped and can be negative.
        int start = mention.getEntityIndex() - leftWindowSize;
        int end = mention.getEntityIndex() + rightWindowSize + 1;
        ImmutableList.Builder<String> contextBuilder = ImmutableList.builder();
        for (Mention contextMention : inputDocument.getTextWrapper().mentions(start, end)) {
            // Duplicates are kept, so several nearby mentions of one entity each add its head
            // again.
            if (!includeSelf && contextMention.isChainedTo(mention)) {
                continue;
            }
            Mention headMention = contextMention.getHeadMentionOfChain();
            // Prefix tests are case-sensitive and also drop subtypes that start with these names.
            if (headMention.getEntityType().startsWith("IDENTIFIER") || headMention.getEntityType().startsWith("TEMPORAL")) {
                continue;
            }

            if (!multivalued) {
                if (this.translated) {
                    addTranslations(headMention, inputDocument, contextBuilder);
                } else {
                    // One list item per head token, later joined with spaces.
                    for (int j = headMention.getStartTokenIndex(); j < headMention.getEndTokenIndex(); j++) {
                        contextBuilder.add(inputDocument.getTerm(j));
                    }
                }
            } else {
                if (this.translated) {
                    addTranslations(headMention, inputDocument, contextBuilder);
                } else {
                    // Each head becomes one normalized string instead of separate tokens.
                    String normalizedMention = headMention.getNormalizedText();
                    normalizedMention = Normalizer.normalize(normalizedMention, Normalizer.NormalizeMode.NORMALIZE_ALL);
                    contextBuilder.add(normalizedMention);
                }
            }

        }
        ImmutableList<String> context = contextBuilder.build();

        // Nothing is added when no mention in the window qualified.
        if (!context.isEmpty()) {
            if (multivalued) {
                for (String s : context) {
                    indoc.add(indocField, s);
                }
            } else {
                String contextString = Joiner.on(' ').join(context);
                indoc.add(indocField, contextString);
            }
        }
    }

    private void addTranslations(Mention mention, RESDocument inputDocument, ImmutableList.Builder<String> contextBuilder) {
        String name = mention.getNormalizedText();
        // Only names that RNTWrapper classes as Chinese yield values.
        if (RNTWrapper.isChinese(name)) {
            for (String translation: RNTWrapper.getChineseTranslations(name, mention.getEntityType())) {
                contextBuilder.add(translation);
            }
        }
    }

}
