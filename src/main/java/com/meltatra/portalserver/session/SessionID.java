package com.meltatra.portalserver.session;

import com.meltatra.portalserver.session.share.SessionEncodeURL;
import com.meltatra.portalserver.util.Password;
import com.meltatra.portalserver.util.SystemProperties;
import java.util.StringTokenizer;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * A session's id: the encoded "random@protocol@host@port@domain" that
 * SessionService builds. A request without one gives the id "@".
 */
public class SessionID {

    private String id;

    public SessionID(String id) {
        this.id = (id == null) ? "@" : id;
    }

    /** Reads the id from the request's session cookie, else from its URL. */
    public SessionID(HttpServletRequest req) {
        String cookieName = SystemProperties.get("ips.cookie.name", "iPlanetPortalServer");
        Cookie[] cookies = req.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (cookies[i].getName().equals(cookieName)) {
                id = cookies[i].getValue();
            }
        }
        if (id == null) {
            String query = req.getQueryString();
            id = SessionEncodeURL.getSidFromURL(req.getRequestURI()
                + (query != null ? "?" + query : ""));
        }
        if (id == null) {
            id = "@";
        }
    }

    private String part(int n) {
        String decoded = Password.decode(id);
        if (decoded == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(decoded, "@");
        for (int i = 0; i < n && st.hasMoreTokens(); i++) {
            st.nextToken();
        }
        return st.hasMoreTokens() ? st.nextToken() : null;
    }

    /** The host of the server that made the session. */
    public String getSessionServer() {
        return part(2);
    }

    /** The domain the session was made for. */
    public String getSessionDomain() {
        return part(4);
    }

    public String toString() {
        return id;
    }

    public boolean equals(Object o) {
        return (o instanceof SessionID) && id.equals(((SessionID) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }
}
