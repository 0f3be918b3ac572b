/*
 * Builds feature functions from identifiers such as "A^B^C". Each piece is resolved through the
 * FeatureFunctionName enum, which receives this factory. The pieces are chained into left-nested
 * conjunctions, and the result is optionally wrapped by a prefix builder. The factory also holds
 * settings exposed through getters. configure updates only maxDocsToRetrieve and the feature bins,
 * and featureBins stays null until configure or setFeatureBins is called.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.model.FeatureFunction;
import com.dorrolia.rosette.res.internal.utils.FeatureBins;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Creates feature functions by name, optionally wrapping each one
 * with a prefix feature function builder.
 */
public final class FeatureFunctionFactory {
    /**
     * configure never changes these settings or the other name and score limits below, so they
     * keep these defaults.
     */
    private int maximumNamesToConsider = -99;
    private int maximumNamesToCheck = -99;
    private int maximumResultsToReturn = 50;
    private double minimumScoreToCheck;

    private double nameDataMinimumMatchScore = 0.01;
    private int maxDocsToRetrieve = 10;

    /**
     * When this is null, newFeatureFunction returns functions unwrapped.
     */
    private PrefixFeatureFunction.Builder prefixBuilder;
    /**
     * A relative feature-bins path given in the options is resolved against this directory.
     */
    private final File configDir;

    private FeatureBins featureBins;

    public FeatureFunctionFactory(File configDir) {
        this.configDir = configDir;
    }

    public FeatureFunctionFactory setPrefixBuilder(PrefixFeatureFunction.Builder prefixBuilder) {
        this.prefixBuilder = prefixBuilder;
        return this;
    }

    public FeatureFunctionFactory setNoPrefixBuilder() {
        this.prefixBuilder = null;
        return this;
    }

    public FeatureBins getFeatureBins() {
        return featureBins;
    }

    public double getNameDataMinimumMatchScore() {
        return nameDataMinimumMatchScore;
    }

    public int getMaximumNamesToConsider() {
        return maximumNamesToConsider;
    }

    public int getMaximumNamesToCheck() {
        return maximumNamesToCheck;
    }

    public int getMaximumResultsToReturn() {
        return maximumResultsToReturn;
    }

    public double getMinimumScoreToCheck() {
        return minimumScoreToCheck;
    }

    public int getMaxDocsToRetrieve() {
        return maxDocsToRetrieve;
    }

    public FeatureFunctionFactory configure(Map<ClustererOption, String> options) throws IOException {
        // A value that is not an integer, such as "1.5", makes Integer.valueOf throw
        // NumberFormatException.
        maxDocsToRetrieve = getOptionUpdate(options.get(ClustererOption.maxDocsToRetrieve), maxDocsToRetrieve);

        // When no feature-bins file is configured, a default FeatureBins is built. Either way, any
        // bins set earlier are replaced.
        String path = options.get(ClustererOption.featureBinsFile);
        if (path != null) {
            this.featureBins = new FeatureBins(new File(configDir, path));
        } else {
            this.featureBins = new FeatureBins();
        }
        return this;
    }

    /**
     * A null option value means the option is absent, so the current value is kept.
     */
    private int getOptionUpdate(String newValue, int defaultValue) {
        if (newValue == null) {
            return defaultValue;
        }
        return Integer.valueOf(newValue);
    }

    private double getOptionUpdate(String newValue, double defaultValue) {
        if (newValue == null) {
            return defaultValue;
        }
        return Double.valueOf(newValue);
    }

    private String getOptionUpdate(String newValue, String defaultValue) {
        if (newValue == null) {
            return defaultValue;
        }
        return newValue;
    }

    public FeatureFunction newFeatureFunction(String featureId) {
        FeatureFunction ff = null;
        // split on ^
        String[] pieces = featureId.split("\\^");
        // valueOf throws IllegalArgumentException for an unknown name
        ff = getFeatureFunction(FeatureFunctionName.valueOf(pieces[0]));
        // For example, "A^B^C" becomes Conj(Conj(A, B), C), whose identifier is again "A^B^C".
        for (int i = 1; i < pieces.length; i++) {
            ff = new ConjunctionFeatureFunction(ff, getFeatureFunction(FeatureFunctionName.valueOf(pieces[i])));
        }
        if (prefixBuilder == null) {
            return ff;
        }
        // The same builder instance is reused for every call, with its feature function reset
        // before each build.
        return prefixBuilder.setFeatureFunction(ff).build();
    }

    private FeatureFunction getFeatureFunction(FeatureFunctionName name) {
        return name.getFeatureFunction(this);
    }

    /*
     * Replaced when configure() is called.
     */
    public void setFeatureBins(FeatureBins featureBins) {
        this.featureBins = featureBins;
    }
}
