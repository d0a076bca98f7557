package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ESessionMsg;
import com.meltatra.portalserver.gateway.econnection.KeyConstants;
import com.meltatra.portalserver.gateway.econnection.ProxyCipherMsg;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterLock;
import com.meltatra.portalserver.gateway.econnection.SessionKey;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Takes netlet connections, on a port of its own (the netlet proxy) or
 * handed over by EProxy (the gateway, whose port carries both kinds).
 * A connection opens with the version message (RP1.0), then the session
 * id under the fixed key; for a valid session the ProxyCipherMsg is read
 * under the session's own key, the session property SESSION_KEY that the
 * netlet config servlet sets when the applet loads its resources. Then
 * the connection is served by an RWGroupFtp (server port -1), else by an
 * RWGroupCrypt to the requested host and port, or to where the session's
 * Redirect maps the applet's port; the group is registered with
 * NetletGroupManager. A gateway whose profile has netletproxy-enabled
 * hands the connection on to the netlet proxy (RWGroupForward) right
 * after the session id: the request and the data, still under the
 * session's key, then go through in the clear.
 */
public class EProxyConnection implements Runnable, KeyConstants {

    /** the session property holding the session's netlet key (SessionKey.getEncoded) */
    public static final String SESSION_KEY = "iwtNetlet-sessionKey";

    private ServerSocket listener;
    private Socket client;

    /**
     * Listens for netlet connections on its own thread and serves each on
     * the gateway's thread pool.
     * @param port the port to listen on (all addresses)
     * @param ss a socket already listening to take the connections from
     *        instead; null to listen on port
     */
    public EProxyConnection(int port, ServerSocket ss) {
        try {
            listener = (ss != null) ? ss : new ServerSocket(port);
        } catch (IOException e) {
            GWDebug.debug.error("EProxyConnection: cannot listen on port " + port, e);
            return;
        }
        new Thread(this, "EProxyConnection-" + listener.getLocalPort()).start();
    }

    private EProxyConnection(Socket s) {
        client = s;
    }

    public void run() {
        if (client != null) {
            try {
                serve(client, client.getInputStream());
            } catch (IOException e) {
                close(client);
            }
            return;
        }
        while (true) {
            Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                GWDebug.debug.error("EProxyConnection: accept failed", e);
                return;
            }
            try {
                GWThreadPool.run(new EProxyConnection(s));
            } catch (InterruptedException e) {
                close(s);
            }
        }
    }

    /**
     * Serves one netlet connection on the calling thread: reads the
     * handshake and starts the connection's group (an FTP data group waits
     * here for the server's data connection).
     * @param s the connection
     * @param in the stream to read the handshake from, from the connection's
     *        first byte: the socket's own stream, or one (a
     *        PushbackInputStream over it) that gives back no more than the
     *        version message's bytes; past the handshake the groups read the
     *        socket's own stream
     */
    public static void serve(Socket s, InputStream in) {
        DataInputStream dis = new DataInputStream(in);
        ESessionMsg version = new ESessionMsg();
        if (version.readMsg(dis) != 0
                || !NETLET_VERSION.equals(new String(version.getData()))) {
            GWDebug.debug.message("EProxyConnection: not a netlet connection");
            close(s);
            return;
        }
        SessionRequest sreq = new SessionRequest(
                new RC5Cipher("RC5", new SessionKey(SESSION_ID_KEY.getBytes())));
        SessionAuthenticator sa = new SessionAuthenticator();
        if (sreq.readMsg(dis) != 0 || sa.authenticate(sreq) != 0) {
            GWDebug.debug.message("EProxyConnection: no valid session");
            close(s);
            return;
        }
        try {
            Session sess = Session.getSession(new SessionID(sreq.getSessionID()));
            ReaderWriterLock group;
            if (PropertiesProfile.isGateway()
                    && PropertiesProfile.getAppBoolean("netletproxy-enabled", false)) {
                group = new RWGroupForward(s, null,
                        PropertiesProfile.getAppString("netletproxy-host", "localhost"),
                        PropertiesProfile.getAppInt("netletproxy-port", 10555),
                        sreq.getSessionID());
            } else {
                String key = sess.getProperty(SESSION_KEY);
                if (key == null) {
                    sess.refresh(false);
                    key = sess.getProperty(SESSION_KEY);
                }
                RC5Cipher rc5c = new RC5Cipher("RC5", new SessionKey(key));
                ProxyCipherMsg pmsg = new ProxyCipherMsg(rc5c);
                if (pmsg.readMsg(dis) != 0) {
                    GWDebug.debug.message("EProxyConnection: unreadable request");
                    close(s);
                    return;
                }
                String host = pmsg.getServerHost();
                int port = pmsg.getServerPort();
                Redirect r = new Redirect(pmsg.getSrcPort(), sreq);
                if (r.doRedirect()) {
                    host = r.getDstHost();
                    port = r.getDstPort();
                }
                if (pmsg.getServerPort() == -1) {
                    group = new RWGroupFtp(s, rc5c, sa, sreq);
                } else {
                    group = new RWGroupCrypt(s, rc5c, pmsg.getSrcPort(), port, host, sa, sreq);
                }
            }
            NetletGroupManager.registerReaderWriter(group, sess);
        } catch (Exception e) {
            GWDebug.debug.message("EProxyConnection: cannot serve the connection", e);
            close(s);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }
}
