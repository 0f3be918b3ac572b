// Stand-in for the vendor's annotated-data-model LanguageDetection: detection results, best first.
package com.dorrolia.rosette.dm;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LanguageDetection {
    private final List<DetectionResult> detectionResults;

    @JsonCreator
    public LanguageDetection(@JsonProperty("detectionResults") List<DetectionResult> detectionResults) {
        this.detectionResults = AnnotatedText.unmodifiable(detectionResults);
    }

    public List<DetectionResult> getDetectionResults() {
        return detectionResults;
    }

    /**
     * One detected language, with the script found for it (may be null).
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class DetectionResult {
        private final LanguageCode language;
        private final ISO15924 script;

        @JsonCreator
        public DetectionResult(@JsonProperty("language") LanguageCode language,
                               @JsonProperty("script") ISO15924 script) {
            this.language = language;
            this.script = script;
        }

        public LanguageCode getLanguage() {
            return language;
        }

        public ISO15924 getScript() {
            return script;
        }
    }
}
