/*
 * Starts an embedded Jetty on a free loopback port with the PLL request servlet and the
 * notification servlet, sends a RequestSet through PLLClient and NotificationSets through
 * PLLServer, and checks that the content comes back unchanged. The ODD text and an unusual session
 * ID test escaping on the wire. Unknown set names must fail with IOException. A second
 * notification goes to a receiver in this JVM, set up by adding a handler while
 * PLLClient.NOTIFICATION_URL is set.
 */
package com.meltatra.portalserver.pll;

import static org.junit.Assert.*;
import com.meltatra.portalserver.pll.client.PLLClient;
import com.meltatra.portalserver.pll.server.*;
import com.meltatra.portalserver.pll.share.*;
import java.io.IOException;
import java.net.*;
import java.util.Vector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.*;
import org.junit.Test;

/** A RequestSet and NotificationSets through the PLL servlets in Jetty, and the JVM's own receiver. */
public class PLLWireTest {
    /**
     * Holds CDATA end sequences, markup, an entity reference and non-ASCII characters, so a round
     * trip matches only if the wire format escapes and decodes all of them.
     */
    static final String ODD = "a]]>b ]]]> ü € <x/> &amp;";

    public static class Echo implements RequestHandler {
        public ResponseSet process(Vector requests) {
            ResponseSet set = new ResponseSet("echo");
            // Each response echoes "sessionID|content", so one check covers both fields; string
            // concatenation turns a missing session ID into the text "null" before the bar.
            for (Object o : requests) set.addResponse(new Response(((Request) o).getSessionID() + "|" + ((Request) o).getContent()));
            return set;
        }
    }

    @Test
    public void roundTrip() throws Exception {
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler web = new ServletContextHandler();
        ServletHolder pll = new ServletHolder(new PLLServlet());
        // The init parameter maps the set name "echo" to this handler class, which is the name the
        // RequestSet below uses.
        pll.setInitParameter("echo", Echo.class.getName());
        web.addServlet(pll, "/service/*");
        web.addServlet(NotificationServlet.class, "/notification");
        jetty.setHandler(web); jetty.start();
        try {
            // Port 0 let the OS choose a port; the connector reports the one it actually bound.
            String base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
            RequestSet rs = new RequestSet("echo"); rs.addRequest(new Request(ODD));
            ((Request) rs.getRequests().elementAt(0)).setSessionID("S\"1&");
            rs.addRequest(new Request(""));
            Vector res = PLLClient.send(base + "/service/echo", rs);
            assertEquals("S\"1&|" + ODD, ((Response) res.elementAt(0)).getContent());
            assertEquals("null|", ((Response) res.elementAt(1)).getContent());
            // No handler is registered for "nosuch", so the send must throw IOException; reaching
            // fail() means it did not.
            try { PLLClient.send(base + "/service/x", new RequestSet("nosuch")); fail(); } catch (IOException e) { }
            Vector got = new Vector();
            PLLClient.addNotificationHandler("pllwiretest", n -> got.addAll(n));
            NotificationSet ns = new NotificationSet("pllwiretest"); ns.addNotification(new Notification(ODD));
            PLLServer.send(new URL(base + "/notification"), ns);
            // Binding port 0 finds a free port, and try-with-resources releases it so the receiver
            // set up below can bind it.
            int port; try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
            System.setProperty(PLLClient.NOTIFICATION_URL, "http://127.0.0.1:" + port + "/notify");
            PLLClient.addNotificationHandler("pllwiretest", n -> got.addAll(n));
            System.clearProperty(PLLClient.NOTIFICATION_URL);
            PLLServer.send(new URL("http://127.0.0.1:" + port + "/notify"), ns);
            // Two sends of a one-notification set were made, one through the servlet and one to
            // the in-JVM receiver, so two notifications are expected.
            assertEquals(2, got.size());
            assertEquals(ODD, ((Notification) got.elementAt(1)).getContent());
            try { PLLServer.send(new URL(base + "/notification"), new NotificationSet("nosuch")); fail(); } catch (IOException e) { }
        } finally { jetty.stop(); }
    }
}
