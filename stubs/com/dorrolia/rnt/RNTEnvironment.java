// Stand-in for the translation library's com.dorrolia.rnt.RNTEnvironment. It holds no licence
// logic: setLicenseXML only keeps the text.
package com.dorrolia.rnt;

public class RNTEnvironment {
    private static volatile String licenseXML;

    public RNTEnvironment() {
    }

    public static void setLicenseXML(String xml) throws RNTException {
        licenseXML = xml;
    }

    public void close() {
    }
}
