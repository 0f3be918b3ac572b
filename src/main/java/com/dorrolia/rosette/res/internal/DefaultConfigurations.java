/*
 * Builds named clusterer configurations, all of which use the batch-incremental clustering
 * algorithm. getConfiguration maps an identifier string to one of the private factory methods.
 * Each factory creates a new ClustererConfiguration, attaches a new
 * BatchIncrementalClusteringAlgorithm.Builder, and then sets filter, clusterer and
 * feature-function options, some through shared add*Options helpers. Nothing is kept between
 * calls, so every lookup returns a separate object that the caller may change without affecting
 * later lookups.
 */
package com.dorrolia.rosette.res.internal;

import com.dorrolia.rosette.res.ClustererConfiguration;
import com.dorrolia.rosette.res.internal.clustering.BatchIncrementalClusteringAlgorithm;
import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.clustering.FilterOption;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;

/**
 * Builds the predefined clusterer configurations, looked up by identifier.
 */
public final class DefaultConfigurations {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DefaultConfigurations() { }

    /**
     * Matching is exact and case-sensitive through String.equals. A null identifier matches no
     * branch and reaches the exception below.
     */
    public static ClustererConfiguration getConfiguration(String identifier) {
        if ("Demo".equals(identifier)) {
            return getDemoModel();
        } else if ("Default".equals(identifier)) {
            return getDemoModel();
        } else if ("HandTunedDefault".equals(identifier)) {
            return getHandTunedDefault();
        } else if ("TacDefault".equals(identifier)) {
            return getTacDefault();
        } else if ("NgaDefault".equals(identifier)) {
            return getNgaDefault();
        } else if ("FoxTmsDefault".equals(identifier)) {
            return getFoxTmsDefault();
        } else if ("ExactMatchClustering".equals(identifier)) {
            return getExactMatch();
        } else if ("OracleClustering".equals(identifier)) {
            return getOracle();
        } else if ("NoClustering".equals(identifier)) {
            return getNoClustering();
        } else if ("RNIClustering".equals(identifier)) {
            return getRNI();
        } else if ("Base".equals(identifier)) {
            return getBase();
        } else {
            // Thrown for any unmatched identifier, including null, which is formatted into the
            // message as "null". The message points users of the old name AverageLinkClustering to
            // HandTunedDefault.
            throw new IllegalArgumentException(String.format(
                "Unknown configuration identifier %s. AverageLinkClustering is now called HandTunedDefault",
                identifier));
        }
    }

    /**
     * The only configuration with just the builder set: no filters, feature weights or model file.
     */
    private static ClustererConfiguration getBase() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        return cc;
    }


    /**
     * Weights come from a classpath model resource instead of the hand-set feature options the
     * other configurations use.
     */
    private static ClustererConfiguration getDemoModel() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        cc.setClustererOption(ClustererOption.modelFile, "/com/dorrolia/rosette/res/res-el-config.model");
        return cc;
    }

    private static ClustererConfiguration getHandTunedDefault() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        addDefaultOptions(cc);
        return cc;
    }

    private static ClustererConfiguration getTacDefault() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        addTacDefaultOptions(cc);
        return cc;
    }

    private static ClustererConfiguration getNgaDefault() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        addNgaDefaultOptions(cc);
        return cc;
    }

    private static ClustererConfiguration getFoxTmsDefault() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        addFoxTmsDefaultOptions(cc);
        return cc;
    }

    /**
     * Shared by HandTunedDefault and TacDefault. Weights are passed as strings. BIAS and
     * NEW_CLUSTER_BIAS are set to opposite values here (-0.17 and 0.17). Every other configuration
     * that sets both also keeps them as a mirrored pair, so changing one usually means changing
     * the other.
     */
    private static void addDefaultOptions(ClustererConfiguration cc) {
        cc.setFilterOption(FilterOption.rniFilter, 1);
        cc.setClustererOption(ClustererOption.nameDataMinimumMatchScore, "0.75");

        cc.setFeatureFunctionOption(FeatureFunctionName.RNI_DIFF_LANGUAGE, "-0.009");
        cc.setFeatureFunctionOption(FeatureFunctionName.RNI_SCORE, "0.2");
        cc.setFeatureFunctionOption(FeatureFunctionName.BIAS, "-0.17");
        cc.setFeatureFunctionOption(FeatureFunctionName.NEW_CLUSTER_BIAS, "0.17");

        cc.setFeatureFunctionOption(FeatureFunctionName.HEAD_MENTION_ENTITY_CONTEXT_AVERAGE, "0.267");
        cc.setFeatureFunctionOption(FeatureFunctionName.ADJACENT_ENTITY_CONTEXT_AVERAGE, "1.335");
        cc.setFeatureFunctionOption(FeatureFunctionName.TERM_CONTEXT_AVERAGE, "0.267");
    }

    /**
     * NGA turns on three filters, with rniFilter given 2 rather than the 1 used in the default
     * options, and it adds alias and KB-context weights.
     */
    private static void addNgaDefaultOptions(ClustererConfiguration cc) {
        cc.setFilterOption(FilterOption.highAliasFilter, 1);
        cc.setFilterOption(FilterOption.exactMatchFilter, 1);
        cc.setFilterOption(FilterOption.rniFilter, 2);

        cc.setFeatureFunctionOption(FeatureFunctionName.BIAS, "-0.1");
        cc.setFeatureFunctionOption(FeatureFunctionName.NEW_CLUSTER_BIAS, "0.1");
        cc.setFeatureFunctionOption(FeatureFunctionName.ALIAS_REDIRECTS, "0.11");
        cc.setFeatureFunctionOption(FeatureFunctionName.RNI_DIFF_LANGUAGE, "-0.009");
        cc.setFeatureFunctionOption(FeatureFunctionName.RNI_SCORE, "0.09");
        cc.setFeatureFunctionOption(FeatureFunctionName.KB_CONTEXT_ON_ENTITY, "0.02");
    }

    /**
     * Same as the NGA options, except that highAliasFilter and the alias and KB weights are left
     * out and RNI_SCORE is 0.114 instead of 0.09.
     */
    private static void addFoxTmsDefaultOptions(ClustererConfiguration cc) {
        cc.setFilterOption(FilterOption.exactMatchFilter, 1);
        cc.setFilterOption(FilterOption.rniFilter, 2);

        cc.setFeatureFunctionOption(FeatureFunctionName.BIAS, "-0.1");
        cc.setFeatureFunctionOption(FeatureFunctionName.NEW_CLUSTER_BIAS, "0.1");
        cc.setFeatureFunctionOption(FeatureFunctionName.RNI_SCORE, "0.114");
        cc.setFeatureFunctionOption(FeatureFunctionName.RNI_DIFF_LANGUAGE, "-0.009");
    }

    private static void addTacDefaultOptions(ClustererConfiguration cc) {
        // Must run first: the TAC values below are set after the defaults and target some of the
        // same options, such as BIAS -0.23 set after the default -0.17.
        addDefaultOptions(cc);
        cc.setFilterOption(FilterOption.highAliasFilter, 1);
        cc.setFilterOption(FilterOption.lowAliasFilter, 2);

        // This bias pair widens the default pair from ±0.17 to ±0.23.
        cc.setFeatureFunctionOption(FeatureFunctionName.BIAS, "-0.23");
        cc.setFeatureFunctionOption(FeatureFunctionName.NEW_CLUSTER_BIAS, "0.23");
        cc.setFeatureFunctionOption(FeatureFunctionName.ALIAS_CROSSWIKI_INV_DICT, "0.2");
        cc.setFeatureFunctionOption(FeatureFunctionName.KB_CONTEXT_ON_TERM, "0.5");
        cc.setFeatureFunctionOption(FeatureFunctionName.KB_CONTEXT_ON_ENTITY, "0.5");
        cc.setFeatureFunctionOption(FeatureFunctionName.ALIAS_CROSSWIKI_DICTIONARY, "0.1");
    }

    private static ClustererConfiguration getRNI() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        addRNIOptions(cc);
        return cc;
    }

    /**
     * Uses the same rniFilter and 0.75 minimum match score as the default options, but RNI_SCORE
     * is the only feature weight, at 1.0.
     */
    private static void addRNIOptions(ClustererConfiguration cc) {
        cc.setFilterOption(FilterOption.rniFilter, 1);
        cc.setClustererOption(ClustererOption.nameDataMinimumMatchScore, "0.75");
        cc.setFeatureFunctionOption(FeatureFunctionName.RNI_SCORE, "1.0");
    }

    /**
     * Signs are reversed from the other configurations: BIAS 1.0 and NEW_CLUSTER_BIAS -1.0, with
     * only the exact-match filter enabled.
     */
    private static ClustererConfiguration getExactMatch() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        cc.setFilterOption(FilterOption.exactMatchFilter, 1);
        cc.setFeatureFunctionOption(FeatureFunctionName.BIAS, "1.0");
        cc.setFeatureFunctionOption(FeatureFunctionName.NEW_CLUSTER_BIAS, "-1.0");
        return cc;
    }

    /**
     * Pairs the oracle filter and ORACLE feature (weight 1.0) with the exact-match filter and a
     * ±0.5 bias pair.
     */
    private static ClustererConfiguration getOracle() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        cc.setFilterOption(FilterOption.oracleFilter, 1);
        cc.setFilterOption(FilterOption.exactMatchFilter, 1);

        cc.setFeatureFunctionOption(FeatureFunctionName.ORACLE, "1.0");
        cc.setFeatureFunctionOption(FeatureFunctionName.BIAS, "-0.5");
        cc.setFeatureFunctionOption(FeatureFunctionName.NEW_CLUSTER_BIAS, "0.5");
        return cc;
    }

    /**
     * Sets no filters and only the bias pair, with BIAS -1.0 and NEW_CLUSTER_BIAS 1.0. These are
     * the exact-match signs reversed.
     */
    private static ClustererConfiguration getNoClustering() {
        ClustererConfiguration cc = new ClustererConfiguration();
        cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
        cc.setFeatureFunctionOption(FeatureFunctionName.BIAS, "-1.0");
        cc.setFeatureFunctionOption(FeatureFunctionName.NEW_CLUSTER_BIAS, "1.0");
        return cc;
    }

}
