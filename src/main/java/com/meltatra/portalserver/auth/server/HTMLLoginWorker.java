/*
 * Renders the HTML login pages and reads back what the browser posted. sendLoginScreen builds a
 * post form whose fields are named TOKEN0 to TOKEN(n-1), with n taken from the screen's "#TOKENS".
 * getLoginTokens reads the same names back using the same count, so both must see the same screen
 * properties. Every page goes through page(), which sets the content type and charset from the
 * request, writes a titled HTML document and closes the writer. The failure and time-out pages
 * link back to /login/<auth method>, with the URL encoded through the request.
 */
package com.meltatra.portalserver.auth.server;

import com.meltatra.portalserver.auth.service.AuthRequest;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The login worker for HTML browsers (iwtAuth-loginWorkerClass): a screen is a
 * form that posts its tokens TOKEN0... back to the module's login URL. "[REPLACEn]"
 * in a screen's text or labels shows the module's replace text n; without such
 * a place, the text follows the screen's own.
 */
public class HTMLLoginWorker implements LoginWorker {

    /**
     * Only the key names of props are used, not its values; each is looked up as a request
     * parameter, and keys the request lacks are left out, so the result may hold fewer entries
     * than props.
     */
    public Properties getLoginProperties(AuthRequest auth, Properties props) throws LoginException {
        Properties values = new Properties();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = auth.getParameterValue(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }

    public String[] getLoginTokens(AuthRequest auth, Properties props) throws LoginException {
        // A missing "#TOKENS" gives an empty array, and a value that is not a number throws
        // NumberFormatException; with "#TOKENS"=2 it reads TOKEN0 and TOKEN1, and a field that was
        // not posted stays null.
        int n = Integer.parseInt(props.getProperty("#TOKENS", "0"));
        String[] tokens = new String[n];
        for (int i = 0; i < n; i++) {
            tokens[i] = auth.getParameterValue("TOKEN" + i);
        }
        return tokens;
    }

    public void sendLoginFailed(AuthRequest auth, Properties props) {
        // The message is escaped because Login.process fills it from an exception message or the
        // module name.
        page(auth, "Authentication failed", "<p>" + escape(props.getProperty("message", ""))
            + "</p><p><a href=\"" + auth.encodeURL(loginURL(auth)) + "\">Log in again</a></p>");
    }

    public void sendLoginTimeout(AuthRequest auth, Properties props) {
        page(auth, "Login timed out", "<p>The login screen timed out.</p><p><a href=\""
            + auth.encodeURL(loginURL(auth)) + "\">Log in again</a></p>");
    }

    public void sendLoginScreen(AuthRequest auth, Properties props, LoginState state)
            throws LoginException {
        int screen = state.getScreen();
        Properties p = state.getScreenProperties();
        // With appendRest true, any replace text whose place is missing from the screen text is
        // added at its end.
        String text = replace(props.getProperty("TEXT", ""), state, true);
        StringBuffer body = new StringBuffer("<p>").append(text).append("</p>\n<form method=\"post\" action=\"")
            .append(auth.encodeURL(loginURL(auth))).append("\">\n");
        // This is the count getLoginTokens reads, so the posted field names match the ones written
        // here.
        int n = Integer.parseInt(p.getProperty("#TOKENS", "0"));
        for (int i = 0; i < n; i++) {
            String label = p.getProperty("TOKEN" + i, "");
            // The check is case-insensitive, so a label such as "PIN" or "Password" gets a masked
            // field.
            boolean secret = label.toLowerCase().indexOf("password") >= 0
                || label.toLowerCase().indexOf("pin") >= 0;
            // Labels only take replace texts that have their own place; nothing is appended to a
            // label.
            body.append(replace(label, state, false)).append(" <input type=\"")
                .append(secret ? "password" : "text").append("\" name=\"TOKEN").append(i)
                .append("\"><br>\n");
        }
        body.append("<input type=\"submit\" value=\"Log In\">\n</form>");
        // The state counts screens from 0, so state screen 0 is titled "screen 1".
        page(auth, auth.getAuthMethod() + " login, screen " + (screen + 1), body.toString());
    }

    private static String loginURL(AuthRequest auth) {
        return "/login/" + auth.getAuthMethod();
    }

    /** Puts the replace texts of the current screen (HTML, as the modules write them) in their places. */
    private static String replace(String s, LoginState state, boolean appendRest) {
        // Replace texts 1 to 9 are tried in order, and null ones are skipped. For example, with s
        // "Code [REPLACE2]", text 1 "A", text 2 "B" and appendRest true, t=1 gives "Code
        // [REPLACE2] A" and t=2 gives "Code B A".
        for (int t = 1; t <= 9; t++) {
            String r = state.getReplaceText(t);
            if (r == null) {
                continue;
            }
            if (s.indexOf("[REPLACE" + t + "]") >= 0) {
                // String.replace fills every occurrence of the place, not just the first.
                s = s.replace("[REPLACE" + t + "]", r);
            } else if (appendRest) {
                s = s + " " + r;
            }
        }
        return s;
    }

    private static String escape(String s) {
        // "&" is escaped first so the ampersands of the entities added after it are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void page(AuthRequest auth, String title, String body) {
        try {
            auth.getResponse().setContentType(auth.contentType + "; charset=" + auth.charset);
            PrintWriter out = auth.getPrintWriter();
            out.println("<html><head><title>" + escape(title) + "</title></head><body>");
            out.println("<h2>" + escape(title) + "</h2>");
            out.println(body);
            out.println("</body></html>");
            // Closing the writer ends the response body; any exception while writing is caught and
            // ignored, so the send methods never report an output error.
            out.close();
        } catch (Exception e) {
        }
    }
}
