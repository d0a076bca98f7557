package com.meltatra.portalserver.pll.share;

/**
 * One notification of a NotificationSet, pushed by a service to a listener.
 */
public class Notification
{
    private String content;

    public Notification(String content)
    {
        this.content = content;
    }

    public String getContent()
    {
        return content;
    }
}
