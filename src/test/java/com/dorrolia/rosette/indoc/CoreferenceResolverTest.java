/*
 * Runs the resolver classes over small lists of English mentions and checks the chain ids they
 * return, where each id is the index of the first mention in that chain. The dictionary-backed
 * resolvers take their file paths from two system properties. A test sets these, and
 * clearProperties removes them after each test so that no path carries over into the next one.
 */
package com.dorrolia.rosette.indoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dorrolia.util.LanguageCode;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreferenceResolverTest {
    private static final String CROSSWIKI = "gcoref.crosswiki_path";
    private static final String REDIRECTS = "gcoref.redirects_path";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearProperties() {
        System.clearProperty(CROSSWIKI);
        System.clearProperty(REDIRECTS);
    }

    /**
     * Every test mention is English; the type string is passed through as given.
     */
    private static Entity mention(String type, String... tokens) {
        return new Entity(Arrays.asList(tokens), LanguageCode.ENGLISH, type);
    }

    @Test
    public void chainsSurnamesAndAcronymsAndKeepsOtherNamesApart() {
        List<Entity> doc = Arrays.asList(
                mention("PERSON", "John", "Smith"),
                mention("ORGANIZATION", "International", "Business", "Machines"),
                mention("PERSON", "Mary", "Jones"),
                mention("PERSON", "smith"),
                mention("ORGANIZATION", "IBM"));

        // The lone surname joins chain 0, and the three-letter acronym joins chain 1 because the
        // initials of the three-token organization spell it, ignoring case.
        assertEquals(Arrays.asList(0, 1, 2, 0, 1), new SubStringAcronymCoreferenceResolver().resolve(doc));
        // Without the acronym rule, IBM starts its own chain.
        assertEquals(Arrays.asList(0, 1, 2, 0, 4), new SubStringCoreferenceResolver().resolve(doc));
    }

    @Test
    public void crossWikiAndRedirectsResolversChainAliasesFromTheirFiles() throws IOException {
        File aliases = tmp.newFile("aliases.txt");
        // The file holds a blank line and a line with a third column, both of which
        // CrossWikiChainingRule skips or ignores, leaving two aliases of one target.
        Files.write("Big Apple\tNew York City\n\nGotham\tNew York City\textra\n", aliases, Charsets.UTF_8);
        System.setProperty(CROSSWIKI, aliases.getPath());
        System.setProperty(REDIRECTS, aliases.getPath());
        List<Entity> doc = Arrays.asList(
                mention("LOCATION", "Gotham"),
                mention("LOCATION", "Boston"),
                mention("LOCATION", "big", "apple"),
                mention("LOCATION", "New", "York", "City"));

        // The lower-case alias joins chain 0 because both it and the first mention map to the same
        // target; the target's own three-token name joins too because its surface form equals that
        // target; the unrelated city starts chain 1.
        List<Integer> expected = Arrays.asList(0, 1, 0, 0);
        assertEquals(expected, new SubStringAcronymCrossWikiCoreferenceResolver().resolve(doc));
        assertEquals(expected, new SubStringAcronymRedirectsCoreferenceResolver().resolve(doc));
    }

    @Test
    public void missingDictionaryNamesItsProperty() {
        String missing = new File(tmp.getRoot(), "missing.txt").getPath();
        System.setProperty(CROSSWIKI, missing);
        System.setProperty(REDIRECTS, missing);

        // Each resolver's error message must give both the missing path and the property that
        // supplied it.
        assertEquals(String.format("Cannot find file: %s; try setting system property %s", missing, CROSSWIKI),
                assertThrows(RuntimeException.class, SubStringAcronymCrossWikiCoreferenceResolver::new)
                        .getMessage());
        assertEquals(String.format("Cannot find file: %s; try setting system property %s", missing, REDIRECTS),
                assertThrows(RuntimeException.class, SubStringAcronymRedirectsCoreferenceResolver::new)
                        .getMessage());
    }
}
