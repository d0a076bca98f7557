package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * Fetches a request from the server it names (HTTPRetriever for http,
 * HTTPSRetriever and SSLHTTPSRetriever for https).
 */
public interface Retriever {

    /**
     * @param request the request, its host, port and object set
     * @param sessionID the user's session id
     * @param logId the id of the connection in the gateway's log
     * @return the server's response, its content stream positioned after the
     *         header; null if the server could not be reached
     */
    public Response getResponse(Request request, String sessionID, Integer logId);
}
