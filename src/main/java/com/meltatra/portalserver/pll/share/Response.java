package com.meltatra.portalserver.pll.share;

/**
 * One response of a ResponseSet: the service's answer to the request at the same place.
 */
public class Response
{
    private String content;

    public Response(String content)
    {
        this.content = content;
    }

    public String getContent()
    {
        return content;
    }
}
