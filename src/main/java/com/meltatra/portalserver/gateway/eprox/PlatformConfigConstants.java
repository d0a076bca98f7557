package com.meltatra.portalserver.gateway.eprox;

/**
 * Constants interface for Platform Configuration Service.
 *
 */
public interface PlatformConfigConstants {
    /**
     * Profile Server Host Qualifier.
     */
    public static final String PREFHOST = "preferences.host";
    
    /**
     * Profile Server Port Qualifier.
     */
    public static final String PREFPORT = "preferences.port";
    
    /**
     * Profile Server URL Qualifier.
     */
    public static final String PREFURL = "preferences.url";
}
