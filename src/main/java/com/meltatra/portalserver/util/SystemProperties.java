package com.meltatra.portalserver.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The platform settings: one properties file, named by the system property
 * "ips.config", else the platform.conf that ships on the class path.
 */
public class SystemProperties {

    private static Properties platform = new Properties();

    static {
        try {
            String file = System.getProperty("ips.config");
            InputStream in = (file != null) ? new FileInputStream(file)
                : SystemProperties.class.getResourceAsStream("/platform.conf");
            if (in != null) {
                platform.load(in);
                in.close();
            }
        } catch (Exception e) {
            System.err.println("SystemProperties: cannot read the settings: " + e);
        }
    }

    public static String get(String key) {
        return platform.getProperty(key);
    }

    public static String get(String key, String def) {
        return platform.getProperty(key, def);
    }

    /** The directory settings, as a JNDI environment. */
    public static Properties getLdap() {
        return platform;
    }

    public static Properties getPlatform() {
        return platform;
    }
}
