// Stand-in for the vendor's annotated-data-model TextWrapper: read-only indexes over one AnnotatedText
// (token ranges of mentions, chains and their heads, sentences per token, normalized mention texts).
package com.dorrolia.rosette.dm.internal;

import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.EntityMention;
import com.dorrolia.rosette.dm.LanguageDetection;
import com.dorrolia.rosette.dm.Sentence;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TextWrapper {
    private final AnnotatedText text;
    private final int[] tokenStart;
    private final int[] tokenEnd;
    private final int[] sentenceForToken;
    private final int[] mentionForToken;
    private final List<Mention> mentions;
    private final List<EntityMention> entityMentions;
    private final int[] startToken;
    private final int[] endToken;
    private final int[] chainId;
    private final int[] headOfMention;
    private final String[] normalizedText;
    private final List<Mention> headMentions;

    public TextWrapper(AnnotatedText text) {
        this.text = text;
        List<Token> tokens = text.getTokens() == null ? Collections.<Token>emptyList() : text.getTokens();
        entityMentions = text.getEntityMentions() == null
                ? Collections.<EntityMention>emptyList() : text.getEntityMentions();

        int numTokens = tokens.size();
        tokenStart = new int[numTokens];
        tokenEnd = new int[numTokens];
        for (int i = 0; i < numTokens; i++) {
            tokenStart[i] = tokens.get(i).getStartOffset();
            tokenEnd[i] = tokens.get(i).getEndOffset();
        }

        // A token belongs to the last sentence starting at or before it.
        sentenceForToken = new int[numTokens];
        List<Sentence> sentences = text.getSentences() == null ? Collections.<Sentence>emptyList() : text.getSentences();
        int sentence = 0;
        for (int i = 0; i < numTokens; i++) {
            while (sentence + 1 < sentences.size() && sentences.get(sentence + 1).getStartOffset() <= tokenStart[i]) {
                sentence++;
            }
            sentenceForToken[i] = sentence;
        }

        int numMentions = entityMentions.size();
        startToken = new int[numMentions];
        endToken = new int[numMentions];
        chainId = new int[numMentions];
        normalizedText = new String[numMentions];
        mentionForToken = new int[numTokens];
        Arrays.fill(mentionForToken, -1);
        List<Mention> all = new ArrayList<Mention>(numMentions);
        for (int m = 0; m < numMentions; m++) {
            EntityMention em = entityMentions.get(m);
            // First token ending after the mention start; one past the last token starting before its end.
            startToken[m] = firstIndexAbove(tokenEnd, em.getStartOffset());
            endToken[m] = firstIndexAbove(tokenStart, em.getEndOffset() - 1);
            Integer chain = em.getCoreferenceChainId();
            // Unchained mentions are chains of their own.
            chainId[m] = chain == null || chain < 0 ? m : chain;
            normalizedText[m] = joinTokens(tokens, startToken[m], endToken[m]);
            for (int t = startToken[m]; t < endToken[m]; t++) {
                if (mentionForToken[t] < 0) {
                    mentionForToken[t] = m;
                }
            }
            all.add(new Mention(this, m));
        }
        mentions = Collections.unmodifiableList(all);

        // The head of chain c is mention c; a chain without such a mention is headed by its first one.
        headOfMention = new int[numMentions];
        List<Mention> heads = new ArrayList<Mention>();
        for (int m = 0; m < numMentions; m++) {
            int c = chainId[m];
            int head = m;
            if (c < numMentions && chainId[c] == c) {
                head = c;
            } else {
                for (int k = 0; k < m; k++) {
                    if (chainId[k] == c) {
                        head = headOfMention[k];
                        break;
                    }
                }
            }
            headOfMention[m] = head;
            if (head == m) {
                heads.add(mentions.get(m));
            }
        }
        headMentions = Collections.unmodifiableList(heads);
    }

    /**
     * Index of the first element greater than value in an ascending array (the length if none).
     */
    private static int firstIndexAbove(int[] ascending, int value) {
        int lo = 0;
        int hi = ascending.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (ascending[mid] > value) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return lo;
    }

    /**
     * Token texts joined with one space where the text has a gap between them, as
     * EntityUtils.getNormalizedMention does.
     */
    private String joinTokens(List<Token> tokens, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start && tokenStart[i] > tokenEnd[i - 1]) {
                sb.append(' ');
            }
            sb.append(tokens.get(i).getText());
        }
        return sb.toString();
    }

    public AnnotatedText getText() {
        return text;
    }

    public int numTokens() {
        return tokenStart.length;
    }

    public int numMentions() {
        return mentions.size();
    }

    public Mention getMention(int index) {
        return mentions.get(index);
    }

    /**
     * One mention per chain, its head, in document order.
     */
    public Iterable<Mention> headMentions() {
        return headMentions;
    }

    /**
     * All mentions of m's chain in document order; m itself only if includeSelf.
     */
    public List<Mention> getChainForMention(Mention m, boolean includeSelf) {
        List<Mention> chain = new ArrayList<Mention>();
        for (int k = 0; k < chainId.length; k++) {
            if (chainId[k] == chainId[m.getEntityIndex()] && (includeSelf || k != m.getEntityIndex())) {
                chain.add(mentions.get(k));
            }
        }
        return chain;
    }

    /**
     * Mentions with index in [start, end), clamped to the mentions there are.
     */
    public Iterable<Mention> mentions(int start, int end) {
        int from = Math.max(0, start);
        int to = Math.min(mentions.size(), end);
        return from < to ? mentions.subList(from, to) : Collections.<Mention>emptyList();
    }

    /**
     * The first mention covering the token, or null.
     */
    public Mention getMentionForToken(int tokenIndex) {
        int m = mentionForToken[tokenIndex];
        return m < 0 ? null : mentions.get(m);
    }

    public int getSentenceForToken(int tokenIndex) {
        return sentenceForToken[tokenIndex];
    }

    /**
     * Text from the start of token startToken to the end of token endToken - 1, with the token
     * range clamped to the tokens there are.
     */
    public String getRawText(int startToken, int endToken) {
        int from = Math.max(0, startToken);
        int to = Math.min(numTokens(), endToken);
        if (from >= to) {
            return "";
        }
        return text.getData().substring(tokenStart[from], tokenEnd[to - 1]);
    }

    public LanguageCode getDocLang() {
        LanguageDetection.DetectionResult best = bestDetection();
        return best == null ? null : best.getLanguage();
    }

    public ISO15924 getDocScript() {
        LanguageDetection.DetectionResult best = bestDetection();
        return best == null ? null : best.getScript();
    }

    private LanguageDetection.DetectionResult bestDetection() {
        LanguageDetection detection = text.getWholeTextLanguageDetection();
        if (detection == null || detection.getDetectionResults() == null || detection.getDetectionResults().isEmpty()) {
            return null;
        }
        return detection.getDetectionResults().get(0);
    }

    EntityMention entityMention(int index) {
        return entityMentions.get(index);
    }

    int startToken(int index) {
        return startToken[index];
    }

    int endToken(int index) {
        return endToken[index];
    }

    int chainId(int index) {
        return chainId[index];
    }

    int headOf(int index) {
        return headOfMention[index];
    }

    String normalizedText(int index) {
        return normalizedText[index];
    }
}
