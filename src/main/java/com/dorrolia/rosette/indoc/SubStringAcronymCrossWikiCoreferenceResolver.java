/*
 * Builds a coreference resolver from substring, crosswiki dictionary and acronym chaining rules,
 * in that order. The dictionary file is located while the constructor runs, so a missing file
 * makes construction fail before any rule is used.
 */
package com.dorrolia.rosette.indoc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;

/**
 * Coreference resolver using substring, crosswiki dictionary and acronym chaining rules.
 */
public class SubStringAcronymCrossWikiCoreferenceResolver extends BaseCoreferenceResolver {

    public SubStringAcronymCrossWikiCoreferenceResolver() {
        super(Lists.newArrayList(new ChainingRule[]{new SubStringChainingRule(
                Sets.newHashSet("PERSON", "ORGANIZATION", "LOCATION")
        ),
                new CrossWikiChainingRule(getDictionaryPath()),
                new AcronymChainingRule()
        }));
    }

    /**
     * Static because it is called inside the super(...) argument, before the instance exists. The
     * system property, when set, overrides the built-in default path, and a missing file throws
     * with the property name in the message.
     */
    private static File getDictionaryPath() {
        final String propName = "gcoref.crosswiki_path";
        final File file = new File(
                System.getProperty(propName,
                        "/basis/oak/r-and-d/kb-aliases/basis-crosswiki-dictionary-all.txt")
        );
        if (!file.exists()) {
            throw new RuntimeException(String.format("Cannot find file: %s; try setting system property %s",
                    file.getPath(), propName));
        }
        return file;
    }
}
