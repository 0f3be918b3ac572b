/*
 * Shared settings: where the Rosette root directory is and which Lucene version the code builds
 * against.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rosette.RosetteRuntimeException;

import org.apache.lucene.util.Version;

public final class CommonUtils {
    private CommonUtils() {

    }

    /**
     * Set the bt.root property.
     * @return The bt.root value
     */
    public static String setRosetteRoot() {
        String btRoot = System.getProperty("bt.root");
        // The system property wins. The environment variable is read only when the property is
        // absent, and it is then copied into the property so later calls and other readers of
        // bt.root see the same value.
        if (btRoot == null) {
            // Use BT_ROOT environment variable for RES
            btRoot = System.getenv("BT_ROOT");
            if (btRoot == null) {
                throw new RosetteRuntimeException(
                        "bt.root system property or BT_ROOT environment variable must be set.");
            }
            System.setProperty("bt.root", btRoot);
        }
        return btRoot;
    }

    public static Version getLuceneVersion() {
        // A single fixed constant, so every caller builds Lucene components against the same
        // version.
        return Version.LUCENE_43;
    }
}
