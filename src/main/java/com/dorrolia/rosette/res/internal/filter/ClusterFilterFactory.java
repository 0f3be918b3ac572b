/*
 * Builds ClusterFilter instances from FilterOption values. Each filter gets the given priority,
 * and the RNI and alias filters also get tuning values held in static fields. Those fields start
 * from hard-coded defaults; three of them can be replaced by system properties read once when the
 * class loads, and configure can then override any of the six from a ClustererOption map. Because
 * the fields are static and shared, configure must run before newInstance for its values to reach
 * a filter, and a later call affects only filters created after it.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.clustering.FilterOption;
import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.model.ClusterFilter;
import com.dorrolia.rosette.res.internal.utils.RNIWrapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple registry for cluster filters.
 * 
 * @see ClusterFilter
 */
public final class ClusterFilterFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ClusterFilterFactory.class);

    private static int maximumNamesToConsider = 1000;
    static {
      // A non-numeric property value makes Integer.parseInt throw during class initialization. The
      // info log appears only when the value differs from the default.
      maximumNamesToConsider = Integer.parseInt(System.getProperty("res.filter.rni.maximumNamesToConsider", "1000"));
        if (maximumNamesToConsider != 1000) {
            LOG.info("rni filter maximumNamesToConsider: {}", maximumNamesToConsider);
        }
    }

    private static int maximumNamesToCheck = 100;
    static {
      // Same pattern as above, with a default of 100.
      maximumNamesToCheck = Integer.parseInt(System.getProperty("res.filter.rni.maximumNamesToCheck", "100"));
        if (maximumNamesToCheck != 100) {
            LOG.info("rni filter maximumNamesToCheck: {}", maximumNamesToCheck);
        }
    }
    
    /**
     * No system property sets this value; only configure can change it.
     */
    private static int maximumResultsToReturn = 50;
    /**
     * Starts at 0.0, the default for a static double, until configure supplies a value.
     */
    private static double minimumScoreToCheck;
    /**
     * Also changed only through configure.
     */
    private static double nameDataMinimumMatchScore = 0.75;
    
    private static int maxDocsToRetrieveForFiltering = 50;
    static {
        // This limit is passed to both alias filters as their maximum number of hits.
        maxDocsToRetrieveForFiltering = Integer.parseInt(System.getProperty("res.filter.maxDocsToRetrieveForFiltering", "50"));
        if (maxDocsToRetrieveForFiltering != 50) {
            LOG.info("maxDocsToRetrieveForFiltering: {}", maxDocsToRetrieveForFiltering);
        }
    }
    
    /**
     * Private because every member is static.
     */
    private ClusterFilterFactory() {

    }

    /**
     * Options absent from the map keep their current value. For example, a map holding only
     * maximumNamesToCheck=200 sets that field to 200 and leaves the other five unchanged. A value
     * that cannot be parsed throws NumberFormatException.
     */
    public static void configure(Map<ClustererOption, String> options) {
        maximumResultsToReturn = getOptionUpdate(options.get(ClustererOption.maximumResultsToReturn),
                maximumResultsToReturn);
        maximumNamesToCheck = getOptionUpdate(options.get(ClustererOption.maximumNamesToCheck),
                maximumNamesToCheck);
        maximumNamesToConsider = getOptionUpdate(options.get(ClustererOption.maximumNamesToConsider),
                maximumNamesToConsider);
        minimumScoreToCheck = getOptionUpdate(options.get(ClustererOption.minimumScoreToCheck),
                minimumScoreToCheck);
        nameDataMinimumMatchScore = getOptionUpdate(options.get(ClustererOption.nameDataMinimumMatchScore),
                nameDataMinimumMatchScore);
        maxDocsToRetrieveForFiltering = getOptionUpdate(options.get(ClustererOption.maxDocsToRetrieveForFiltering),
                maxDocsToRetrieveForFiltering);
    }

    /**
     * Java picks the overload from the type of the current value, so int fields parse with
     * Integer.valueOf and double fields with Double.valueOf. A value such as "0.5" is accepted
     * only for a double field.
     */
    private static int getOptionUpdate(String newValue, int defaultValue) {
        if (newValue == null) {
            return defaultValue;
        }
        return Integer.valueOf(newValue);
    }

    private static double getOptionUpdate(String newValue, double defaultValue) {
        if (newValue == null) {
            return defaultValue;
        }
        return Double.valueOf(newValue);
    }

    private static String getOptionUpdate(String newValue, String defaultValue) {
        if (newValue == null) {
            return defaultValue;
        }
        return newValue;
    }

    public static ClusterFilter newInstance(FilterOption option, int priority) {
        switch (option) {
        case oracleFilter:
            return new OracleFilter(priority);
        case exactMatchFilter:
            return new ExactMatchFilter(priority);
        case rniFilter:
            // Each RNI filter gets a fresh RNIWrapper built from the field values at the time of
            // the call.
            return new RNIFilter(new RNIWrapper(maximumResultsToReturn, maximumNamesToCheck,
                    maximumNamesToConsider, minimumScoreToCheck, nameDataMinimumMatchScore), priority);
        // The two alias filters share maxDocsToRetrieveForFiltering and differ only in the alias
        // field.
        case lowAliasFilter:
            return new AliasTextFilter(maxDocsToRetrieveForFiltering,
                    LuceneClusterField.ALIAS_LOW, priority);
        case highAliasFilter:
            return new AliasTextFilter(maxDocsToRetrieveForFiltering,
                    LuceneClusterField.ALIAS_HIGH, priority);
        case passThroughFilter:
            return new PassThroughFilter(priority);
        case newClusterFilter:
            return new NewClusterFilter(priority);
        case overrideFilter:
            throw new IllegalArgumentException("overrideFilter is a special case and "
                    + "should not be instantiated via ClusterFilterFactory.");
        case splitLocationFilter:
            return new SplitLocationFilter(priority);
        // Reached by any enum constant not listed above.
        default:
            throw new IllegalArgumentException(
                    "No such cluster filter function with name:" + option.name());
        }
    }
}
