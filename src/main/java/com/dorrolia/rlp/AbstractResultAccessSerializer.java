/*
 * Writes an AbstractResultAccess as a JSON object with one field per getter, named after the
 * getter without its "get" prefix. Null values are skipped, as are names that the include and
 * exclude sets reject. The object is walked by ResultAccessUtils.visitProperties, whose visitor
 * cannot throw checked exceptions. IO failures from the generator are therefore wrapped in a
 * private runtime exception and turned back into IOException around the walk. Callers fill the
 * sets through their getters before serializing.
 */
package com.dorrolia.rlp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Serializer for AbstractResultAccess objects.
 * We just use getters for this.
 */
class AbstractResultAccessSerializer extends JsonSerializer<AbstractResultAccess> {

    /**
     * Use to smuggle IO errors out of something that doesn't throw ioexceptions.
     */
    private static final class IOExceptionSmuggler extends RuntimeException {
        public IOExceptionSmuggler(Throwable ioe) {
            super(ioe);
        }
    }

    // An item is written only if it passes both the includes and the excludes.
    private Set<String> excludes = new HashSet<String>();
    private Set<String> includes = new HashSet<String>();

    /**
     * An empty includes set admits every name. For example, includes {"Tokens"} with empty
     * excludes admits only "Tokens", and empty includes with excludes {"Tokens"} admits everything
     * except "Tokens".
     */
    private boolean included(String item) {
        if (!includes.isEmpty() && !includes.contains(item)) {
            return false;
        }
        return excludes.isEmpty() || !excludes.contains(item);
    }

    @Override
    public void serialize(AbstractResultAccess resultAccess, final JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        try {
            ResultAccessUtils.visitProperties(resultAccess, new ResultAccessVisitor() {
                @Override
                public void visit(String itemName, Object item) {
                    if (included(itemName)) {
                        if (item != null) {
                            try {
                                jgen.writeObjectField(itemName, item);
                            } catch (JsonProcessingException e) {
                                // JsonProcessingException is a subclass of IOException and is
                                // caught first, so it leaves serialize wrapped in a plain
                                // RuntimeException rather than as an IOException.
                                throw new RuntimeException(e);
                            } catch (IOException e) {
                                throw new IOExceptionSmuggler(e);
                            }
                        }
                    }
                }
            });
        } catch (IOExceptionSmuggler ioe) {
            // The smuggler is private and is only built around an IOException, so this cast holds.
            throw (IOException)ioe.getCause();
        }
        jgen.writeEndObject();
    }

    /**
     * @return the excludes
     */
    public Set<String> getExcludes() {
        return excludes;
    }

    /**
     * @return the includes
     */
    public Set<String> getIncludes() {
        return includes;
    }
}
