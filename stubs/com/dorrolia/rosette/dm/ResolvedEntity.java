// Stand-in for the vendor's annotated-data-model ResolvedEntity: an entity id linked to a char range
// [start, end) and its chain.
package com.dorrolia.rosette.dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"startOffset", "endOffset", "entityId", "coreferenceChainId", "confidence"})
public class ResolvedEntity {
    private final int startOffset;
    private final int endOffset;
    private final String entityId;
    private final Integer coreferenceChainId;
    private final Double confidence;

    @JsonCreator
    ResolvedEntity(@JsonProperty("startOffset") int startOffset,
                   @JsonProperty("endOffset") int endOffset,
                   @JsonProperty("entityId") String entityId,
                   @JsonProperty("coreferenceChainId") Integer coreferenceChainId,
                   @JsonProperty("confidence") Double confidence) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.entityId = entityId;
        this.coreferenceChainId = coreferenceChainId;
        this.confidence = confidence;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getEntityId() {
        return entityId;
    }

    public Integer getCoreferenceChainId() {
        return coreferenceChainId;
    }

    public Double getConfidence() {
        return confidence;
    }

    public static class Builder {
        private final int startOffset;
        private final int endOffset;
        private final String entityId;
        private Integer coreferenceChainId;
        private Double confidence;

        public Builder(int startOffset, int endOffset, String entityId) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.entityId = entityId;
        }

        public Builder coreferenceChainId(int chainId) {
            this.coreferenceChainId = chainId;
            return this;
        }

        public Builder confidence(double value) {
            this.confidence = value;
            return this;
        }

        public ResolvedEntity build() {
            return new ResolvedEntity(startOffset, endOffset, entityId, coreferenceChainId, confidence);
        }
    }
}
