/*
 * Loads, for each feature function, a set of bins that split the score range 0.0 to 1.0 into
 * consecutive ranges. Each input line names a feature and lists its boundaries, and init parses
 * every line through parseBins into an immutable map that getBins serves. A short line, an unknown
 * feature name, a repeated feature or a bad boundary aborts construction, so an instance exists
 * only with a fully parsed table.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

/**
 * Wraps all the configuration for bins for all the features.
 */
public final class FeatureBins {
    /**
     * Assigned only during construction.
     */
    private ImmutableMap<FeatureFunctionName, ImmutableSet<Range<Double>>> featureToBins;

    /**
     * Reads the feature bins from a file.
     *
     * @param f
     * @throws IOException
     */
    public FeatureBins(File f) throws IOException {
        Reader reader = null;
        try {
            // The file is read as UTF-8 and is closed in the finally block even when parsing
            // throws.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), Charset.forName("UTF-8")));
            init(reader);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Uses an empty set of bins.
     *
     * @throws IOException
     */
    public FeatureBins() throws IOException {
        // With no lines the map is empty, so getBins throws for any feature.
        init(new StringReader(""));
    }

    /**
     * Reads the feature bins from a reader.
     *
     * @param in
     * @throws IOException
     */
    public FeatureBins(Reader in) throws IOException {
        // The caller's reader is read to its end but not closed here.
        init(in);
    }

    /**
     * Explicitly specify the bins.
     *
     * @param featureToBins
     */
    public FeatureBins(ImmutableMap<FeatureFunctionName, ImmutableSet<Range<Double>>> featureToBins) {
        this.featureToBins = ImmutableMap.copyOf(featureToBins);
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private void init(Reader in) throws IOException {
        Map<FeatureFunctionName, ImmutableSet<Range<Double>>> binsByFeature = Maps.newHashMap();


        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            // The expected form is name,b0,b1,...,bn. Three fields mean one name and two
            // boundaries, the fewest that make a bin. A blank line has one field and is rejected.
            String[] fields = line.trim().split(",");
            if (fields.length < 3) {
                throw new RosetteRuntimeException("Not enough fields (min. required is 3): " + line.trim());
            }
            // valueOf throws IllegalArgumentException for a name that is not a FeatureFunctionName
            // constant.
            FeatureFunctionName ffName = FeatureFunctionName.valueOf(fields[0]);

            if (binsByFeature.containsKey(ffName)) {
                // Internal verification
                throw new RosetteRuntimeException("Duplicate feature names in bins file!");
            }
            ImmutableSet<Range<Double>> bins = parseBins(Arrays.copyOfRange(fields, 1, fields.length));
            binsByFeature.put(ffName, bins);
        }

        featureToBins = ImmutableMap.copyOf(binsByFeature);
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private static ImmutableSet<Range<Double>> parseBins(String[] boundaries) {
        // Only the two endpoints are pinned to 0.0 and 1.0; each adjacent pair of boundaries then
        // forms one bin.
        if (boundaries.length > 0
            && Double.parseDouble(boundaries[0]) != 0.0) {
            throw new IllegalArgumentException("First bin must start at 0.0");
        }
        if (boundaries.length > 0
            && Double.parseDouble(boundaries[boundaries.length - 1]) != 1.0) {
            throw new IllegalArgumentException("Last bin must end at 1.0");
        }
        ImmutableSet.Builder<Range<Double>> builder = ImmutableSet.builder();
        for (int i = 1; i < boundaries.length; i++) {
            double start = Double.parseDouble(boundaries[i - 1]);
            double end = Double.parseDouble(boundaries[i]);
            if (start < 0.0 || end > 1.0) {
                throw new IllegalArgumentException("Bin boundaries must be between 0.0 and 1.0");
            }
            // Every bin is half open except the last, which is closed so that a score of exactly
            // 1.0 falls in a bin. Example: boundaries 0.0, 0.5 and 1.0 give [0.0, 0.5) and [0.5,
            // 1.0].
            if (i == boundaries.length - 1) {
                builder.add(Range.closed(start, end));
            } else {
                builder.add(Range.closedOpen(start, end));
            }
        }

        return builder.build();
    }

    public ImmutableSet<Range<Double>> getBins(FeatureFunctionName ffName) {

        if (featureToBins.containsKey(ffName)) {
            return featureToBins.get(ffName);
        } else {
            // A missing feature throws rather than returning null.
            throw new RosetteRuntimeException("No bins defined for " + ffName);
        }
    }

    public ImmutableMap<FeatureFunctionName, ImmutableSet<Range<Double>>> getBins() {
        return featureToBins;
    }

}
