package com.meltatra.portalserver.httpproxy;

/**
* HTTPProxyUID This class contains functions for switch process UID to root and non-root
*/
public class HTTPProxyUID { 
    // Loads the native HTTPProxyUID library required for the native methods in the class
    static {
        // Loaded when the class is initialized; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown before any method here can run.
        System.loadLibrary("HTTPProxyUID");
    }

        
    public HTTPProxyUID() {}

    // Native method to switch the UID to root
        public void SwitchToRoot () {
            ToRoot();
        }
        
    
    /**
     * Has no Java body; the implementation comes from the native library loaded above.
     */
    public native void ToRoot();

    // Native method to switch the UID to non-root
        public void SwitchToUser () {
            ToUser();
        }
        
    public native void ToUser();
    
         private static final String sccsID = "@(#)HTTPProxyUID.java\t1.1 00/10/18 Acme Software, Inc.";
}
