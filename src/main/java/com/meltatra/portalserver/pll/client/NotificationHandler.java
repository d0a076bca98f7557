package com.meltatra.portalserver.pll.client;

import java.util.Vector;

/**
 * Takes the notifications that a service pushed to this JVM; registered per service with
 * PLLClient.addNotificationHandler.
 */
public interface NotificationHandler
{
    /** @param notifications the Notifications of one NotificationSet, in order */
    public void process(Vector notifications);
}
