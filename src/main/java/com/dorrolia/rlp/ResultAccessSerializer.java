package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Encode a {@code LanguageRegionResultAccess}[] or AbstractResultAccess so you may represent it more handily.
 */
public class ResultAccessSerializer {

    /**
     * Names here are getter names without "get", such as "MorphoTags". Each makeGenerator call
     * copies them, so later edits do not affect generators already made.
     */
    private Set<String> excludes;
    private Set<String> includes;
    private ResultAccessSerializedFormat format;
    /**
     * False by default, so language codes are written as ISO639-3 strings unless this is set.
     */
    private boolean emitLanguageCodesAsJavaEnums;

    /**
     * Constructor.
     */
    public ResultAccessSerializer() {
        format = ResultAccessSerializedFormat.SMILE;
        excludes = new HashSet<String>();
        includes = new HashSet<String>();
    }

    /**
     * Get a JsonGenerator.
     * @param output Where the generated stuff goes.
     * @return a generator that does JSON (of some kind) output.
     * @throws IOException if there is trouble with the stream.
     */
    public JsonGenerator makeGenerator(OutputStream output) throws IOException {
        // TODO: there is a nicer annotation-based method for managing serializers.
        ObjectMapper mapper = new ObjectMapper();
        // Mapper, module and serializers are rebuilt per call, so every setter takes effect only
        // for generators made afterwards.
        SimpleModule module = new SimpleModule("ResultAccess",
                new Version(10, 3, 0, "", "com.dorrolia.rlp", "rlp-save-results"));
        module.addSerializer(SparseStringArrayVector.class, new SparseStringArrayVectorSerializer());
        // By default, language codes are emitted as ISO639-3 strings.
        if (!emitLanguageCodesAsJavaEnums) {
            // When the flag is set, Jackson's default enum handling writes LanguageCode instead.
            // LanguageCodeDeserializer accepts enum names as well as codes.
            module.addSerializer(LanguageCode.class, new LanguageCodeSerializer());
        }
        // ResultAccess objects are written through their getters, filtered by includes and excludes.
        AbstractResultAccessSerializer raSerializer = new AbstractResultAccessSerializer();
        // The sets are copied into the serializer, not shared with it.
        raSerializer.getIncludes().addAll(includes);
        raSerializer.getExcludes().addAll(excludes);
        module.addSerializer(AbstractResultAccess.class, raSerializer);

        mapper.registerModule(module);

        switch (format) {
            case JSON:
                // Passing the mapper makes it the generator's codec, without which writeObject
                // could not find the registered serializers.
                return  new JsonFactory(mapper).createJsonGenerator(output);
            case SMILE:
                return  new SmileFactory(mapper).createJsonGenerator(output);
            default:
                // Reached only if ResultAccessSerializedFormat gains a constant with no case here.
                // A null format throws NullPointerException at the switch.
                throw new RuntimeException("Java is too stupid to notice that all the cases are covered.");
        }
    }

    /**
     * Serialize to a stream.
     * @param data the data to be output.
     * @param output where it's output to.
     * @throws java.io.IOException if there is trouble with the stream.
     */
    public void serialize(LanguageRegionResultAccess[] data, OutputStream output) throws IOException {
        // A fresh generator is made per call and is never closed here, so the stream stays open
        // for the caller.
        JsonGenerator generator = makeGenerator(output);
        serialize(data, generator);
    }

    /**
     * Serialize to a JsonGenerator.
     * @param data the data to be output.
     * @param generator the generator to be used for output.
     * @throws java.io.IOException if there is an IOException.
     * @throws com.fasterxml.jackson.core.JsonProcessingException if there is trouble with the JSON.
     */
    public void serialize(LanguageRegionResultAccess[] data, JsonGenerator generator)
            throws IOException, JsonProcessingException {
        // Flushing pushes buffered output to the stream. This matters because the generator itself
        // is not closed.
        generator.writeObject(data);
        generator.flush();
    }

    /**
     * Serialize to a stream.
     * @param resultAccess the data to be output.
     * @param output where it's output to.
     * @throws java.io.IOException if there is trouble with the stream.
     */
    public void serialize(AbstractResultAccess resultAccess, OutputStream output) throws IOException {
        JsonGenerator generator = makeGenerator(output);
        serialize(resultAccess, generator);
    }

    /**
     * Serialize to a JsonGenerator.
     * @param resultAccess the data to be output.
     * @param generator the generator to be used for output.
     * @throws java.io.IOException if there is an IOException.
     * @throws com.fasterxml.jackson.core.JsonProcessingException if there is trouble with the JSON.
     */
    public void serialize(AbstractResultAccess resultAccess, JsonGenerator generator)
            throws IOException, JsonProcessingException {
        // Flushing pushes buffered output to the stream. This matters because the generator itself
        // is not closed.
        generator.writeObject(resultAccess);
        generator.flush();
    }

    /**
     * @return the excludes
     */
    public Set<String> getExcludes() {
        // This returns the live set, so changes apply to generators made afterwards.
        return excludes;
    }

    /**
     * @return the includes
     */
    public Set<String> getIncludes() {
        return includes;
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

    /**
     * @return the emitLanguageCodesAsJavaEnums
     */
    public boolean isEmitLanguageCodesAsJavaEnums() {
        return emitLanguageCodesAsJavaEnums;
    }

    /**
     * @param emitLanguageCodesAsJavaEnums the emitLanguageCodesAsJavaEnums to set
     */
    public void setEmitLanguageCodesAsJavaEnums(boolean emitLanguageCodesAsJavaEnums) {
        this.emitLanguageCodesAsJavaEnums = emitLanguageCodesAsJavaEnums;
    }
}
