package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;

/**
 * A response to send to the browser: one from a server (HTTPResponse) or one
 * the gateway makes itself (HeaderResponse and its kinds).
 */
public interface Response {

    public String getHTTPVersion();

    public String getStatusCode();

    public String getStatusText();

    public void setStatusText(String text);

    public String getResponseHeader(String name);

    public String getContentType();

    public String getContentEncoding();

    public BufferedInputStream getContentStream();

    public byte[] getHeaderBytes();

    public void setContentLength(int length);

    public void setLocation(String location);

    public void setConnectionClose();

    public void setClientCaching();

    public void setSocket(CachedSocket socket);

    public void closeSocket();
}
