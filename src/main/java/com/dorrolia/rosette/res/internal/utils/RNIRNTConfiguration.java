/*
 * Prepares override data for name matching and name translation and installs it into RNI and RNT.
 * Class initialization builds four immutable maps from a name key to an Openable source, merging
 * data files found under the Rosette root with resources bundled beside this class. It also reads
 * the res.name.overrides switch and registers a license string. When the switch is on, apply
 * installs the maps once per JVM, and no source is read until a library calls open.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.internal.util.DataFileConfiguration;
import com.dorrolia.internal.util.Openable;
import com.dorrolia.rni.index.RNIConfiguration;
import com.dorrolia.rnt.DictionaryService;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RNI/RNT configuration overrides.
 */
public final class RNIRNTConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(RNIRNTConfiguration.class);

    // Defined by RNI/RNT
    private static final String RNI_FULLNAMES_DATAFILES = "rlpnc/data/rnm/ref/override/fullnames.datafiles";
    /**
     * Paths relative to the Rosette root. Each one names a data file configuration that lists
     * override files.
     */
    private static final String RNI_STOPREGEXES_DATAFILES = "rlpnc/data/rnm/ref/override/stopregexes.datafiles";
    private static final String RNI_TOKENS_DATAFILES = "rlpnc/data/rnm/ref/override/tokens.datafiles";
    private static final String RNT_FULLNAMES_DATAFILES = "rlpnc/data/rnt/ref/override/fullnames.datafiles";

    /**
     * Built once during class initialization and not changed afterwards.
     */
    private static final Map<String, Openable> RNT_OVERRIDES;
    private static final Map<String, Openable> RNI_FULLNAMES_OVERRIDES;
    private static final Map<String, Openable> RNI_TOKEN_OVERRIDES;
    private static final Map<String, Openable> RNI_STOPREGEXES_OVERRIDES;
    private static final boolean USE_OVERRIDES;
    /**
     * Read and written only inside the synchronized apply, so it is guarded by the class lock.
     */
    private static boolean overridesLoaded = false;
    static {
        Map<String, Openable> spec;

        // The first addDirectoryOverrides call resolves bt.root. Loading this class therefore
        // fails with ExceptionInInitializerError when neither the property nor BT_ROOT is set.
        spec = Maps.newHashMap();
        // Directory entries go in first. The bundled resources added after them overwrite any
        // entry with the same key, so the bundled files win.
        addDirectoryOverrides(spec, RNT_FULLNAMES_DATAFILES);
        addOpenable(spec, "zho_eng_PERSON", "overrides/rnt/fullnames_zho_eng_PERSON.txt");
        addOpenable(spec, "zho_eng_LOCATION", "overrides/rnt/fullnames_zho_eng_LOCATION.txt");
        addOpenable(spec, "zho_eng_ORGANIZATION", "overrides/rnt/fullnames_zho_eng_ORGANIZATION.txt");
        addOpenable(spec, "zho_eng_NATIONALITY", "overrides/rnt/fullnames_zho_eng_NATIONALITY.txt");
        addOpenable(spec, "zho_eng_TITLE", "overrides/rnt/fullnames_zho_eng_TITLE.txt");
        RNT_OVERRIDES = ImmutableMap.copyOf(spec);

        spec = Maps.newHashMap();
        addDirectoryOverrides(spec, RNI_FULLNAMES_DATAFILES);
        addOpenable(spec, "zho_eng_PERSON", "overrides/rni/fullnames_zho_eng_PERSON.txt");
        addOpenable(spec, "zho_eng_LOCATION", "overrides/rni/fullnames_zho_eng_LOCATION.txt");
        addOpenable(spec, "zho_eng_ORGANIZATION", "overrides/rni/fullnames_zho_eng_ORGANIZATION.txt");
        RNI_FULLNAMES_OVERRIDES = ImmutableMap.copyOf(spec);

        spec = Maps.newHashMap();
        addDirectoryOverrides(spec, RNI_TOKENS_DATAFILES);
        addOpenable(spec, "zho_eng", "overrides/rni/tokens_zho_eng.txt");
        RNI_TOKEN_OVERRIDES = ImmutableMap.copyOf(spec);

        spec = Maps.newHashMap();
        // Stop pattern overrides come only from the data directory; no bundled resource is added
        // for them.
        addDirectoryOverrides(spec, RNI_STOPREGEXES_DATAFILES);
        RNI_STOPREGEXES_OVERRIDES = ImmutableMap.copyOf(spec);

        // Read once at class load, so changing the property later does not change
        // overridesEnabled.
        USE_OVERRIDES = Boolean.parseBoolean(System.getProperty("res.name.overrides", "false"));

        // Set appropriate RNI license
        String license = "<BTLicense>\n"
                + "  <generator>example-user</generator>\n"
                + "  <customer>Example Customer</customer>\n"
                + "  <expiration>Perpetual</expiration>\n"
                + "  <license>\n"
                + "    <module>RLP</module>\n"
                + "    <feature>GNM</feature>\n"
                + "    <license_key>LICENSE_KEY_PLACEHOLDER</license_key>\n"
                + "  </license>\n"
                + "</BTLicense>\n";
        // Runs during class initialization, so the license is registered before apply can be
        // called, and it is registered even when overrides are disabled.
        RNIConfiguration.setLicenseXML(license);
    }

    private RNIRNTConfiguration() {
    }

    private static void addOpenable(Map<String, Openable> spec, final String key, final String resourcePath) {
        spec.put(key, new Openable() {
            @Override
            public Reader open() throws IOException {
                // The resource path is relative, so it is resolved against this class's package. A
                // new reader is opened on each call, and the caller must close it.
                return new InputStreamReader(
                        RNIRNTConfiguration.class.getResourceAsStream(resourcePath),
                        Charsets.UTF_8);
            }
        });
    }

    private static void addDirectoryOverrides(Map<String, Openable> spec, final String path) {
        final String rootDir = CommonUtils.setRosetteRoot();
        final DataFileConfiguration dfc = DataFileConfiguration.getConfiguration(rootDir, path);
        // The pattern matches every key, so each file the configuration lists becomes an entry
        // keyed by its full name. Keys already present are left alone.
        for (DataFileConfiguration.Result result : dfc.lookup(Pattern.compile(".*"))) {
            final String key = result.getMatch().group();
            if (!spec.containsKey(key)) {
                spec.put(key, new Openable() {
                    @Override
                    public Reader open() throws IOException {
                        // Opening is deferred to the captured configuration, so no file is read
                        // until the library asks for it.
                        return dfc.open(key);
                    }
                });
            }
        }
    }

    public static synchronized void apply() {
        if (RNIRNTConfiguration.overridesEnabled()) {
            // The flag makes the replacement happen once per JVM, and later calls do nothing. The
            // synchronized modifier stops two threads from installing at the same time.
            if (!RNIRNTConfiguration.overridesLoaded) {
                LOG.info("res.name.overrides=true: Using res specific RNI/RNT overrides.");
                DictionaryService.replaceConfiguration(null, RNIRNTConfiguration.RNT_OVERRIDES);
                RNIConfiguration.replaceFullnameScoreOverrideConfiguration(
                        null, RNIRNTConfiguration.RNI_FULLNAMES_OVERRIDES);
                RNIConfiguration.replaceTokenScoreOverrideConfiguration(null, RNIRNTConfiguration.RNI_TOKEN_OVERRIDES);
                RNIConfiguration.replaceStopPatternsConfiguration(null, RNIRNTConfiguration.RNI_STOPREGEXES_OVERRIDES);
                RNIRNTConfiguration.overridesLoaded = true;
            }
        } else {
            // Logged on every call while overrides are disabled, because only the enabled branch
            // sets the flag.
            LOG.info("res.name.overrides=false: res RNI/RNT will not be used.");
        }
    }

    public static boolean overridesEnabled() {
        return USE_OVERRIDES;
    }
}
