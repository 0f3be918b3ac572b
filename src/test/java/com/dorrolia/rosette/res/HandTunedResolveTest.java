package com.dorrolia.rosette.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dorrolia.rosette.res.internal.DefaultConfigurations;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HandTunedResolveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static EntityResolver start(File data, boolean append) throws Exception {
        ClustererConfiguration cc = DefaultConfigurations.getConfiguration("HandTunedDefault");
        cc.addEntityType("PERSON");
        cc.addEntityType("ORGANIZATION");
        cc.addEntityType("LOCATION");
        return Resolvers.resolver(EntityResolver.Builder.newBuilder(data)
                .addClustererConfiguration(cc).setAppendMode(append));
    }

    @Test
    public void samePersonAcrossDocumentsGetsOneIdAndAppendModeLinksToIt() throws Exception {
        File data = tmp.newFolder("data");
        EntityResolver resolver = start(data, false);
        Map<String, String> first = Resolvers.entityIds(resolver.resolve(Resolvers.document("t01")));
        Map<String, String> second = Resolvers.entityIds(resolver.resolve(Resolvers.document("t02")));
        Map<String, String> third = Resolvers.entityIds(resolver.resolve(Resolvers.document("t03")));
        resolver.shutdown();

        assertEquals(first.get("John Smith"), second.get("John Smith"));
        assertEquals(first.get("Mary Jones"), third.get("Mary Jones"));
        assertNotEquals(first.get("John Smith"), first.get("Mary Jones"));

        resolver = start(data, true);
        Map<String, String> again = Resolvers.entityIds(resolver.resolve(Resolvers.document("t09")));
        resolver.shutdown();
        assertEquals(first.get("John Smith"), again.get("John Smith"));
    }
}
