package com.dorrolia.rosette.res.internal.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.dorrolia.rosette.res.ClustererConfiguration;
import com.dorrolia.rosette.res.EntityResolver;
import com.dorrolia.rosette.res.RESOutput;
import com.dorrolia.rosette.res.Resolvers;
import com.dorrolia.rosette.res.internal.RESService;
import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.clustering.FilterOption;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;
import com.dorrolia.rosette.res.internal.model.RESDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Example generation, TrainModel and resolving with the trained model. With the system property
 * res.models.out set to a directory, the two models shipped with the library are written there.
 */
public class TrainModelTest {

    private static final String[] TRAINING = {"t01", "t02", "t03", "t04", "t05", "t06", "t07", "t08", "t09", "t10"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The configuration of the shipped models, with or without the name-matching filter and features. */
    static ClustererConfiguration configuration(boolean nameMatching) {
        ClustererConfiguration cc = EntityResolver.Builder.getBaseClusterConfiguration();
        if (nameMatching) {
            cc.setFilterOption(FilterOption.rniFilter, 1);
            cc.setFeatureFunctionOption(FeatureFunctionName.RNI_SCORE, "1");
            cc.setFeatureFunctionOption(FeatureFunctionName.RNI_DIFF_LANGUAGE, "1");
        } else {
            cc.setFilterOption(FilterOption.exactMatchFilter, 1);
        }
        cc.setFeatureFunctionOption(FeatureFunctionName.BIAS, "1");
        cc.setFeatureFunctionOption(FeatureFunctionName.NEW_CLUSTER_BIAS, "1");
        cc.setFeatureFunctionOption(FeatureFunctionName.HEAD_MENTION_ENTITY_CONTEXT_AVERAGE, "1");
        cc.setFeatureFunctionOption(FeatureFunctionName.ADJACENT_ENTITY_CONTEXT_AVERAGE, "1");
        cc.setFeatureFunctionOption(FeatureFunctionName.TERM_CONTEXT_AVERAGE, "1");
        return types(cc);
    }

    static ClustererConfiguration types(ClustererConfiguration cc) {
        cc.addEntityType("PERSON");
        cc.addEntityType("ORGANIZATION");
        cc.addEntityType("LOCATION");
        return cc;
    }

    /** Resolves the labelled documents into examples, then trains a model from them with TrainModel. */
    static void train(ClustererConfiguration cc, File work, File model) throws Exception {
        File examples = new File(work, "examples.model");
        cc.setClustererOption(ClustererOption.exampleFile, examples.getPath());
        RESService service = Resolvers.service(new RESService.Builder()
                .setIndexRootDirectory(new File(work, "data"))
                .setGroundTruth(Resolvers.resource("docs/truth.tsv"))
                .setProcessOnlyTruthIndocs(true)
                .addClustererConfiguration(cc));
        for (String name : TRAINING) {
            service.submit(RESDocument.create(Resolvers.document(name)), true).get();
        }
        service.shutdown();
        TrainModel.main(new String[] {"-o", model.getPath(), examples.getPath()});
    }

    /** Resolves two documents naming John Smith and one more person, then shuts the resolver down. */
    static void assertLinksTheSamePerson(EntityResolver resolver) throws Exception {
        Map<String, String> first = Resolvers.entityIds(resolver.resolve(Resolvers.document("t01")));
        Map<String, String> second = Resolvers.entityIds(resolver.resolve(Resolvers.document("t02")));
        resolver.shutdown();
        assertNotNull(first.get("John Smith"));
        assertEquals(first.get("John Smith"), second.get("John Smith"));
        assertNotEquals(first.get("John Smith"), first.get("Mary Jones"));
    }

    @Test
    public void trainedModelLinksTheSamePerson() throws Exception {
        File model = new File(tmp.getRoot(), "out.model");
        train(configuration(true), tmp.newFolder(), model);

        ClustererConfiguration cc = types(EntityResolver.Builder.getBaseClusterConfiguration());
        cc.setClustererOption(ClustererOption.modelFile, model.getPath());
        assertLinksTheSamePerson(Resolvers.resolver(EntityResolver.Builder.newBuilder(tmp.newFolder())
                .addClustererConfiguration(cc)));

        String out = System.getProperty("res.models.out");
        if (out != null) {
            train(configuration(true), tmp.newFolder(), new File(out, "res-el-config.model"));
            train(configuration(false), tmp.newFolder(), new File(out, "res-el-norni-config.model"));
        }
    }

    @Test
    public void shippedModelsLinkTheSamePerson() throws Exception {
        assertLinksTheSamePerson(Resolvers.resolver(
                EntityResolver.Builder.newBuilder(tmp.newFolder()).addDefaultConfiguration()));
        assertLinksTheSamePerson(Resolvers.resolver(
                EntityResolver.Builder.newBuilder(tmp.newFolder()).addFastConfiguration()));
    }

    @Test
    public void chainsMissingFromTheTruthAreResolvedUnlessOnlyTruthIndocsAreProcessed() throws Exception {
        File truth = tmp.newFile("truth.tsv");
        Files.write(truth.toPath(), "smith\tt01\t0\n".getBytes(StandardCharsets.UTF_8));
        for (boolean onlyTruth : new boolean[] {false, true}) {
            ClustererConfiguration cc = types(EntityResolver.Builder.getBaseClusterConfiguration());
            cc.setClustererOption(ClustererOption.modelFile, "/com/dorrolia/rosette/res/res-el-config.model");
            RESService service = Resolvers.service(new RESService.Builder()
                    .setIndexRootDirectory(tmp.newFolder())
                    .setGroundTruth(truth)
                    .setProcessOnlyTruthIndocs(onlyTruth)
                    .addClustererConfiguration(cc));
            RESOutput output = service.submit(RESDocument.create(Resolvers.document("t01")), true).get();
            service.shutdown();
            assertEquals(onlyTruth ? 1 : 4, output.getResults().size());
        }
    }
}
