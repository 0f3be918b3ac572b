// Stand-in for the translation library's com.dorrolia.rnt.RNTEnvironment. It holds no licence
// logic: setLicenseXML ignores the text.
package com.dorrolia.rnt;

public class RNTEnvironment {

    public static void setLicenseXML(String xml) throws RNTException {
    }

    public void close() {
    }
}
