package com.meltatra.portalserver.naming;

import com.meltatra.portalserver.util.SystemProperties;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where the platform services are: every service answers PLL requests at the naming setting
 * "ips.naming.url" followed by "/" and the service name.
 */
public class WebtopNaming {

    /**
     * Returns the PLL URL of a service. Protocol, host and port are hints that the callers pass
     * from their own settings; all services are named by the one naming setting.
     */
    public static String getServiceURL(String service, String protocol, String host, String port) {
        return SystemProperties.get("ips.naming.url") + "/" + service;
    }

    /**
     * Where this JVM receives notifications: the system property "ips.notification.url" if set,
     * else the setting of that name. A value that is no URL is a fault of the settings.
     */
    public static URL getNotificationURL() {
        String url = System.getProperty("ips.notification.url");
        if (url == null) {
            url = SystemProperties.get("ips.notification.url");
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("ips.notification.url is no URL: " + url);
        }
    }
}
