/*
 * Answers the netlet applet's configuration requests, over GET or POST, each routed by its func
 * parameter once doPost has checked the session. loadResources and storeProxySettings read and
 * write through the Session and the user's Profile, while setLoaded and unload only set one
 * session property. makeInfoFrame renders a bundle text as an HTML page. parsePacFile runs the
 * posted PAC script in a Rhino context from pacContexts, whose running time is bounded by a
 * deadline kept per thread. Answers are plain text, except the properties stream and the info
 * page.
 */
package com.meltatra.portalserver.netlet.servlet;

import com.meltatra.portalserver.gateway.econnection.SessionKey;
import com.meltatra.portalserver.gateway.eprox.EProxyConnection;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * The netlet applet's server side, its configURL: func=
 * loadResources (the applet's texts, bundle iwtNetlet, and the session's
 * netlet key as _sessionKey, made on the first call and kept in the
 * session, where EProxyConnection finds it), setLoaded / unload (the
 * session property iwtNetlet-loaded), makeInfoFrame (the page of the
 * applet's info window), storeProxySettings (the proxy settings that
 * worked, into the user's profile) and parsePacFile (the answer of the
 * PAC script's FindProxyForURL for the ServerURL). Every call needs a
 * valid session.
 */
public class NetletConfigServlet extends HttpServlet {

    private static Debug debug = Debug.getInstance("iwtNetlet");

    /** the longest a PAC script may run, in milliseconds */
    private static final long PAC_TIME = 5000;

    /** the PAC helpers defined in JavaScript (dnsResolve and myIpAddress are given) */
    private static final String PAC_HELPERS =
        "function isPlainHostName(h) { return h.indexOf('.') < 0; }\n"
        + "function dnsDomainIs(h, d) { return h.length >= d.length"
        + " && h.substring(h.length - d.length) == d; }\n"
        + "function localHostOrDomainIs(h, hd) { return h == hd || hd.indexOf(h + '.') == 0; }\n"
        + "function isResolvable(h) { return dnsResolve(h) != null; }\n"
        + "function dnsDomainLevels(h) { return h.split('.').length - 1; }\n"
        + "function shExpMatch(s, e) { return new RegExp('^' + e.replace(/[.+^${}()|\\[\\]\\\\]/g,"
        + " '\\\\$&').replace(/\\*/g, '.*').replace(/\\?/g, '.') + '$').test(s); }\n"
        + "function pacAddr(a) { var p = a.split('.');"
        + " return ((p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]) >>> 0; }\n"
        + "function isInNet(h, pat, mask) { var a = dnsResolve(h); return a != null"
        + " && ((pacAddr(a) & pacAddr(mask)) >>> 0) == ((pacAddr(pat) & pacAddr(mask)) >>> 0); }\n";

    /** interpreted scripts, stopped past PAC_TIME */
    private static final ContextFactory pacContexts = new ContextFactory() {
        // Optimization level -1 keeps Rhino in interpreted mode, the only mode in which the
        // instruction observer is called; with the threshold set, observeInstructionCount runs
        // about every 10000 instructions.
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        protected void observeInstructionCount(Context cx, int count) {
            // The deadline is the thread-local that parsePacFile puts on entry: entered at time t,
            // the first check after t plus 5000 ms throws, and the Error unwinds through the
            // script to parsePacFile's catch of Throwable, which answers FAILED.
            if (System.currentTimeMillis() > ((Long) cx.getThreadLocal("deadline")).longValue()) {
                throw new Error("the PAC script ran too long");
            }
        }
    };

    /**
     * GET is served exactly as POST, so the applet may use either method.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        Session sess;
        try {
            sess = Session.getSession(new SessionID(req));
            // Only state 1 passes; a lookup that throws, such as for a request without a valid
            // session id, gets the same 403, so no func runs without a session.
            if (sess.getState(true) != 1) {
                res.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        } catch (Exception e) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // A missing or unknown func answers 400; an exception from any handler is logged with the
        // func name and answers 500.
        String func = req.getParameter("func");
        try {
            if ("loadResources".equals(func)) {
                loadResources(sess, res);
            } else if ("setLoaded".equals(func)) {
                sess.setProperty("iwtNetlet-loaded", "true");
                answer(res, "OK");
            } else if ("unload".equals(func)) {
                sess.setProperty("iwtNetlet-loaded", "false");
                answer(res, "OK");
            } else if ("makeInfoFrame".equals(func)) {
                makeInfoFrame(sess, req.getParameter("stat"), res);
            } else if ("storeProxySettings".equals(func)) {
                storeProxySettings(sess, req);
                answer(res, "OK");
            } else if ("parsePacFile".equals(func)) {
                answer(res, parsePacFile(req.getParameter("PacFileBody"),
                        req.getParameter("ServerURL"), req.getParameter("ClientIPAddr")));
            } else {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (Exception e) {
            debug.error("NetletConfigServlet: " + func + " failed", e);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * println ends the text with a line separator, so the applet reads, for example, OK followed
     * by a newline.
     */
    private void answer(HttpServletResponse res, String text) throws IOException {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        out.println(text);
        out.flush();
    }

    /** the bundle as a properties file, with the session's key */
    private void loadResources(Session sess, HttpServletResponse res) throws Exception {
        ResourceBundle bundle = Locale.getResourceBundle(sess, "iwtNetlet");
        Properties props = new Properties();
        for (Enumeration e = bundle.getKeys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            props.put(k, bundle.getString(k));
        }
        // The key is made on the first loadResources of a session and reused afterwards, so later
        // calls and EProxyConnection see the same value.
        String key = sess.getProperty(EProxyConnection.SESSION_KEY);
        if (key == null) {
            key = new SessionKey().getEncoded();
            sess.setProperty(EProxyConnection.SESSION_KEY, key);
        }
        props.put("_sessionKey", key);
        // Properties.store writes ISO-8859-1 and escapes any other character as a backslash-u
        // sequence, which is why this charset is declared.
        res.setContentType("text/plain; charset=ISO-8859-1");
        props.store(res.getOutputStream(), null);
    }

    private void makeInfoFrame(Session sess, String stat, HttpServletResponse res)
            throws IOException {
        ResourceBundle bundle = Locale.getResourceBundle(sess, "iwtNetlet");
        String msg = "";
        try {
            // With no stat parameter the key looked up is info.null; a key not in the bundle
            // leaves the message empty, while a missing info.title throws and doPost answers 500.
            msg = bundle.getString("info." + stat);
        } catch (MissingResourceException e) {
        }
        res.setContentType("text/html; charset=UTF-8");
        PrintWriter out = res.getWriter();
        out.println("<html><head><title>" + bundle.getString("info.title")
                + "</title></head><body><p>" + msg + "</p></body></html>");
        out.flush();
    }

    /** proxytype, proxyhost, proxyport, proxyoverride into the user's iwtNetlet-proxy* */
    private void storeProxySettings(Session sess, HttpServletRequest req) throws Exception {
        Profile p = sess.getUserProfile();
        String[] names = { "proxytype", "proxyhost", "proxyport", "proxyoverride" };
        String[] attrs = { "Type", "Host", "Port", "Override" };
        for (int i = 0; i < names.length; i++) {
            String v = req.getParameter(names[i]);
            // An absent parameter leaves that profile attribute as it was; a present value is
            // trimmed first, so " 8080 " is stored as 8080.
            if (v != null) {
                p.setAttributeString("iwtNetlet-proxy" + attrs[i], v.trim(), Profile.NEW);
            }
        }
        p.store(false);
    }

    /**
     * Runs the PAC script's FindProxyForURL(url, host) for the server's URL.
     * @return its answer ("DIRECT", "PROXY host:port; ..."), or FAILED
     */
    String parsePacFile(String script, String serverURL, final String clientIP) {
        // enterContext binds the context to this thread, and the Context.exit in finally must run
        // on every path, the timeout Error included, to release it.
        Context cx = pacContexts.enterContext();
        try {
            cx.putThreadLocal("deadline", Long.valueOf(System.currentTimeMillis() + PAC_TIME));
            // The safe standard objects leave out Rhino's access to Java packages, so the script
            // sees only JavaScript plus the functions put into this scope.
            Scriptable scope = cx.initSafeStandardObjects();
            scope.put("dnsResolve", scope, new BaseFunction() {
                public Object call(Context c, Scriptable s, Scriptable t, Object[] args) {
                    try {
                        // A name that doesn't resolve gives null, which makes isResolvable and
                        // isInNet false for it.
                        return InetAddress.getByName(Context.toString(args[0])).getHostAddress();
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            scope.put("myIpAddress", scope, new BaseFunction() {
                public Object call(Context c, Scriptable s, Scriptable t, Object[] args) {
                    return clientIP != null ? clientIP : "127.0.0.1";
                }
            });
            cx.evaluateString(scope, PAC_HELPERS, "pac-helpers", 1, null);
            cx.evaluateString(scope, script, "pac", 1, null);
            // A script that defines no FindProxyForURL yields Scriptable.NOT_FOUND here, which is
            // not a Function, so the answer is FAILED.
            Object f = scope.get("FindProxyForURL", scope);
            if (!(f instanceof Function)) {
                return "FAILED";
            }
            String host = new URL(serverURL).getHost();
            return Context.toString(((Function) f).call(cx, scope, scope,
                    new Object[] { serverURL, host }));
        } catch (Throwable t) {
            debug.message("NetletConfigServlet: PAC script failed: " + t);
            return "FAILED";
        } finally {
            Context.exit();
        }
    }
}
