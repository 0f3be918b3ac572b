// Stand-in for the vendor's com.dorrolia.internal.util.DataFileConfiguration: a listing file of
// keyed data files. Each line of the listing is "key<TAB>path" (path relative to the listing's
// directory); blank lines and lines starting with '#' are skipped. A missing listing is empty.
package com.dorrolia.internal.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataFileConfiguration {
    private final Map<String, Path> files;

    private DataFileConfiguration(Map<String, Path> files) {
        this.files = files;
    }

    /**
     * A key that a lookup pattern matched.
     */
    public static class Result {
        private final Matcher match;

        Result(Matcher match) {
            this.match = match;
        }

        public Matcher getMatch() {
            return match;
        }
    }

    /**
     * Reads the listing file rootDir/path; when it does not exist the configuration is empty.
     */
    public static DataFileConfiguration getConfiguration(String rootDir, String path) {
        Path listing = Paths.get(rootDir, path);
        Map<String, Path> files = new LinkedHashMap<String, Path>();
        if (Files.isRegularFile(listing)) {
            List<String> lines;
            try {
                lines = Files.readAllLines(listing, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\t", 2);
                if (parts.length != 2) {
                    throw new IllegalArgumentException(listing + ": expected key<TAB>path: " + line);
                }
                files.put(parts[0].trim(), listing.resolveSibling(parts[1].trim()));
            }
        }
        return new DataFileConfiguration(files);
    }

    /**
     * One result for each listed key that the whole pattern matches, in listing order.
     */
    public List<Result> lookup(Pattern pattern) {
        List<Result> results = new ArrayList<Result>();
        for (String key : files.keySet()) {
            Matcher m = pattern.matcher(key);
            if (m.matches()) {
                results.add(new Result(m));
            }
        }
        return results;
    }

    /**
     * Opens the data file listed under key, as UTF-8.
     */
    public Reader open(String key) throws IOException {
        Path file = files.get(key);
        if (file == null) {
            throw new FileNotFoundException("No data file listed for key " + key);
        }
        return Files.newBufferedReader(file, StandardCharsets.UTF_8);
    }
}
