package com.meltatra.portalserver.pll.server;

import com.meltatra.portalserver.pll.client.PLLClient;
import com.meltatra.portalserver.pll.share.NotificationSet;

import java.io.IOException;
import java.net.URL;

/**
 * Server end of PLL notifications: pushes a NotificationSet to a listener's URL.
 */
public class PLLServer
{
    /**
     * @throws IOException when the listener can't be reached or answers an HTTP error
     */
    public static void send(URL url, NotificationSet set) throws IOException
    {
        PLLClient.post(url, set.toXMLString());
    }
}
