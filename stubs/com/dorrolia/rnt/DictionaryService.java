// Stand-in for the translation library's com.dorrolia.rnt.DictionaryService: the full-name
// translation overrides that translators consult first. Its readFiles and entityType also serve
// the override files of RNIConfiguration.
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys are {@code <source ISO 639-3>_<target ISO 639-3>_<ENTITY TYPE>} (e.g. {@code zho_eng_PERSON});
 * each line of a file is {@code name<TAB>translation[<TAB>translation...]}.
 * <p>
 * Override files are UTF-8 text: one entry per line, fields separated by tabs; blank lines and
 * lines starting with '#' are skipped. A file that cannot be read is logged and left out.
 */
public final class DictionaryService {
    private static final Logger LOG = LoggerFactory.getLogger(DictionaryService.class);
    /** "zho_eng_<type int>\t<name>" to its translations. */
    private static volatile Map<String, List<String>> overrides = new HashMap<String, List<String>>();

    private DictionaryService() {
    }

    /**
     * Replaces all overrides with those of the given files.
     * @param rootDirectory not used (the files are given)
     */
    public static void replaceConfiguration(String rootDirectory, Map<String, Openable> fullnameOverrides) {
        Map<String, List<String>> table = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String[]>> file : readFiles(fullnameOverrides).entrySet()) {
            String[] key = file.getKey().split("_");
            Integer type = entityType(key);
            for (String[] row : file.getValue()) {
                if (row.length > 1 && type != null) {
                    table.put(key(key[0], key[1], type, row[0]), Arrays.asList(row).subList(1, row.length));
                }
            }
        }
        overrides = table;
    }

    /**
     * The entity type of a full-name override file key {@code <source>_<target>_<TYPE>}; null when it has none.
     */
    public static Integer entityType(String[] key) {
        try {
            return NEConstants.parse(key[2]);
        } catch (InvalidNamedEntityTypeNameException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * @return for each key of files that could be read, its lines split at tabs
     */
    public static Map<String, List<String[]>> readFiles(Map<String, Openable> files) {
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

    static List<String> lookup(String source, String target, int entityType, String name) {
        return overrides.get(key(source, target, entityType, name.trim()));
    }

    private static String key(String source, String target, int entityType, String name) {
        return source + "_" + target + "_" + entityType + "\t" + name;
    }
}
