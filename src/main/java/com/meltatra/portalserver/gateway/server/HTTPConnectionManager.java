/*
 * Accepts plain TCP connections on a configured port and hands each one to an HTTPSession, which a
 * pooled thread drives until the session reports it is no longer active. listen reads the port and
 * read timeout, binds a ServerSocket through makeServerSocket, then loops forever: it numbers and
 * logs each accepted socket and passes it to processConnection. acceptConnection is the entry
 * point for sockets accepted elsewhere; it only turns the raw client address into text first. The
 * _timeout field that listen sets is applied by processConnection to every socket, so it must be
 * loaded before connections arrive.
 */
package com.meltatra.portalserver.gateway.server;

import com.meltatra.portalserver.gateway.connectionhandler.HTTPSession;
import com.meltatra.portalserver.gateway.connectionhandler.Session;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implementation for HTTP only sockets.
 */
public class HTTPConnectionManager extends ConnectionManager {
    /**
     * Property names for the read timeout and the listening port; the defaults below apply when a
     * property is absent.
     */
    static final String TIMEOUT = "RProxyPortTimeout";
    static final String HTTPPROXY_PORT = "httpproxy-port";
    static final int DEFAULT_PORT = 10443;
    static final int DEFAULT_TIMEOUT = 1000;
    protected ServerSocket _ss;
    protected int _port;
    protected int _timeout;

    public HTTPConnectionManager() {
    }
    
    public void acceptConnection(Socket socket, Integer connectionID, byte[] clientIP) {
        String cIP = null;

        // Only a four-byte IPv4 address is formatted; null or any other length leaves cIP null,
        // and the session is created with no client address.
        if (clientIP != null && clientIP.length==4) {
            cIP = new StringBuffer().append(Integer.toString((int)clientIP[0] & 0xFF)).append(".").append(
                Integer.toString((int)clientIP[1] & 0xFF)).append(".").append(
                Integer.toString((int)clientIP[2] & 0xFF)).append(".").append(
                Integer.toString((int)clientIP[3] & 0xFF)).toString();
        }
        
        processConnection(socket, connectionID, cIP);
    }
    
    public void listen() {
        int connectionID = 0;
        _port = PropertiesProfile.getAppInt(HTTPPROXY_PORT, DEFAULT_PORT);
        _timeout = PropertiesProfile.getAppInt(TIMEOUT, DEFAULT_TIMEOUT);
        // A null socket means binding failed and has already been logged, so listen returns and
        // this manager accepts nothing.
        _ss = makeServerSocket(_port);
        if (_ss == null) {
            return;
        }
        // Runs until the process exits; any Throwable from one connection is logged and the loop
        // continues with the next accept.
        while(true) {
            Socket s = null;
            try {
                s = _ss.accept();
                DataInputStream clientIn = new DataInputStream(s.getInputStream());
                // We are an HTTP only service. don't worry about clientIP
                String clientIP = null;
                // Incremented before use, so the first connection gets ID 1.
                connectionID++;
                
                if(GWLogManager.loggingEnabled) {
                    // With host lookup on, the address is logged through InetAddress.toString,
                    // which can include a host name; otherwise only the numeric address is logged.
                    if(GWLogManager.hostLookup) {                    
                        GWLogManager.write("RProxy",
                            GWLocale.getPFString("httpcm1",
                            new Object[] {
                            new Integer(connectionID),
                            s.getInetAddress().toString(),
                            new Integer(s.getPort())
                            }));
                    }
                    else {
                        GWLogManager.write("RProxy",
                            GWLocale.getPFString("httpcm1",
                            new Object[] {
                            new Integer(connectionID),
                            s.getInetAddress().getHostAddress().toString(),
                            new Integer(s.getPort())
                            }));
                    }
                }
                                
                processConnection(s, new Integer(connectionID), clientIP);
            } catch(Throwable t) {
                GWDebug.debug.error(new StringBuffer().append(getName()).append("RProxy caught unexpected exception").toString(), t);
            }
        }
    }

    protected ServerSocket makeServerSocket(int serverSocketPort) {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(serverSocketPort);
        } catch (IOException ioe) {
            GWDebug.debug.error(new StringBuffer().append("FATAL: RProxy (").append(getName()).append(") exited: ").append(serverSocketPort).toString(),ioe);
            return null;
        }
        return socket;
    }
    
    protected void processConnection(Socket socket, Integer connectionID, String clientIP) {
        Session session = null;
        
        try {
            // The timeout, in milliseconds (1000 by default), applies to every blocking read on
            // this socket.
            socket.setSoTimeout(_timeout);
            session = new HTTPSession(socket, connectionID, clientIP);
            final Session activeSession = session;
            // Once queued, the pooled task owns the session: it keeps calling processNextRequest
            // while isStillActive is true, and closes the session in finally even if a request
            // throws.
            GWThreadPool.run(new Runnable() {
                private Session rSession = activeSession;
                
                public void run() {
                    try {
                        while(rSession != null && rSession.isStillActive()) {
                            rSession.processNextRequest();
                        }
                    } finally {
                        if(rSession != null) {
                            rSession.close();
                            rSession = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Reached when setting the timeout, building the session or queuing the task fails
            // (GWThreadPool.run can throw InterruptedException); no task will close the session or
            // socket, so both are closed here.
            GWDebug.debug.error("RProxy caught exception", e);
            if(session != null) {
                session.close();
            }
            if (socket != null) {
                // Ensure that the socket is closed.
                try {
                    socket.close();
                } catch (IOException ioe) {} finally { socket = null; }
            }
        }
    }    
}
