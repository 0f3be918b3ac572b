/*
 * Trains a decision model from examples written while resolving labelled documents against a
 * ground truth. It then checks that the model ranks each example's gold choice first, that it
 * prints feature statistics, and that it links the same person across two documents. configuration
 * builds the clusterer settings, train runs two RESService batches that each write an example file
 * and then calls TrainModel.main, and assertLinksTheSamePerson resolves t01 and t02 and shuts the
 * resolver down. Other tests cover the default and fast configurations and how
 * setProcessOnlyTruthIndocs limits the results.
 */
package com.dorrolia.rosette.res.internal.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorrolia.rosette.res.ClustererConfiguration;
import com.dorrolia.rosette.res.EntityResolver;
import com.dorrolia.rosette.res.RESOutput;
import com.dorrolia.rosette.res.Resolvers;
import com.dorrolia.rosette.res.internal.RESService;
import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.clustering.FilterOption;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;
import com.dorrolia.rosette.res.internal.model.RESDocument;

import edu.illinois.cs.cogcomp.core.datastructures.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Example generation, TrainModel and resolving with the trained model. With the system property
 * res.models.out set to a directory, the two models shipped with the library are written there.
 */
public class TrainModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The configuration of the shipped models, with or without the name-matching filter and features. */
    static ClustererConfiguration configuration(boolean nameMatching) {
        ClustererConfiguration cc = EntityResolver.Builder.getBaseClusterConfiguration();
        if (nameMatching) {
            // The branches differ only in the filter and the two RNI features; the features set
            // below go into both.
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

    /**
     * Resolves the labelled documents into examples, in two batches with an example file each (the
     * second in append mode over the same data), then trains a model from both with TrainModel.
     *
     * @return the first example file
     */
    static File train(ClustererConfiguration cc, File work, File model) throws Exception {
        // Example files are later read with DecisionModel.load as well, in the first test.
        File[] examples = {new File(work, "a.model"), new File(work, "b.model")};
        for (int batch = 0; batch < 2; batch++) {
            // The passed configuration is changed in place, so after the loop it still names the
            // second example file.
            cc.setClustererOption(ClustererOption.exampleFile, examples[batch].getPath());
            RESService service = Resolvers.service(new RESService.Builder()
                    .setIndexRootDirectory(new File(work, "data"))
                    .setAppendMode(batch > 0)
                    .setGroundTruth(Resolvers.resource("docs/truth.tsv"))
                    .setProcessOnlyTruthIndocs(true)
                    .addClustererConfiguration(cc));
            // Batch 0 covers t01 to t05, and batch 1 runs from 1 + 5 = 6 to 10.
            for (int doc = 1 + 5 * batch; doc <= 5 + 5 * batch; doc++) {
                // get() waits for each document before the next is submitted, and shutdown follows
                // only after all five have finished.
                service.submit(RESDocument.create(Resolvers.document(String.format("t%02d", doc))), true).get();
            }
            service.shutdown();
        }
        // -o names the output model, and both example files are inputs.
        TrainModel.main(new String[] {"-o", model.getPath(), examples[0].getPath(), examples[1].getPath()});
        return examples[0];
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
    public void trainedModelRanksTheGoldFirstAndLinksTheSamePerson() throws Exception {
        File model = new File(tmp.getRoot(), "out.model");
        // train returns the first example file, so only the examples from t01 to t05 are checked
        // against the trained model.
        DecisionModel examples = DecisionModel.load(train(configuration(true), tmp.newFolder(), model).getPath());
        DecisionModel trained = DecisionModel.load(model.getPath());
        int count = 0;
        for (Pair<DecisionInput, DecisionOutput> example : examples.getExamples()) {
            // For each example, the trained model's best position must equal the gold position
            // stored with it.
            assertEquals(example.getSecond().getPosition(), trained.getBestResult(example.getFirst()).getPosition());
            count++;
        }
        // Guards against a vacuous pass when few examples were written.
        assertTrue(count > 10);

        // Statistics of the values up to 0.5: the bias features, always 1.0, are left out.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // printStatistics writes to System.out, so output is captured with autoflush and UTF-8,
        // matching the decoding below; the finally block restores the stream.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            examples.printStatistics(null, null, 0.5, false, Double.POSITIVE_INFINITY, false);
        } finally {
            System.setOut(stdout);
        }
        // Each feature name is expected on a line of its own.
        List<String> statistics = Arrays.asList(printed.toString("UTF-8").split("\n"));
        assertTrue(statistics.contains("TERM_CONTEXT_AVERAGE"));
        assertFalse(statistics.contains("BIAS"));

        ClustererConfiguration cc = types(EntityResolver.Builder.getBaseClusterConfiguration());
        // The trained model is used with just the base configuration and the three types, in a
        // fresh index folder.
        cc.setClustererOption(ClustererOption.modelFile, model.getPath());
        assertLinksTheSamePerson(Resolvers.resolver(EntityResolver.Builder.newBuilder(tmp.newFolder())
                .addClustererConfiguration(cc)));

        // Only when the property is set are both shipped model files regenerated, each from its
        // own temporary work folder.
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
        // A one-line truth file that lists a single chain of t01.
        Files.write(truth.toPath(), "smith\tt01\t0\n".getBytes(StandardCharsets.UTF_8));
        for (boolean onlyTruth : new boolean[] {false, true}) {
            ClustererConfiguration cc = types(EntityResolver.Builder.getBaseClusterConfiguration());
            // The shipped name-matching model is loaded by resource path.
            cc.setClustererOption(ClustererOption.modelFile, "/com/dorrolia/rosette/res/res-el-config.model");
            RESService service = Resolvers.service(new RESService.Builder()
                    .setIndexRootDirectory(tmp.newFolder())
                    .setGroundTruth(truth)
                    .setProcessOnlyTruthIndocs(onlyTruth)
                    .addClustererConfiguration(cc));
            RESOutput output = service.submit(RESDocument.create(Resolvers.document("t01")), true).get();
            service.shutdown();
            // Without the restriction all 4 chains of t01 are resolved; with it only the chain in
            // the truth file is resolved.
            assertEquals(onlyTruth ? 1 : 4, output.getResults().size());
        }
    }
}
