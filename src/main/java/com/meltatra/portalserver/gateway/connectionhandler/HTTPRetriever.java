/*
 * Forwards an HTTP request from the gateway to a backend server or an HTTP proxy over a pooled
 * socket, and returns a response whose body stream is limited to the server's content length.
 * getResponse and getResponse2 share one flow. They take a cached socket, write the request with
 * sendRequest or sendRequest2, and parse the header with getResponseHeader. If sending or header
 * reading throws, they retry once on a fresh socket, and with basic authentication enabled they
 * may resend once after a 401. When cookie management is on, modifyCookieHeader packs each backend
 * Set-Cookie's name, value, domain and path into one gateway-scoped cookie, and
 * restoreCookieHeader unpacks those on outgoing requests, forwarding only cookies whose domain and
 * path match the request.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * The HTTPRetriever class allows retrieval of HTTP resources using GET or POST.
 */
public class HTTPRetriever implements Retriever {

    /**
     * Header name compared case-insensitively against the start of each response header line in
     * getResponseHeader.
     */
    private static final String SET_COOKIE = "Set-Cookie";

    private static final byte crlf[] = { 13, 10 };

    /**
     * String form of crlf, appended to terminate the rewritten Set-Cookie and Cookie header lines.
     */
    private static final String scrlf = new String(crlf);

    /**
     * Dotted address of this host, computed once at class load. Requests whose host string equals
     * it skip cookie rewriting in both directions. It stays null if the lookup fails, and then no
     * host matches it.
     */
    private static String gateway_ip;

    static {
        try {
            byte[] t = InetAddress.getLocalHost().getAddress();
            // Each byte is masked with 0xFF so Java's signed bytes print as 0 to 255; a byte of
            // -64, for example, becomes 192. Only the first four address bytes are read.
            gateway_ip = new StringBuffer(Integer.toString(t[0] & 0xFF))
                    .append(".")
                    .append(Integer.toString(t[1] & 0xFF))
                    .append(".")
                    .append(Integer.toString(t[2] & 0xFF))
                    .append(".")
                    .append(Integer.toString(t[3] & 0xFF))
                    .toString();
        } catch (Exception uhex) {
            gateway_ip = null;
        }
    }

    private static final String DEFAULT_COOKIE_MANAGEMENT = "false";

    /**
     * True only when the cookieManagement application property is set and this process runs as a
     * gateway. It is read once at class load, so later property changes are not seen.
     */
    private static boolean cookie_management = PropertiesProfile.getAppBoolean("cookieManagement",
            false)
            && PropertiesProfile.isGateway();

    /**
     * Name of the portal's own cookie. modifyCookieHeader passes a Set-Cookie for this name
     * through unchanged.
     */
    private static String cookie_name = SystemProperties.get("ips.cookie.name", "iPlanetPortalServer");

    /**
     * Gated like cookie_management: the property must be set and the process must be a gateway.
     */
    private static boolean doBasicAuthentication = PropertiesProfile.getAppBoolean(
            "DoBasicAuthentication", false)
            && PropertiesProfile.isGateway();

    public static int numBytesRead = 0;

    /**
     * Chunk size for copying a request body in sendRequest. The same buffer also holds the final
     * partial chunk, which is never larger than this.
     */
    private static final int defaultBufferSize = 2048;

    /**
     * Get the response.
     * 
     * @param req
     *            the request
     * @param timeout
     *            the socket timeout
     * @return the response
     */
    public Response getResponse(Request req, String ssoToken, Integer timeout) {
        CachedSocket s = null;
        CSBufferedInputStream in = null;
        // Holds the client's own Authorization header. Null means the client sent none, which
        // later decides whether a 401 may be retried.
        String authString = null;
        int attempt = 0;

        /*
         * Check the password file for the Authorization header if basic
         * authentication is on.
         */
        if (doBasicAuthentication) {
            authString = req.getRequestHeader("Authorization");
            if (authString == null) {
                // With no client credentials, BasicAuthentication is asked for a stored credential
                // for this request and SSO token before the first send.
                BasicAuthentication.getPassword(req, ssoToken);
            }
        }

        Response rsp = null;
        try {
            // There are at most two passes. The second runs only when basic authentication is on,
            // the first response was 401, the client had sent an Authorization header, and
            // getPassword succeeds; every other outcome breaks after the first pass.
            for (attempt = 0; attempt < 2; attempt++) {
                // A new response object per pass keeps headers from a rejected 401 out of the
                // retried response.
                rsp = new HTTPResponse();
                // Closes the socket from the previous pass before a new one is fetched.
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ioex) {
                    }
                }

                if (GWDebug.debug.debugEnabled()) {
                    GWDebug.debug.message(new StringBuffer(
                            "HTTPRetriever retrieving ").append(req)
                            .toString());
                }

                // Connect to the server
                if (req.getUseProxy()) {
                    // The proxy port is used as given, while the host port is parsed from a
                    // string. A non-numeric port throws NumberFormatException, which the outer
                    // catch turns into a null result.
                    s = CachedSocketFactory.getCachedSocket(req.getProxyHost(),
                            req.getProxyPort(), "plain", timeout);
                    if (GWDebug.debug.debugEnabled()) {
                        GWDebug.debug
                                .message(new StringBuffer(
                                        "HTTPRetriever getProxyHost connecting to: ")
                                        .append(req.getProxyHost()).toString());
                    }
                } else {
                    s = CachedSocketFactory.getCachedSocket(req.getHost(),
                            Integer.parseInt(req.getPort()), "plain", timeout);
                    if (GWDebug.debug.debugEnabled()) {
                        GWDebug.debug.message(new StringBuffer(
                                "HTTPRetriever: Connecting to: ").append(
                                req.getHost()).toString());
                    }
                }
                // A null socket returns null at once, before any response or socket is attached,
                // so callers must handle a null response.
                if (s == null) { // check if there is an io error
                    // establishing socket.

                    GWDebug.debug
                            .message("HTTPRetriever: Null socket returned. Probably couldn't resolve host.");
                    return null;
                }

                // Sending request
                try {
                    GWDebug.debug
                            .message(new StringBuffer(
                                    "HTTPRetriever before sendRequest(): req == ")
                                    .append(req).toString());

                    // Marks the body stream with an unlimited read limit, so the retry path can
                    // reset it and resend the same bytes that the first send consumed.
                    if (req.getContentStream() != null)
                        req.getContentStream().mark(Integer.MAX_VALUE);

                    sendRequest(req, s);
                    in = s.getInputStream();

                    // Reading the response header
                    getResponseHeader((HTTPResponse) rsp, in, req);

                } catch (Exception ex) {
                    // The cached socket may be stale, so retry once on a
                    // new socket.
                    GWDebug.debug.message("HTTPRetriever: Caught exception ",
                            ex);

                    // get another socket
                    try {
                        // Retry path: the pooled socket may have been closed by the server, so
                        // getNewCachedSocket opens a fresh connection. A failure in this block,
                        // including a null socket, propagates to the outer catch and the call
                        // returns null.
                        s.close();
                    } catch (IOException ioex) {
                    }
                    if (req.getUseProxy()) {
                        s = CachedSocketFactory.getNewCachedSocket(req
                                .getProxyHost(), req.getProxyPort(), "plain",
                                timeout);
                        if (GWDebug.debug.debugEnabled()) {
                            GWDebug.debug.message(new StringBuffer(
                                    "HTTPRetriever: Connecting to: ").append(
                                    req.getProxyHost()).toString());
                        }
                    } else {
                        s = CachedSocketFactory.getNewCachedSocket(req
                                .getHost(), Integer.parseInt(req.getPort()),
                                "plain", timeout);
                        if (GWDebug.debug.debugEnabled()) {
                            GWDebug.debug.message(new StringBuffer(
                                    "HTTPRetriever: Connecting to: ").append(
                                    req.getHost()).toString());
                        }
                    }

                    // send the request
                    GWDebug.debug
                            .message(new StringBuffer(
                                    "HTTPRetriever: inside catch before sendRequest req.getObject() == ")
                                    .append(req.getObject()).toString());

                    // Rewinds the body to the mark set before the first send.
                    if (req.getContentStream() != null)
                        req.getContentStream().reset();

                    sendRequest(req, s);
                    in = s.getInputStream();
                    getResponseHeader((HTTPResponse) rsp, in, req);
                }

                // Without basic authentication the first pass is final, and the second pass is
                // always final.
                if (!doBasicAuthentication || attempt != 0) {
                    break;
                }
                // The status is compared as a string. Any non-401 ends the loop; when the client
                // supplied its own credentials, storePassword is called for this request and token
                // first.
                if (rsp.getStatusCode().compareTo("401") != 0) {
                    if (authString != null) {
                        BasicAuthentication.storePassword(req, ssoToken);
                    }
                    break;
                }
                // on 401, try once more if a stored password is available
                if (authString == null || !BasicAuthentication.getPassword(req, ssoToken)) {
                    break;
                }
            }

            // check the headers and figure out what the content length is.
            String header;
            // -1 marks a response with no Content-Length header and is passed to setLength below
            // as such.
            int ct_len = 0;
            if ((header = rsp.getResponseHeader("content-length")) != null) {
                // The stored header text still holds its name, so the value is taken after the
                // colon. For example, "Content-Length: 512" trims to 512.
                ct_len = Integer.parseInt(header.substring(
                        header.indexOf(':') + 1).trim());
            } else {
                ct_len = -1;
            }

            // The Keep-Alive timeout is parsed from the header. For "timeout=15, max=100" the
            // first branch takes the text up to the next comma and gets 15. For "max=100,
            // timeout=5" no comma follows "timeout=", so the second branch reads to the end and
            // gets 5.
            String keepAlive = rsp.getResponseHeader("keep-alive");
            if (keepAlive != null) {
                int timeout1 = 0;
                // The second test is needed because, when "timeout=" is absent, indexOf(',', -1)
                // searches from the start and can find an unrelated comma.
                if ((keepAlive.indexOf(',', keepAlive.indexOf("timeout=")) != -1)
                        && (keepAlive.indexOf("timeout=") != -1)) {
                    // an item follows timeout in the keepAlive list.
                    timeout1 = Integer.parseInt(keepAlive.substring(keepAlive
                            .indexOf("timeout=")
                            + "timeout=".length(), keepAlive.indexOf(',', keepAlive.indexOf("timeout="))).trim());
                } else if ((keepAlive.indexOf("timeout=")) != -1) {
                    // timeout is the last item in the list
                    timeout1 = Integer.parseInt(keepAlive.substring(keepAlive
                            .indexOf("timeout=")
                            + "timeout=".length(), keepAlive.length()).trim());
                } else {
                    GWDebug.debug.warning(new StringBuffer(
                            "HTTPRetriever: KeepAlive header malformed > ").append(
                            keepAlive).toString());
                }
                // Only a positive parsed timeout changes the socket's timeout; otherwise the
                // timeout from the connect call stays.
                if (timeout1 > 0)
                    s.setTimeout(timeout1);
            }
            if (rsp.getResponseHeader("Connection: close") != null) {
                in.setClosed();
            } else {
                in.setClosed();
            }
            // set the size of content in the response
            in.setLength(ct_len);
            ((HTTPResponse) rsp).setContentStream(in);
        } catch (Exception gex) {
            // General exception
            // not much we can do here.
            GWDebug.debug.message("HTTPRetriever failed", gex);
            // On any failure the partial response is dropped, and the socket is closed and cleared
            // so a broken connection is not attached.
            rsp = null;
            if (s != null) {
                try {
                    s.close();
                } catch (java.io.IOException ioex) {
                } finally {
                    s = null;
                }
            }
        }
        if (rsp != null) {
            // The response carries the socket whose input stream is its body, so whoever consumes
            // the body also holds the connection.
            rsp.setSocket(s);
        }
        return rsp;
    }


    /**
     * Follows the same flow as getResponse, but the body comes from the caller's byte array
     * through sendRequest2. The whole array is written on each send, so the retry needs no mark or
     * reset of a stream. The 401 retry rules, content-length parsing, Keep-Alive handling and
     * failure cleanup match getResponse.
     */
    public Response getResponse2(Request req, String ssoToken, Integer timeout, byte[] content) {
        CachedSocket s = null;
        CSBufferedInputStream in = null;
        String authString = null;
        int attempt = 0;

        /*
         * Check the password file for the Authorization header if basic
         * authentication is on.
         */
        if (doBasicAuthentication) {
            authString = req.getRequestHeader("Authorization");
            if (authString == null) {
                BasicAuthentication.getPassword(req, ssoToken);
            }
        }

        Response rsp = null;
        try {
            for (attempt = 0; attempt < 2; attempt++) {
                rsp = new HTTPResponse();
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ioex) {
                    }
                }

                if (GWDebug.debug.debugEnabled()) {
                    GWDebug.debug.message(new StringBuffer(
                            "HTTPRetriever retrieving ").append(req)
                            .toString());
                }

                // Connect to the server
                if (req.getUseProxy()) {
                    s = CachedSocketFactory.getCachedSocket(req.getProxyHost(),
                            req.getProxyPort(), "plain", timeout);
                    if (GWDebug.debug.debugEnabled()) {
                        GWDebug.debug
                                .message(new StringBuffer(
                                        "HTTPRetriever getProxyHost connecting to: ")
                                        .append(req.getProxyHost()).toString());
                    }
                } else {
                    s = CachedSocketFactory.getCachedSocket(req.getHost(),
                            Integer.parseInt(req.getPort()), "plain", timeout);
                    if (GWDebug.debug.debugEnabled()) {
                        GWDebug.debug.message(new StringBuffer(
                                "HTTPRetriever: Connecting to: ").append(
                                req.getHost()).toString());
                    }
                }
                if (s == null) { // check if there is an io error
                    // establishing socket.

                    GWDebug.debug
                            .message("HTTPRetriever: Null socket returned. Probably couldn't resolve host.");
                    return null;
                }

                // Sending request
                try {

                    // No debug message is logged here, unlike getResponse, and the caught
                    // exception below is not logged before the retry.
                    sendRequest2(req, s, content);
                    in = s.getInputStream();

                    // Reading the response header
                    getResponseHeader((HTTPResponse) rsp, in, req);

                } catch (Exception ex) {
                    // The cached socket may be stale, so retry once on a
                    // new socket.

                    // get another socket
                    try {
                        s.close();
                    } catch (IOException ioex) {
                    }
                    if (req.getUseProxy()) {
                        s = CachedSocketFactory.getNewCachedSocket(req
                                .getProxyHost(), req.getProxyPort(), "plain",
                                timeout);
                        if (GWDebug.debug.debugEnabled()) {
                            GWDebug.debug.message(new StringBuffer(
                                    "HTTPRetriever: Connecting to: ").append(
                                    req.getProxyHost()).toString());
                        }
                    } else {
                        s = CachedSocketFactory.getNewCachedSocket(req
                                .getHost(), Integer.parseInt(req.getPort()),
                                "plain", timeout);
                        if (GWDebug.debug.debugEnabled()) {
                            GWDebug.debug.message(new StringBuffer(
                                    "HTTPRetriever: Connecting to: ").append(
                                    req.getHost()).toString());
                        }
                    }

                    // Resends the identical array on the fresh socket. A second failure goes to
                    // the outer catch and the result is null.
                    sendRequest2(req, s, content);
                    in = s.getInputStream();
                    getResponseHeader((HTTPResponse) rsp, in, req);
                }

                if (!doBasicAuthentication || attempt != 0) {
                    break;
                }
                if (rsp.getStatusCode().compareTo("401") != 0) {
                    if (authString != null) {
                        BasicAuthentication.storePassword(req, ssoToken);
                    }
                    break;
                }
                // on 401, try once more if a stored password is available
                if (authString == null || !BasicAuthentication.getPassword(req, ssoToken)) {
                    break;
                }
            }

            // check the headers and figure out what the content length is.
            String header;
            int ct_len;
            if ((header = rsp.getResponseHeader("content-length")) != null) {
                ct_len = Integer.parseInt(header.substring(
                        header.indexOf(':') + 1).trim());
            } else {
                ct_len = -1;
            }


            String keepAlive = rsp.getResponseHeader("keep-alive");
            if (keepAlive != null) {
                int timeout1 = 0;
                if ((keepAlive.indexOf(',', keepAlive.indexOf("timeout=")) != -1)
                        && (keepAlive.indexOf("timeout=") != -1)) {
                    // an item follows timeout in the keepAlive list.
                    timeout1 = Integer.parseInt(keepAlive.substring(keepAlive
                            .indexOf("timeout=")
                            + "timeout=".length(), keepAlive.indexOf(',', keepAlive.indexOf("timeout="))).trim());
                } else if ((keepAlive.indexOf("timeout=")) != -1) {
                    // timeout is the last item in the list
                    timeout1 = Integer.parseInt(keepAlive.substring(keepAlive
                            .indexOf("timeout=")
                            + "timeout=".length(), keepAlive.length()).trim());
                } else {
                    GWDebug.debug.warning(new StringBuffer(
                            "HTTPRetriever: KeepAlive header malformed > ").append(
                            keepAlive).toString());
                }
                if (timeout1 > 0)
                    s.setTimeout(timeout1);
            }
            if (rsp.getResponseHeader("Connection: close") != null) {
                in.setClosed();
            } else {
                in.setClosed();
            }
            // set the size of content in the response
            in.setLength(ct_len);
            ((HTTPResponse) rsp).setContentStream(in);
        } catch (Exception gex) {
            // General exception
            // not much we can do here.
            GWDebug.debug.message("HTTPRetriever failed", gex);
            rsp = null;
            if (s != null) {
                try {
                    s.close();
                } catch (java.io.IOException ioex) {
                } finally {
                    s = null;
                }
            }
        }
        if (rsp != null) {
            rsp.setSocket(s);
        }
        return rsp;
    }

    /**
     * Gets the MIME like response header from the server.
     */
    public void getResponseHeader(HTTPResponse rsp, CSBufferedInputStream in,
            Request req) throws IOException, EOFException {

        // Set-Cookie lines are rewritten only with cookie management on and when the backend host
        // is not this gateway's own address, matching the test in sendRequest.
        boolean cm = cookie_management && !req.getHost().equals(gateway_ip);
        boolean more = true;
        StringBuffer l = new StringBuffer();
        // Caps the bytes this stream yields while the header is read. getResponse calls setLength
        // again with the body length once the header is parsed.
        in.setLength(4000); // HACK restrict bytes read to 4k.
        while (more) { // read one line at a time
            int c = in.read();
            if (c == -1) {
                // The stream ended before the header was complete. getResponse treats this
                // exception like any send failure and retries on a new socket.
                throw new EOFException();
            }
            // Each byte is cast to a char as it stands, so header bytes map one to one onto code
            // points 0 to 255.
            l.append((char) c);
            if (l.length() > 0) {
                // A line ends at its newline byte and keeps its terminator when passed to
                // addHeaderLine.
                if (l.charAt(l.length() - 1) == '\n') {
                    String line = l.toString();
                    // regionMatches with ignoreCase checks only the first ten characters, so
                    // "set-cookie: a=b" also matches.
                    if (SET_COOKIE.regionMatches(true, 0, line, 0, SET_COOKIE
                            .length())
                            && cm) {
                        // Here we rewrite the Set-Cookie header, embedding
                        // the 'domain' and 'path' values in the cookie value.
                        line = modifyCookieHeader(rsp, req, line);
                        // A null result means modifyCookieHeader found the cookie's path or domain
                        // out of scope, so the line is dropped from the response.
                        if (line != null) {
                            rsp.addHeaderLine(line);
                        }

                    } else if (line.toLowerCase().startsWith("content-length")) {
                        // Once a Content-Length line is stored, later ones are skipped, so the
                        // first value wins.
                        if (rsp.getResponseHeader("Content-Length") == null) {
                            rsp.addHeaderLine(line);
                        }
                    } else {
                        rsp.addHeaderLine(line);
                    }
                    // The loop runs until the response reports its header complete. The buffer is
                    // then cleared for the next line.
                    more = !rsp.isHeaderComplete();
                    l.setLength(0); // reset;
                }
            }
        } // End while more
    }

    /**
     * Rewrites one Set-Cookie line into a gateway-scoped cookie. Take backend host
     * app.example.com, request /docs/a.html and "Set-Cookie: sid=42; path=/docs". The result is
     * "Set-Cookie: %2Fdocsapp.example.com^^sid=42|app.example.com|/docs|" followed by the marker
     * and "; path=/". It returns null when the path or domain does not fit the request. It returns
     * the line unchanged when there is no value after the colon, no tokens, or the cookie is the
     * portal's own.
     */
    private String modifyCookieHeader(HTTPResponse rsp, Request req,
            String line) {

        if (line == null) {
            return null; // bail
        }

        // A line with no colon, or ending right after it, is passed through unchanged.
        int i = line.indexOf(':');
        if ((i == -1) || (i + 1 == line.length())) {
            return line; // bail
        }

        String cookie_value = line.substring(i + 1).trim();

        String token;
        // Tokens are split on ';'. The first token is NAME=VALUE and the rest are attributes.
        StringTokenizer st = new StringTokenizer(cookie_value, ";");
        if (!st.hasMoreTokens()) {
            return line; // bail
        }
        // this is NAME=VALUE
        token = (st.nextToken()).trim();
        // the portal server's own cookie
        if (token.startsWith(new StringBuffer(cookie_name).append("=")
                .toString())) {
            // return the cookie header unchanged
            return line;
        }

        // attributes kept for the rewritten header
        StringBuffer attributes = new StringBuffer();
        String path = null;
        String domain = null;
        String attribute;
        int eq;
        String ta;
        String sa;
        // Read on every call, unlike the static flags. When true, req.getObject() and req.getURL()
        // hold absolute URLs, so host and path are cut out of them below.
        boolean useProxy = PropertiesProfile.getAppBoolean("UseHTTPProxy",
                false);

        // Path and domain attributes are checked and consumed; any other attribute, such as
        // expires or secure, is kept verbatim for the rewritten header.
        while (st.hasMoreTokens()) {
            attribute = (st.nextToken()).trim();
            if (attribute.length() == 0) {
                continue;
            }
            eq = attribute.indexOf('=');
            // Flag attributes such as Secure have no '=' and get a null value.
            if (eq < 0) { // attribute is just the token
                ta = attribute;
                sa = null;
            } else {
                ta = attribute.substring(0, eq).trim();
                if (eq + 1 == attribute.length()) {
                    sa = null;
                } else {
                    sa = attribute.substring(eq + 1).trim();
                }
            }

            // //////////////////////////////////////////////////////////////////
            // PATH
            if (ta.equalsIgnoreCase("path")) {
                path = sa;
                if (path != null) {
                    String url = req.getObject();
                    if (useProxy) {
                        String t = req.getObject();
                        t = t
                                .substring(t.lastIndexOf("://")
                                        + "://".length());
                        url = t.substring(t.indexOf('/'));
                    }
                    if (!url.startsWith(path)) {
                        // path does not match the request, drop the cookie
                        return null;
                    }
                }
                continue;
            }

            // //////////////////////////////////////////////////////////////////
            // DOMAIN
            if (ta.equalsIgnoreCase("domain")) {
                domain = sa;
                if (domain != null) {
                    // The domain must start with a dot and be at least four characters long, so
                    // "example.com" without a leading dot is rejected.
                    if ((domain.charAt(0) != '.') || (domain.length() < 4)) {
                        // skip unacceptable or invalid cookie
                        return null;
                    }
                    // A domain ending in a dot is rejected too.
                    if (domain.charAt(domain.length() - 1) == '.') {
                        return null; // skip bad cookie
                    }
                    if (!useProxy) {
                        if (!(req.getHost().toLowerCase()).endsWith(domain
                                .toLowerCase())) {
                            // no host matches, skip this cookie
                            return null;
                        }
                    } else {
                        // take the host name from the proxied URL
                        String miniURL = req.getURL();
                        miniURL = miniURL.substring(miniURL.lastIndexOf("://")
                                + "://".length());
                        int lhslash = miniURL.indexOf('/');
                        int lhcolon = miniURL.indexOf(':');
                        String full_hn = null;
                        if ((lhcolon != -1) && (lhcolon < lhslash)) {
                            full_hn = miniURL.substring(0, miniURL
                                    .indexOf(':'));
                        } else {
                            full_hn = miniURL.substring(0, miniURL
                                    .indexOf('/'));
                        }
                        if (!(full_hn.toLowerCase()).endsWith(domain
                                .toLowerCase())) {
                            // no host matches, skip this cookie
                            return null;
                        }
                    }
                }
                continue;
            }

            // all other attributes are kept as they are
            attributes.append(new StringBuffer("; ").append(attribute)
                    .toString());
        }

        // The capacity is only a starting size; the buffer grows as needed.
        StringBuffer rc = new StringBuffer(2 * token.length());
        // Cookie is now a NEW cookie

        rc.append(SET_COOKIE).append(": ");
        // The URL-encoded path and domain (or host) become part of the new cookie's name. The same
        // NAME set by different hosts or paths therefore yields different cookies in the browser.
        if (path != null) {
            rc.append(URLEncoder.encode(path));
        }
        if (domain != null) {
            rc.append(URLEncoder.encode(domain));
        } else {
            if (!useProxy) {
                rc.append(URLEncoder.encode(req.getHost()));
            } else {
                String t = req.getURL();
                // this will get the host name
                t = t.substring(t.lastIndexOf("://") + "://".length());
                int lhslash = t.indexOf('/');
                int lhcolon = t.indexOf(':');
                String full_hn = null;
                if ((lhcolon != -1) && (lhcolon < lhslash)) {
                    full_hn = t.substring(0, t.indexOf(':'));
                } else {
                    full_hn = t.substring(0, t.indexOf('/'));
                }
                rc.append(URLEncoder.encode(full_hn));
            }
        }

        // URLEncoder encodes '^', so the encoded prefix can never contain "^^". This lets
        // restoreCookieHeader take everything after the first "^^" as the original NAME=VALUE.
        rc.append("^^"); // separator

        rc.append(token);

        // The '|' separators let restoreCookieHeader find domain and path by scanning back from
        // the end of the value.
        rc.append("|"); // separator

        // domain
        String ds = SystemProperties.get("ips.gateway.host", null);

        if (ds != null) {
            int nvc = 0; // number of dots in gateway domain
            for (int letter = 0; letter < ds.length(); ++letter) {
                if (ds.charAt(letter) == '.') {
                    ++nvc;
                }
            }

            if (nvc > 1) {
                attributes.append("; domain=");
                attributes.append(ds.substring(ds.indexOf('.')));
            }
        }

        // The domain or host is stored unencoded in the value, because restoreCookieHeader
        // compares it directly against the request host.
        if (domain != null) {
            rc.append(domain);
        } else {
            if (!useProxy) {
                rc.append(req.getHost());
            } else {
                String t = req.getURL();
                // this will get the host name
                t = t.substring(t.lastIndexOf("://") + "://".length());
                int lhslash = t.indexOf('/');
                int lhcolon = t.indexOf(':');
                String full_hn = null;
                if ((lhcolon != -1) && (lhcolon < lhslash)) {
                    full_hn = t.substring(0, t.indexOf(':'));
                } else {
                    full_hn = t.substring(0, t.indexOf('/'));
                }
                rc.append(full_hn);
            }
        }

        rc.append("|"); // separator

        // The browser sends the cookie for every gateway path, and restoreCookieHeader checks the
        // real path scope from the value instead.
        attributes.append("; path=/");
        if ((path != null)) {

            rc.append(path);

        } else {

            // With no path attribute, the scope is the directory of the request. "/a/b/c.html"
            // gives "/a/b", and "/index.html", whose last slash is at 0, gives "/".
            String url = req.getObject();

            if (useProxy) {
                String t = req.getObject();
                t = t.substring(t.lastIndexOf("://") + "://".length());
                url = t.substring(t.indexOf('/'));
            }

            if (url == null) {
                rc.append("/");
            } else {
                int o = url.lastIndexOf('/');
                if (o < 1) {
                    rc.append("/");
                } else {
                    // directory of the requested object
                    rc.append(url.substring(0, o));
                }
            }
        }

        // Suffix that restoreCookieHeader looks for to recognise cookies built here.
        rc.append("|iplanet");

        // end the whole thing
        rc.append(attributes).append(scrlf);

        GWDebug.debug.message(new StringBuffer("returning cookie:").append(
                rc.toString()).toString());

        return rc.toString();
    }

    /**
     * Restores the original cookies from the ones encoded by the gateway.
     * 
     * @param req
     *            the request whose Cookie header is modified
     */
    private void restoreCookieHeader(Request req) {
        // The returned header text includes its name, so the value starts after the first colon.
        String line = req.getRequestHeader("Cookie");
        if (line == null) {
            return; // bail
        }

        int i = line.indexOf(':');
        if ((i == -1) || (i + 1 == line.length())) {
            return; // bail
        }

        String cookie_value = line.substring(i + 1).trim();

        StringBuffer rc_line = null;

        // Each ';' token is one cookie. Tokens without the marker suffix are copied unchanged.
        StringTokenizer st = new StringTokenizer(cookie_value, ";");
        String token;
        rc_line = new StringBuffer("Cookie:");
        boolean useProxy = PropertiesProfile.getAppBoolean("UseHTTPProxy",
                false);
        while (st.hasMoreTokens()) {
            token = (st.nextToken()).trim();

            if (token.endsWith("|iplanet")) {
                // encoded as ...^^NAME=VALUE|domain|path|iplanet
                token = token.substring(token.indexOf("^^") + 2);

                // ectdt is the '|' before the marker, sectdt the one before the path, and
                // sectsectdt the one before the domain. In the example above sectsectdt is 6, so
                // the restored value is "sid=42". Whenever a separator is missing, the token is
                // kept as it is.
                int ectdt = token.lastIndexOf('|');
                if (ectdt < 2) {
                    // domain and/or path missing or invalid
                    rc_line.append(" ").append(token).append(";");
                    continue;
                }

                int sectdt = token.lastIndexOf('|', ectdt - 1);
                if (sectdt < 1) {
                    rc_line.append(" ").append(token).append(";");
                    continue;
                }

                int sectsectdt = token.lastIndexOf('|', sectdt - 1);
                if (sectsectdt < 0) {
                    rc_line.append(" ").append(token).append(";");
                    continue;
                }

                // The scope check runs only when both domain and path are non-empty; adjacent
                // separators mean an empty field.
                if (!((sectsectdt + 1 == sectdt) || (sectdt + 1 == ectdt))) {
                    String domain = token.substring(sectsectdt + 1, sectdt);
                    String path = token.substring(sectdt + 1, ectdt);
                    String match_url = req.getObject();
                    if (useProxy) {
                        String t = req.getObject();
                        t = t.substring(t.lastIndexOf("://")
                                + "://".length());
                        match_url = t.substring(t.indexOf('/'));
                    }

                    // Domain matching uses a case-insensitive suffix test on the request host.
                    // With a proxy, the host taken from the absolute URL replaces it.
                    boolean doCookie = (req.getHost().toLowerCase())
                            .endsWith(domain.toLowerCase());
                    if (useProxy) {
                        String miniURL = req.getURL();
                        miniURL = miniURL.substring(miniURL.lastIndexOf("://")
                                + "://".length());
                        int lhslash = miniURL.indexOf('/');
                        int lhcolon = miniURL.indexOf(':');
                        String full_hn = null;
                        if ((lhcolon != -1) && (lhcolon < lhslash)) {
                            full_hn = miniURL.substring(0, miniURL
                                    .indexOf(':'));
                        } else {
                            full_hn = miniURL.substring(0, miniURL
                                    .indexOf('/'));
                        }

                        doCookie = (full_hn.toLowerCase()).endsWith(domain
                                .toLowerCase());

                    }
                    // Only cookies whose domain and path both fit the request are forwarded, and
                    // then only as their original NAME=VALUE.
                    if (doCookie && match_url.startsWith(path)) {
                        String value = token.substring(0, sectsectdt);
                        rc_line.append(" ").append(value).append(";");
                    }
                    // else the cookie is out of scope and is dropped
                    continue;
                } else {
                    // empty domain or path: keep the cookie as it is
                    rc_line.append(" ").append(token).append(";");
                    continue;
                }
            }

            rc_line.append(new StringBuffer(" ").append(token).append(";")
                    .toString());

        }

        int rclength = rc_line.length();
        // Removes the last ';'. If no cookie survives, the header is just "Cookie:" with its
        // terminator.
        if (rc_line.charAt(rclength - 1) == ';') {
            rc_line.setLength(rclength - 1);
        }

        req.setRequestHeader("Cookie", new StringBuffer(rc_line.toString())
                .append(scrlf).toString());
    }

    /**
     * Send the request.
     */
    public void sendRequest(Request req, CachedSocket s) throws IOException,
            EOFException

    {

        // Restore the Cookie to the actual value
        // (as opposed to the one encoded by the gateway ).
        if (cookie_management && !req.getHost().equals(gateway_ip)) {
            // Cookies are restored before the header bytes are written, so the backend sees its
            // own cookie names and values, never the gateway encoding.
            restoreCookieHeader(req);
        }

        // Write the MIME header to the server
        OutputStream out = s.getOutputStream();
        // Header bytes are written and flushed before any body.
        out.write(req.getRequestHeaderBytes());
        out.flush();

        String cl_string;
        int size = 0;
        // A body is sent only when the request has a Content-length header, and exactly that many
        // bytes are copied from the content stream.
        if ((cl_string = req.getRequestHeader("Content-length")) != null) {
            // this is the content length of what the web server expects from us
            int l = Integer
                    .parseInt(cl_string.substring(cl_string.indexOf(':') + 1)
                            .trim());
            int c = 0, t = 0;
            byte b[] = new byte[defaultBufferSize];

            BufferedInputStream is = req.getContentStream();

            // Copies chunks while more than one buffer's worth remains. For l = 5000 with full
            // reads, two 2048-byte reads bring t to 4096. The loop below then reads the last 904
            // bytes.
            while (t + defaultBufferSize < l) {
                // read as much as we can
                c = is.read(b, 0, defaultBufferSize);
                // The stream ended before l bytes were sent. getResponse treats this like a failed
                // send and retries.
                if ((c == -1) && (t < l)) {
                    throw new EOFException();
                }
                // A zero-byte read stops copying early, so fewer than l bytes may be sent.
                if (c == 0) {
                    break;
                }
                t = t + c;
                out.write(b, 0, c);
            }
            // the rest cannot be taken at once,
            // we have to correctly calculate the offset
            int off = 0;
            while (t < l) {
                // On exit from the first loop at most one buffer's worth remains, so reading at
                // offset off for l - t bytes stays inside b. The tail is then written in one call.
                c = is.read(b, off, l - t);
                if ((c == -1) && (t < l)) {
                    throw new EOFException();
                }
                if (c == 0) {
                    break;
                }
                t = t + c;
                off = off + c;
            }
            out.write(b, 0, off);
            size = size + t;
            // Adds the number of body bytes sent to the request's size total.
            req.addSize(size);
        }
        out.flush();
    }

    /**
     * Sends the header, then the caller's byte array as the body when a Content-length header is
     * present. The array length, not the header value, decides how many bytes are written. A
     * non-numeric header value throws NumberFormatException before anything of the body is sent.
     */
    public void sendRequest2(Request req, CachedSocket s, byte[] content) throws IOException,
            EOFException

    {

        // Restore the Cookie to the actual value
        // (as opposed to the one encoded by the gateway ).
        if (cookie_management && !req.getHost().equals(gateway_ip)) {
            // Same cookie restoration as sendRequest, applied before the header is written.
            restoreCookieHeader(req);
        }

        // Write the MIME header to the server
        OutputStream out = s.getOutputStream();
        out.write(req.getRequestHeaderBytes());
        out.flush();

        String cl_string;
        if ((cl_string = req.getRequestHeader("Content-length")) != null) {
            // this is the content length of what the web server expects from us
            int l = Integer
                    .parseInt(cl_string.substring(cl_string.indexOf(':') + 1)
                            .trim());

            out.write(content);
        }
        out.flush();
    }

}
