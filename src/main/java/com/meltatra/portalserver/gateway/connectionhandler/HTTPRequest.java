/*
 * Holds one client HTTP request as the gateway receives it and rebuilds the header block that is
 * sent on to the origin or proxy. Lines are fed one at a time to addHeaderLine. The first
 * non-blank line is split into method, target and version, and parseURI turns the target into
 * protocol, host, port and object path. It also decides proxy use and cookie forwarding, using URL
 * match lists that the static initializer loads once for all instances. Later lines are kept raw
 * in _headerLines, found by prefix through getRequestHeader, and replayed by
 * getRequestHeaderBytes. Most HttpServletRequest methods just return fixed null, zero or boolean
 * values.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.share.SessionEncodeURL;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HTTPRequest implements Request, HttpServletRequest {

    /**
     * Raw header lines after the request line, in arrival order, each still ending in its CRLF.
     * addHeaderLine never stores Host lines here.
     */
    private List _headerLines = new ArrayList();
    /**
     * Stays true until the first non-blank line arrives; that line is parsed as the request line.
     */
    private boolean _firstLine = true;
    private boolean _useProxy = false;

    private boolean _forwardCookie = false;
    private boolean _archiveTranslate = true;
    private String _protocol = null;
    /**
     * Carriage return plus line feed. It is compared against whole lines to find the blank line
     * that ends the headers, and appended to lines built here.
     */
    private String _crlf = new String(new byte[] { 0xd, 0xa });
    private String _method = null;
    private String _url = "";
    private String _uri = "";
    private String _port = null;
    private String _host = null;
    private String _gatewayhost = null;
    /**
     * Path and query sent on the request line when no HTTP proxy is used, e.g. "/x?q".
     */
    private String _object = "";
    private String _gwscheme = "";
    private String _proxyHost;
    private int _proxyPort;
    private String _httpVersion = null;
    private boolean _headerComplete = false;

    /**
     * Maps the exact name passed to getRequestHeader to the full matching line. setRequestHeader
     * clears only the entry for the name it is given.
     */
    private Map _headerCache = new HashMap();
    private BufferedInputStream _contentStream;
    private boolean _uriRelative = false;
    /**
     * Running byte total, added to only by addSize.
     */
    private int _size = 0;
    /**
     * Base URL state set by setBase: the directory href, its path part, and the
     * scheme-plus-authority part.
     */
    private String _baseHref = null;
    private String _baseObj = null;
    private String _baseUrlWithoutObj = "";

    private final static String STRING_HTTP_PORT = "80";
    private final static String STRING_HTTPS_PORT = "443";
    private static String _cookieName = null;
    /**
     * "cookiename=" as configured, used to spot the session cookie among the Cookie header's
     * segments.
     */
    private static String cookiePrefix = null;
    /**
     * Percent-encoded colon, the only escape that URLDecode undoes.
     */
    private static String _colonString = "%3A";

    /**
     * When true, a request goes through its web proxy unless DontUseWebProxyURL matches. When
     * false, it does so only if UseWebProxyURL matches.
     */
    private static boolean _useProxyFlag = false;

    /**
     * Proxy port used when the configured proxy string has no port part.
     */
    private final static int PROXY_HTTP_PORT = 8080;

    private static MatchHttps UseWebProxyURL = new MatchHttps("UseWebProxyURL");
    private static MatchHttps DontUseWebProxyURL = new MatchHttps(
            "DontUseWebProxyURL");
    private static MatchHttps secureURL = new MatchHttps("secureURL");
    private static MatchHttps ForwardCookieURL = new MatchHttps(
            "ForwardCookieURL");
    private static final String DEFAULT_SSL_PORT = "443";
    /**
     * Port put on a request whose netloc matches secureURL.
     */
    private static String sslPort = DEFAULT_SSL_PORT;
    private static String defaultGW = null;
    private static final String HTTP_1_0 = "HTTP/1.0";

    private static boolean useNewDomainLogic = false;

    private static String unencodedURLCharset = null;

    static {
        // Static configuration is read once per class load and shared by every instance.
        String osConfiguredDomainLogic = SystemProperties.get(
                "ips.gateway.newDomainLogic", "false");
        if (osConfiguredDomainLogic.equalsIgnoreCase("true")) {
            useNewDomainLogic = true;
        } else {
            useNewDomainLogic = false;
        }
        sslPort = DEFAULT_SSL_PORT;
        _useProxyFlag = PropertiesProfile.getAppBoolean("UseProxy", false);

        Iterator it = (PropertiesProfile.getPFHashSet("servers", false))
                .iterator();
        while (it.hasNext()) {
            try {
                String str = (String) it.next();
                URL url = new URL(str);
                String protocol = url.getProtocol();
                String host = url.getHost();
                int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
                boolean addHostOnly = false;
                ForwardCookieURL.add(str);
                if ((port == 80 && protocol.equals("http"))
                        || (port == 443 && protocol.equals("https"))) {
                    addHostOnly = true;
                    ForwardCookieURL.add(protocol + "://" + host);
                }
                // If the host does not resolve, the exception skips only the ip forms; the forms
                // added above stay in the list.
                String ip = InetAddress.getByName(host).getHostAddress();
                ForwardCookieURL.add(protocol + "://" + ip + ":" + port);
                if (addHostOnly) {
                    ForwardCookieURL.add(protocol + "://" + ip);
                }
            } catch (Exception e) {
            }
        }
        defaultGW = SystemProperties.get("ips.gateway.host", "");
        _cookieName = SystemProperties.get("ips.cookie.name",
                "iPlanetPortalServer");
        cookiePrefix = _cookieName + "=";
        unencodedURLCharset = PropertiesProfile.getAppString(
                "UnencodedURLCharset", "ISO-8859-1");
    }

    public HTTPRequest() {
        // The gateway host starts as the configured ips.gateway.host until a Host header replaces
        // it.
        _gatewayhost = defaultGW;
    }

    public HTTPRequest(String uri) {
        _gatewayhost = "";
        _method = "GET";
        parseURI("/" + uri);
        _httpVersion = HTTP_1_0;
    }

    private String URLDecode(String str) {
        StringBuffer buff = new StringBuffer();
        int index = 0;
        index = str.indexOf('?');
        if (index == -1) {
            index = str.length();
        }

        int end = 0;
        int begin = 0;

        do {
            end = str.indexOf(_colonString, begin);
            if (end != -1 && end <= index) {
                buff.append(str.substring(begin, end));
                buff.append(':');
                begin = end + _colonString.length();
            } else {
                buff.append(str.substring(begin));
                break;
            }
        } while (end != -1);
        return buff.toString();
    }

    /**
     * The stored line is value plus CRLF. name is used only to find and replace an existing line
     * that starts with it, so value must hold the full "Name: value" text.
     */
    public void addHeader(String name, String value) {
        setRequestHeader(name, value + _crlf);
    }

    /**
     * Expects each line with its CRLF. Blank lines before the request line are skipped. A request
     * line with no version is treated as HTTP/0.9 and ends the headers at once. A line with no
     * target token throws NoSuchElementException from the second nextToken.
     */
    public void addHeaderLine(String str) {
        if (_firstLine) {
            if (str.equals(_crlf)) {
                return;
            }
            _firstLine = false;
            StringTokenizer st = new StringTokenizer(str);
            _method = st.nextToken();
            parseURI(URLDecode(st.nextToken()));
            try {
                _httpVersion = st.nextToken();
            } catch (NoSuchElementException ex) {
                _httpVersion = "HTTP/0.9";
                _headerComplete = true;
            }
        } else {
            // A bare CRLF ends the header block.
            if (str.equals(_crlf)) {
                _headerComplete = true;
            } else if (str.regionMatches(true, 0, "host:", 0, 5)) {
                // handle the host header in the gateway
                if (str.length() > 5) {
                    // Takes the text after "host:" and cuts off any port, so "Host: gw.local:443"
                    // gives "gw.local". A bare "host:" line is ignored.
                    _gatewayhost = str.substring(5).trim();
                    int index = _gatewayhost.indexOf(':');
                    if (index != -1) {
                        _gatewayhost = _gatewayhost.substring(0, index);
                    }

                    if (GWDebug.debug.debugEnabled()) {
                        GWDebug.debug
                                .message("HTTPRequest: gateway host is "
                                        + _gatewayhost);
                    }
                }
            } else {
                _headerLines.add(str);
            }
        }
    }

    public void addSize(int s) {
        _size += s;
    }

    private String checkURL(String str, int index) {
        String s = str.substring(0, index) + "/" + str.substring(index);
        _url = s.substring(1);

        int idx = _uri.indexOf('?', index);
        _uri = _uri.substring(0, idx) + "/" + _uri.substring(idx);

        return s;
    }

    public boolean getArchiveTranslate() {
        return _archiveTranslate;
    }

    public Object getAttribute(String attr) {
        return null;
    }

    public Enumeration getAttributeNames() {
        return null;
    }

    public String getAuthType() {
        return null;
    }

    public String getBaseHref() {
        return _baseHref;
    }

    public String getBaseObj() {
        return _baseObj;
    }

    public String getBaseUrlWithoutObj() {
        return _baseUrlWithoutObj;
    }

    public byte[] getCertificate() {
        return null;
    }

    public String getCharacterEncoding() {
        return null;
    }

    /**
     * Returns -1 when no line starts with "Content-length", in any case. Otherwise it parses the
     * text after the first colon: "Content-Length: 42\r\n" splits into "Content-Length" and "
     * 42\r\n", which trims to 42. Non-numeric text throws NumberFormatException.
     */
    public int getContentLength() {
        String str = getRequestHeader("Content-length");
        if (str == null) {
            return -1;
        }
        StringTokenizer st = new StringTokenizer(str, ":");
        String s = st.nextToken();
        s = st.nextToken();
        return Integer.parseInt(s.trim());
    }

    public BufferedInputStream getContentStream() {
        return _contentStream;
    }

    public String getContentType() {
        return null;
    }

    public String getContextPath() {
        return null;
    }

    public Cookie[] getCookies() {
        return null;
    }

    public long getDateHeader(String name) {
        return 0;
    }

    public String getGatewayHost() {
        return _gatewayhost;
    }

    public String getGatewayScheme() {
        return _gwscheme;
    }

    /**
     * Reports HTTP/1.1 as HTTP/1.0, so the request line that getRequestHeaderBytes writes never
     * claims 1.1. Other versions pass through, and a null version throws NullPointerException.
     */
    public String getHTTPVersion() {
        if (_httpVersion.equals("HTTP/1.1"))
            return HTTP_1_0;
        else
            return _httpVersion;
    }

    public String getHeader(String name) {
        return null;
    }

    public Enumeration getHeaderNames() {
        return null;
    }

    public Enumeration getHeaders(String name) {
        return null;
    }

    public String getHost() {
        return _host;
    }

    /**
     * Each call wraps the current content stream in a new servlet stream.
     */
    public ServletInputStream getInputStream() {
        return new GatewayServletInputStream(_contentStream);
    }

    public int getIntHeader(String name) {
        return 0;
    }

    public Locale getLocale() {
        return null;
    }

    public Enumeration getLocales() {
        return null;
    }

    public String getMethod() {
        return _method;
    }

    public Properties getNetworkInfo() {
        return null;
    }

    public String getObject() {
        return _object;
    }

    public String getParameter(String name) {
        return null;
    }

    public Enumeration getParameterNames() {
        return null;
    }

    public String[] getParameterValues(String name) {
        return null;
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public String getPort() {
        return _port;
    }

    public String getProtocol() {
        return _protocol;
    }

    public String getProxyHost() {
        return _proxyHost;
    }

    public int getProxyPort() {
        return _proxyPort;
    }

    public String getQueryString() {
        return null;
    }

    public BufferedReader getReader() {
        return null;
    }

    public String getRealPath(String path) {
        return null;
    }

    public String getRemoteAddr() {
        return null;
    }

    public String getRemoteHost() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    /**
     * Returns the whole stored line, name and CRLF included, for the first line that begins with
     * name in any case. Hits are cached. Misses are not cached, so an absent header is scanned for
     * again on every call.
     */
    public String getRequestHeader(String name) {
        String s;
        if ((s = (String) _headerCache.get(name)) != null) {
            return s;
        }

        int length = name.length();
        int size = _headerLines.size();
        String str;
        for (int x = 0; x < size; x++) {
            str = (String) _headerLines.get(x);
            if (str.regionMatches(true, 0, name, 0, length)) {
                _headerCache.put(name, str);
                return str;
            }
        }
        return null;
    }

    /**
     * Writes the request line, a Host line built from parsed fields, the stored headers with some
     * rewritten, and a final blank line. Each NullPointerException catch leaves out only that
     * piece, so a request with no method still gets the rest of its header.
     */
    public byte[] getRequestHeaderBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.write((getMethod() + " ").getBytes());
            } catch (NullPointerException ex) {
            }

            try {
                // Through a plain-HTTP proxy, the absolute URL goes on the request line. An https
                // target, or no proxy, sends only the object path. Both use the configured
                // unencoded URL charset.
                if (_useProxy && !_protocol.equals("https"))
                    dos.write(getURL().getBytes(unencodedURLCharset));
                else
                    dos.write(getObject().getBytes(unencodedURLCharset));
            } catch (NullPointerException ex) {
            }

            try {
                // String comparison: "HTTP/1.0" sorts after "HTTP/0.9", so the version is written.
                // A 0.9 request line carries no version token.
                if (getHTTPVersion().compareTo("HTTP/0.9") > 0)
                    dos.write((" " + getHTTPVersion()).getBytes());
            } catch (NullPointerException ex) {
            }

            // terminate the 1st line
            dos.write(("\r\n").getBytes());

            // The port is left out of Host when it is the scheme default: http with "80" gives
            // "Host: h", while http with "8080" gives "Host: h:8080". With no protocol or port,
            // only the host is written.
            if (_protocol != null && _port != null) {
                if ((_protocol.equals("http") && _port.equals(STRING_HTTP_PORT))
                        || (_protocol.equals("https") && _port
                                .equals(STRING_HTTPS_PORT))) {
                    dos.write(("Host: " + getHost() + "\r\n").getBytes());
                } else {
                    dos.write(("Host: " + getHost() + ":" + getPort() + "\r\n")
                            .getBytes());
                }
            } else {
                dos.write(("Host: " + getHost() + "\r\n").getBytes());
            }

            int size = _headerLines.size();
            String line = null;
            int index = 0;
            int slashIndex = 0;

            for (int x = 0; x < size; x++) {
                line = (String) _headerLines.get(x);
                // Any stored line starting with "host" is dropped, because a Host line has already
                // been written above.
                if (line.regionMatches(true, 0, "host", 0, 4)) {
                    continue;
                }
                if (line.regionMatches(true, 0, "referer", 0, 7)) {
                    if (GWDebug.debug.debugEnabled()) {
                        GWDebug.debug.message(" ******* " + line);
                    }

                    index = line.indexOf("//");
                    if (index == -1) {
                        dos.write(line.getBytes());
                    } else {
                        slashIndex = line.indexOf("/http", index + 2);
                        if (slashIndex == -1) {
                            dos.write(line.getBytes());
                        } else {
                            dos.write(("Referer: " + line.substring(slashIndex + 1))
                                    .getBytes());
                            if (GWDebug.debug.debugEnabled()) {
                                GWDebug.debug
                                        .message(" ******* Referer: "
                                                + line.substring(slashIndex + 1));
                            }
                        }
                    }
                } else if (line.regionMatches(true, 0, "Destination", 0, 11)) {
                    if (GWDebug.debug.debugEnabled()) {
                        GWDebug.debug.message(" ******* " + line);
                    }

                    // Same prefix removal as for Referer, applied to the Destination header.
                    index = line.indexOf("//");
                    if (index == -1) {
                        dos.write(line.getBytes());
                    } else {
                        slashIndex = line.indexOf("/http", index + 2);
                        if (slashIndex == -1) {
                            dos.write(line.getBytes());
                        } else {
                            dos
                                    .write(("Destination: " + line
                                            .substring(slashIndex + 1))
                                            .getBytes());
                            if (GWDebug.debug.debugEnabled()) {
                                GWDebug.debug
                                        .message(" ******* Destination: "
                                                + line.substring(slashIndex + 1));
                            }
                        }
                    }
                } else if (line.regionMatches(true, 0, "cookie", 0, 6)) {
                    // remove sid from cookie unless cookies are forwarded
                    if (!_forwardCookie) {
                        String cookieHeader = removeSidFromCookie(line);
                        // cookieHeader could be null if we remove
                        // "Cookie:"
                        if (cookieHeader != null) {
                            dos.write(cookieHeader.getBytes());
                        }
                    } else {
                        dos.write(line.getBytes());
                    }
                } else {
                    dos.write(line.getBytes());
                }
            }

            // Stored lines bring their own CRLF, so this adds only the blank line that ends the
            // header block.
            dos.write(("\r\n").getBytes());

            dos.flush();
        } catch (IOException ex) {
        }

        // Any IOException is swallowed, and whatever was written so far is returned.
        return baos.toByteArray();
    }

    public String getRequestURI() {
        return null;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public String getScheme() {
        return null;
    }

    public String getServerName() {
        return null;
    }

    public int getServerPort() {
        return 0;
    }

    public String getServletPath() {
        return null;
    }

    public HttpSession getSession() {
        return null;
    }

    public HttpSession getSession(boolean create) {
        return null;
    }

    /**
     * Looks at each ';' segment after the first colon of the Cookie line; the first segment
     * starting with the session cookie prefix wins. For "Cookie: a=1; NAME=abc\r\n", trimming the
     * second segment gives "NAME=abc", so the sid is "abc". If there is no cookie or no match, the
     * sid is looked up in _url by SessionEncodeURL.
     */
    public String getSessionID() {
        String sid = null;
        String cookieHeader = getRequestHeader("Cookie");

        if (cookieHeader == null) {
            return SessionEncodeURL.getSidFromURL(_url);
        }

        String s = cookieHeader.substring(cookieHeader.indexOf(':') + 1);
        // cookieHeader: "Cookie: iPlanetPortalServer=1234;
        // iPlanetPortalServer+test4=ajkflakdjfafasdf" or
        // "COOKIE: iPlanetPortalServer=1234"
        StringTokenizer st2 = new StringTokenizer(s, ";");

        while (st2.hasMoreTokens() && sid == null) {
            String tmp = st2.nextToken().trim();
            if (tmp.startsWith(cookiePrefix)) {
                sid = tmp.substring(tmp.indexOf("=") + 1).trim();
            }
        }
        if (sid == null) {
            return SessionEncodeURL.getSidFromURL(_url);
        }
        return sid;
    }

    public int getSize() {
        return _size;
    }

    public String getURI() {
        return _uri;
    }

    public String getURL() {
        return _url;
    }

    public boolean getUseProxy() {
        return _useProxy;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public boolean isHeaderComplete() {
        return _headerComplete;
    }

    /**
     * These session checks always answer true, and isSecure always answers false, whatever the
     * request holds.
     */
    public boolean isRequestedSessionIdFromCookie() {
        return true;
    }

    public boolean isRequestedSessionIdFromURL() {
        return true;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return true;
    }

    public boolean isRequestedSessionIdValid() {
        return true;
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    private String parseGatewayScheme(String url) {
        if (url.length() < 2) {
            return url;
        }
        int index = url.indexOf('/', 1);
        if (index == -1) {
            _gwscheme = url.substring(1);
            return (new String("/"));
        }
        if (index == 1) {
            return url.substring(1);
        }
        int colon = url.indexOf(':', 1);
        if (colon != -1 && colon <= index) {
            return url;
        }
        _gwscheme = url.substring(1, index);
        return url.substring(index);
    }

    /**
     * The protocol is the text between the leading slash and the first colon. The host part starts
     * at "//", or failing that at ":/". If neither is found, host, port and object keep their
     * earlier values.
     */
    private void parseURI(String uri) {
        _uri = uri;
        uri = parseGatewayScheme(uri);
        _url = uri.substring(1);
        if (uri.indexOf(':') != -1) {
            _protocol = uri.substring(1, uri.indexOf(':'));
        }

        int colon;
        String netloc;

        int index = uri.indexOf("//");
        if (index == -1) {
            index = uri.indexOf(":/");
        }

        if (index != -1) {
            int obj = uri.indexOf('/', index + 2);
            if (obj == -1) {
                obj = uri.indexOf('?', index + 2);
                if (obj != -1) {
                    uri = checkURL(uri, obj);
                }
            }
            netloc = uri.substring(index, obj == -1 ? uri.length() : obj);
            colon = netloc.indexOf(':', 1);
            if (colon == -1) {
                if (_protocol.equals("https")) {
                    _port = STRING_HTTPS_PORT;
                } else {
                    _port = STRING_HTTP_PORT;
                }
                _host = netloc.substring(2);
            } else {
                _host = netloc.substring(2, colon);
                _port = netloc.substring(colon + 1);
            }

            if (obj != -1) {
                _object = uri.substring(obj);
            }
        }

        netloc = null;
        if (_port != null && !_port.equals("80")) {
            netloc = new String(_protocol + "://" + _host + ":" + _port);
        } else {
            netloc = new String(_protocol + "://" + _host);
        }

        // The upgrade to https changes protocol and port only. The proxy and cookie decisions
        // below still use the netloc built before it.
        if (secureURL.hasMatch(netloc)) {
            _protocol = new String("https");
            _port = sslPort;
        }

        String p = null;
        // Either lookup yields a "host[:port]" proxy spec or nothing. An empty result means no
        // proxy.
        if (useNewDomainLogic) {
            StringBuffer pl = new StringBuffer();
            DomainWebProxyConfig.needTranslate(_host, pl);
            if (pl.length() <= 0) {
                p = null;
            } else {
                p = pl.toString();
            }
        } else {
            p = DomainWebProxyConfig.getWebProxy(_host);
        }

        GWDebug.debug.message("HTTPRequest: host = " + _host
                + " ,proxy:port = " + p);

        if (p == null || p.length() == 0) {
            _proxyHost = null;
        } else {
            // "proxy:3128" gives host "proxy" and port 3128. "proxy" gives port 8080. A
            // non-numeric port throws NumberFormatException.
            colon = p.indexOf(':');
            if (colon != -1 && colon + 1 < p.length()) {
                _proxyHost = p.substring(0, colon);
                _proxyPort = Integer.parseInt(p.substring(colon + 1));
            } else {
                _proxyHost = p;
                _proxyPort = PROXY_HTTP_PORT;
            }
        }

        if (_useProxyFlag) {
            if (_proxyHost != null && !DontUseWebProxyURL.hasMatch(netloc)) {
                _useProxy = true;
            } else {
                _useProxy = false;
            }
        } else {
            if (_proxyHost != null && UseWebProxyURL.hasMatch(netloc)) {
                _useProxy = true;
            } else {
                _useProxy = false;
            }
        }

        // Outside the gateway, cookies are always forwarded. Inside it, they are forwarded only to
        // netlocs built from the configured servers in the static block.
        boolean isInGateway = PropertiesProfile.isGateway();
        if (!isInGateway) {
            _forwardCookie = true;
        } else {
            _forwardCookie = ForwardCookieURL.hasMatch(netloc);
        }
    }

    public void removeAttribute(String name) {
    }

    /**
     * Skips the first seven characters (the "Cookie:" name), then rebuilds the line without the
     * session cookie. "Cookie: NAME=abc; lang=en\r\n" becomes "Cookie: lang=en\r\n". Lines shorter
     * than eight characters are returned unchanged.
     */
    private String removeSidFromCookie(String cookieHeader) {
        if (cookieHeader.length() < 8) {
            return cookieHeader;
        }

        StringBuffer sb = new StringBuffer("Cookie:");
        // cookieHeader: "Cookie: iPlanetPortalServer=1234;
        // iPlanetPortalServer+test4=ajkflakdjfafasdf" or
        // "COOKIE: iPlanetPortalServer=1234"

        StringTokenizer st1 = new StringTokenizer(cookieHeader.substring(7),
                ";");
        String tmp;
        while (st1.hasMoreTokens()) {
            tmp = st1.nextToken().trim();
            if (!tmp.startsWith(cookiePrefix)) {
                sb.append(" ").append(tmp).append(";");
            }
        }

        // Nothing was kept after "Cookie:", so null is returned and the caller leaves the header
        // out altogether.
        if (sb.charAt(sb.length() - 1) == ':') {
            return null;
        }

        // clear the last char ";"
        sb.setLength(sb.length() - 1); 
        sb.append(_crlf);

        return sb.toString();
    }

    public void setArchiveTranslate(boolean value) {
        _archiveTranslate = value;
    }

    public void setAttribute(String name, Object value) {
    }

    public void setBase(String href, HTMLTranslator t) {
        String str = href;

        if (!href.endsWith("/")) {
            int index = href.lastIndexOf("/");
            if (index == -1) {
                return;
            }
            href = href.substring(0, index + 1);
            if (href.equalsIgnoreCase("http://")
                    || href.equalsIgnoreCase("https://")) {
                href = str + '/';
            }
        }

        int index = href.indexOf("//");
        if (index == -1) {
            index = href.indexOf(":/");
        }

        if (index != -1) {
            _baseHref = href;
        } else {
            href = t.translateURL(href, this, false, false);
            index = href.indexOf("//");
            if (index == -1) {
                index = href.indexOf(":/");
            }
            if (index != -1) {
                index = href.indexOf('/', index + 2);
            }
            if (index == -1) {
                return;
            }
            _baseHref = href.substring(index + 1);
            index = _baseHref.indexOf("//");
            if (index == -1) {
                index = _baseHref.indexOf(":/");
            }
            // Returning here leaves _baseHref replaced while _baseObj and _baseUrlWithoutObj keep
            // their earlier values.
            if (index == -1) {
                return;
            }
        }

        index = _baseHref.indexOf('/', index + 2);
        // With no path after the authority, _baseObj is not changed and the whole href is taken as
        // the URL without object.
        if (index != -1) {
            _baseObj = _baseHref.substring(index);
            if (!_baseObj.endsWith("/")) {
                _baseObj += "/";
            }
            _baseUrlWithoutObj = _baseHref.substring(0, index);
        } else {
            _baseUrlWithoutObj = _baseHref;
        }
    }

    public void setContentStream(BufferedInputStream bis) {
        _contentStream = bis;
    }

    public void setGatewayHost(String host) {
        _gatewayhost = host;
    }

    public void setHost(String host) {
        _host = host;
    }

    public void setMethod(String method) {
        _method = method;
    }

    public void setObject(String url) {
        _object = url;
    }

    public void setPort(String port) {
        _port = port;
    }

    public void setProtocol(String protocol) {
        _protocol = protocol;
    }

    /**
     * Null arguments are ignored. The first line whose start matches name in any case is removed
     * and hdr is appended at the end, so the replaced header moves to the last position. If
     * nothing matches, hdr is simply appended.
     */
    public void setRequestHeader(String name, String hdr) {
        if (name == null || hdr == null) {
            return;
        }

        int length = name.length();
        int size = _headerLines.size();
        String str;
        for (int x = 0; x < size; x++) {
            str = (String) _headerLines.get(x);
            if (str.regionMatches(true, 0, name, 0, length)) {
                _headerLines.remove(x);
                _headerLines.add(hdr);
                _headerCache.remove(name);
                return;
            }
        }
        _headerLines.add(hdr);
    }

    public String toString() {
        // Decodes the header bytes with the platform default charset.
        return (new String(getRequestHeaderBytes()));
    }
}
