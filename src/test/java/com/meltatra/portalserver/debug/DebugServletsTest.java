/*
 * Checks the debug servlet and the applet page over HTTP, with sessions made directly in the
 * session service. The cases are a super administrator setting levels, a plain user being refused,
 * the applet parameters, and requests with no session.
 */
package com.meltatra.portalserver.debug;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import org.junit.*;

public class DebugServletsTest {
    @BeforeClass public static void start() throws Exception { Portal.start(); }

    /** The session cookie of a user, with the session made as the login driver makes it. */
    static String cookie(String user) {
        // Skips the login modules: a new internal session gets the user and domain and is
        // activated, and its id becomes the cookie value.
        InternalSession s = SessionService.getSessionService().newInternalSession("portal.example");
        s.setClientID(user);
        s.setClientDomain("portal.example");
        s.activate();
        return "iPlanetPortalServer=" + s.getID();
    }

    /** The reply's text, its lines ended by "\n". */
    static String get(String path, String cookie) throws Exception {
        // Servlet lines may end in CRLF, and normalizing them lets the tests compare exact
        // strings.
        return Portal.body(Portal.http(path, cookie, null)).replace("\r\n", "\n");
    }

    @Test public void superAdministratorReadsAndSetsDebugLevels() throws Exception {
        String admin = cookie("admin");
        assertTrue(get("/DebugServlet", admin).contains("iwtDebugServlet=error\n"));
        // Setting a level answers with just name=level and an empty line; a bare name, sent right
        // after message was set, answers message too.
        assertEquals("iwtDebugServlet=message\n\n", get("/DebugServlet?iwtDebugServlet=message", admin));
        assertEquals("iwtDebugServlet=message\n\n", get("/DebugServlet?iwtDebugServlet", admin));
        assertEquals("iwtDebugServlet=error\n\n", get("/DebugServlet?iwtDebugServlet=error", admin));
        // a level reaches every Debug of the name: the profile service makes several "iwtProfile"
        assertEquals("iwtProfile=message\n\n", get("/DebugServlet?iwtProfile=message", admin));
        assertTrue(com.meltatra.portalserver.profile.ProfileUtils.pDebug.messageEnabled());
        get("/DebugServlet?iwtProfile=error", admin);
        // An unknown level and an unknown log name each get their own error text.
        assertTrue(get("/DebugServlet?iwtDebugServlet=loud", admin).contains("no debug level loud"));
        assertTrue(get("/DebugServlet?nosuch", admin).contains("no debug log nosuch"));
    }

    @Test public void plainUserIsRefused() throws Exception {
        String user = cookie("user1");
        assertEquals("Access Denied.\n", get("/DebugServlet?iwtDebugServlet=message", user));
        assertTrue(get("/DebugApplet", user).contains("Only super administrators"));
    }

    @Test public void appletPageListsGatewaysAndServersAndExitCloses() throws Exception {
        String admin = cookie("admin");
        String page = get("/DebugApplet", admin);
        assertTrue(page, page.contains("<param name=\"gateways\" value=\"https://localhost:8443\">"));
        assertTrue(page, page.contains("<param name=\"servers\" value=\"http://localhost:8080"));
        // The exit query answers with a page that closes its window.
        assertTrue(get("/DebugApplet?exit", admin).contains("window.close()"));
    }

    @Test public void withoutSessionTheNoSessionPage() throws Exception {
        assertTrue(get("/DebugApplet", null).contains("You are not logged in"));
        assertTrue(get("/DebugServlet", null).contains("You are not logged in"));
    }
}
