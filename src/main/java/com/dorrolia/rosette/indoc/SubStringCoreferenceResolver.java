/*
 * Builds a coreference resolver with a single rule, substring matching for PERSON, ORGANIZATION
 * and LOCATION mentions, with no acronym or dictionary rule.
 */
package com.dorrolia.rosette.indoc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

public final class SubStringCoreferenceResolver
        extends BaseCoreferenceResolver {

    public SubStringCoreferenceResolver() {
        super(
                Lists.newArrayList(
                        new SubStringChainingRule(Sets.newHashSet("PERSON", "ORGANIZATION", "LOCATION"))
                )
        );
    }
}
