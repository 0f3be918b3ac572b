/*
 * Command-line tool that merges the examples of several saved, untrained DecisionModel files into
 * one model, trains it and saves the result. concat keeps the first model and checks each later
 * model's options against it. It then copies that model's examples across, re-mapping every
 * feature index by name from the source LexManager into the first model's. main loads the files
 * lazily, so each file is read only when concat reaches it; it then calls learn and save on the
 * merged model.
 */
package com.dorrolia.rosette.res.internal.learning;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import edu.illinois.cs.cogcomp.core.datastructures.Pair;
import edu.illinois.cs.cogcomp.indsup.learning.FeatureVector;
import edu.illinois.cs.cogcomp.indsup.learning.LexManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class TrainModel {

  private TrainModel() {}

  /**
   * Note: assumes that there is at least one model in {@code models}.
   *
   * @param models collection of {@link DecisionModel} objects
   * @return one DecisionModel
   */
  public static DecisionModel concat(Iterable<DecisionModel> models) {
    // The first model is reused and filled in place; if there are no models, the method returns
    // null.
    DecisionModel result = null;
    for (DecisionModel model : models) {
      if (result == null) {
        result = model;
        continue;
      }

      // Only clusterer, filter and feature-function options are compared. A mismatch prints both
      // models and ends the JVM with status 1.
      if (!model.getClustererOptions().equals(result.getClustererOptions())
              || !model.getFilterOptions().equals(result.getFilterOptions())
              || !model.getFeatureFunctionOptions().equals(result.getFeatureFunctionOptions())) {
        System.err.println("Model options do not match!");
        System.err.println("Aborting concatenation.");
        System.err.println(result);
        System.err.println(model);
        System.exit(1);
      }

      Iterable<Pair<DecisionInput, DecisionOutput>> examples = model.getExamples();
      // The transform is lazy, so each example is converted while addExamples iterates. The result
      // must still be in learning mode, or addExamples throws.
      result.addExamples(Iterables.transform(examples,
              new DecisionLexManagerConverter(model.lm, result.lm)));
    }
    return result;
  }

  private static final class DecisionLexManagerConverter implements Function<Pair<DecisionInput, DecisionOutput>,
          Pair<DecisionInput, DecisionOutput>> {

    private final LexManager sourceLex;
    private final LexManager destLex;

    private DecisionLexManagerConverter(LexManager sourceLex, LexManager destLex) {
      this.sourceLex = sourceLex;
      this.destLex = destLex;
    }

    /**
     * Rebuilds a sparse vector entry by entry, mapping source id to name to destination id and
     * keeping each value. If a name has index 3 in the source and 7 in the destination, its value
     * moves to index 7.
     */
    private FeatureVector convertFeatureVector(FeatureVector fv) {
      int length = fv.getIdx().length;
      int[] idx = new int[length];
      double[] value = new double[length];

      for (int i = 0; i < length; i++) {
        final int index = fv.getIdx()[i];
        final double v = fv.getValue()[i];
        String featureName = sourceLex.getFeatureString(index);
        if (featureName == null) {
          System.err.println("Could not find feature in the source LexManager with index " + index);
          throw new IllegalStateException("Unable to find feature in the source LexManager");
        }
        // Registers the name with the destination lexicon before its id is requested, so names it
        // has not seen yet get an id.
        destLex.previewFeature(featureName);
        int newIndex = destLex.getFeatureID(featureName);
        idx[i] = newIndex;
        value[i] = v;
      }
      return new FeatureVector(idx, value);
    }

    private DecisionInput convertDecisionInput(DecisionInput oldInput) {
      ImmutableList.Builder<FeatureVector> builder = ImmutableList.builder();
      for (FeatureVector fv : oldInput.getFeatureVectors()) {
        builder.add(convertFeatureVector(fv));
      }
      return new DecisionInput(builder.build(), oldInput.getIdentifier(), oldInput.getNewClusterPosition());
    }

    /**
     * Keeps the gold position but points at the converted input, so getFeatureVector returns the
     * re-mapped vector.
     */
    private DecisionOutput convertDecisionOutput(DecisionOutput oldOutput, DecisionInput newInput) {
      return new DecisionOutput(oldOutput.getPosition(), newInput);
    }

    @Override
    public Pair<DecisionInput, DecisionOutput> apply(Pair<DecisionInput, DecisionOutput> xy) {
      DecisionInput input = convertDecisionInput(xy.getFirst());
      DecisionOutput output = convertDecisionOutput(xy.getSecond(), input);

      return new Pair<>(input, output);
    }
  }

  private static void usage() {
    System.out.println("TrainModel -o outputFileName inputExampleFile [inputExampleFile ...]");
  }

  public static void main(String[] args) throws Exception {

    // Needs -o, the output file name and at least one input file.
    if (args.length < 3) {
      usage();
      System.exit(1);
    }

    if (!"-o".equals(args[0])) {
      usage();
      System.exit(1);
    }

    String outputModelFilename = args[1];
    List<String> inputFilenames = Lists.newArrayList(Arrays.copyOfRange(args, 2, args.length));

    // A failed load prints the error and exits with status 1, so concat never receives the null
    // return.
    Function<String, DecisionModel> loadModel = new Function<String, DecisionModel>() {
      @Override
      public DecisionModel apply(String input) {
        try {
          return DecisionModel.load(input);
        } catch (ClassNotFoundException | IOException e) {
          System.err.println("Error loading the model file " + input);
          e.printStackTrace();
          System.exit(1);
        }
        return null;
      }
    };

    DecisionModel model = TrainModel.concat(Iterables.transform(inputFilenames, loadModel));
    // learn, and addExamples before it, throw if the first loaded model had already been trained
    // when saved.
    model.learn();
    model.save(outputModelFilename);
  }
}
