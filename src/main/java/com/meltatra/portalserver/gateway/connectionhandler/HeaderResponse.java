package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.profile.Profile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 * A response that is intended to get along with the various header responses.
 */

public abstract class HeaderResponse implements Response {
    protected final String crlf = "\r\n";

    /**
     * SimpleDateFormat is not thread-safe, so each response keeps its own instance.
     */
    protected SimpleDateFormat df = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss zzz");

    private String statusCode;

    private String statusText;

    private byte[] responseContent;

    private Map _headerLines;

    private static final String CONTENT_ENCODING = "html";

    private static final String CONTENT_TYPE = "text";

    private static final String SERVER = "sun.net";

    private static final String HTTP_VERSION = "HTTP/1.0";

    // Substring to replace if possible in content
    private static final String SUBST_STRING = "$$";

    // Handle i18n users
    private static String defaultLocale = PropertiesProfile.getUserString(
            "locale", "en_US");

    private static String defaultCharset = PropertiesProfile.getUserString(
            "HTMLcharset", "ISO-8859-1");

    private String userLocale;

    private String userCharset;

    /*
     * Creates a full instance from the given string and status.
     */
    public HeaderResponse(String content, String code, String text) {
        // get the default locale and store them
        getLocaleCharset(null);

        _headerLines = new HashMap();

        responseContent = content.getBytes();
        statusCode = code;
        statusText = text;

        _headerLines.put("ndate", "Date: " + df.format(new Date()));
        _headerLines.put("pragma", "Pragma: no-cache");
        _headerLines.put("server", "Server: " + SERVER);
        _headerLines.put("allow", "Allow: GET");
        _headerLines.put("content-length", "Content-Length: "
                + responseContent.length);
        _headerLines.put("content-type", "Content-Type: " + CONTENT_TYPE
                + "/html;charset=" + userCharset);
    }

    /*
     * Creates a full instance from the given resource string and status.
     */
    public HeaderResponse(String resource, String message, String code,
            String text, com.meltatra.portalserver.session.Session session) {
        // get the default locale and store them
        getLocaleCharset(session);

        // get the content from the resources
        StringBuffer content = new StringBuffer(GWLocale.getString(resource,
                userLocale));

        _headerLines = new HashMap();

        // message must not be null. An empty message adds no text and no separating space.
        if (message.length() > 0) {
            content.append(" ");
            content.append(message);
        }

        try {
            responseContent = content.toString().getBytes(userCharset);
        } catch (UnsupportedEncodingException e) {
            responseContent = content.toString().getBytes();
        }
        statusCode = code;
        statusText = text;

        _headerLines.put("ndate", "Date: " + df.format(new Date()));
        _headerLines.put("pragma", "Pragma: no-cache");
        _headerLines.put("server", "Server: " + SERVER);
        _headerLines.put("allow", "Allow: GET");
        _headerLines.put("content-length", "Content-Length: "
                + responseContent.length);
        _headerLines.put("content-type", "Content-Type: " + CONTENT_TYPE
                + "/html;charset=" + userCharset);
    }

    /*
     * Closes this response's Socket.
     * 
     * This is a NOP.
     * 
     */
    public void closeSocket() {
    }

    // ----- Getter methods -----

    /**
     * Gets type of content (HTML, XML, SQL, etc.).
     * 
     * @return type of content
     */
    public String getContentEncoding() {
        return CONTENT_ENCODING;
    }

    /*
     * Returns the length of the content.
     */
    public int getContentLength() {
        return responseContent.length;
    }

    /*
     * Returns a stream over the content of the page.
     */
    public BufferedInputStream getContentStream() {
        // Each call returns a new stream over a copy of the content, so callers can read it
        // independently.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(responseContent);
        } catch (IOException ex) {
        }
        return new BufferedInputStream(new ByteArrayInputStream(bos
                .toByteArray()));
    }

    /**
     * Gets the main MIME type of the response.
     * 
     * @return "text"
     */
    public String getContentType() {
        return CONTENT_TYPE;
    }

    public String getHTTPVersion() {
        return HTTP_VERSION;
    }

    /**
     * Gets header bytes of this response.
     */
    public byte[] getHeaderBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(bos);
            // The header is rebuilt from the getters on every call, with the current date. Entries
            // in _headerLines, including those set by setContentLength and setConnectionClose, do
            // not appear in it.
            dos.writeBytes(getHTTPVersion() + " " + getStatusCode() + " "
                    + getStatusText() + crlf + "Date: "
                    + df.format(new Date()) + crlf + "Pragma: no-cache" + crlf
                    + "Server: " + SERVER + crlf + "Allow: GET" + crlf
                    + "Content-Length: " + getContentLength() + crlf
                    + "Content-Type: " + getContentType() + "/"
                    + getContentEncoding() + ";charset=" + userCharset + crlf
                    + crlf);
        } catch (IOException ex) {
        }
        return bos.toByteArray();
    }

    /**
     * Gets the Locale and Charset from the user profile.
     * 
     * @param session
     *            GW session that contains the user's profile
     */
    private void getLocaleCharset(com.meltatra.portalserver.session.Session session) {
        if (session == null) {
            userLocale = defaultLocale;
            userCharset = defaultCharset;
            return;
        }

        // Any failure while reading the profile falls back to the defaults, so userLocale and
        // userCharset are never left unset.
        try {
            Profile profile = session.getUserProfile();
            userLocale = PropertiesProfile.getString(profile, "iwtUser-locale",
                    "en_US");
            userCharset = PropertiesProfile.getString(profile,
                    "iwtUser-HTMLcharset", "ISO-8859-1");
        } catch (Exception e) {
            userLocale = defaultLocale;
            userCharset = defaultCharset;
        }
    }

    /*
     * Gets the stored header line for the given key.
     * 
     * @return the header line, or null if there is none.
     * 
     */
    public String getResponseHeader(String key) {
        // The key is lower-cased before lookup, so only entries stored under lower-case keys can
        // be found.
        return (String) _headerLines.get(key.toLowerCase());
    }

    /**
     * Get the error status code.
     * 
     * @return a standard HTTP error status code.
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Get the status text.
     * 
     * @return a standard HTTP status text.
     */
    public String getStatusText() {
        return statusText;
    }

    // ----- Setter methods -----

    /**
     * Client caching is not supported; does nothing.
     */
    public void setClientCaching() {
    }

    /**
     * This sets the "Connection:" header to indicate "Connection: close".
     * Otherwise, it is not set.
     */
    public void setConnectionClose() {
        _headerLines.remove("connection");
        _headerLines.put("connection", "Connection: close");
    }

    /**
     * Sets the content length of the response.
     * 
     * @param newContentLength
     *            the new content length
     */
    public void setContentLength(int newContentLength) {
        _headerLines.remove("content-length");
        _headerLines.put("content-length", "Content-Length: "
                + newContentLength);
    }

    public void setLocation(String locationString) {
    }

    public void setSocket(CachedSocket cachedSocket) {
    }

    /**
     * Sets the status text.
     */
    public void setStatusText(String theText) {
        statusText = theText;
    } // SetStatusText()

    /*
     * substitute the $$ string with passed value
     */
    public void substituteContent(String value) {
        String content = new String(responseContent);
        StringBuffer buf = new StringBuffer();

        // Only the first "$$" is replaced: "Error: $$" with value "x" gives "Error: x".
        int index = content.indexOf(SUBST_STRING);
        if (index != -1) {
            buf.append(content.substring(0, index));
            buf.append(value);
            buf.append(content.substring(index + SUBST_STRING.length()));
            responseContent = buf.toString().getBytes();
        }
        // The length is rewritten even when no "$$" was found.
        _headerLines.put("content-length", "Content-Length: "
                + getContentLength());
    }

    /**
     * Converts the Response into a String
     * 
     * @return String representation of this response.
     */
    public String toString() {
        return new String(getHeaderBytes());
    }

}
