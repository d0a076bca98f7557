package com.meltatra.portalserver.debug.service;

import com.meltatra.portalserver.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The debug state of this server's components, for the debug servlet: the debug logs (one per
 * component name, util.Debug) and their levels, one "name=level" line each. The query picks and
 * changes them: none lists every debug log, "name" gives one, "name=level" sets its level (off,
 * error, warning or message) first; several go joined with "&". A name without a debug log or an
 * unknown level is refused as a malformed query.
 */
public class DebugDataSet {

    private String message;

    public DebugDataSet(String uri, String query) throws MalformedURLException {
        Vector names = new Vector(Collections.list(Debug.names()));
        Collections.sort(names);
        if (query == null || query.length() == 0) {
            message = lines(names);
            return;
        }
        Vector asked = new Vector();
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String param = st.nextToken();
            int eq = param.indexOf('=');
            String name = decode(eq == -1 ? param : param.substring(0, eq));
            if (!names.contains(name)) {
                throw new MalformedURLException(uri + "?" + query + ": no debug log " + name);
            }
            if (eq != -1) {
                String level = decode(param.substring(eq + 1)).toLowerCase();
                if (!(level.equals("off") || level.equals("error") || level.equals("warning")
                        || level.equals("message"))) {
                    throw new MalformedURLException(uri + "?" + query + ": no debug level " + level);
                }
                Debug.getInstance(name).setDebug(level);
            }
            asked.addElement(name);
        }
        message = lines(asked);
    }

    public String getMessage() {
        return message;
    }

    private static String lines(Vector names) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            sb.append(name).append('=').append(Debug.getInstance(name).getLevel()).append('\n');
        }
        return sb.toString();
    }

    private static String decode(String s) throws MalformedURLException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MalformedURLException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new MalformedURLException(s + ": " + e.getMessage());
        }
    }
}
