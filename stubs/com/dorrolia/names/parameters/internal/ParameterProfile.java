// Stand-in for the vendor's com.dorrolia.names.parameters.internal.ParameterProfile: the default
// parameter values of the name index and query construction.
package com.dorrolia.names.parameters.internal;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class ParameterProfile {
    private static final Map<String, String> DEFAULTS = ImmutableMap.<String, String>builder()
            .put("minimumOrganizationInitialismLength", "2")
            .put("maximumOrganizationInitialismLength", "8")
            .put("minimumPersonInitialismLength", "2")
            .put("maximumPersonInitialismLength", "4")
            .put("doQueryPersonInitialisms", "false")
            .put("debuggableIndex", "false")
            .put("doQueryBigrams", "false")
            .put("doQueryCompleted", "true")
            .put("doQueryFullnameOverrides", "true")
            .put("doQueryIndexKeys", "true")
            .put("doQueryInitials", "true")
            .put("doQueryNormalized", "true")
            .put("doQueryTokenOverrides", "true")
            .put("doQueryTranslated", "true")
            .put("doQueryFuzzy", "true")
            .build();

    private ParameterProfile() {
    }

    /**
     * A new instance of cls holding the default values, already set up.
     */
    public static ParameterSet getDefaultParameterSet(Class<? extends ParameterSet> cls) {
        ParameterSet set;
        try {
            set = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create parameter set " + cls.getName(), e);
        }
        set.init(DEFAULTS);
        return set;
    }
}
