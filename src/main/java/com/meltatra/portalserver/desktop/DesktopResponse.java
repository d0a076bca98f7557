/*
 * Gives providers an HttpServletResponse that can set cookies and headers on the wrapped response
 * but do nothing else. The four URL encoders return their input unchanged. The buffer calls do
 * nothing and report a size of 0 and a response that is never committed. Output, status, errors,
 * redirects, content type, content length and locale all throw UnsupportedOperationException.
 */
package com.meltatra.portalserver.desktop;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/*
 * Wraps the HttpServletResponse so that the 
 * servlet environment is hidden from the provider classes 
 */

/**
 * A simple HttpServletResponse implementation.
 */
class DesktopResponse implements HttpServletResponse {

    private static final String sccsID = "@(#)DesktopResponse.java\t1.4 00/12/22 Example Corp";

    private HttpServletResponse res;

    public DesktopResponse(HttpServletResponse res) {
        this.res = res;
    }

    /**
     * Synchronized on this wrapper only, so concurrent addCookie calls through the same wrapper
     * reach the wrapped response one at a time.
     */
    public synchronized void addCookie(Cookie cookie) {
        res.addCookie(cookie);
    }

    public void addDateHeader(String name, long date) {
        res.addDateHeader(name,date);
    }

    public void addHeader(String name, String value) {
        res.addHeader(name,value);
    }

    public void addIntHeader(String name, int value) {
        res.addIntHeader(name,value);
    }

    public boolean containsHeader(String name) {
        return res.containsHeader(name);
    }

    public String encodeRedirectURL(String url) {
        // No session ID is added; each encoder returns the URL exactly as passed.
        return url;
    }

    public String encodeRedirectUrl(String url) {
        return url;
    }

    public String encodeURL(String url) {
        return url;
    }

    public String encodeUrl(String url) {
        return url;
    }

    /**
     * Does nothing, so providers cannot commit the wrapped response through this call.
     */
    public void flushBuffer() {
    }

    public int getBufferSize() {
        // Always 0, whatever the wrapped response's buffer size is.
        return 0;
    }

    public String getCharacterEncoding() {
        return res.getCharacterEncoding();
    }

    public Locale getLocale() {
        return res.getLocale();
    }

    public ServletOutputStream getOutputStream() {
        // Providers get no output channel; body writing is refused here and in getWriter.
        throw new UnsupportedOperationException(
            "getOutputStream is not available to providers");
    }

    public PrintWriter getWriter() {
        throw new UnsupportedOperationException(
            "getWriter is not available to providers");
    }

    public boolean isCommitted() {
        // Returns false whatever the wrapped response's state.
        return false;
    }

    public void reset() {
        // Refused, like sendError, sendRedirect, the buffer-size and content setters, and
        // setLocale below; each throws UnsupportedOperationException.
        throw new UnsupportedOperationException(
            "reset is not available to providers");
    }

    public void sendError(int status) {
        throw new UnsupportedOperationException(
            "sendError is not available to providers");
    }

    public void sendError(int status, String message) {
        throw new UnsupportedOperationException(
            "sendError is not available to providers");
    }

    public void sendRedirect(String redirect) {
        throw new UnsupportedOperationException(
            "sendRedirect is not available to providers");
    }

    public void setBufferSize(int size) {
        throw new UnsupportedOperationException(
            "setBufferSize is not available to providers");
    }

    public void setContentLength(int size) {
        throw new UnsupportedOperationException(
            "setContentLength is not available to providers");
    }

    public void setContentType(String type) {
        throw new UnsupportedOperationException(
            "setContentType is not available to providers");
    }

    public void setDateHeader(String name, long date) {
        // The set methods replace any existing header of that name on the wrapped response, while
        // the add methods above append another value.
        res.setDateHeader(name, date);
    }

    public void setHeader(String name, String header) {
        res.setHeader(name, header);
    }

    public void setIntHeader(String name, int value) {
        res.setIntHeader(name, value);
    }

    public void setLocale(Locale locale) {
        throw new UnsupportedOperationException(
            "setLocale is not available to providers");
    }

    public void setStatus(int status) {
        // Status codes cannot be set through this wrapper, with or without a message.
        throw new UnsupportedOperationException(
            "setStatus is not available to providers");
    }

    public void setStatus(int status, String message) {
        throw new UnsupportedOperationException(
            "setStatus is not available to providers");
    }

}
