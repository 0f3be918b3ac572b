// Stand-in for the vendor's annotated-data-model AnnotatedText: a document's text with its tokens,
// sentences, entity mentions (document order), language detection, metadata and resolved entities.
// Immutable; Builder makes new ones.
package com.dorrolia.rosette.dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"data", "documentMetadata", "tokens", "sentences", "entityMentions",
        "wholeTextLanguageDetection", "resolvedEntities"})
public class AnnotatedText {
    private final String data;
    private final Map<String, List<String>> documentMetadata;
    private final List<Token> tokens;
    private final List<Sentence> sentences;
    private final List<EntityMention> entityMentions;
    private final LanguageDetection wholeTextLanguageDetection;
    private final ListAttribute<ResolvedEntity> resolvedEntities;

    @JsonCreator
    AnnotatedText(@JsonProperty("data") String data,
                  @JsonProperty("documentMetadata") Map<String, List<String>> documentMetadata,
                  @JsonProperty("tokens") List<Token> tokens,
                  @JsonProperty("sentences") List<Sentence> sentences,
                  @JsonProperty("entityMentions") List<EntityMention> entityMentions,
                  @JsonProperty("wholeTextLanguageDetection") LanguageDetection wholeTextLanguageDetection,
                  @JsonProperty("resolvedEntities") List<ResolvedEntity> resolvedEntities) {
        this.data = data;
        this.documentMetadata = Collections.unmodifiableMap(copy(documentMetadata));
        this.tokens = unmodifiable(tokens);
        this.sentences = unmodifiable(sentences);
        this.entityMentions = unmodifiable(entityMentions);
        this.wholeTextLanguageDetection = wholeTextLanguageDetection;
        this.resolvedEntities = resolvedEntities == null ? null : new ListAttribute<ResolvedEntity>(resolvedEntities);
    }

    static <T> List<T> unmodifiable(List<T> list) {
        return list == null ? null : Collections.unmodifiableList(new ArrayList<T>(list));
    }

    private static Map<String, List<String>> copy(Map<String, List<String>> metadata) {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        if (metadata != null) {
            for (Map.Entry<String, List<String>> entry : metadata.entrySet()) {
                result.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
            }
        }
        return result;
    }

    public String getData() {
        return data;
    }

    /**
     * Never null; empty when the document has no metadata.
     */
    public Map<String, List<String>> getDocumentMetadata() {
        return documentMetadata;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public List<Sentence> getSentences() {
        return sentences;
    }

    public List<EntityMention> getEntityMentions() {
        return entityMentions;
    }

    public LanguageDetection getWholeTextLanguageDetection() {
        return wholeTextLanguageDetection;
    }

    public ListAttribute<ResolvedEntity> getResolvedEntities() {
        return resolvedEntities;
    }

    public static class Builder {
        private String data;
        private Map<String, List<String>> documentMetadata;
        private List<Token> tokens;
        private List<Sentence> sentences;
        private List<EntityMention> entityMentions;
        private LanguageDetection wholeTextLanguageDetection;
        private ListAttribute<ResolvedEntity> resolvedEntities;

        public Builder(CharSequence data) {
            this.data = data.toString();
            this.documentMetadata = new LinkedHashMap<String, List<String>>();
        }

        /**
         * Starts from everything in source; source itself is left unchanged.
         */
        public Builder(AnnotatedText source) {
            this.data = source.data;
            this.documentMetadata = copy(source.documentMetadata);
            this.tokens = source.tokens;
            this.sentences = source.sentences;
            this.entityMentions = source.entityMentions;
            this.wholeTextLanguageDetection = source.wholeTextLanguageDetection;
            this.resolvedEntities = source.resolvedEntities;
        }

        public Builder documentMetadata(String key, String value) {
            List<String> values = documentMetadata.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                documentMetadata.put(key, values);
            }
            values.add(value);
            return this;
        }

        public Builder tokens(List<Token> value) {
            this.tokens = value;
            return this;
        }

        public Builder sentences(List<Sentence> value) {
            this.sentences = value;
            return this;
        }

        public Builder entityMentions(List<EntityMention> value) {
            this.entityMentions = value;
            return this;
        }

        public Builder wholeTextLanguageDetection(LanguageDetection value) {
            this.wholeTextLanguageDetection = value;
            return this;
        }

        public Builder resolvedEntities(ListAttribute<ResolvedEntity> value) {
            this.resolvedEntities = value;
            return this;
        }

        public AnnotatedText build() {
            return new AnnotatedText(data, documentMetadata, tokens, sentences, entityMentions,
                    wholeTextLanguageDetection, resolvedEntities);
        }
    }
}
