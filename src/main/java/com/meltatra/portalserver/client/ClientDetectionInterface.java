package com.meltatra.portalserver.client;

import javax.servlet.http.HttpServletRequest;

/**
 * The interface class to be implemented by all
 * client detection plugins.
 */
public interface ClientDetectionInterface {
    /**
     * Resolves the client type based on the information
     * from the HTTP request
     * @param req an instance of <code>HttpServletRequest</code>
     * @return  the client type
     * @exception   ClientDetectionException   thrown when client
     * detection fails.
      */
    String getClientType(HttpServletRequest req)
	throws ClientDetectionException;

}
