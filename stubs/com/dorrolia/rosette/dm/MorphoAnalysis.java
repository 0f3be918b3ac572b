// Stand-in for the vendor's annotated-data-model MorphoAnalysis: one morphological reading of a token.
package com.dorrolia.rosette.dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MorphoAnalysis {
    private final String lemma;

    @JsonCreator
    public MorphoAnalysis(@JsonProperty("lemma") String lemma) {
        this.lemma = lemma;
    }

    public String getLemma() {
        return lemma;
    }
}
