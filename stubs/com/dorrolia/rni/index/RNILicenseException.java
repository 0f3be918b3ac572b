// Stand-in for the name library's com.dorrolia.rni.index.RNILicenseException: the name index licence failure; this stand-in never throws it.
package com.dorrolia.rni.index;

public class RNILicenseException extends Exception {
    private static final long serialVersionUID = 1L;
}
