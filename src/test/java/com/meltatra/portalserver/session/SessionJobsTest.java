package com.meltatra.portalserver.session;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import java.net.HttpURLConnection;
import org.junit.*;

public class SessionJobsTest {
    @BeforeClass public static void start() throws Exception { Portal.start(); }

    static String appLogin() throws Exception {
        HttpURLConnection c = Portal.http("/login/Application?TOKEN0=" + Portal.appToken(), null, null);
        assertEquals(302, c.getResponseCode());
        return Portal.sessionCookie(c);
    }

    @Test public void applicationLoginGivesAValidSession() throws Exception {
        String cookie = appLogin();
        Session s = Session.getSession(new SessionID(cookie.substring(cookie.indexOf('=') + 1)));
        assertEquals(1, s.getState(true));
        assertEquals("application", s.getClientID());

        HttpURLConnection bad = Portal.http("/login/Application?TOKEN0=wrong", null, null);
        assertEquals(401, bad.getResponseCode());
        assertNull(Portal.sessionCookie(bad));
    }
}
