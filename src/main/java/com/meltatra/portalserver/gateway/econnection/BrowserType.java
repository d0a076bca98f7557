package com.meltatra.portalserver.gateway.econnection;

/**
 * Tells the applet which browser's Java it runs in, from the JVM's
 * system properties: the vendor names the browser's own VM (Netscape,
 * Microsoft, Apple's MRJ); a Java 2 VM (1.2 and later) is the Java
 * Plug-in's, jvm version 2.
 */
public class BrowserType {
    private String vendor;
    private String version;
    private boolean netscape;
    private boolean msie;
    private boolean apple;
    private int jvmVersion;

    public BrowserType() {
        vendor = System.getProperty("java.vendor", "");
        version = System.getProperty("java.version", "");
        netscape = vendor.startsWith("Netscape");
        msie = vendor.startsWith("Microsoft");
        apple = vendor.startsWith("Apple");
        jvmVersion = (version.startsWith("1.0") || version.startsWith("1.1")) ? 1 : 2;
    }

    public String getBrowserName() {
        if (netscape) {
            return "Netscape Navigator";
        } else if (msie) {
            return "Microsoft Internet Explorer";
        } else if (apple) {
            return "Apple MRJ";
        }
        String plugin = System.getProperty("javaplugin.version");
        if (plugin != null) {
            return "Java Plug-in " + plugin;
        }
        return vendor + " Java " + version;
    }

    public boolean getNetscapeBrowser() {
        return netscape;
    }

    public boolean getMSIEBrowser() {
        return msie;
    }

    public boolean getAppleBrowser() {
        return apple;
    }

    /**
     * @return 1 for a Java 1.0/1.1 VM, 2 for a Java 2 VM
     */
    public int getJvmVersion() {
        return jvmVersion;
    }
}
