package com.dorrolia.rosette.res;

import com.dorrolia.rosette.res.internal.RESService;
import com.dorrolia.rosette.res.internal.utils.JsonUtils;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: starts the resolver behind the licence check. No licence can be verified here, so
 * the tests create RESService and EntityResolver through their private constructors, configured
 * as a caller configures them, with bt.root set to an empty temporary directory.
 */
public final class Resolvers {

    static {
        try {
            System.setProperty("bt.root", Files.createTempDirectory("bt-root").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Resolvers() {
    }

    public static RESService service(RESService.Builder builder) throws Exception {
        Constructor<RESService> constructor = RESService.class.getDeclaredConstructor(RESService.Builder.class);
        constructor.setAccessible(true);
        try {
            return constructor.newInstance(builder);
        } catch (InvocationTargetException e) {
            // Hands on what the service itself threw.
            Throwables.propagateIfPossible(e.getCause(), Exception.class);
            throw e;
        }
    }

    public static EntityResolver resolver(EntityResolver.Builder builder) throws Exception {
        Field delegate = EntityResolver.Builder.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        RESService service = service((RESService.Builder) delegate.get(builder));
        Constructor<EntityResolver> constructor = EntityResolver.class.getDeclaredConstructor(RESService.class);
        constructor.setAccessible(true);
        return constructor.newInstance(service);
    }

    /** A document of src/test/resources/com/dorrolia/rosette/res/docs, with its name as id. */
    public static RESInputDocument document(String name) throws IOException {
        try (InputStream in = Resolvers.class.getResourceAsStream("docs/" + name + ".json")) {
            return new RESInputDocument(name, JsonUtils.deserializeAnnotations(in));
        }
    }

    /** The entity ID of each resolved chain, by the surface form of its head mention. */
    public static Map<String, String> entityIds(RESOutput output) {
        Map<String, String> ids = new HashMap<>();
        for (ResolvedEntity result : output.getResults()) {
            ids.put(result.getMentionSpan().getSurfaceForm(), result.getEntityId());
        }
        return ids;
    }

    public static File resource(String name) {
        return new File("src/test/resources/com/dorrolia/rosette/res/" + name);
    }
}
