package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * DebugResponse implements an  HTTP response for a debug request.
 *
 */
public class DebugResponse extends HeaderResponse {
    
    
    static final private String STATUS_CODE = "200";
    static final private String STATUS_TEXT = "OK";
    /**
     * Constructor
     *
     * @param httpVersion Version of the HTTP protocol
     *
     */
    public DebugResponse(String httpVersion) {
        super(httpVersion, STATUS_CODE, STATUS_TEXT);
    }
    
    public String getContentEncoding() {
        return "plain";
    }
}
