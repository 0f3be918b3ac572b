// Stand-in for the vendor's licence manager com.dorrolia.rosette.internal.misc.LManager.
// No licence can be verified here: checkFeature always refuses.
package com.dorrolia.rosette.internal.misc;

import com.dorrolia.rosette.RosetteNoLicenseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LManager {
    /** The licence text as given; kept, never trusted. */
    private final String xml;

    public LManager(String xml) {
        this.xml = xml;
    }

    public LManager(InputStream xml) {
        this(readAll(xml));
    }

    private static String readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new RosetteNoLicenseException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Always throws: no licence can be verified by this stand-in.
     */
    public void checkFeature(String feature, int version, boolean required) {
        throw new RosetteNoLicenseException(String.format(
                "No valid licence for feature %s (version %d): licences cannot be verified", feature, version));
    }
}
