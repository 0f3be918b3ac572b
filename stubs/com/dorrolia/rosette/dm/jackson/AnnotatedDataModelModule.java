// Stand-in for the vendor's annotated-data-model Jackson module: AnnotatedText to and from JSON with
// lower-case property names; language codes as ISO 639-3 strings (enum names also read).
package com.dorrolia.rosette.dm.jackson;

import com.dorrolia.rlp.LanguageCodeDeserializer;
import com.dorrolia.rlp.LanguageCodeSerializer;
import com.dorrolia.util.LanguageCode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class AnnotatedDataModelModule extends SimpleModule {

    public AnnotatedDataModelModule() {
        super("AnnotatedDataModelModule");
        addSerializer(LanguageCode.class, new LanguageCodeSerializer());
        addDeserializer(LanguageCode.class, new LanguageCodeDeserializer());
    }

    /**
     * Returns a copy of mapper with this module registered; mapper itself is left unchanged.
     */
    public static ObjectMapper setupObjectMapper(ObjectMapper mapper) {
        return mapper.copy().registerModule(new AnnotatedDataModelModule());
    }
}
