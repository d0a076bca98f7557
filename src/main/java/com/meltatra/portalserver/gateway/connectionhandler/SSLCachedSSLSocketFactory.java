package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.net.Socket;

import stubs.sun.security.AuthContext;
import stubs.sun.security.ssl.SSLSocketImpl;

/**
 * Makes the cached SSL sockets of SSLHTTPSRetriever, over the JDK's TLS
 * (the JSSE counterpart of CachedSSLSocketFactory).
 */
public class SSLCachedSSLSocketFactory {

    private final static int DEFAULT_SOCKET_TIMEOUT = 200000;

    private static int _timeout = PropertiesProfile.getAppInt("BlockedSocketTimeout",
            DEFAULT_SOCKET_TIMEOUT);

    /**
     * A cached socket over an SSL socket already made (a proxy tunnel).
     * @return the socket, or null if it cannot be used
     */
    public static CachedSocket createSocket(SSLSocketImpl sslSocket) {
        try {
            sslSocket.setSoTimeout(_timeout);
            CachedSocket cachedSock = new CachedSocket(sslSocket);
            cachedSock.setType("ssl");
            cachedSock.setActive();
            return cachedSock;
        } catch (Exception e) {
            GWDebug.debug.message("SSLCachedSSLSocketFactory socket error", e);
            try {
                sslSocket.close();
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * A cached SSL socket to host:port.
     * @return the socket, or null if the host cannot be reached
     */
    public static CachedSocket getCachedSocket(String hostName, int port, String socketType,
            Integer logId) {
        Socket plainSock = null;
        try {
            plainSock = new Socket(hostName, port);
            SSLSocketImpl sock = new SSLSocketImpl(plainSock,
                    AuthContext.getDefault(), hostName, port);
            CachedSocket cachedSock = createSocket(sock);
            if (cachedSock != null) {
                cachedSock.setType(socketType);
            }
            return cachedSock;
        } catch (Exception e) {
            GWDebug.debug.message("SSLCachedSSLSocketFactory cannot open connection to "
                    + hostName + ":" + port, e);
            if (plainSock != null) {
                try {
                    plainSock.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }
}
