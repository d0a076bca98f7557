package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.KeyConstants;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.List;

/**
 * The gateway's public port. Each connection is told by its first byte: a
 * netlet connection opens with the version message (a 4-byte length, so a
 * zero byte, then "RP1.0") and goes to EProxyConnection; a browser's (TLS)
 * is relayed as it is by an RWGroupClear to the reverse proxy's SSL port
 * (HTTPSConnectionManager.rProxyPort).
 */
public class EProxy implements Runnable, KeyConstants {

    /** The command that starts this gateway again (GWLogManager restarts with it). */
    public static String GWStartCMD = startCommand();

    private ServerSocket serverSocket;
    private int timeout;

    /**
     * Listens on port, and accepts on a thread of its own.
     */
    public EProxy(int port) throws IOException {
        serverSocket = new ServerSocket(port,
                PropertiesProfile.getAppInt("EproxyConnQueue", 50));
        timeout = PropertiesProfile.getAppInt("RProxyPortTimeout", 120000);
        new Thread(this, "EProxy-" + port).start();
    }

    public void run() {
        while (true) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                GWDebug.debug.message("EProxy: stops accepting: " + e);
                return;
            }
            try {
                GWThreadPool.run(new Runnable() {
                    public void run() {
                        connection(s);
                    }
                });
            } catch (InterruptedException e) {
                close(s);
            }
        }
    }

    /** Stops accepting. */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    private void connection(Socket s) {
        Integer logId = new Integer(GWLogManager.getLogId());
        if (GWLogManager.loggingEnabled) {
            InetAddress a = s.getInetAddress();
            GWLogManager.write("EProxy", GWLocale.getPFString("eproxy1", new Object[] {
                    logId, GWLogManager.hostLookup ? a.toString() : a.getHostAddress(),
                    new Integer(s.getPort()) }));
        }
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(timeout);
            PushbackInputStream in = new PushbackInputStream(s.getInputStream(), 1);
            int first = in.read();
            if (first == -1) {
                close(s);
                return;
            }
            in.unread(first);
            s.setSoTimeout(0);
            if (first == 0) {
                EProxyConnection.serve(s, in);
            } else {
                new RWGroupClear(new ReadBackSocket(s, in), logId);
            }
        } catch (IOException e) {
            GWDebug.debug.message("EProxy: connection failed", e);
            close(s);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    /** java, this JVM's options and class path, and GW. */
    private static String startCommand() {
        StringBuffer cmd = new StringBuffer(System.getProperty("java.home"))
                .append("/bin/java");
        List args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (Iterator i = args.iterator(); i.hasNext(); ) {
            cmd.append(' ').append(i.next());
        }
        cmd.append(" -cp ").append(System.getProperty("java.class.path"));
        cmd.append(' ').append(GW.class.getName());
        return cmd.toString();
    }

    /**
     * A connected socket whose input is read from a stream over it (which
     * gives back the bytes read to tell the connection's kind).
     */
    private static class ReadBackSocket extends Socket {
        private final Socket socket;
        private final InputStream in;

        ReadBackSocket(Socket socket, InputStream in) {
            this.socket = socket;
            this.in = in;
        }

        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        public InetAddress getInetAddress() {
            return socket.getInetAddress();
        }

        public int getPort() {
            return socket.getPort();
        }

        public int getLocalPort() {
            return socket.getLocalPort();
        }

        public void setSoTimeout(int t) throws SocketException {
            socket.setSoTimeout(t);
        }

        public synchronized void close() throws IOException {
            socket.close();
        }

        public boolean isClosed() {
            return socket.isClosed();
        }

        public String toString() {
            return socket.toString();
        }
    }
}
