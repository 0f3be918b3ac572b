/*
 * Checks that each named built-in clusterer configuration resolves a test document, and that
 * DefaultConfigurations and the builder refuse bad input. Each identifier gets a fresh service on
 * its own temporary folder with the three entity types registered, and the service is shut down
 * before its results are checked.
 */
package com.dorrolia.rosette.res.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.ClustererConfiguration;
import com.dorrolia.rosette.res.EntityResolver;
import com.dorrolia.rosette.res.RESOutput;
import com.dorrolia.rosette.res.ResolvedEntity;
import com.dorrolia.rosette.res.Resolvers;
import com.dorrolia.rosette.res.internal.model.RESDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultConfigurationsTest {

    /**
     * Identifiers that getConfiguration must accept; each is resolved in turn by the first test.
     */
    private static final String[] IDENTIFIERS = {"Demo", "Default", "HandTunedDefault", "TacDefault",
        "NgaDefault", "FoxTmsDefault", "ExactMatchClustering", "OracleClustering", "NoClustering",
        "RNIClustering", "Base"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ClustererConfiguration withTypes(String identifier) {
        ClustererConfiguration cc = DefaultConfigurations.getConfiguration(identifier);
        cc.addEntityType("PERSON");
        cc.addEntityType("ORGANIZATION");
        cc.addEntityType("LOCATION");
        return cc;
    }

    @Test
    public void eachConfigurationResolvesADocument() throws Exception {
        for (String identifier : IDENTIFIERS) {
            RESService.Builder builder = new RESService.Builder()
                    .setIndexRootDirectory(tmp.newFolder())
                    .addClustererConfiguration(withTypes(identifier));
            // Only this configuration is given the ground-truth file truth.tsv; the others run
            // without one.
            if (identifier.equals("OracleClustering")) {
                builder.setGroundTruth(Resolvers.resource("docs/truth.tsv"));
            }
            RESService service = Resolvers.service(builder);
            RESOutput output;
            try {
                // get() waits for the submitted document's result before the service is shut down
                // in finally.
                output = service.submit(RESDocument.create(Resolvers.document("t01")), true).get();
            } finally {
                service.shutdown();
            }
            // t01 has four chains, so every configuration must return four results, none in error
            // and each with an ID.
            assertEquals(identifier, 4, output.getResults().size());
            for (ResolvedEntity result : output.getResults()) {
                assertFalse(identifier, result.isError());
                assertNotNull(identifier, result.getEntityId());
            }
        }
    }

    @Test
    public void unknownIdentifierAndSharedEntityTypeAreRefused() {
        try {
            // An identifier not in the table raises IllegalArgumentException rather than returning
            // some default.
            DefaultConfigurations.getConfiguration("AverageLinkClustering");
            fail("unknown identifier accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        ClustererConfiguration person = DefaultConfigurations.getConfiguration("NoClustering");
        person.addEntityType("PERSON");
        EntityResolver.Builder builder = EntityResolver.Builder.newBuilder(tmp.getRoot()).addDefaultConfiguration();
        try {
            // The builder already holds the default configuration, so adding another that also
            // lists PERSON is refused with RosetteRuntimeException.
            builder.addClustererConfiguration(person);
            fail("entity type in two configurations accepted");
        } catch (RosetteRuntimeException expected) {
            // refused
        }
    }
}
