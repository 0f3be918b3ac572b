/*
 * Builds a coreference resolver from two chaining rules, passed in this order: substring matching
 * for PERSON, ORGANIZATION and LOCATION mentions, then acronym matching.
 */
package com.dorrolia.rosette.indoc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

public final class SubStringAcronymCoreferenceResolver
        extends BaseCoreferenceResolver {

    public SubStringAcronymCoreferenceResolver() {
        super(Lists.<ChainingRule>newArrayList(
                new SubStringChainingRule(Sets.newHashSet("PERSON", "ORGANIZATION", "LOCATION")),
                new AcronymChainingRule()
                )
        );
    }
}
