package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.SessionID;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * One browser connection to the reverse proxy. Each processNextRequest reads
 * a request (getRequest, by the protocol's subclass) and answers it:
 * a request without a server ("/", "/login/...") is sent on to the portal
 * server through the gateway; in the gateway, a request without a valid
 * portal session is sent to the portal's login page (the login pages
 * themselves pass); the server's response is fetched by the retriever of its
 * protocol, its Location and (for the types TranslationFactory knows) its
 * content rewritten to go through the gateway, its Content-Length fixed,
 * and it is sent to the browser and written to the access log. A server
 * that cannot be reached gives the error page.
 */
public abstract class Session {

    protected Socket _theSocket;
    protected Integer _logId;
    protected boolean _moreElements = true;
    protected String _clientIP;

    /** bytes of request headers read, over all sessions */
    public static long _numBytesRead = 0;

    private static Retriever httpRetriever = null;
    private static Retriever httpsRetriever = null;

    private static final String gwProtocol =
            PropertiesProfile.getAppString("EProxyProtocol", "https");
    private static final String gwPort = PropertiesProfile.getAppString("EProxyPort", "443");
    /** the portal's login servlet, where a request without a session is sent */
    private static final String LOGIN_PATH = "/login";

    public Session(Socket socket, Integer logId) {
        this(socket, logId, null);
    }

    public Session(Socket socket, Integer logId, String clientIP) {
        _theSocket = socket;
        _logId = logId;
        _clientIP = clientIP;
    }

    /**
     * Reads the next request from the connection.
     * @return the request, or null at the end of the connection
     */
    public abstract Request getRequest();

    public boolean isStillActive() {
        return _moreElements && _theSocket != null;
    }

    public void processNextRequest() {
        AccessLog accessLog = new AccessLog(_theSocket);
        Request request = getRequest();
        if (request == null) {
            _moreElements = false;
            return;
        }
        Response response = null;
        com.meltatra.portalserver.session.Session userSession = null;
        try {
            if (request.getHost() == null) {
                String server = ServersList.getServeraLive();
                response = (server == null)
                        ? (Response) new ErrorResponse(escape(request.getURI()), null)
                        : redirect(gatewayPrefix(request) + server + request.getURI());
            } else if (PropertiesProfile.isGateway()
                    && (userSession = validSession(request)) == null
                    && !isLoginPage(request)) {
                String server = ServersList.getServeraLive();
                response = (server == null)
                        ? (Response) new ErrorResponse(escape(request.getURI()), null)
                        : redirect(gatewayPrefix(request) + server + LOGIN_PATH);
            } else {
                response = retrieve(request, userSession);
            }
            send(request, response, accessLog);
        } catch (Exception e) {
            GWDebug.debug.message("Session: cannot answer " + request.getURL(), e);
            _moreElements = false;
        } finally {
            if (response != null) {
                response.closeSocket();
            }
        }
    }

    public void close() {
        _moreElements = false;
        if (_theSocket != null) {
            try {
                _theSocket.close();
            } catch (IOException e) {
            } finally {
                _theSocket = null;
            }
        }
    }

    /** The user's session, if the request carries a valid one; else null. */
    private static com.meltatra.portalserver.session.Session validSession(Request request) {
        String sid = request.getSessionID();
        if (sid == null || sid.length() == 0) {
            return null;
        }
        try {
            com.meltatra.portalserver.session.Session s =
                    com.meltatra.portalserver.session.Session.getSession(new SessionID(sid));
            return (s.getState(false) == 1) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A page of the portal's login, which goes through without a session. */
    private static boolean isLoginPage(Request request) {
        String port = request.getPort();
        String server = request.getProtocol() + "://" + request.getHost()
                + (port == null ? "" : ":" + port);
        return ServersList.contains(server) && request.getObject().startsWith(LOGIN_PATH);
    }

    /** Fetches the request from its server; the error page if it cannot. */
    private Response retrieve(Request request,
            com.meltatra.portalserver.session.Session userSession) {
        Response response = retriever(request.getProtocol()).getResponse(request,
                request.getSessionID(), _logId);
        if (response == null) {
            GWDebug.debug.warning("Session: no response from " + request.getURL());
            return new ErrorResponse(escape(request.getURL()), userSession);
        }
        return response;
    }

    private static synchronized Retriever retriever(String protocol) {
        if ("https".equalsIgnoreCase(protocol)) {
            if (httpsRetriever == null) {
                httpsRetriever = new HTTPSRetriever();
            }
            return httpsRetriever;
        }
        if (httpRetriever == null) {
            httpRetriever = new HTTPRetriever();
        }
        return httpRetriever;
    }

    /**
     * Rewrites the response's Location and content, fixes its length, logs it
     * and writes it to the browser.
     */
    private void send(Request request, Response response, AccessLog accessLog)
            throws IOException {
        boolean gateway = PropertiesProfile.isGateway();
        HTMLTranslator urlTranslator =
                (HTMLTranslator) TranslationFactory.getTranslater("text/html");
        String location = response.getResponseHeader("Location");
        if (gateway && location != null && urlTranslator != null
                && location.indexOf(':') != -1) {
            String url = location.substring(location.indexOf(':') + 1).trim();
            response.setLocation(urlTranslator.translateURL(url, request, true, false));
        }

        InputStream body = response.getContentStream();
        byte[] content = null;
        Translater translater = gateway
                ? TranslationFactory.getTranslater(response.getContentType()) : null;
        if (hasBody(request, response) && translater != null) {
            try {
                content = readAll(translater.translate(response, request));
            } catch (RuntimeException e) {
                content = null;
            }
            if (content == null) {
                throw new IOException("cannot translate " + request.getURL());
            }
            response.setContentLength(content.length);
            body = new ByteArrayInputStream(content);
        }
        int length = -1;
        String cl = response.getResponseHeader("Content-Length");
        if (content != null) {
            length = content.length;
        } else if (response instanceof HeaderResponse) {
            length = ((HeaderResponse) response).getContentLength();
        } else if (cl != null) {
            try {
                length = Integer.parseInt(cl.substring(cl.indexOf(':') + 1).trim());
            } catch (NumberFormatException e) {
                length = -1;
            }
        }
        if (!hasBody(request, response)) {
            body = null;
        } else if (length < 0) {
            // the end of the content is the end of the connection
            _moreElements = false;
        }
        if (!_moreElements) {
            response.setConnectionClose();
        }
        response.setClientCaching();

        // logged before the browser has it: the end of the relay takes the client's address
        accessLog.logEntry((HTTPRequest) request, response);
        OutputStream out = _theSocket.getOutputStream();
        out.write(response.getHeaderBytes());
        if (body != null) {
            byte[] buf = new byte[8192];
            int sent = 0;
            int n;
            while ((length < 0 || sent < length)
                    && (n = body.read(buf, 0, length < 0 ? buf.length
                            : Math.min(buf.length, length - sent))) > 0) {
                out.write(buf, 0, n);
                sent += n;
            }
        }
        out.flush();
    }

    /** What a page's bytes are when translated. */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static boolean hasBody(Request request, Response response) {
        String code = response.getStatusCode();
        return !"HEAD".equalsIgnoreCase(request.getMethod()) && code != null
                && !code.startsWith("1") && !code.equals("204") && !code.equals("304");
    }

    /** The text for the error page's HTML. */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** "https://gateway[:port]/", as the browser reaches the gateway. */
    private static String gatewayPrefix(Request request) {
        boolean defaultPort = (gwProtocol.equals("https") && gwPort.equals("443"))
                || (gwProtocol.equals("http") && gwPort.equals("80"));
        return gwProtocol + "://" + request.getGatewayHost()
                + (defaultPort ? "" : ":" + gwPort) + "/";
    }

    /** A response that sends the browser to url. */
    private static Response redirect(String url) {
        HTTPResponse r = new HTTPResponse();
        r.addHeaderLine("HTTP/1.0 302 Moved Temporarily\r\n");
        r.addHeaderLine("Location: " + url + "\r\n");
        r.addHeaderLine("Content-Length: 0\r\n");
        r.addHeaderLine("\r\n");
        r.setContentStream(new BufferedInputStream(new ByteArrayInputStream(new byte[0])));
        return r;
    }
}
