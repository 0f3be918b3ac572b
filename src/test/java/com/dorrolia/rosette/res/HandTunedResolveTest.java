/*
 * Runs the HandTunedDefault clusterer through a resolver built by Resolvers, and checks the entity
 * IDs it gives, keyed by head-mention surface form. Each resolver test starts from an empty
 * temporary data folder, resolves stored test documents in turn and shuts the resolver down. One
 * test then reopens the same folder in append mode. The last test checks ScoredCluster equality
 * alone, with no resolver.
 */
package com.dorrolia.rosette.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorrolia.rosette.res.internal.DefaultConfigurations;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;
import com.dorrolia.rosette.res.internal.model.NewCluster;
import com.dorrolia.rosette.res.internal.model.ScoredCluster;
import com.dorrolia.rosette.res.internal.utils.JsonUtils;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HandTunedResolveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static EntityResolver start(File data, boolean append) throws Exception {
        return start(data, append, DefaultConfigurations.getConfiguration("HandTunedDefault"));
    }

    private static EntityResolver start(File data, boolean append, ClustererConfiguration cc) throws Exception {
        // Registers the three types the test documents use; the configuration passed in is changed
        // in place.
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
        // The second resolver opens the same data folder, so this one is shut down first; append
        // mode then carries on from the state it left there.
        resolver.shutdown();

        assertEquals(first.get("John Smith"), second.get("John Smith"));
        assertEquals(first.get("Mary Jones"), third.get("Mary Jones"));
        assertNotEquals(first.get("John Smith"), first.get("Mary Jones"));

        resolver = start(data, true);
        Map<String, String> again = Resolvers.entityIds(resolver.resolve(Resolvers.document("t09")));
        resolver.shutdown();
        // John Smith in t09 joins the entity created before the restart, not a new one.
        assertEquals(first.get("John Smith"), again.get("John Smith"));
    }

    @Test
    public void locationWithATrailingCommaIsResolvedWithTheSplitLocationFeature() throws Exception {
        ClustererConfiguration cc = DefaultConfigurations.getConfiguration("HandTunedDefault");
        cc.setFeatureFunctionOption(FeatureFunctionName.SPLIT_LOCATION, "0.5");
        EntityResolver resolver = start(tmp.newFolder("data"), false, cc);
        try {
            String boston = Resolvers.entityIds(resolver.resolve(Resolvers.document("t01"))).get("Boston");
            // t01 again, with its location mention "Boston" widened to "Boston,".
            String json = new String(Files.readAllBytes(Resolvers.resource("docs/t01.json").toPath()), StandardCharsets.UTF_8)
                    .replace("\"startOffset\":25,\"endOffset\":31,", "\"startOffset\":25,\"endOffset\":32,");
            // Offsets 25 to 31 cover the six characters of "Boston"; raising the end to 32 takes
            // in the comma after it, so the new chain's surface form is "Boston,".
            RESInputDocument document = new RESInputDocument("t01-comma",
                    JsonUtils.deserializeAnnotations(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
            // Equal IDs show the widened mention is linked to the location entity created from t01
            // rather than starting a new one.
            assertEquals(boston, Resolvers.entityIds(resolver.resolve(document)).get("Boston,"));
        } finally {
            resolver.shutdown();
        }
    }

    @Test
    public void scoringsOfOneClusterAreEqual() {
        ScoredCluster scored = ScoredCluster.scoreCluster(NewCluster.NEW_CLUSTER, 0.5);
        assertEquals(scored, scored);
        // The set lookup succeeds with a different score (0.9 against 0.5), so the test requires
        // equals and hashCode to ignore the score and compare the cluster alone.
        assertTrue(Sets.newHashSet(scored).contains(ScoredCluster.scoreCluster(NewCluster.NEW_CLUSTER, 0.9)));
    }
}
