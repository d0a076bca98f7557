/*
 * Holds configuration key names, delimiters and the resource name that ReverseProxy picks up by
 * implementing this interface.
 */
package com.meltatra.portalserver.gateway.server;

/**
 * Configuration File Constants
 */
public interface ReverseProxyConfigConstants {
    /**
     * Fields of an interface are implicitly public, static and final, so each value here is a
     * compile-time constant.
     */
    static final String CONNECTIONMANAGER = "ConnectionManager";
    static final String CONNECTIONPOOL = "ConnectionPool";
    static final String CONNECTIONMANAGERDELIMITER = ",";
    static final String RESOURCENAME = "iwtGateway";
    static final String RESOURCEFILENOTFOUND = "iwtGateway.properties not found.";
    static final String CLASSNAMEDELIMITER = ":";
    static final String MINHANDLERS = "MinimumHandlers";
    static final String MAXHANDLERS = "MaximumHandlers";
    static final String ALLOCUNITS = "AllocationUnits";
    
}
