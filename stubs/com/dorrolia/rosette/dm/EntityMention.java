// Stand-in for the vendor's annotated-data-model EntityMention: char range [start, end), entity type
// and in-document chain id (the entity index of the chain's head mention).
package com.dorrolia.rosette.dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"startOffset", "endOffset", "entityType", "coreferenceChainId"})
public class EntityMention {
    private final int startOffset;
    private final int endOffset;
    private final String entityType;
    private final Integer coreferenceChainId;

    @JsonCreator
    public EntityMention(@JsonProperty("startOffset") int startOffset,
                         @JsonProperty("endOffset") int endOffset,
                         @JsonProperty("entityType") String entityType,
                         @JsonProperty("coreferenceChainId") Integer coreferenceChainId) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.entityType = entityType;
        this.coreferenceChainId = coreferenceChainId;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getEntityType() {
        return entityType;
    }

    public Integer getCoreferenceChainId() {
        return coreferenceChainId;
    }
}
