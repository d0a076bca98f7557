package com.meltatra.portalserver.pll.server;

import com.meltatra.portalserver.pll.share.ResponseSet;

import java.util.Vector;

/**
 * A PLL service: the PLL servlet hands it the Requests of one RequestSet.
 */
public interface RequestHandler
{
    /**
     * @param requests the Requests of one RequestSet, in order
     * @return one Response per Request, in the same order
     */
    public ResponseSet process(Vector requests);
}
