/*
 * Declares what the gateway needs to know about a browser request: its parsed target (protocol,
 * host, port, object), headers, body stream, session id and web proxy. Session uses the protocol
 * to pick the retriever and the session id to check login, and JSSProxyRunnable uses the proxy and
 * target to open a CONNECT tunnel.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;

/**
 * A request from the browser as the gateway's retrievers, translaters and
 * sessions use it (HTTPRequest implements it).
 */
public interface Request {

    public String getMethod();

    public String getHTTPVersion();

    public String getURI();

    public String getURL();

    public String getProtocol();

    public void setProtocol(String protocol);

    /**
     * Session treats a null host as a request for the gateway itself and redirects it to a live
     * portal server.
     */
    public String getHost();

    public void setHost(String host);

    /**
     * The port is a string and may be null; Session.isLoginPage then leaves ":port" out of the
     * origin it builds.
     */
    public String getPort();

    public void setPort(String port);

    public String getObject();

    public void setObject(String object);

    public String getGatewayHost();

    public String getGatewayScheme();

    /**
     * Session treats null or empty as no session, which in the gateway sends the request to the
     * login page.
     */
    public String getSessionID();

    public String getRequestHeader(String name);

    public void setRequestHeader(String name, String header);

    public byte[] getRequestHeaderBytes();

    public BufferedInputStream getContentStream();

    public void addSize(int size);

    public int getSize();

    public boolean getUseProxy();

    public String getProxyHost();

    public int getProxyPort();

    public boolean getArchiveTranslate();

    public void setArchiveTranslate(boolean value);

    public String getBaseHref();

    public String getBaseObj();

    public String getBaseUrlWithoutObj();

    public void setBase(String href, HTMLTranslator translator);
}
