package com.meltatra.portalserver.pll.client;

import com.meltatra.portalserver.pll.share.NotificationSet;
import com.meltatra.portalserver.pll.share.RequestSet;
import com.meltatra.portalserver.pll.share.ResponseSet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client end of PLL: posts a RequestSet to a service URL and returns the service's Responses, and
 * keeps the notification handlers of this JVM, one per service.
 *
 * The portal takes notifications through its notification servlet. Another JVM (gateway, netlet
 * proxy) names the URL where it takes them in the system property ips.notification.url; there the
 * first handler registered starts a small HTTP receiver on that URL's host, port and path.
 */
public class PLLClient
{
    public static final String NOTIFICATION_URL = "ips.notification.url";

    private static Hashtable handlers = new Hashtable();
    private static HttpServer receiver = null;

    public static Vector send(String url, RequestSet set) throws IOException
    {
        return send(new URL(url), set);
    }

    /**
     * @return the Responses, in the order of the Requests
     * @throws IOException when the service can't be reached, answers an HTTP error, or answers
     *         with something that is not the ResponseSet of this RequestSet
     */
    public static Vector send(URL url, RequestSet set) throws IOException
    {
        ResponseSet res = ResponseSet.parse(post(url, set.toXMLString()));
        if (!res.getRequestID().equals(set.getRequestID()))
            throw new IOException("PLL response " + res.getRequestID() + " to request "
                                  + set.getRequestID() + " from " + url);
        return res.getResponses();
    }

    /** POSTs a PLL message and returns the body of a 2xx answer. */
    public static String post(URL url, String xml) throws IOException
    {
        byte[] body = xml.getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
        int code = conn.getResponseCode();
        if (code / 100 != 2)
            throw new IOException("HTTP " + code + " from " + url);
        InputStream in = conn.getInputStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Registers the handler for a service's notifications to this JVM, in place of an earlier one.
     * @throws IllegalStateException when the receiver named by ips.notification.url can't be
     *         started (the handler stays registered; the next call tries the receiver again)
     */
    public static synchronized void addNotificationHandler(String service,
                                                           NotificationHandler handler)
    {
        handlers.put(service, handler);
        String url = System.getProperty(NOTIFICATION_URL);
        if (url != null && receiver == null) {
            try {
                startReceiver(new URL(url));
            } catch (IOException e) {
                throw new IllegalStateException("Can't take notifications at " + url, e);
            }
        }
    }

    /**
     * Hands a NotificationSet to the handler registered for its service.
     * @return false when no handler is registered for it
     */
    public static boolean handleNotification(NotificationSet set)
    {
        NotificationHandler handler = (NotificationHandler) handlers.get(set.getServiceID());
        if (handler == null)
            return false;
        handler.process(set.getNotifications());
        return true;
    }

    private static void startReceiver(URL url) throws IOException
    {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), port), 0);
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException
            {
                int code;
                try {
                    if (!ex.getRequestMethod().equals("POST"))
                        code = 405;
                    else
                        code = handleNotification(NotificationSet.parse(
                            new String(ex.getRequestBody().readAllBytes(), "UTF-8"))) ? 200 : 404;
                } catch (IOException e) {
                    code = 400;
                } catch (RuntimeException e) {
                    code = 500;
                }
                ex.sendResponseHeaders(code, -1);
                ex.close();
            }
        });
        server.start();
        receiver = server;
    }
}
