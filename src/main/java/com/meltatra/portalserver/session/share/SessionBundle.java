package com.meltatra.portalserver.session.share;

import com.meltatra.portalserver.util.Locale;

/**
 * The session service's messages (bundle iwtSession).
 */
public class SessionBundle {

    public static String getString(String key) {
        return Locale.getInstallResourceBundle("iwtSession").getString(key);
    }
}
