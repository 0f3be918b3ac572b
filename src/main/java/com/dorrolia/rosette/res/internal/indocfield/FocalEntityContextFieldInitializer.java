/*
 * Ranks the document's other entities by chain size and stores up to five of their normalized head
 * texts for a mention whose own chain is large enough. Each head mention passes isValidCandidate,
 * which drops the mention's own chain and keeps people, locations and organizations, plus titles
 * when the mention itself is a person. The multimap sorts sizes and, within a size, texts in
 * descending order, and equal texts of equal size merge into one entry.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.rosette.res.internal.utils.Normalizer;
import com.google.common.collect.TreeMultimap;

import java.util.Collections;
import java.util.NavigableSet;

/**
 * Adds the normalized head mentions of the document's most frequent other entities
 * (by chain size) as context for the input mention.
 */
public class FocalEntityContextFieldInitializer implements IndocFieldInitializer {

    /**
     * The cap counts values across all sizes, so ties at the cut-off are decided by reverse string
     * order.
     */
    final int maxNumFocalEntities = 5;
    /**
     * Chains with fewer than two members, as counted by getChainForMention with the true flag, get
     * no focal context.
     */
    final int minNumIndocNonHeadMentions = 2;

    public void initField(
            Indoc indoc,
            LuceneIndocField indocField,
            Mention mention,
            RESDocument inputDocument
    ) {
        if (inputDocument.getTextWrapper().getChainForMention(mention, true).size() < minNumIndocNonHeadMentions) {
            // singleton chains are skipped
            return;
        }

        // chain size -> normalized head mention text, largest chains first
        TreeMultimap<Integer, String> freqToFocalEntityCands = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());

        for (Mention docHeadMention: inputDocument.getTextWrapper().headMentions()) {
            if (!isValidCandidate(inputDocument, mention, docHeadMention)) {
                continue;
            }

            // Key is the candidate's chain size, value its trimmed normalized text; e.g. sizes 4,
            // 4 and 2 with texts "b", "a", "c" come out as b, a, c.
            freqToFocalEntityCands.put(
                    inputDocument.getTextWrapper().getChainForMention(docHeadMention, true).size(),
                    Normalizer.normalize(docHeadMention.getNormalizedText().trim(), Normalizer.NormalizeMode.NORMALIZE_ALL)
            );
        }

        int focalEntityCounter = 0;
        for (int freq: freqToFocalEntityCands.keySet()) {
            for (String focalEntity: freqToFocalEntityCands.get(freq)) {
                focalEntityCounter++;
                // The break leaves only the inner loop; later sizes raise the counter past the cap
                // again, so only values one to five are added.
                if (focalEntityCounter > maxNumFocalEntities) {
                    break;
                } else {
                    indoc.add(indocField, focalEntity);
                }
            }
        }
    }

    private boolean isValidCandidate(RESDocument inputDocument, Mention indocHeadMention, Mention otherHeadMention) {
        if (indocHeadMention.isChainedTo(otherHeadMention)) { // do not grab instances of this particular entity
            return false;
        }
        if (inputDocument.getTextWrapper().getChainForMention(otherHeadMention, true).size() < 1) { // skip empty chains
            return false;
        }
        String otherType = otherHeadMention.getEntityType();
        // Type tests ignore case; these three types qualify whatever the mention's own type is.
        if ("PERSON".equalsIgnoreCase(otherType) ||
                "LOCATION".equalsIgnoreCase(otherType) ||
                "ORGANIZATION".equalsIgnoreCase(otherType)) {
            return true;
        }

        String indocType = indocHeadMention.getEntityType();
        // A title counts as context only for a person mention; any other type is rejected.
        if ("PERSON".equalsIgnoreCase(indocType) &&
                "TITLE".equalsIgnoreCase(otherType)) {
            return true;
        }

        return false;
    }
}
