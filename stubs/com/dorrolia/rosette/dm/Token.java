// Stand-in for the vendor's annotated-data-model Token: surface text, char offsets [start, end), analyses.
package com.dorrolia.rosette.dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"text", "startOffset", "endOffset", "analyses"})
public class Token {
    private final String text;
    private final int startOffset;
    private final int endOffset;
    private final List<MorphoAnalysis> analyses;

    @JsonCreator
    public Token(@JsonProperty("text") String text,
                 @JsonProperty("startOffset") int startOffset,
                 @JsonProperty("endOffset") int endOffset,
                 @JsonProperty("analyses") List<MorphoAnalysis> analyses) {
        this.text = text;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.analyses = AnnotatedText.unmodifiable(analyses);
    }

    public String getText() {
        return text;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public List<MorphoAnalysis> getAnalyses() {
        return analyses;
    }
}
