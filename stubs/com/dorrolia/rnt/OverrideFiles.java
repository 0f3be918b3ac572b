// Part of the stand-ins for the name and translation libraries: reads the override files handed to
// DictionaryService and RNIConfiguration.
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Openable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Override files are UTF-8 text: one entry per line, fields separated by tabs; blank lines and
 * lines starting with '#' are skipped. A file that cannot be read is logged and left out.
 */
public final class OverrideFiles {
    private static final Logger LOG = LoggerFactory.getLogger(OverrideFiles.class);

    private OverrideFiles() {
    }

    /**
     * @return for each key of files that could be read, its lines split at tabs
     */
    public static Map<String, List<String[]>> read(Map<String, Openable> files) {
        Map<String, List<String[]>> tables = new LinkedHashMap<String, List<String[]>>();
        for (Map.Entry<String, Openable> file : files.entrySet()) {
            List<String[]> rows = new ArrayList<String[]>();
            try (Reader reader = file.getValue().open(); BufferedReader in = new BufferedReader(reader)) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        rows.add(line.split("\t"));
                    }
                }
                tables.put(file.getKey(), rows);
            } catch (IOException | RuntimeException e) {
                // The bundled override resources may be absent; open() then fails.
                LOG.warn("Override file {} not read: {}", file.getKey(), e.toString());
            }
        }
        return tables;
    }
}
