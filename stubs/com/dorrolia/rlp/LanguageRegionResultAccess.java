// Stand-in for the vendor's LanguageRegionResultAccess: the parse result of one language region
// [start, end) of a text, a Jackson bean with upper-case property names.
package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"Start", "End", "Language", "ResultAccess"})
public class LanguageRegionResultAccess {
    private final int start;
    private final int end;
    private final LanguageCode language;
    private final AbstractResultAccess resultAccess;

    @JsonCreator
    public LanguageRegionResultAccess(@JsonProperty("Start") int start,
                                      @JsonProperty("End") int end,
                                      @JsonProperty("Language") LanguageCode language,
                                      @JsonProperty("ResultAccess") AbstractResultAccess resultAccess) {
        this.start = start;
        this.end = end;
        this.language = language;
        this.resultAccess = resultAccess;
    }

    @JsonProperty("Start")
    public int getStart() {
        return start;
    }

    @JsonProperty("End")
    public int getEnd() {
        return end;
    }

    @JsonProperty("Language")
    public LanguageCode getLanguage() {
        return language;
    }

    @JsonProperty("ResultAccess")
    public AbstractResultAccess getResultAccess() {
        return resultAccess;
    }
}
