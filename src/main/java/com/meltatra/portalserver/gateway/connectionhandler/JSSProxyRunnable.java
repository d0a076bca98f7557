package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

/**
 * The gateway's in-process tunnel to a web proxy for HTTPS: HTTPSRetriever
 * opens its SSL socket to this server's port and registers the request under
 * that socket's local port in connectHashMap. For each connection this opens
 * the request's web proxy, asks it to CONNECT to the request's host and port,
 * and then relays the bytes (the TLS handshake and records) both ways.
 */
public class JSSProxyRunnable implements Runnable {

    /** local port of the SSL socket (Integer) -> its Request */
    public static HashMap connectHashMap = new HashMap();

    // how long to wait for the request of a connection to be registered
    private static final int REGISTER_WAIT_MSEC = 10000;

    private ServerSocket serverSocket;

    public JSSProxyRunnable(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public void run() {
        while (true) {
            final Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                GWDebug.debug.error("JSSProxyRunnable: accept failed", e);
                return;
            }
            new Thread(new Runnable() {
                public void run() {
                    tunnel(client);
                }
            }, "JSSProxyRunnable-" + client.getPort()).start();
        }
    }

    private void tunnel(Socket client) {
        Socket proxy = null;
        try {
            Request request = waitForRequest(new Integer(client.getPort()));
            if (request == null) {
                throw new IOException("no request registered for port " + client.getPort());
            }
            proxy = new Socket(request.getProxyHost(), request.getProxyPort());
            OutputStream out = proxy.getOutputStream();
            out.write(("CONNECT " + request.getHost() + ":" + request.getPort()
                    + " HTTP/1.0\r\nHost: " + request.getHost() + ":" + request.getPort()
                    + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = proxy.getInputStream();
            String status = readLine(in);
            while (readLine(in).length() > 0) {
                // the rest of the proxy's header
            }
            if (status.indexOf(" 200") == -1) {
                throw new IOException("the proxy refused the tunnel: " + status);
            }
            final Socket from = proxy;
            final Socket to = client;
            new Thread(new Runnable() {
                public void run() {
                    relay(from, to);
                }
            }, "JSSProxyRunnable-relay").start();
            relay(client, proxy);
        } catch (IOException e) {
            GWDebug.debug.message("JSSProxyRunnable: tunnel failed", e);
            close(client);
            close(proxy);
        }
    }

    private static Request waitForRequest(Integer port) {
        long end = System.currentTimeMillis() + REGISTER_WAIT_MSEC;
        while (true) {
            synchronized (connectHashMap) {
                Request r = (Request) connectHashMap.remove(port);
                if (r != null || System.currentTimeMillis() > end) {
                    return r;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        if (c == -1 && sb.length() == 0) {
            throw new IOException("the proxy closed the connection");
        }
        return sb.toString();
    }

    /** Copies until either side ends, then closes both. */
    private static void relay(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
