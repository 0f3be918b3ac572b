// Stand-in for the vendor's com.dorrolia.rosette.RosetteRuntimeException (unchecked wrapper).
package com.dorrolia.rosette;

public class RosetteRuntimeException extends RuntimeException {
    public RosetteRuntimeException(String msg) {
        super(msg);
    }

    public RosetteRuntimeException(Throwable cause) {
        super(cause);
    }

    public RosetteRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
