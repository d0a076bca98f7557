/*
 * Handles GET and POST alike: paths under /logout go to logout, and every other request goes
 * through the login path. Request parameters are copied into a table of value arrays and wrapped
 * in an AuthRequest, which carries the domain, session and module. A login step first needs a
 * domain, then either takes the application path or picks a module from the path info. It creates
 * a session if none exists and keeps the request's module instance when its name matches. When the
 * module's process returns true, loggedIn activates the session and redirects; any exception on
 * the way ends in a 401 page.
 */
package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.share.SessionEncodeURL;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login driver, at /login and /logout.
 * /login/<Module> runs the module's screens (AuthRequest, Login); /login alone
 * takes the domain's one module or lists them. On success the session is
 * activated with the user's limits and the browser goes to the user's default
 * URL (or "goto"). /login/Application?TOKEN0=<token>[&gw=<name>] gives a
 * server process a session when the token is the one in the application file
 * (/etc/opt/SUNWips/.application, key "name"). /logout ends the session.
 */
public class LoginServlet extends HttpServlet {

    /**
     * Read again on every application login; its "name" key holds the expected token.
     */
    static String applicationFile = "/etc/opt/SUNWips/.application";

    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        if (req.getServletPath().startsWith("/logout")) {
            logout(req, res);
            return;
        }
        Hashtable hash = new Hashtable();
        // getParameterValues keeps every value of a repeated parameter, not only the first.
        for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            hash.put(name, req.getParameterValues(name));
        }
        AuthRequest ar = AuthRequest.getAuthRequest(req, res, hash);
        try {
            if (ar.domain == null) {
                throw new AuthException("no domain for this login");
            }
            // The profile is only loaded here; a failing load goes to the catch below.
            ar.getDomainProfile();
            if (ar.isApp()) {
                applicationLogin(ar);
                return;
            }
            String module = req.getPathInfo();
            // Path info "/Radius" gives "Radius", while null, "" or "/" give null.
            module = (module == null || module.length() < 2) ? null : module.substring(1);
            if (module == null) {
                // With zero or several modules the user gets the menu; exactly one is used without
                // asking.
                if (ar.getDomainAuthenticatorCount() != 1) {
                    menu(ar, res);
                    return;
                }
                module = (String) ar.getDomainAuthenticators().nextElement();
            }
            // The session must exist before process, because Login.process records its ID in the
            // new LoginState.
            if (ar.getSession() == null) {
                ar.createSession();
            }
            if (!ar.domainAuthenticators.contains(module)) {
                throw new AuthException("authentication module " + module + " is not allowed for this domain");
            }
            // Keeping the same instance keeps its LoginState between screens; a new one is made
            // only when none is held or another module is asked for.
            if (ar.auth == null || !ar.auth.getName().equals(module)) {
                ar.auth = AuthD.getAuth().getAuthenticatorForName(module);
                if (ar.auth == null) {
                    throw new AuthException("unknown authentication module " + module);
                }
            }
            // process returns true only once validate leads past the last screen.
            if (ar.auth.process(ar)) {
                loggedIn(ar);
            }
        } catch (Exception e) {
            AuthD.debug.message("LoginServlet: ", e);
            AuthD.getAuth().logIt("Login failed: " + e.getMessage());
            // The message may be null; fail prints an empty paragraph then.
            fail(ar, e.getMessage());
        }
    }

    /** Activates the session of an authenticated user and sends the user on. */
    private void loggedIn(AuthRequest ar) throws Exception {
        String user = ar.auth.getUserTokenId();
        Profile profile = ar.getUserProfile(user);
        // A missing profile is created; if creation reports false, the login fails.
        if (profile == null && !ar.createUserProfile(user)) {
            throw new AuthException("no profile for user " + user);
        }
        // A false loginState means the user's account is disabled, so the session is not
        // activated.
        if (!ar.loginState) {
            throw new AuthException("user " + user + " is disabled");
        }
        InternalSession sess = ar.getSession();
        sess.setClientID(ar.userId);
        sess.setClientDomain(ar.domain);
        sess.setMaxSessionTime(ar.maxSession);
        sess.setMaxIdleTime(ar.idleTime);
        sess.setMaxCachingTime(ar.cacheTime);
        sess.putProperty("clientType", ar.clientType);
        sess.putProperty("authMethod", ar.getAuthMethod());
        ar.activate();
        AuthD.getAuth().logIt("Login succeeded: " + ar.domain + "/" + ar.userId + " by " + ar.getAuthMethod());
        // The "goto" target, when set, wins over the user's default URL.
        String url = ar.redirectURL != null ? ar.redirectURL : ar.defaultURL;
        redirect(ar, ar.encodeURL(ar.getReqURL(url)));
    }

    private void applicationLogin(AuthRequest ar) throws Exception {
        Properties app = new Properties();
        // A missing or unreadable file throws here and ends in the 401 page.
        FileInputStream in = new FileInputStream(applicationFile);
        try {
            app.load(in);
        } finally {
            in.close();
        }
        String token = ar.getParameterValue("TOKEN0");
        // The token must equal the file's "name" exactly, case included; a missing key never
        // matches.
        if (token == null || !token.equals(app.getProperty("name"))) {
            throw new LoginException("wrong application token");
        }
        if (ar.getSession() == null) {
            ar.createSession();
        }
        InternalSession sess = ar.getSession();
        // The session is given type 1 and set not to expire.
        sess.setType(1);
        sess.setClientID("application");
        sess.setClientDomain(ar.domain);
        sess.setExpire(false);
        ar.activate();
        AuthD.getAuth().logIt("Application login: " + sess.getClientID());
        // The session ID is put into the URL directly, and "/" is used when no default URL is
        // known.
        redirect(ar, SessionEncodeURL.encodeURL(ar.getReqURL(ar.defaultURL != null ? ar.defaultURL : "/"),
            sess.getID().toString()));
    }

    private void redirect(AuthRequest ar, String url) throws IOException {
        HttpServletResponse res = ar.getResponse();
        // This is a 302 with a Location header; buildRedirectBody writes the body for clients that
        // do not follow it.
        res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        res.setHeader("Location", url);
        ar.buildRedirectBody(url);
    }

    private void menu(AuthRequest ar, HttpServletResponse res) throws IOException {
        res.setContentType("text/html");
        PrintWriter out = res.getWriter();
        out.println("<html><head><title>Log in</title></head><body><h2>Log in with</h2><ul>");
        Enumeration e = ar.getDomainAuthenticators();
        // A null enumeration gives an empty list instead of an error.
        while (e != null && e.hasMoreElements()) {
            String m = (String) e.nextElement();
            out.println("<li><a href=\"/login/" + m + "\">" + m + "</a></li>");
        }
        out.println("</ul></body></html>");
        out.close();
    }

    private void fail(AuthRequest ar, String message) throws IOException {
        HttpServletResponse res = ar.getResponse();
        // Every login failure in doPost answers with 401.
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        res.setContentType("text/html");
        PrintWriter out = res.getWriter();
        out.println("<html><head><title>Authentication failed</title></head><body>");
        out.println("<h2>Authentication failed</h2><p>" + (message == null ? "" : message
            .replace("&", "&amp;").replace("<", "&lt;")) + "</p><p><a href=\"/login\">Log in again</a></p>");
        out.println("</body></html>");
        out.close();
    }

    private void logout(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The session ID is taken from the request itself.
        SessionID sid = new SessionID(req);
        AuthD.getAuth().logoutSession(sid);
        // Also drops the session from AuthRequest's table of requests.
        AuthRequest.removeSessionFromHash(sid);
        res.setContentType("text/html");
        PrintWriter out = res.getWriter();
        out.println("<html><head><title>Logged out</title></head><body><h2>You are logged out</h2>"
            + "<p><a href=\"/login\">Log in again</a></p></body></html>");
        out.close();
    }
}
