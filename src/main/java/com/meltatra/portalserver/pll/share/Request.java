package com.meltatra.portalserver.pll.share;

/**
 * One request of a RequestSet: its content (the service's own XML) and the session ID it runs
 * under, which may be null.
 */
public class Request
{
    private String sessionID = null;
    private String content;

    public Request(String content)
    {
        this.content = content;
    }

    public void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    public String getSessionID()
    {
        return sessionID;
    }

    public String getContent()
    {
        return content;
    }
}
