/*
 * Lists every key of a locale's resource bundle as "key=value" lines, logging a missing bundle to
 * a debug log that is made on first use and shared by all instances.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A NetFile bundle as "key=value" lines, the form the servlets and the
 * applet read.
 */
public class NetFileResource {

    private static Debug debug = null;

    public String getAppletResources(String bundle, String locale) {
        // Made on the first call and kept in the static field for all later calls.
        if (debug == null) {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }
        StringBuffer sb = new StringBuffer(4096);
        try {
            ResourceBundle rb = Locale.getResourceBundle(bundle, locale);
            // Lines follow the order getKeys yields; they are not sorted.
            for (Enumeration e = rb.getKeys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                sb.append(key).append('=').append(rb.getString(key)).append('\n');
            }
        } catch (MissingResourceException mre) {
            debug.error("NetFile bundle not found: " + bundle, mre);
        }
        // If the bundle is not found, this is "", since nothing was appended before the lookup
        // failed.
        return sb.toString();
    }
}
