/*
 * Builds one space-joined string of terms around a mention and adds it to the indoc field. The
 * string holds up to leftWindowSize usable terms before the mention, optionally the mention's own
 * terms, and up to rightWindowSize usable terms after it. Both windows walk outward from the
 * mention and, unless crossSentence is set, stop at the first token that lies in another sentence.
 * A term is skipped without using up the window when it has no letter or digit, when it is a
 * stopword while skipStopwords is on, or when it belongs to a mention whose type starts with
 * IDENTIFIER or TEMPORAL.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.rosette.res.internal.utils.StopwordUtils;
import com.dorrolia.rosette.res.internal.utils.TextUtils;

/**
 * Initialize Indoc with a term context.
 */
public class TermContextFieldInitializer implements IndocFieldInitializer {
    private final int leftWindowSize;
    private final int rightWindowSize;
    private final boolean includeSelf;
    private final boolean crossSentence;
    private final boolean skipStopwords;

    public TermContextFieldInitializer(int leftTermWindowSize, int rightTermWindowSize, boolean includeSelf,
                                       boolean crossSentence, boolean skipStopwords) {
        this.leftWindowSize = leftTermWindowSize;
        this.rightWindowSize = rightTermWindowSize;
        this.includeSelf = includeSelf;
        this.crossSentence = crossSentence;
        this.skipStopwords = skipStopwords;
    }

    /**
     * This convenience constructor leaves stopword skipping off.
     */
    public TermContextFieldInitializer(int leftTermWindowSize, int rightTermWindowSize, boolean includeSelf,
                                       boolean crossSentence) {
        this(leftTermWindowSize, rightTermWindowSize, includeSelf, crossSentence, false);
    }

    @Override
    public void initField(Indoc indoc, LuceneIndocField indocField, Mention mention, RESDocument inputDocument) {
        int entityStart = mention.getStartTokenIndex();
        int entityEnd = mention.getEndTokenIndex();
        // sentNum stays 0 when crossing sentences is allowed, and that is harmless: the loop
        // conditions short-circuit on crossSentence, so sentNum is only read when crossSentence is
        // false.
        int sentNum = 0;
        if (!crossSentence) {
            sentNum = inputDocument.getTextWrapper().getSentenceForToken(entityStart);
        }

        StringBuilder mentionText = new StringBuilder();
        if (includeSelf) {
            // The mention's own tokens run from entityStart up to but not including entityEnd.
            // Unlike the context terms, they are added unfiltered.
            for (int i = entityStart; i < entityEnd; i++) {
                String term = inputDocument.getTerm(i);
                mentionText.append(term + " ");
            }
        }

        int tokenCounter = 0;
        StringBuilder leftText = new StringBuilder();
        // Left window
        for (int i = entityStart - 1; i >= 0 && tokenCounter < this.leftWindowSize &&
                (crossSentence || sentNum == inputDocument.getTextWrapper().getSentenceForToken(i)); i--) {
            String term = inputDocument.getTerm(i);
            if (isValidContext(term)) {
                Mention contextMention = inputDocument.getTextWrapper().getMentionForToken(i);
                if (contextMention == null || isValidContext(contextMention)) {
                    // Prepending while walking backward keeps leftText in document order.
                    leftText.insert(0, " ");
                    leftText.insert(0, term);
                    tokenCounter++;
                }
            }
        }

        tokenCounter = 0;
        int tokenCount = inputDocument.getTextWrapper().numTokens();
        StringBuilder rightText = new StringBuilder();
        // Right window
        for (int i = entityEnd; i < tokenCount && tokenCounter < this.rightWindowSize &&
                (crossSentence || sentNum == inputDocument.getTextWrapper().getSentenceForToken(i)); i++) {
            String term = inputDocument.getTerm(i);
            if (isValidContext(term)) {
                Mention contextMention = inputDocument.getTextWrapper().getMentionForToken(i);
                if (contextMention == null || isValidContext(contextMention)) {
                    rightText.append(term + " ");
                    tokenCounter++;
                }
            }
        }

        // Example: for the tokens "John said , Mary left ." with Mary on tokens 3 to 4, windows 2
        // and 1, and includeSelf on, the comma has no letter or digit and is skipped. The result
        // is "John said Mary left".
        String text = concat(leftText.toString().trim(), mentionText.toString().trim(), rightText.toString().trim());
        // An empty result, for example no usable context with includeSelf off, adds nothing to the
        // field.
        if (!text.isEmpty()) {
            indoc.add(indocField, text);
        }
    }

    private boolean isValidContext(Mention mention) {
        return !mention.getEntityType().startsWith("IDENTIFIER") && !mention.getEntityType().startsWith("TEMPORAL");
    }

    private boolean isValidContext(String token) {
        if (this.skipStopwords && StopwordUtils.isStopword(token)) {
            return false;
        }
        return TextUtils.containLetterOrDigit(token);
    }

    /**
     * Joins the trimmed parts with single spaces, adding a separator only before a non-empty part.
     * The final trim drops the leading space that is left when leftText is empty.
     */
    private String concat(String leftText, String mentionText, String rightText) {
        StringBuilder text = new StringBuilder();
        text.append(leftText); // we've already trimmed
        if (mentionText.length() > 0) {
            text.append(" ");
            text.append(mentionText);
        }
        if (rightText.length() > 0) {
            text.append(" ");
            text.append(rightText);
        }

        return text.toString().trim();
    }
}
