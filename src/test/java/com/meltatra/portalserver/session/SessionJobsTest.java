/*
 * Exercises the session service against a portal started once before the tests. Sessions come from
 * an application login over HTTP with a TOKEN0 token, or are built directly through SessionService
 * as the login driver does. Listener events are collected in a BlockingQueue and awaited by type.
 * The states observed are 1 after login, 2 after an idle timeout and 3 after logout. A child JVM
 * running RemoteSessionMain uses one session over PLL while the parent logs it out.
 */
package com.meltatra.portalserver.session;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

public class SessionJobsTest {
    @BeforeClass public static void start() throws Exception { Portal.start(); }

    static String appLogin() throws Exception {
        // A good token must give a 302 redirect whose Location URL carries a session ID; the
        // method returns the session cookie.
        HttpURLConnection c = Portal.http("/login/Application?TOKEN0=" + Portal.appToken(), null, null);
        assertEquals(302, c.getResponseCode());
        assertNotNull(SessionIDFrom(c.getHeaderField("Location")));
        return Portal.sessionCookie(c);
    }

    static String SessionIDFrom(String url) {
        return com.meltatra.portalserver.session.share.SessionEncodeURL.getSidFromURL(url);
    }

    /**
     * The cookie has the form name=value, and the ID is the part after the first '='.
     */
    static SessionID id(String cookie) { return new SessionID(cookie.substring(cookie.indexOf('=') + 1)); }

    /** A user's session, made as the login driver makes it. */
    static InternalSession userSession(String user) {
        InternalSession is = SessionService.getSessionService().newInternalSession("/portal.example");
        is.setClientID(user);
        is.setClientDomain("/portal.example");
        is.activate();
        return is;
    }

    @Test public void applicationLoginGivesAValidSession() throws Exception {
        Session s = Session.getSession(id(appLogin()));
        assertEquals(1, s.getState(true));
        assertEquals("application", s.getClientID());

        // A wrong token gets 401 and no session cookie.
        HttpURLConnection bad = Portal.http("/login/Application?TOKEN0=wrong", null, null);
        assertEquals(401, bad.getResponseCode());
        assertNull(Portal.sessionCookie(bad));
    }

    @Test public void propertiesRefreshAndLogoutToldToListener() throws Exception {
        String cookie = appLogin();
        Session s = Session.getSession(id(cookie));
        s.setProperty("color", "blue");
        assertEquals("blue", s.getProperty("color"));
        s.refresh(true);
        BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        s.addSessionListener(e -> events.add(e.getType()));

        assertEquals(200, Portal.http("/logout", cookie, null).getResponseCode());
        // Other events may come first; awaitEvent skips them until type 3 arrives or 10 s pass
        // with none.
        assertEquals(3, awaitEvent(events, 3));
        // Once the logout event has arrived, the state reads 3 without a refresh.
        assertEquals(3, s.getState(false));
        try {
            s.getProperty("color");
            fail("a logged-out session's property");
        } catch (SessionException expected) {
        }
        try {
            // A fresh login must still work; only the lookup of the logged-out ID is expected to
            // throw.
            Session.getSession(id(appLogin())).refresh(false);
            SessionService.getSessionService().getSession(id(cookie), false);
            fail("a logged-out session is still known");
        } catch (SessionException expected) {
        }
    }

    @Test public void destroyAndListingNeedThePrivilege() throws Exception {
        Session admin = Session.getSession(userSession("admin").getID());
        Session plain = Session.getSession(userSession("user1").getID());
        SessionID victim = id(appLogin());
        SessionService ss = SessionService.getSessionService();

        boolean listed = false;
        // An administrator's listing must include the victim's session ID.
        for (Object o : ss.getValidSessions(admin))
            listed |= ((com.meltatra.portalserver.session.share.SessionInfo) o).sid.equals(victim.toString());
        assertTrue(listed);
        // A user without the privilege gets an empty listing rather than an exception.
        assertTrue(ss.getValidSessions(plain).isEmpty());

        try {
            ss.destroySession(plain, victim);
            fail("destroyed without the privilege");
        } catch (SessionException expected) {
        }
        // The refused destroy left the victim's session valid.
        assertEquals(1, Session.getSession(victim).getState(true));
        ss.destroySession(admin, victim);
        // After the administrator's destroy, the service no longer holds the session.
        assertNull(ss.getInternalSession(victim));
    }

    @Test public void idleSessionTimesOut() throws Exception {
        InternalSession is = userSession("user1");
        // An idle limit of 0 makes the session time out soon after creation, which gives event
        // type 1 and state 2.
        is.setMaxIdleTime(0);
        Session s = Session.getSession(is.getID());
        BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        s.addSessionListener(e -> events.add(e.getType()));
        assertEquals(1, awaitEvent(events, 1));
        assertEquals(2, s.getState(true));
    }

    @Test public void aSecondJvmUsesTheSessionOverPll() throws Exception {
        String cookie = appLogin();
        int port;
        // Binding port 0 finds a free port, which is released for the child's notification
        // receiver.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dips.notification.url=http://localhost:" + port + "/notification",
                RemoteSessionMain.class.getName(), id(cookie).toString())
            .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
            assertEquals("state 1 client application", readLine(out, "state"));
            assertEquals("listening", readLine(out, "listening"));
            // The child set "remote" over PLL before printing "listening", so the value is already
            // visible here.
            assertEquals("set-over-pll", Session.getSession(id(cookie)).getProperty("remote"));
            Portal.http("/logout", cookie, null);
            // The logout must reach the child's listener as event type 3.
            assertEquals("event 3", readLine(out, "event"));
        } finally {
            child.destroyForcibly();
        }
    }

    /** The awaited event type once it comes (other events may come first), else -1. */
    static int awaitEvent(BlockingQueue<Integer> events, int type) throws InterruptedException {
        // Each poll waits up to 10 s, so the loop ends at the first 10 s gap without an event.
        for (Integer t; (t = events.poll(10, TimeUnit.SECONDS)) != null; )
            if (t == type) return t;
        return -1;
    }

    static String readLine(BufferedReader in, String prefix) throws IOException {
        // Blocks without a time limit and returns null at end of stream; the child's exit after
        // its sleep ends the stream.
        for (String l; (l = in.readLine()) != null; )
            if (l.startsWith(prefix)) return l;
        return null;
    }
}
