// Stand-in for the vendor's com.dorrolia.names.parameters.internal.ParameterSet: named parameter
// values that a subclass copies into its fields in setUp().
package com.dorrolia.names.parameters.internal;

import java.util.Map;

public abstract class ParameterSet {
    private Map<String, String> values;

    /**
     * Called by ParameterProfile once the values are set.
     */
    protected abstract void setUp();

    void init(Map<String, String> profileValues) {
        this.values = profileValues;
        setUp();
    }

    protected int getInt(String name) {
        return Integer.parseInt(value(name));
    }

    protected boolean getBoolean(String name) {
        return Boolean.parseBoolean(value(name));
    }

    private String value(String name) {
        String v = values.get(name);
        if (v == null) {
            throw new IllegalArgumentException("Unknown parameter: " + name);
        }
        return v;
    }
}
