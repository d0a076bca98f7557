package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.util.List;
import java.util.Vector;

/**
 * A list of origins ("protocol://host[:port]") read from the gateway profile
 * attribute of the list's name (secureURL, UseWebProxyURL, DontUseWebProxyURL,
 * ForwardCookieURL), to which more can be added. An entry may hold '*'
 * wildcards ("http://*.example.com"); case and a trailing '/' don't count.
 */
public class MatchHttps {

    private Vector entries = new Vector();

    public MatchHttps(String listName) {
        List values = PropertiesProfile.getAppList(listName);
        for (int i = 0; i < values.size(); i++) {
            add((String) values.get(i));
        }
    }

    public void add(String origin) {
        if (origin != null && origin.trim().length() > 0) {
            entries.addElement(normalize(origin));
        }
    }

    /**
     * @param origin "protocol://host" or "protocol://host:port"
     */
    public boolean hasMatch(String origin) {
        if (origin == null) {
            return false;
        }
        String s = normalize(origin);
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            if (entry.equals(s)
                    || (entry.indexOf('*') != -1 && HTMLTranslator.stringMatch(s, entry))) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String origin) {
        String s = origin.trim().toLowerCase();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
