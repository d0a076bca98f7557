package com.meltatra.portalserver.providers;

import com.meltatra.portalserver.session.Session;

import java.net.URL;

/**
 * A URL of the desktop: "/DesktopServlet[?query]", encoded for the session, or a URL given as is.
 */
public class DesktopURL {

    private String url = null;

    public DesktopURL(Session session) {
        this(session, null);
    }

    public DesktopURL(Session session, String query) {
        StringBuffer buf = new StringBuffer("/DesktopServlet");
        if (query != null && query.length() != 0) {
            buf.append('?').append(query);
        }
        url = session.encodeURL(buf.toString());
    }

    public DesktopURL(URL url) {
        this.url = url.toString();
    }

    public String toString() {
        return url;
    }
}
