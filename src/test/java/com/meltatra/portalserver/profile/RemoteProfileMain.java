package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.pll.server.PLLServlet;
import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.profile.impl.ProfileServiceManager;
import com.meltatra.portalserver.profile.service.SyncService;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Enumeration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * A second JVM. "listen role attr": logs in as the application and prints the events of a listener
 * on the role profile (over PLL). "server port role attr": a second portal server taking the sync
 * service at /syncservice; prints the role's attribute each time the value in its cache changes.
 */
public class RemoteProfileMain {
    public static void main(String[] a) throws Exception {
        if (a[0].equals("listen")) {
            String cookie = Portal.sessionCookie(Portal.http("/login/Application?TOKEN0="
                + URLEncoder.encode(Portal.appToken(), "UTF-8"), null, null));
            Session s = Session.getSession(new SessionID(cookie.substring(cookie.indexOf('=') + 1)));
            Profile role = ProfileManager.getProfileAdmin(s, a[1], Profile.ROLE);
            role.addProfileListener(e -> {
                try {
                    System.out.println("event " + e.getType() + " " + e.getProfile().getAttributeString(a[2]));
                } catch (ProfileException x) {
                    System.out.println("event " + e.getType() + " " + x.getMessage());
                }
            });
            System.out.println("listening");
            Thread.sleep(30000);
        } else {
            Server server = new Server(new InetSocketAddress("localhost", Integer.parseInt(a[1])));
            ServletContextHandler web = new ServletContextHandler();
            web.addServlet(PLLServlet.class, "/syncservice").setInitParameter("synchronize", SyncService.class.getName());
            server.setHandler(web);
            server.start();
            ProfileInstance role = (ProfileInstance) new ProfileServiceManager().getProfileInstance(a[2]);
            String last = null;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                Enumeration e = role.getAttrib(a[3] + "-at");
                String value = String.valueOf(((ProfileAttribute) e.nextElement()).getValue().nextElement());
                if (!value.equals(last)) System.out.println("value " + (last = value));
            }
        }
        System.exit(0);
    }
}
