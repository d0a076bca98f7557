/*
 * Parses underscore-separated locale strings into java.util.Locale and loads resource bundles for
 * them, taking the locale from an argument, from a session's user profile or from the platform
 * setting.
 */
package com.meltatra.portalserver.util;

import com.meltatra.portalserver.session.Session;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Resource bundles by locale string ("en_US"). Bundles are properties files on
 * the class path; the install bundle uses the platform locale ("ips.locale").
 */
public class Locale {

    public java.util.Locale getLocale(String locale) {
        if (locale == null || locale.length() == 0) {
            return java.util.Locale.getDefault();
        }
        // "en_US" gives language en, country US and an empty variant; a lone "en" leaves country
        // and variant empty.
        StringTokenizer st = new StringTokenizer(locale, "_");
        String lang = st.nextToken();
        String country = st.hasMoreTokens() ? st.nextToken() : "";
        String variant = st.hasMoreTokens() ? st.nextToken() : "";
        return new java.util.Locale(lang, country, variant);
    }

    public static ResourceBundle getResourceBundle(String bundle, String locale) {
        return ResourceBundle.getBundle(bundle, new Locale().getLocale(locale));
    }

    public static ResourceBundle getResourceBundle(Session session, String bundle) {
        String locale = null;
        try {
            // Any failure reading the profile leaves locale null, which getLocale turns into the
            // JVM default.
            locale = session.getUserProfile().getAttributeString("iwtUser-locale");
        } catch (Exception e) {
        }
        return getResourceBundle(bundle, locale);
    }

    public static ResourceBundle getInstallResourceBundle(String bundle) {
        return getResourceBundle(bundle, SystemProperties.get("ips.locale", "en_US"));
    }
}
