/*
 * Reads an AbstractResultAccess, or an array of LanguageRegionResultAccess, back from a stream in
 * JSON or Smile form, with Smile as the default. Each parse builds a fresh ObjectMapper with
 * deserializers for SparseStringArrayVector, AbstractResultAccess (rebuilt as a map-backed proxy)
 * and LanguageCode. The parser factory is then chosen from the current format, so setFormat must
 * be called before deserializing for the change to take effect.
 */
package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import java.io.IOException;
import java.io.InputStream;

public class ResultAccessDeserializer {
    private ResultAccessSerializedFormat format;

    public ResultAccessDeserializer() {
        format = ResultAccessSerializedFormat.SMILE;
    }

    public JsonParser makeParser(InputStream input) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule("ResultAccess",
                new Version(10, 0, 0, "", "com.dorrolia.rlp", "rlp-save-results"));

        module.addDeserializer(SparseStringArrayVector.class, new SparseStringArrayVectorDeserializer());
        module.addDeserializer(AbstractResultAccess.class, new ProxyAbstractResultAccessDeserializer());
        module.addDeserializer(LanguageCode.class, new LanguageCodeDeserializer());
        mapper.registerModule(module);

        // The mapper is handed to the factory so that readValueAs on the returned parser uses the
        // deserializers registered above.
        switch (format) {
            case JSON:
                return new JsonFactory(mapper).createJsonParser(input);
            case SMILE:
                return new SmileFactory(mapper).createJsonParser(input);
            default:
                throw new RuntimeException("Java is too stupid to notice that all the cases are covered.");
        }
    }

    public AbstractResultAccess deserializeAbstractResultAccess(InputStream input) throws IOException {
        // Each call makes a new mapper and parser, so one instance can be reused across streams
        // and format changes.
        JsonParser parser = makeParser(input);
        return parser.readValueAs(AbstractResultAccess.class);
    }

    public LanguageRegionResultAccess[] deserializeLanguageRegionResultAccessArray(InputStream input) throws IOException {
        JsonParser parser = makeParser(input);
        return parser.readValueAs(LanguageRegionResultAccess[].class);
    }

    /**
     * @return the format
     */
    public ResultAccessSerializedFormat getFormat() {
        return format;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(ResultAccessSerializedFormat format) {
        this.format = format;
    }

}
