package com.dorrolia.rosette.res;

import com.dorrolia.rlp.AbstractResultAccess;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.EntityMention;
import com.dorrolia.rosette.dm.LanguageDetection;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.rosette.dm.tools.AraDmConverter;
import com.dorrolia.rosette.res.internal.RESService;
import com.dorrolia.util.LanguageCode;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * RESInputDocument is the container for a document consumed by RES.
 * Minimally it requires that the parser has produced a result that includes
 * morphological analysis, entity mentions, and indoc chaining.
 *
 *  Zones, language detection, lemmatization, etc. are not required.
 */
public class RESInputDocument {
    /**
     * Built once from SupportedWikiLanguage. Only documents detected as one of these languages
     * must carry morphological analyses.
     */
    private final static EnumSet<LanguageCode> MODEL_LANGUAGES;
    static {
        MODEL_LANGUAGES = EnumSet.noneOf(LanguageCode.class);
        for (SupportedWikiLanguage wikiLanguage : SupportedWikiLanguage.values()) {
            MODEL_LANGUAGES.add(wikiLanguage.toLanguageCode());
        }
    }
    private final String docId;
    private final AnnotatedText text;
    private Date processDate;

    public RESInputDocument(String docId, AnnotatedText text) {
        this.docId = docId;
        this.text = text;
        // Validation runs in the constructor, so an instance whose annotations fail the checks is
        // never created. Failures throw IllegalArgumentException naming the docId.
        validateAnnotations();
    }

    /**
     * Construct a <code>RESInputDocument</code> given the result from a parse.
     *
     * @param docId an identifier for this document.
     * @param resultAccess a parsed document
     */
    public RESInputDocument(String docId, AbstractResultAccess resultAccess) {
        // convert from ResultAccess using ara converter
        this(docId, AraDmConverter.convert(resultAccess));
    }

    /**
     * Get the AnnotatedText (RosetteDM).
     * @return  AnnotatedText
     */
    public AnnotatedText getText() {
        return text;
    }

    /**
     * Check to see that the annotations we need are present.
     */
    private void validateAnnotations() {
        if (text.getTokens() == null) {
            throw new IllegalArgumentException("Document " + docId + ": missing tokens");
        }

        List<Token> tokens = text.getTokens();
        if (!tokens.isEmpty()) {
            // Only the first token is inspected, so analyses are treated as present on all tokens
            // or on none.
            boolean hasMA = tokens.get(0).getAnalyses() != null && !tokens.get(0).getAnalyses().isEmpty();
            if (!hasMA) {
                LanguageCode langCode = LanguageCode.UNKNOWN;
                if (text.getWholeTextLanguageDetection() != null
                        && text.getWholeTextLanguageDetection().getDetectionResults() != null
                        && !text.getWholeTextLanguageDetection().getDetectionResults().isEmpty()) {
                    // The first detection result is taken as the document language. It is
                    // normalized so non-standard codes can match MODEL_LANGUAGES.
                    langCode =
                            text.getWholeTextLanguageDetection().getDetectionResults().get(0).getLanguage();
                    langCode = LanguageCode.normalizeNonStandard(langCode);
                }
                // Missing analyses are tolerated when the language is undetected, UNKNOWN, or not
                // a model language. They are rejected only for model languages.
                if (langCode != LanguageCode.UNKNOWN && MODEL_LANGUAGES.contains(langCode)) {
                    throw new IllegalArgumentException("Document " + docId + ": token missing morphological analyses");
                }
            }
        }

        if (text.getSentences() == null) {
            throw new IllegalArgumentException("Document " + docId + ": missing sentences");
        }

        if (text.getEntityMentions() == null) {
            throw new IllegalArgumentException("Document " + docId + ": missing entity mentions");
        }

        List<EntityMention> mentions = text.getEntityMentions();
        if (!mentions.isEmpty()) {
            // Only the first mention is checked. A null or -1 chain id there is taken to mean
            // chaining was not run.
            Integer chainId = mentions.get(0).getCoreferenceChainId();
            if (chainId == null || chainId == -1) {
                throw new IllegalArgumentException("Document " + docId + ": indoc chaining must be enabled");
            }
            String type = mentions.get(0).getEntityType();
            if (type == null || "NONE".equals(type)) {
                throw new IllegalArgumentException("Document " + docId + ": entityType missing; missing NamedEntityTypeString?");
            }
            // Counts distinct chain ids across all mentions; mentions with ids 0, 0 and 3 give 2
            // chains. A null id on a later mention counts as one more.
            Set<Integer> chainIds = Sets.newHashSet();
            for (EntityMention mention : mentions) {
                chainIds.add(mention.getCoreferenceChainId());
            }
            if (chainIds.size() > RESService.getMaxIndocChains()) {
                throw new IllegalArgumentException(
                        String.format("Document %s: too many indoc chains (%d); max is %d", docId,
                                chainIds.size(), RESService.getMaxIndocChains()));
            }
        }
    }

    public String getDocId() {
        return docId;
    }

    /**
     * An optional date to be associated with this document (for time-relevant scoring).
     *
     * @return date or null
     */
    public Date getProcessDate() {
        return processDate;
    }

    public void setProcessDate(Date processDate) {
        this.processDate = processDate;
    }

    /**
     * Try to find an indoc chain matching the specified offsets.
     *
     * @param startChar start char offset, inclusive
     * @param endChar end char offset, exclusive
     * @return the chainId, or throws.
     */
    public int findIndocChain(int startChar, int endChar) {
        // In DM any entity mention has a chainId, so do the linear search.
        for (int i = 0; i < text.getEntityMentions().size(); ++i) {
            // Both offsets must match exactly, and the first matching mention wins. No match
            // throws RosetteRuntimeException instead of returning a sentinel.
            EntityMention mention = text.getEntityMentions().get(i);
            if (mention.getStartOffset() == startChar && mention.getEndOffset() == endChar) {
                return mention.getCoreferenceChainId();
            }
        }
        throw new RosetteRuntimeException(String.format("Document %s: mention not found at offset [%d, %d)",
                getDocId(), startChar, endChar));
    }
}
