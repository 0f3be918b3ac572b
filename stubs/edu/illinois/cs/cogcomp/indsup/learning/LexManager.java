// Stand-in for LexManager of the Illinois cogcomp structured-learning library (JLIS), not served by any registry.
package edu.illinois.cs.cogcomp.indsup.learning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feature name to id lexicon; ids are given out in order from 0. Safe to share between threads.
 */
public class LexManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Integer> ids = new HashMap<>();
    private final List<String> names = new ArrayList<>();
    private volatile boolean allowNewFeatures;

    public void setAllowNewFeatures(boolean allowNewFeatures) {
        this.allowNewFeatures = allowNewFeatures;
    }

    public boolean isAllowNewFeatures() {
        return allowNewFeatures;
    }

    /**
     * Gives the feature the next id if it has none yet.
     */
    public synchronized void previewFeature(String feature) {
        if (!ids.containsKey(feature)) {
            ids.put(feature, names.size());
            names.add(feature);
        }
    }

    public synchronized boolean containFeature(String feature) {
        return ids.containsKey(feature);
    }

    public synchronized int getFeatureID(String feature) {
        return ids.get(feature);
    }

    public synchronized int totalNumofFeature() {
        return names.size();
    }

    /**
     * @return the name of the feature with this id, or null if there is none
     */
    public synchronized String getFeatureString(int id) {
        return id >= 0 && id < names.size() ? names.get(id) : null;
    }
}
