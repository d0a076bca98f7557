/*
 * Drives each authentication module over HTTP against the started portal and its helper daemons,
 * checking redirects, session state and the text of refusal pages. Multi-screen flows (SafeWord
 * challenge, SecurID new PIN and next passcode, S/Key one-time passwords) are posted screen by
 * screen with one session cookie.
 */
package com.meltatra.portalserver.auth.module;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.auth.module.pek.PEK;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.*;
import org.junit.*;

/** Logins through /login/<module>, the modules talking to the helper daemons (stubs/authhelpers). */
public class ModuleLoginTest {
    @BeforeClass public static void start() throws Exception { Portal.start(); }

    static Session session(String cookie) throws Exception {
        // The cookie is "name=value", and only the part after the first '=' is the session id.
        return Session.getSession(new SessionID(cookie.substring(cookie.indexOf('=') + 1)));
    }

    /**
     * Passes only when Portal.login throws an IOException whose message, the page where the login
     * ended, contains text; a login that completes fails the test.
     */
    static void assertRefused(String text, String module, String... answers) {
        try {
            Portal.login(module, answers);
            fail(module + " let " + answers[0] + " in");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    /** The page that a screen's post gives. */
    static String post(String module, String cookie, String form) throws IOException {
        return Portal.body(Portal.http("/login/" + module, cookie, form));
    }

    @Test public void unixLoginGoesToTheDesktopURL() throws Exception {
        HttpURLConnection c = Portal.http("/login/Unix", null, null);
        String cookie = Portal.sessionCookie(c);
        assertTrue(Portal.body(c).contains("name=\"TOKEN1\""));
        c = Portal.http("/login/Unix", cookie, "TOKEN0=user1&TOKEN1=user1-secret");
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/DesktopServlet"));
        Session s = session(cookie);
        // The session of the cookie from the first GET is the one that the successful post brings
        // to state 1.
        assertEquals(1, s.getState(true));
        assertEquals("user1", s.getClientID());

        assertEquals(1, session(Portal.login("Unix", "user1", "user1-secret")).getState(true));
        assertRefused("Unix authentication failed for user1", "Unix", "user1", "wrong");
        assertRefused("user locked is disabled", "Unix", "locked", "locked-secret");
    }

    @Test public void radiusAndSafeWordLogins() throws Exception {
        assertEquals("admin", session(Portal.login("Radius", "admin", "admin-secret")).getClientID());
        assertRefused("RADIUS authentication failed for admin", "Radius", "admin", "user1-secret");

        String cookie = Portal.sessionCookie(Portal.http("/login/SafeWord", null, null));
        // Posting only the user id returns the challenge screen; the pattern allows spaces before
        // <BR>, and the page must contain no NUL character.
        String challenge = post("SafeWord", cookie, "TOKEN0=user1");
        assertTrue(challenge, challenge.matches("(?s).*Challenge password of user1 *<BR>Enter your password:.*")
            && !challenge.contains("\0"));
        assertEquals(302, Portal.http("/login/SafeWord", cookie, "TOKEN0=user1-secret").getResponseCode());
        assertEquals(1, session(cookie).getState(true));
        assertRefused("SafeWord authentication failed for user1", "SafeWord", "user1", "admin-secret");
        // With a single answer, the refusal must come right after the user id is posted, since no
        // answer is left for a challenge.
        assertRefused("SafeWord authentication failed for nobody", "SafeWord", "nobody");
    }

    @Test public void securIdNewPinAndNextPasscode() throws Exception {
        assertEquals("user1", session(Portal.login("SecurID", "user1", "user1-secret")).getClientID());

        String cookie = Portal.sessionCookie(Portal.http("/login/SecurID", null, null));
        // tokennew with passcode 481516 is asked for a new PIN, the PIN 2718 is accepted, and the
        // login then completes with PIN and passcode joined as 2718481516.
        assertTrue(post("SecurID", cookie, "TOKEN0=tokennew&TOKEN1=481516").contains("New PIN:"));
        assertTrue(post("SecurID", cookie, "TOKEN0=2718").contains("New PIN accepted"));
        assertEquals(302, Portal.http("/login/SecurID", cookie, "TOKEN0=2718481516").getResponseCode());
        assertEquals("tokennew", session(cookie).getClientID());
        // After the PIN change, the bare passcode no longer works for tokennew.
        assertRefused("SecurID authentication failed for tokennew", "SecurID", "tokennew", "481516");

        // tokennext takes a third answer, 132134, as the next passcode; repeating 112358 there is
        // refused.
        assertEquals(1, session(Portal.login("SecurID", "tokennext", "112358", "132134")).getState(true));
        assertRefused("SecurID refused the next passcode", "SecurID", "tokennext", "112358", "112358");
    }

    @Test public void sKeyGenerationAndOneTimePasswords() throws Exception {
        String admin = Portal.login("Unix", "admin", "admin-secret");
        assertTrue(Portal.body(Portal.http("/SKeyGeneration", admin, null)).contains("name=userid"));
        // Generates three keys with PIN abc12; form + "abc13" sends a confirmation that differs
        // and must be rejected.
        String form = "userid=user1&nkeys=3&usrmaxkeys=100&pin1=abc12&pin2=";
        assertTrue(Portal.body(Portal.http("/SKeyGeneration", admin, form + "abc13")).contains("does not match"));
        String keys = Portal.body(Portal.http("/SKeyGeneration", admin, form + "abc12"));
        // Picks key number 2, a line of 19 uppercase hex digits and spaces, for the login below.
        Matcher m = Pattern.compile("(?m)^\\s*2: ([0-9A-F ]{19})$").matcher(keys);
        assertTrue(keys, m.find());
        String otp = m.group(1);

        String user = Portal.login("Unix", "user1", "user1-secret");
        String plain = Portal.body(Portal.http("/SKeyGeneration", user, null));
        // A plain user gets userid fixed to their own id instead of a text field.
        assertTrue(plain.contains("name=userid value=user1") && !plain.contains("type=text length=8 name=userid"));

        String cookie = Portal.sessionCookie(Portal.http("/login/SKey", null, null));
        String screen = post("SKey", cookie, "TOKEN0=user1&TOKEN1=abc12");
        assertTrue(screen, screen.contains("password number 2"));
        // The key's spaces are sent as '+', the form encoding of a space.
        assertEquals(302, Portal.http("/login/SKey", cookie, "TOKEN0=" + otp.replace(' ', '+')).getResponseCode());
        assertEquals("user1", session(cookie).getClientID());
        // Reusing the spent key is refused even with the right PIN, and a wrong PIN is refused as
        // well.
        assertRefused("S/Key authentication failed for user1", "SKey", "user1", "abc12", otp);
        assertRefused("S/Key authentication failed for user1", "SKey", "user1", "wrong", otp);
    }

    @Test public void clientCharsetsOfOtherClientsAreNotUsed() throws Exception {
        Session admin = session(Portal.login("Unix", "admin", "admin-secret"));
        Profile domain = ProfileManager.getProfileAdmin(admin, "/portal.example", Profile.DOMAIN);
        // Sets a charset for wml clients only, on the domain; the HTML login page must still be
        // sent as utf-8.
        domain.setAttributeString("iwtUser-clientCharsets", "wml|ISO-8859-2", Profile.NEW);
        domain.store(false);
        try {
            assertEquals("text/html;charset=utf-8", Portal.http("/login/Unix", null, null).getContentType().toLowerCase().replace(" ", ""));
        } finally {
            domain = ProfileManager.getProfileAdmin(admin, "/portal.example", Profile.DOMAIN);
            domain.delAttribute("iwtUser-clientCharsets");
            domain.store(false);
        }
    }

    @Test public void pekLoadsItsBundle() throws Exception {
        // getLocale is overridden to return en_US, and the test passes when validate throws
        // nothing.
        PEK pek = new PEK() {
            public String getLocale() { return "en_US"; }
        };
        pek.validate();
    }
}
