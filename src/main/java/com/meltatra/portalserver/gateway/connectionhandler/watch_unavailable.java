/*
 * Runs a background thread that keeps probing one server that ServersList marked unavailable, with
 * a plain TCP connect every wu_retry milliseconds. Once a connect succeeds, it removes the server
 * from ServersList._unavailable_servers and increments available_count while holding that map's
 * lock, the same lock ServersList uses, and then the thread ends.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

class watch_unavailable extends Thread { 

    String wu_server; 
    String wu_host;
    int wu_retry;
    int wu_port;
    URL wu_url;


    public watch_unavailable(String server, int retry) {
       try {
            wu_url = new URL(server);
            wu_host = wu_url.getHost();
            // When the URL has no explicit port, the scheme's default port is used, matching how
            // ServersList probes.
            wu_port = wu_url.getPort() == -1 ? wu_url.getDefaultPort() : wu_url.getPort();
            wu_server = server;
            wu_retry = retry;
        } catch (MalformedURLException ex) {
            GWDebug.debug.error("watch_unavailable exception: "+ex);
        }
    }

    public void run() {
        boolean connectFailed = true;
        while(connectFailed) {
            try {
                // The thread sleeps before the first probe, so a server stays out of rotation for
                // at least wu_retry ms (300000 with the default setting).
                Thread.sleep(wu_retry);
            } catch (InterruptedException exc) {
                // ignored
            }
            // wu_retry time has passed, check whether
            // the server is there
            Socket sock = null;
            try {
                sock = new Socket(wu_host, wu_port);
                if (sock != null) {
                    sock.close();
                    sock = null;
                    // since we have connection to the server
                    // let's set the flag and remove the server from
                    // unavailable list
                    synchronized(ServersList._unavailable_servers) {
                        // Undoes the decrement ServersList made when it gave up on this server.
                        ServersList.available_count++;
                        ServersList._unavailable_servers.remove(wu_server);
                        GWDebug.debug.warning("watch_unavailable: "+wu_server+" is now available (making "+ServersList.available_count+" available instances)");
                        connectFailed = false;
                    }        
                                                
                }
            } catch (IOException ex) {
                // ignore, server still not serving beyond wu_retry time
            } finally {
                sock = null;
            }
        }
    }
}
