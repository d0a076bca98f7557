package com.meltatra.portalserver.netlet.proxy;

/**
 * Java front end to the Netlet User switch code. This is fairly straight
 * forward codes to switch user via JNI
  */

public class NetletProxyUID {

    private static final String sccsID =
        "@(#)NetletProxyUID.java\t1.1 00/10/18 Acme Software";
    static {
        // Runs on first use of this class; if the library is missing, it fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("NetletProxyUID");
    }

    public  void SwitchToRoot()
    {
        ToRoot();
    }

    public native void ToRoot();

    public void SwitchToUser()
    {
        ToUser();
    }
    public native void ToUser();
}
