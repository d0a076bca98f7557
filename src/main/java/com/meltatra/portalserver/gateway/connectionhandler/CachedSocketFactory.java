package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.IOException;
import java.net.Socket;

/**
 * CachedSocketFactory is responsible for creating all new connections for the
 * caching of HTTP sockets.
 *
 */
public class CachedSocketFactory {
    // Default time out in milliseconds
    private final static int DEFAULT_SOCKET_TIMEOUT = 200000;
    
    // Config parameter for the time out value
    private final static String BLOCKED_SOCKET_TIMEOUT = "BlockedSocketTimeout";
    
    // Timeout val
    public static int _timeout = PropertiesProfile.getAppInt(BLOCKED_SOCKET_TIMEOUT, 
                                         DEFAULT_SOCKET_TIMEOUT);
    
    /**
     * Creates a socket
     *
     * @param hostName Hostname of server
     * @param port Port to connect to
     * @param socketType Type of socket
     * @param sessionID Id of current session
     *
     * @return Socket
     *
     * @exception Throws None
     */
    private static CachedSocket createSocket(String hostName, int port, 
                                  String socketType, Integer sessionID) {
        Socket sock = null;
        CachedSocket cachedSock = null;
        
        if (GWDebug.debug.debugEnabled()) {
            GWDebug.debug.message("Connecting to " + hostName + ":" + port);
        }
        
        try {
            sock = new Socket(hostName, port);                    
        } catch (Exception e) {
            GWDebug.debug.message(
                "CachedSocketFactory cannot open connection to " + hostName + ":" + port, 
                e);
            String sockretries = SystemProperties.get("ips.gateway.sockretries");
            int nretries = 0;
            // retries not set, socket creation fails 
            if (sockretries == null) {
                return null;
            }                
            nretries = Integer.parseInt(sockretries);

           // retry until creation succeeds or reached max # of retries
            for (int counter = 1; counter <= nretries; counter++) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
                
                try {
                    // create a new connection
                    GWDebug.debug.message("CachedSocketFactory: Open new socket; retry #"
                        + counter);
                    sock = new Socket(hostName, port);
                    // continue retry until socket creation succeeds
                    if (sock != null) {
                        break;
                    }
                } catch (Exception exp) {
                   GWDebug.debug.message(
                   "CachedSocketFactory cannot open connection to " + hostName 
                        + ":" + port, exp);
                }
            }
            
            // retry fails, socket creation fails
            if (sock == null) {
                return null;
            }
        }
            
        if (GWLogManager.loggingEnabled) {
            if (GWLogManager.hostLookup) {
                GWLogManager.write("RProxy", GWLocale.getPFString("csf1", new Object[] {sessionID,
                sock.getInetAddress().toString(), new Integer(sock.getPort())}));
            } else {
                GWLogManager.write("RProxy", GWLocale.getPFString("csf1", new Object[] {sessionID,
                sock.getInetAddress().getHostAddress().toString(), new Integer(sock.getPort())}));
            }
        }

        // Set the reference to the socket
        try {
            // Sets the socket timeout value
            sock.setSoTimeout(_timeout);
            sock.setTcpNoDelay(true);
            // Create a cached connection
            cachedSock = new CachedSocket(sock);
            // Set socket type
            cachedSock.setType(socketType);
            // Set socket state to active
            cachedSock.setActive();
            
        } catch (Exception e) {
            GWDebug.debug.message("CachedSocketFactory socket error", e);
            if (sock != null) {
                try {
                  sock.close();
                } catch (IOException e1) {
                } finally {
                    sock = null;
                }
            }
        }
        
        return cachedSock;
    }
    
    /**
     * Returns a new cached socket
     *
     * @param hostName Hostname of server
     * @param port Port to connect to
     * @param socketType Type of socket
     * @param sessionID Id of current session
     *
     * @return Socket
     *
     * @exception Throws None
     */
    public static CachedSocket getCachedSocket(String hostName, int port, 
                                  String socketType, Integer sessionID) {
        return createSocket(hostName, port, socketType, sessionID);
    }
    
    /**
     * Create a new socket
     *
     * @param hostName Hostname of server
     * @param port Port to connect to
     * @param socketType Type of socket
     * @param sessionID Id of current session
     *
     * @return Socket
     *
     * @exception Throws None
     */
    public static CachedSocket getNewCachedSocket(String hostName, int port, 
                                  String socketType, Integer sessionID) {
        return createSocket(hostName, port, socketType, sessionID);
    }
}
