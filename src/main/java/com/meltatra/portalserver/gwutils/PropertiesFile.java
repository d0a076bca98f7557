/*
 * A Properties table filled in its constructor from a URL string. If the URL cannot be opened or
 * read, a message is printed and construction still completes, so later lookups fall back to their
 * defaults. getInt goes through getString, so int values get the same control-character stripping
 * and the same default handling.
 */
package com.meltatra.portalserver.gwutils;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class PropertiesFile extends Properties {

    private String configURL;

    public PropertiesFile(String propertyName) {
        try {
            URL u = new URL(propertyName);
            InputStream in = u.openStream();
            try {
                load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.out.println("Property file " + propertyName + " not found!");
        }
    }

    public int getInt(String propertyName, int defaultValue) {
        int retVal;

        try {
            // The default is turned into a string so getString can return it, then it is parsed
            // back.
            String tempVal = getString(propertyName, Integer.toString(
                    defaultValue));
            // Stripping happens before parsing, so "1\t2" parses as 12, but " 12" fails on the
            // space and gives the default.
            retVal = Integer.parseInt(tempVal);
        } catch (Exception ex) {
            retVal = defaultValue;
        }
        return retVal;
    }

    public String getString(String propertyName, String defaultValue) {
        String retVal = null;
        StringBuffer sb = new StringBuffer();

        try {
            // A non-String value stored under this key throws on the cast, and the catch returns
            // the default.
            retVal = (String) get(propertyName);

            if (retVal == null) {
                GWDebug.debug.message("Couldn't find '" + propertyName +
                        "' returning default: " + defaultValue);
                retVal = defaultValue;
            } else {
                sb.setLength(0);

                // drop control characters from the value
                for (int i = 0;i < retVal.length();i++) {
                    char ch = retVal.charAt(i);

                    // Removes chars such as tab, CR and LF from anywhere in the value, not only at
                    // its ends.
                    if (!Character.isISOControl(ch)) {
                        sb.append(ch);
                    }
                }
                retVal = sb.toString();
            }
        } catch (Exception ex) {
            retVal = defaultValue;
            GWDebug.debug.message("Couldn't find '" + propertyName +
                    "' returning default: " + defaultValue, ex);
        }

        return retVal;
    }
}
