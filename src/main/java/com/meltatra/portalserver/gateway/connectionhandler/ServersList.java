/*
 * Picks a reachable backend server, round robin, from the configured servers whose URL scheme
 * matches the ips.server.protocol property. The static initializer builds the server set and the
 * retry settings once. getServeraLive walks the rotation and asks aLive, which probes each server
 * with a plain TCP connect. A server that still fails after the retries is recorded in
 * _unavailable_servers, lowers available_count and is handed to a watch_unavailable thread, which
 * later reverses both; each side locks the map while changing this state.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.util.SystemProperties;

import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the list of servers using the configured protocol and
 * checks the availability of these servers.
 */

/* package */ class ServersList {
    /**
     * Holds only servers whose URL protocol equals _protocol; it is filled once by the static
     * initializer.
     */
    static Set _servers = new HashSet();
    /**
     * Maps a server URL to Boolean.TRUE while it fails probes; only membership is checked, and the
     * map object is also the lock guarding available_count.
     */
    public static Map _unavailable_servers = new HashMap();
    /**
     * Starts as the number of kept servers and drops by one for each server given up on;
     * getServeraLive stops searching when it reaches zero.
     */
    public static int available_count = 0;
    private static int _retry;   // delay before an unavailable server is checked again, in ms
    private static int sockretries; // retries before a server is marked unavailable
    /**
     * Rotation cursor used by getServer; the order follows the HashSet's iteration order, not the
     * configuration order.
     */
    private static Iterator iterator;
    private static String _protocol;

    static {
        String rs = null;
        // gateway-retry is in minutes unless it ends in ms: "5" gives 5 * 60000 = 300000 ms, while
        // "500ms" gives 500 ms.
        int multiplier = 60000;

        rs = PropertiesProfile.getPFString("gateway-retry", "5");
        if (rs.endsWith("ms")) {
            int i = rs.lastIndexOf("ms");
            rs = rs.substring(0, i).trim();
            multiplier = 1;
        }
        try { 
            _retry = Integer.parseInt(rs);
            _retry = _retry * multiplier;
        } catch (Exception e) {
            _retry = 300000; // default 5 mins = 5 * 60sec * 1000milli = 300000
        }

        try {
            sockretries = Integer.parseInt(SystemProperties.get("ips.gateway.sockretries", "3"));
        } catch (Exception e) {
            sockretries = 3;
        }

        _protocol = SystemProperties.get("ips.server.protocol");

        // Entries that are not valid URLs, or whose scheme differs from _protocol, are dropped and
        // not counted.
        Iterator iter = ((PropertiesProfile.getPFHashSet("servers", false)).iterator());
        while (iter.hasNext()) { //loop thru servers and discard wrong protocol servers
            try {
                String server = (String) iter.next();
                URL aURL = new URL(server);
                if (aURL.getProtocol().equals(_protocol)) {
                    _servers.add(server);
                    available_count++;
                }
            } catch (Exception ex) {
                // ignore servers with a malformed url
            }
        }
        iterator = _servers.iterator();
    }


    private static boolean aLive (String server) {
        // A server already marked unavailable is refused at once, without a probe and without
        // touching available_count; its watcher restores it later.
        synchronized (_unavailable_servers) {
            if (! _unavailable_servers.isEmpty() ) {
                if (_unavailable_servers.get(server) != null) {
                    return false;
                } 
            }
            try {
                URL aURL = new URL(server);
                // Reachability means only that a TCP connect succeeds; a URL without a port uses
                // the scheme's default, e.g. 443 for https.
                Socket sock = new Socket(aURL.getHost(), aURL.getPort() == -1 ? aURL.getDefaultPort() : aURL.getPort());
                if (sock != null) {
                    sock.close();
                }
                return true;
            } catch (Exception ex) {
                // Marking before the retries makes concurrent callers skip this server while the
                // slow retries run outside the lock.
                _unavailable_servers.put(server, new Boolean(true));
                GWDebug.debug.warning("ServersList: could not open socket to "+server+" (will retry "+sockretries+" times):", ex);
            }
        }
        // With the default 3 retries, the caller blocks for at least 9 seconds of sleep plus the
        // connect attempts.
        for (int i = 1; i <= sockretries; i++) {
            try {
                Thread.sleep(3000); // we wait for 3 secs before each retry
            } catch (InterruptedException exc) {
                // ignored
            }
            try {
                GWDebug.debug.warning("ServersList:: attempting connection to "+server+" for retry #"+i);
                URL aURL = new URL(server);
                Socket sock = new Socket(aURL.getHost(), aURL.getPort() == -1 ? aURL.getDefaultPort() : aURL.getPort());
                if (sock != null) {
                    sock.close();
                }
                GWDebug.debug.warning("ServersList:: connection to "+server+" succeeded on retry #"+i);
                synchronized (_unavailable_servers) {
                    _unavailable_servers.remove(server);
                }
                return true;
            } catch (Exception ex) {
                GWDebug.debug.warning("ServersList: could not open socket to "+server+" on retry #"+i+":", ex);
            }
        }
        // the server failed after all retries, so mark it dead
        // and have it watched for the period of _retry
        synchronized (_unavailable_servers) {
            // This point is reached only after every retry failed; the server stays in the map,
            // and the watcher started below increments the count again once a connect succeeds.
            available_count--;
        }
        GWDebug.debug.warning("ServersList: failed to contact "+server+" after "+sockretries+" attempts,  marking unavailable (leaving "+available_count + " available instances)");
        watch_unavailable wu = new watch_unavailable(server, _retry);
        wu.start();
        return false;
    }

    public static boolean contains(String server) {
        if (server == null) {
            return false;
        } else {
            return _servers.contains(server);
        }
    }

    /**
     * Gets the next server, round robin
     */
    private static synchronized String getServer() {
        // Callers reach this only while available_count is nonzero, which keeps _servers non-empty
        // for the restart below.
        if (iterator.hasNext())
            return (String) iterator.next();

        iterator = _servers.iterator();
        return (String) iterator.next();
    }

    static String getServeraLive() {
        String server = null;
        boolean found = false;

        // Each server that fails all retries decrements available_count, and already-marked
        // servers return false at once, so the search ends with a live server or with the count at
        // zero.
        while (! found && available_count !=0  ) {
            server = getServer();
            found = aLive(server);
        }
        if (! found) {
            // all servers marked unavailable, this is fatal
            GWDebug.debug.error("ServersList: All servers marked as unavailable!");
            return null;
        }
        return server;
    }

    /**
     * Prefers the given server and falls back to the round-robin search only when it is not
     * reachable.
     */
    static String getServeraLive(String server) {
        if (aLive(server)) {
            return server;
        } else {
            return getServeraLive();
        }
    }
}
