package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.gwutils.ServerCertApprovalCallback;
import com.meltatra.portalserver.util.SystemProperties;
import com.netscape.jss.ssl.SSLSocket;

import java.net.InetAddress;

/**
 * CachedSSLSocketFactory is responsible for creating all new SSL connections for the
 * caching of HTTPS sockets.
 *
 */
public class CachedSSLSocketFactory {
    // Default time out in milliseconds
    private final static int DEFAULT_SOCKET_TIMEOUT = 200000;
    
    // Config parameter for the time out value
    private final static String BLOCKED_SOCKET_TIMEOUT = "BlockedSocketTimeout";
    
    // Timeout val
    private static int _timeout = PropertiesProfile.getAppInt(BLOCKED_SOCKET_TIMEOUT, 
                                         DEFAULT_SOCKET_TIMEOUT);
    
    /**
     * Creates an SSL socket
     *
     * @param hostName Hostname of server
     * @param port Port to connect to
     * @param socketType Type of socket
     * @param sessionID Id of current session
     * @param callback Server certificate approval callback, may be null
     *
     * @return SSL Socket
     *
     * @exception Throws None
     */
    public static CachedSocket createSocket(String hostName, int port, 
                                  String socketType, Integer sessionID,
                                  ServerCertApprovalCallback callback) {
        SSLSocket sock = null;
        CachedSocket cachedSock = null;

        try {
            if (callback == null) {
                sock = new SSLSocket(hostName, port);
            } else {
                sock = new SSLSocket(InetAddress.getByName(hostName), port,
                    null, 0, true, callback, null);
            }
        } catch (Exception error) {
            GWDebug.debug.message("CachedSSLSocketFactory cannot open connection to " + hostName + ":" + port,  
                    error);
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
                    GWDebug.debug.message("CachedSSLSocketFactory: Open new socket; retry #"
                        + counter);
                    if (callback == null) {
                        sock = new SSLSocket(hostName, port);
                    } else {
                        sock = new SSLSocket(InetAddress.getByName(hostName), port,
                        null, 0, true, callback, null);
                    }
                    // continue retry until socket creation succeeds
                    if (sock != null) {
                        break;
                    }
                } catch (Exception e) {
                   GWDebug.debug.message(
                   "CachedSSLSocketFactory cannot open connection to " + hostName 
                        + ":" + port, e);
                }
            }
            
            // retry fails, socket creation fails
            if (sock == null) {
                return null;
            }
        }
            
        if (GWLogManager.loggingEnabled) {
            if (GWLogManager.hostLookup) {
                GWLogManager.write("RProxy", GWLocale.getPFString("csslsf1", new Object[] {sessionID,
                sock.getInetAddress().toString(), new Integer(sock.getPort())}));
            } else {
                GWLogManager.write("RProxy", GWLocale.getPFString("csslsf1", new Object[] {sessionID,
                sock.getInetAddress().getHostAddress().toString(), new Integer(sock.getPort())}));
            }
        }
        
        // Set the reference to the socket
        try {
            // explicitly set flag so as not to depend on default jvm behavior 
            sock.setUseClientMode(true);
            // Sets the socket timeout value
            sock.setSoTimeout(_timeout);
            // Create a cached SSL connection
            cachedSock = new CachedSocket(sock);
            // Set socket type
            cachedSock.setType(socketType);
            // Set the socket state to ACTIVE
            cachedSock.setActive();                       
        } catch (Exception e1) {
            GWDebug.debug.message("CachedSSLSocketFactory socket error", e1);
            try {
                sock.close();
            } catch (Exception e2) {
            }
            cachedSock = null;
        }
        
        return cachedSock;
    }
}
