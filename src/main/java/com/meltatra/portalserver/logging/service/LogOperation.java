/*
 * Common contract: each log request object runs and returns a Response.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.pll.share.Response;

public interface LogOperation  {

    public Response execute();

}
