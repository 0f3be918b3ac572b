// Stand-in for the vendor's converter from a parse result (AbstractResultAccess) to an AnnotatedText:
// tokens with lemmas as analyses, sentences, entity mentions in document order with chain ids that
// are the entity index of each chain's longest mention, and the detected language.
package com.dorrolia.rosette.dm.tools;

import com.dorrolia.rlp.AbstractResultAccess;
import com.dorrolia.rlp.SparseStringArrayVector;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.EntityMention;
import com.dorrolia.rosette.dm.LanguageDetection;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.rosette.dm.Sentence;
import com.dorrolia.rosette.dm.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AraDmConverter {

    private AraDmConverter() {
    }

    public static AnnotatedText convert(AbstractResultAccess ra) {
        String[] words = ra.getTokens() == null ? new String[0] : ra.getTokens();
        final int[] offsets = ra.getTokenOffset();
        String data = ra.getRawText() == null ? placeTokens(words, offsets) : ra.getRawText();

        List<List<MorphoAnalysis>> analyses = new ArrayList<List<MorphoAnalysis>>();
        String[] lemmas = ra.getLemma();
        for (int i = 0; i < words.length; i++) {
            List<MorphoAnalysis> tokenAnalyses = new ArrayList<MorphoAnalysis>();
            if (lemmas != null) {
                tokenAnalyses.add(new MorphoAnalysis(lemmas[i]));
            }
            analyses.add(tokenAnalyses);
        }
        SparseStringArrayVector alternatives = ra.getAlternativeLemmas();
        if (alternatives != null) {
            for (int slot = 0; slot < alternatives.size(); slot++) {
                for (String lemma : alternatives.getStrings(slot)) {
                    analyses.get(alternatives.getTokenIndex(slot)).add(new MorphoAnalysis(lemma));
                }
            }
        }
        List<Token> tokens = new ArrayList<Token>();
        for (int i = 0; i < words.length; i++) {
            tokens.add(new Token(words[i], offsets[2 * i], offsets[2 * i + 1], analyses.get(i)));
        }

        List<Sentence> sentences = new ArrayList<Sentence>();
        int[] boundaries = ra.getSentenceBoundaries();
        if (boundaries == null) {
            sentences.add(new Sentence(0, data.length()));
        } else {
            int first = 0;
            for (int end : boundaries) {
                if (end > first) {
                    sentences.add(new Sentence(offsets[2 * first], offsets[2 * (end - 1) + 1]));
                    first = end;
                }
            }
        }

        AnnotatedText.Builder builder = new AnnotatedText.Builder(data);
        builder.tokens(tokens).sentences(sentences).entityMentions(entityMentions(ra, offsets));
        if (ra.getDetectedLanguage() != null) {
            builder.wholeTextLanguageDetection(new LanguageDetection(Collections.singletonList(
                    new LanguageDetection.DetectionResult(ra.getDetectedLanguage(), ra.getDetectedScript()))));
        }
        return builder.build();
    }

    /**
     * Text with each token at its offsets and spaces between them.
     */
    private static String placeTokens(String[] words, int[] offsets) {
        int length = words.length == 0 ? 0 : offsets[2 * words.length - 1];
        char[] text = new char[length];
        Arrays.fill(text, ' ');
        for (int i = 0; i < words.length; i++) {
            words[i].getChars(0, words[i].length(), text, offsets[2 * i]);
        }
        return new String(text);
    }

    private static List<EntityMention> entityMentions(AbstractResultAccess ra, int[] offsets) {
        int[] entities = ra.getNamedEntity() == null ? new int[0] : ra.getNamedEntity();
        String[] types = ra.getNamedEntityTypeString();
        int[] chains = ra.getNamedEntityChainId();
        int count = entities.length / 3;
        final int[] start = new int[count];
        final int[] end = new int[count];
        Integer[] order = new Integer[count];
        for (int e = 0; e < count; e++) {
            start[e] = offsets[2 * entities[3 * e]];
            end[e] = offsets[2 * (entities[3 * e + 1] - 1) + 1];
            order[e] = e;
        }
        // Document order: by start, then the shorter (inner) mention first.
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return start[a] != start[b] ? Integer.compare(start[a], start[b]) : Integer.compare(end[a], end[b]);
            }
        });

        // Each chain's id becomes the new index of its longest mention (the first one on ties).
        Map<Integer, Integer> headOfChain = new HashMap<Integer, Integer>();
        if (chains != null) {
            for (int index = 0; index < count; index++) {
                int e = order[index];
                Integer head = headOfChain.get(chains[e]);
                if (chains[e] >= 0 && (head == null || end[e] - start[e] > end[order[head]] - start[order[head]])) {
                    headOfChain.put(chains[e], index);
                }
            }
        }

        List<EntityMention> mentions = new ArrayList<EntityMention>();
        for (int index = 0; index < count; index++) {
            int e = order[index];
            Integer chainId = null;
            if (chains != null) {
                chainId = chains[e] < 0 ? index : headOfChain.get(chains[e]);
            }
            mentions.add(new EntityMention(start[e], end[e], types == null ? null : types[e], chainId));
        }
        return mentions;
    }
}
