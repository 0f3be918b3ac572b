// Stand-in for the translation library's com.dorrolia.rnt.DictionaryService: the full-name
// translation overrides that translators consult first.
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.NEConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys are {@code <source ISO 639-3>_<target ISO 639-3>_<ENTITY TYPE>} (e.g. {@code zho_eng_PERSON});
 * each line of a file is {@code name<TAB>translation[<TAB>translation...]}.
 */
public final class DictionaryService {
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
        for (Map.Entry<String, List<String[]>> file : OverrideFiles.read(fullnameOverrides).entrySet()) {
            String[] key = file.getKey().split("_");
            int type;
            try {
                type = NEConstants.parse(key[2]);
            } catch (InvalidNamedEntityTypeNameException | ArrayIndexOutOfBoundsException e) {
                continue;
            }
            for (String[] row : file.getValue()) {
                if (row.length > 1) {
                    table.put(key(key[0], key[1], type, row[0]), Arrays.asList(row).subList(1, row.length));
                }
            }
        }
        overrides = table;
    }

    static List<String> lookup(String source, String target, int entityType, String name) {
        return overrides.get(key(source, target, entityType, name.trim()));
    }

    private static String key(String source, String target, int entityType, String name) {
        return source + "_" + target + "_" + entityType + "\t" + name;
    }
}
