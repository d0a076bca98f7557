package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A second JVM. "listen name attr [type]": logs in as the application at the server of its settings,
 * prints the attribute, then the events of a
 * listener on the profile (a role, or the type given; over PLL, at its ips.naming.url).
 */
public class RemoteProfileMain {
    public static void main(String[] a) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + SystemProperties.get("ips.server.port")
            + "/login/Application?TOKEN0=" + URLEncoder.encode(Portal.appToken(), "UTF-8")).openConnection();
        c.setInstanceFollowRedirects(false);
        String cookie = Portal.sessionCookie(c);
        Session s = Session.getSession(new SessionID(cookie.substring(cookie.indexOf('=') + 1)));
        Profile role = ProfileManager.getProfileAdmin(s, a[1], a.length > 3 ? Integer.parseInt(a[3]) : Profile.ROLE);
        role.addProfileListener(e -> {
            try {
                System.out.println("event " + e.getType() + " " + e.getProfile().getAttributeString(a[2]));
            } catch (ProfileException x) {
                System.out.println("event " + e.getType() + " " + x.getMessage());
            }
        });
        System.out.println("listening " + role.getAttributeString(a[2]));
        Thread.sleep(30000);
        System.exit(0);
    }
}
