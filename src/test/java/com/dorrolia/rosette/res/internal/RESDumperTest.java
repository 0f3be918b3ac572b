/*
 * Tests RESDumper's command-line entry on an index filled by resolving three documents with the
 * default configuration. For each DumpType it checks the number of lines and tab-separated
 * columns, then looks for one known LONGEST_MENTIONS line and for rejection of an unknown type.
 * The resolver is shut down in a finally block before any dump reads the data folder.
 */
package com.dorrolia.rosette.res.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrolia.rosette.res.EntityResolver;
import com.dorrolia.rosette.res.Resolvers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RESDumperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments go in the order data path, dump type name, output path, and each call gets a new
     * temporary file so outputs never mix.
     */
    private List<String> dump(File data, String dumpType) throws Exception {
        File out = tmp.newFile();
        RESDumper.main(new String[] {data.getPath(), dumpType, out.getPath()});
        return Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void dumpsOneLinePerIndocOrMention() throws Exception {
        File data = tmp.newFolder("data");
        EntityResolver resolver = Resolvers.resolver(EntityResolver.Builder.newBuilder(data).addDefaultConfiguration());
        Map<String, String> ids;
        try {
            // Only t01's entity ids are kept; t02 and t03 just add their chains and mentions to
            // the same index.
            ids = Resolvers.entityIds(resolver.resolve(Resolvers.document("t01")));
            resolver.resolve(Resolvers.document("t02"));
            resolver.resolve(Resolvers.document("t03"));
        } finally {
            resolver.shutdown();
        }

        // 9 chains (4 + 2 + 3) holding 12 mentions (5 + 3 + 4); ALL_* add each mention to the longest.
        int[] lines = {21, 21, 9, 9, 9};
        // Both arrays are indexed by DumpType ordinal, so they follow the enum's declaration order
        // and must change with it.
        int[] columns = {6, 7, 6, 12, 7};
        for (RESDumper.DumpType type : RESDumper.DumpType.values()) {
            List<String> dumped = dump(data, type.name());
            assertEquals(type.name(), lines[type.ordinal()], dumped.size());
            for (String line : dumped) {
                // The limit -1 keeps trailing empty fields, so a line ending in an empty column
                // still counts it.
                assertEquals(line, columns[type.ordinal()], line.split("\t", -1).length);
            }
        }

        List<String> longest = dump(data, "LONGEST_MENTIONS");
        assertTrue(longest.contains(ids.get("John Smith") + "\tt01\t0\t0\t10\tJohn Smith"));
        Set<String> entities = new HashSet<>();
        for (String line : longest) {
            entities.add(line.split("\t")[0]);
        }
        // Every entity of t01 must appear at least once in the first column.
        assertTrue(entities.containsAll(ids.values()));

        try {
            dump(data, "NO_SUCH_DUMP");
            fail("unknown dump type accepted");
        } catch (IllegalArgumentException expected) {
            // refused by DumpType.valueOf, before any output
        }
    }
}
