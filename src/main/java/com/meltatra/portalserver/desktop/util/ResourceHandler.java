/*
 * Looks up localized strings keyed as provider-attr in a resource bundle loaded once at
 * construction, falling back to a caller-supplied default. A bundle that fails to load is recorded
 * as null, so every later lookup simply returns the default.
 */
package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceHandler {

    private ResourceBundle bundle = null;
    private String component = null;

    private static Debug debug = Debug.getInstance("iwtDesktop");

    public ResourceHandler(String component) {
        try {
            bundle = Locale.getInstallResourceBundle(component);
        } catch (MissingResourceException mre) {
            debug.error("ResourceHandler.getResource(): missing resource component=" + component);
            debug.error("ResourceHandler.getResource()", mre);
            bundle = null;    	
        }
    }

    /**
     * Loads the bundle for the given locale name; a missing bundle is logged only as a warning,
     * unlike the one-argument constructor, which logs an error.
     */
    public ResourceHandler(String component, String local) {
        try {
            bundle = Locale.getResourceBundle(local, component);
        } catch (MissingResourceException mre) {
            if (debug.warningEnabled()) {
                debug.warning("ResourceHandler.getResource(): missing resource component=" + component);
                debug.warning("ResourceHandler.getResource()", mre);
            }
            bundle = null;    	
        }
    }

    public String getResource(String provider, String attr, String deflt) {
        if (bundle == null) return deflt;

        // For example, provider "mail" and attr "title" look up the key "mail-title".
        String propertyName = provider + "-" + attr;
        try {
            return bundle.getString(propertyName);
        } catch (MissingResourceException mre) {
            debug.error("ResourceHandler.getResource(): missing resource attr=" + propertyName);
            debug.error("ResourceHandler.getResource()");
        }
        return deflt;
    }

}
