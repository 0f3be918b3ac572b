// Stand-in for the vendor's com.dorrolia.util.NEConstants: integer entity types, numbered as in
// RLPNENameMap (major type in the high 16 bits).
package com.dorrolia.util;

import com.dorrolia.rlp.RLPNENameMap;

public final class NEConstants {
    private static final int PERSON = 1;
    private static final int ORGANIZATION = 2;

    private NEConstants() {
    }

    public static int parse(String name) throws InvalidNamedEntityTypeNameException {
        return RLPNENameMap.parse(name);
    }

    public static boolean isNONE(int type) {
        return type >>> 16 == 0;
    }

    public static boolean isPERSON(int type) {
        return type >>> 16 == PERSON;
    }

    public static boolean isORGANIZATION(int type) {
        return type >>> 16 == ORGANIZATION;
    }
}
