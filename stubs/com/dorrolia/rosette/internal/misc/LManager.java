// Stand-in for the vendor's licence manager com.dorrolia.rosette.internal.misc.LManager.
// No licence can be verified here: checkFeature always refuses.
package com.dorrolia.rosette.internal.misc;

import com.dorrolia.rosette.RosetteNoLicenseException;

import java.io.InputStream;

public class LManager {
    /** The licence text is not read: nothing could verify it. */
    public LManager(String xml) {
    }

    public LManager(InputStream xml) {
    }

    /**
     * Always throws: no licence can be verified by this stand-in.
     */
    public void checkFeature(String feature, int version, boolean required) {
        throw new RosetteNoLicenseException(String.format(
                "No valid licence for feature %s (version %d): licences cannot be verified", feature, version));
    }
}
