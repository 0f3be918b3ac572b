// Stand-in for the vendor's com.dorrolia.rosette.RosetteNoLicenseException (unchecked; no valid licence).
package com.dorrolia.rosette;

public class RosetteNoLicenseException extends RosetteRuntimeException {
    public RosetteNoLicenseException(String msg) {
        super(msg);
    }

    public RosetteNoLicenseException(Throwable cause) {
        super(cause);
    }
}
