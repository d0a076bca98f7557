package com.meltatra.portalserver.gateway.server;

import com.meltatra.portalserver.gwutils.GWDebug;

/**
 * ReverseProxy
 *
 * The RProxy object is the master object for the Reverse Proxy
 * service within the Gateway.  When the Gateway is started the
 * RProxy object is instantiated and is used to initiate the startup
 * of the Reverse Proxy service, which performs a secure (https) listen
 * on its own thread.
 */
public class ReverseProxy implements ReverseProxyConfigConstants {
    
    public ReverseProxy() {
        try {
            final HTTPSConnectionManager manager = new HTTPSConnectionManager();
            GWDebug.debug.message("RProxy - Success ConnectionManager!");
            Thread watcher = new Thread(new Runnable() {
                public void run() {
                    GWDebug.debug.message("RProxy - ConnectionManager Listening!");
                    manager.listen();
                    GWDebug.debug.message("RProxy - ConnectionManager Exiting!");
                }
            }, "HTTPSConnectionManager.listen()");
            watcher.start();
        } catch (Throwable e) {
            GWDebug.debug.message("RProxy startup failed", e);
        }
    }
    
    public static void exit(int s) {
        System.exit(s);
    }
}
