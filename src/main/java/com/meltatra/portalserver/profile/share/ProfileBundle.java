package com.meltatra.portalserver.profile.share;

import com.meltatra.portalserver.util.Locale;

import java.util.ResourceBundle;

/**
 * This Class provides methods so that one can retrive 
 * the locale specific message from the resource bundle.
 */
public class ProfileBundle {

    // The resource bundle.
    private static ResourceBundle profileBundle = null;

    /**
     * Return the locale specific message for the specified key
     * @param key Message with this key will be retrived
     * @return Locale specific message
     */
    public static String getString (String key) {
        // The bundle is loaded on the first call and reused afterwards.
        if (profileBundle == null) {
            profileBundle = com.meltatra.portalserver.util.
                            Locale.getInstallResourceBundle("iwtProfile");
        }        
        // ResourceBundle throws MissingResourceException for a key the bundle does not contain.
        return profileBundle.getString(key);
    }
}
