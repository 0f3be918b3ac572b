// Stand-in for the vendor's com.dorrolia.rlp.RLPNENameMap: entity-type names to the integer types
// of NEConstants. A type is (major << 16); a sub-typed name "MAJOR:SUB" gets its major's value.
package com.dorrolia.rlp;

import com.dorrolia.util.InvalidNamedEntityTypeNameException;

import java.util.Arrays;
import java.util.List;

public final class RLPNENameMap {
    /** Major types; the index is the major number (LOCATION = 3, so parse("LOCATION") = 196608). */
    private static final List<String> MAJORS = Arrays.asList(
            "NONE", "PERSON", "ORGANIZATION", "LOCATION", "TITLE", "NATIONALITY", "RELIGION",
            "GPE", "FACILITY", "PRODUCT", "IDENTIFIER", "TEMPORAL");

    private RLPNENameMap() {
    }

    public static int parse(String name) throws InvalidNamedEntityTypeNameException {
        if (name != null) {
            int colon = name.indexOf(':');
            int major = MAJORS.indexOf(colon < 0 ? name : name.substring(0, colon));
            if (major >= 0) {
                return major << 16;
            }
        }
        throw new InvalidNamedEntityTypeNameException("Unknown entity type name: " + name);
    }
}
