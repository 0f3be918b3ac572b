/*
 * Builds a coreference resolver from substring, redirect and acronym chaining rules, in that
 * order; the redirects file is handed to CrossWikiChainingRule. The file is resolved while the
 * constructor runs, so a missing file aborts construction.
 */
package com.dorrolia.rosette.indoc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;

/**
 * Coreference resolver using substring, Wikipedia redirect and acronym chaining rules.
 */
public class SubStringAcronymRedirectsCoreferenceResolver extends BaseCoreferenceResolver {

    public SubStringAcronymRedirectsCoreferenceResolver() {
        super(Lists.newArrayList(
                new ChainingRule[]{
                        new SubStringChainingRule(Sets.newHashSet("PERSON", "ORGANIZATION", "LOCATION")),
                        new CrossWikiChainingRule(getRedirectsPath()),
                        new AcronymChainingRule()
                }
        ));
    }

    private static File getRedirectsPath() {
        final String propName = "gcoref.redirects_path";
        final File file = new File(
                System.getProperty(propName,
                        "/basis/oak/r-and-d/kb-aliases/all-redirects.txt"
                )
        );
        // Failing here, with the property name in the message, tells the caller how to point at an
        // existing file; the RuntimeException propagates out of the constructor.
        if (!file.exists()) {
            throw new RuntimeException(String.format("Cannot find file: %s; try setting system property %s",
                    file.getPath(), propName));
        }
        return file;
    }

}
