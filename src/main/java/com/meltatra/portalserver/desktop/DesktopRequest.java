/*
 * Gives providers an HttpServletRequest view in which parameters come from the Map passed to the
 * constructor rather than from the request itself. Attribute, header, locale, path and server
 * calls delegate to the wrapped request. Body, query string, session, login identity and
 * dispatcher access throw UnsupportedOperationException, and getContentLength reports -1. The map
 * is held as given and is expected to map each name to a String array.
 */
package com.meltatra.portalserver.desktop;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/*
 * Wraps the HttpServletRequest so that the 
 * servlet environment is hidden from the provider classes 
 */

public class DesktopRequest implements HttpServletRequest {

    private static final String sccsID = "@(#)DesktopRequest.java\t1.3 00/12/22 Example Corp";

    /**
     * The wrapped request; each delegating method reads it at call time.
     */
    private HttpServletRequest req;
    /**
     * Parameter name to String array; all four parameter methods read this map instead of the
     * wrapped request.
     */
    private Map params;

    public DesktopRequest(HttpServletRequest req, Map params) {
        this.req = req;
        this.params = params;
    }

    public Object getAttribute(String name) {
        return req.getAttribute(name);
    }

    public Enumeration getAttributeNames() {
        return req.getAttributeNames();
    }

    public String getAuthType() {
        return req.getAuthType();
    }

    public String getCharacterEncoding() {
        return req.getCharacterEncoding();
    }

    public int getContentLength() {
        // -1 is the servlet API's value for an unknown length, in line with the body being
        // unavailable to providers.
        return -1;
    }

    public String getContentType() {
        return req.getContentType();
    }

    public String getContextPath() {
        return req.getContextPath();
    }

    public Cookie[] getCookies() {
        return req.getCookies();
    }

    public long getDateHeader(String name) {
        return req.getDateHeader(name);
    }

    public String getHeader(String name) {
        return req.getHeader(name);
    }

    public Enumeration getHeaderNames() {
        return req.getHeaderNames();
    }

    public Enumeration getHeaders(String name) {
        return req.getHeaders(name);
    }

    public ServletInputStream getInputStream() {
        // Body input is refused here and in getReader; providers see request data only through the
        // parameter map.
        throw new UnsupportedOperationException(
            "Request input is not available to providers");
    }

    public int getIntHeader(String name) {
        return req.getIntHeader(name);
    }

    public Locale getLocale() {
        return req.getLocale();
    }

    public Enumeration getLocales() {
        return req.getLocales();
    }

    public String getMethod() {
        return req.getMethod();
    }

    public String getParameter(String name) {
        // Returns the first value, or null when the name is absent or maps to an empty array; for
        // example, a name mapped to a and b gives a. A value that is not a String array throws
        // ClassCastException.
        String[] value = (String[])params.get(name);
        if ((value == null) || (value.length < 1))
            return null;
        else
            return value[0];
    }

    public Map getParameterMap() {
        // Returns the held map itself, so changes made through it change what the other parameter
        // methods return.
        return params;
    }

    public Enumeration getParameterNames() {
        // The key set is copied into a Vector, so the enumeration is not affected by later changes
        // to the map.
        return new Vector(params.keySet()).elements();
    }

    public String[] getParameterValues(String name) {
        // Returns the stored array itself, or null when the name is absent.
        return (String[])params.get(name);
    }

    public String getPathInfo() {
        return req.getPathInfo();
    }

    public String getPathTranslated() {
        return req.getPathTranslated();
    }

    public String getProtocol() {
        return req.getProtocol();
    }

    public String getQueryString() {
        // Refused, so parameter lookups go only through the map.
        throw new UnsupportedOperationException(
            "Use parameter method to get parameters.");
    }

    public BufferedReader getReader() {
        throw new UnsupportedOperationException(
            "Request input is not available to providers");
    }

    public String getRealPath(String path) {
        // Also refused; providers cannot map paths to files through this request.
        throw new UnsupportedOperationException(
            "getRealPath is deprecated");
    }

    public String getRemoteAddr() {
        return req.getRemoteAddr();
    }

    public String getRemoteHost() {
        return req.getRemoteHost();
    }

    public String getRemoteUser() {
        // This and every session, principal and role query below throw instead of delegating.
        throw new UnsupportedOperationException(
            "Use iPS session API to get user information");
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        // Refused, so providers cannot forward or include through this request.
        throw new UnsupportedOperationException(
            "RequestDispatcher is not available to providers");
    }

    public String getRequestURI() {
        return req.getRequestURI();
    }

    public String getRequestedSessionId() {
        throw new UnsupportedOperationException(
            "Use iPS session API to get session information");
    }

    public String getScheme() {
        return req.getScheme();
    }

    public String getServerName() {
        return req.getServerName();
    }

    public int getServerPort() {
        return req.getServerPort();
    }

    public String getServletPath() {
        return req.getServletPath();
    }

    public HttpSession getSession() {
        throw new UnsupportedOperationException(
            "Use iPS session API to get session information");
    }

    public HttpSession getSession(boolean create) {
        throw new UnsupportedOperationException(
            "Use iPS session API to get session information");
    }

    public Principal getUserPrincipal() {
        throw new UnsupportedOperationException(
            "Use iPS session API to get session information");
    }

    public boolean isRequestedSessionIdFromCookie() {
        throw new UnsupportedOperationException(
            "Use iPS session API to get session information");
    }

    public boolean isRequestedSessionIdFromURL() {
        throw new UnsupportedOperationException(
            "Use iPS session API to get session information");
    }

    public boolean isRequestedSessionIdFromUrl() {
        throw new UnsupportedOperationException(
            "Use iPS session API to get session information");
    }

    public boolean isRequestedSessionIdValid() {
        throw new UnsupportedOperationException(
            "Use iPS session API to get session information");
    }

    public boolean isSecure() {
        return req.isSecure();
    }

    public boolean isUserInRole(String role) {
        throw new UnsupportedOperationException(
            "Use iPS profile API to get user information");
    }

    public void removeAttribute(String name) {
        // Attribute changes go to the wrapped request, so other code reading that request sees
        // them.
        req.removeAttribute(name);
    }

    public void setAttribute(String name, Object obj) {
        req.setAttribute(name, obj);
    }

}
