/*
 * Builds one context value for a mention from its neighbours in the document's mention list, the
 * one just before and the one just after. A neighbour adds all of its own terms when the two spans
 * touch or are split by a single separator token. A neighbour that ends where this mention ends
 * (left) or starts where it starts (right) adds instead the tokens lying outside this mention,
 * minus an edge separator. All collected terms go into one space-joined field value, and nothing
 * is added when no neighbour qualifies.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

public class AdjacentEntityContextFieldInitializer implements IndocFieldInitializer {
    /**
     * Single tokens, compared in lower case, that may sit between two mentions without breaking
     * their adjacency.
     */
    private final Set<String> separators;

    /**
     * When true, the shared-edge branches also run for a neighbour chained to this mention; when
     * false, such neighbours add nothing there.
     */
    private boolean includeSelf;

    public AdjacentEntityContextFieldInitializer(boolean includeSelf) {
        this.includeSelf = includeSelf;
        // a single one of these terms between two mentions still counts them as adjacent
        separators = ImmutableSet.of(",", "\u3001", "\"", "\u201c", "\u201d", "(", "\uff08", ")", "\uff09", "of", "in");
    }

    /**
     * The English locale keeps lower-casing independent of the platform default, so "Of" and "IN"
     * match; the CJK and full-width marks have no case and match as written.
     */
    private boolean isValidSeparator(String word) {
        return separators.contains(word.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        StringBuilder text = new StringBuilder();
        // Position of this mention in the text wrapper's mention list; neighbours are read at this
        // index minus and plus one.
        int mentionIndex = mention.getEntityIndex();

        // The first mention has no left neighbour, so its left side is skipped.
        if (mentionIndex > 0) {
            Mention leftMention = inputDocument.getTextWrapper().getMention(mentionIndex - 1);
            int leftEnd = leftMention.getEndTokenIndex();
            int thisStart = mention.getStartTokenIndex();
            int thisEnd = mention.getEndTokenIndex();
            // End token indices are exclusive (loops stop before them), so leftEnd == thisStart
            // means the spans touch; e.g. left covers tokens 3 and 4 (end 5), this starts at 6 and
            // term 5 is ",", so the two still count as adjacent.
            if (leftEnd == thisStart ||
                    ( (leftEnd + 1 == thisStart) && isValidSeparator(inputDocument.getTerm(leftEnd)) ) ) {
                // Copies every term of the left neighbour, each followed by a space that the final
                // trim removes.
                for (int j = leftMention.getStartTokenIndex(); j < leftMention.getEndTokenIndex(); j++) {
                    text.append(inputDocument.getTerm(j)).append(" ");
                }
            } else if ((thisEnd == leftEnd) && (includeSelf || !mention.isChainedTo(leftMention))) {
                // not adjacent; get interior context (used for both appositive and parenthetical expansions)
                for (int j = leftMention.getStartTokenIndex(); j < thisStart; j++) {
                    // This branch runs only when the left mention ends at the same token as this
                    // one, so this one lies inside its tail; e.g. left covers 0 to 3 (end 4), this
                    // covers 2 to 3 (start 2), term 1 is ",": term 0 is added and term 1 is
                    // skipped.
                    String term = inputDocument.getTerm(j);
                    // A separator right before this mention is dropped, and only at that position.
                    if (j == thisStart - 1 && isValidSeparator(term)) {
                        continue;
                    }
                    text.append(term);
                    text.append(" ");
                }
            }
        }

        // The last mention has no right neighbour, so its right side is skipped.
        if (mentionIndex < inputDocument.getTextWrapper().numMentions() - 1) {
            Mention rightMention = inputDocument.getTextWrapper().getMention(mentionIndex + 1);
            int rightStart = rightMention.getStartTokenIndex();
            int thisStart = mention.getStartTokenIndex();
            int thisEnd = mention.getEndTokenIndex();
            // Mirror of the left test: the right mention starts at this end, or exactly one
            // separator token at index thisEnd lies between them.
            if ((thisEnd == rightStart) ||
                    ( (thisEnd + 1 == rightStart) && isValidSeparator(inputDocument.getTerm(thisEnd) )) ) {
                // adjacent mention add to context
                for (int j = rightMention.getStartTokenIndex(); j < rightMention.getEndTokenIndex(); j++) {
                    // Copies every term of the right neighbour.
                    text.append(inputDocument.getTerm(j)).append(" ");
                }
            } else if ((thisStart == rightStart) && (includeSelf || !mention.isChainedTo(rightMention))) {
                // not adjacent; capture condensed form properties. needed for both apposition and parenthetical cases
                for (int j = thisEnd; j < rightMention.getEndTokenIndex(); j++) {
                    // Runs only when both mentions start at the same token; the loop copies the
                    // tokens the right mention covers past this mention's end.
                    String term = inputDocument.getTerm(j);
                    // A separator directly after this mention is skipped.
                    if (j == thisEnd && isValidSeparator(term)) {
                        continue;
                    }
                    text.append(term);
                    text.append(" ");
                }
            }
        }

        // An empty builder means neither neighbour qualified.
        if (text.length() > 0) {
            // Trim removes the trailing space left by the last appended term.
            indoc.add(indocField, text.toString().trim());
        }
    }
}
