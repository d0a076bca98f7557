package com.meltatra.portalserver.session.share;

import com.meltatra.portalserver.util.SystemProperties;

/**
 * Session ids carried in URLs, for clients without cookies: the query
 * parameter named by the setting ips.cookie.name.
 */
public class SessionEncodeURL {

    private static String name() {
        return SystemProperties.get("ips.cookie.name", "iPlanetPortalServer");
    }

    public static String encodeURL(String url, String sid) {
        int hash = url.indexOf('#');
        String ref = (hash >= 0) ? url.substring(hash) : "";
        String base = (hash >= 0) ? url.substring(0, hash) : url;
        return base + (base.indexOf('?') >= 0 ? "&" : "?") + name() + "=" + sid + ref;
    }

    /** The session id in a URL, or null. */
    public static String getSidFromURL(String url) {
        if (url == null) {
            return null;
        }
        String key = name() + "=";
        int i = url.indexOf("?" + key);
        if (i < 0) {
            i = url.indexOf("&" + key);
        }
        if (i < 0) {
            return null;
        }
        int start = i + 1 + key.length();
        int end = start;
        while (end < url.length() && "&#; ".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end);
    }
}
