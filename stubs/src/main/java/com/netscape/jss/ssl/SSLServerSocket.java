/*
 * Stand-in for JSS's com.netscape.jss.ssl.SSLServerSocket (the Netscape security library for
 * Java): a TLS server socket over the JDK's JSSE. It serves the key and chain stored under the
 * nickname in the token (CryptoManager stand-in); client certificates, when needed, must be
 * issued by a certificate of the token. Accepted sockets are JSSE sockets in server mode; the
 * handshake happens on their first read or write. The session cache settings apply to the TLS
 * sessions of each server socket (SSL2 timeout and shared cache directory have no use here).
 */
package com.netscape.jss.ssl;

import com.netscape.jss.CryptoManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;

public class SSLServerSocket extends ServerSocket {

    private static int cacheEntries = 0;
    private static int cacheTimeout = 0;

    private SSLContext context = null;
    private boolean needClientAuth = false;

    public SSLServerSocket(int port, int backlog) throws IOException {
        super(port, backlog);
    }

    public static void configServerSessionIDCache(int maxCacheEntries, int ssl2EntryTimeout,
            int ssl3EntryTimeout, String cacheFileDirectory) {
        cacheEntries = maxCacheEntries;
        cacheTimeout = ssl3EntryTimeout;
    }

    public void setServerCertNickname(String nickname) throws SocketException {
        try {
            CryptoManager cm = CryptoManager.getInstance();
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(cm.getKeyManagers(nickname), cm.getTrustManagers(), null);
            SSLSessionContext sessions = ctx.getServerSessionContext();
            if (cacheEntries > 0) {
                sessions.setSessionCacheSize(cacheEntries);
            }
            if (cacheTimeout > 0) {
                sessions.setSessionTimeout(cacheTimeout);
            }
            context = ctx;
        } catch (Exception e) {
            SocketException se = new SocketException("Cannot serve the certificate " + nickname
                    + ": " + e);
            se.initCause(e);
            throw se;
        }
    }

    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
    }

    public Socket accept() throws IOException {
        Socket raw = super.accept();
        if (context == null) {
            raw.close();
            throw new SocketException("No server certificate nickname set");
        }
        javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)
                context.getSocketFactory().createSocket(raw, null, true);
        s.setNeedClientAuth(needClientAuth);
        s.setEnabledCipherSuites(SSLSocket.enabledSuites(s.getEnabledCipherSuites(),
                s.getSupportedCipherSuites()));
        return s;
    }
}
