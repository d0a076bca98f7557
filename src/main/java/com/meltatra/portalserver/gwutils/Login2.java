/*
 * Logs in to a portal server by sending a user token to its login servlet over a plain or TLS
 * socket, then builds a SessionID from the reply headers. The header loop stops at the first
 * Set-Cookie line that holds the configured cookie name; otherwise the id comes from the last
 * Location header. recv reads one line per call and send writes one fragment per call, each char
 * as one byte. Any exception is logged and ends the process, and the finally block closes
 * whichever socket the protocol chose.
 */
package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.share.SessionEncodeURL;
import com.meltatra.portalserver.util.SystemProperties;
import com.netscape.jss.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class Login2 {

    public static SessionID login(String url_name, String hostname,
            String portnum, String protocol, String usertoken_name) {
        SessionID sid = null;
        Socket sock = null;
        SSLSocket sslSocket = null;

        // Used only in the Location fallback, to turn the redirect path back into a full URL.
        String serverStr = protocol + "://" + hostname + ":" + portnum;
        InputStream is = null;
        OutputStream os = null;
        String sockLine = null;
        String headerLocation = null;
        String cookieName = 
            SystemProperties.get("ips.cookie.name",
            "iPlanetPortalServer");

        try {
            if (protocol.equals("https")) {
                sslSocket = new SSLSocket(
                        InetAddress.getByName(hostname),
                        (Integer.parseInt(portnum)),
                        null, 0, true,
                        ServerCertApprovalCallback.getInstance(),
                        null);
                // Only the TLS socket gets a read timeout of 20000 ms, so a stalled read throws
                // and ends in the catch below.
                sslSocket.setSoTimeout(20000);
                sslSocket.getOutputStream().write(new byte[0]);
                is = new BufferedInputStream(sslSocket.getInputStream());
                os = new BufferedOutputStream(sslSocket.getOutputStream());
            } else {
                sock = new Socket(hostname, Integer.parseInt(portnum));
                is = new BufferedInputStream(sock.getInputStream());
                os = new BufferedOutputStream(sock.getOutputStream());
            }

            // Ask the login servlet for a session for this user token
            usertoken_name = URLEncoder.encode(usertoken_name);
            // the token goes in the body of a POST, out of the URL that server and proxy logs record
            String loginCommand = "POST /login/Application HTTP/1.0\n";
            String loginBody = null;
            // The gw value is appended without encoding; only the token is URL-encoded, so a token
            // "a b" gives the body "TOKEN0=a+b".
            if (url_name != null) {
                loginBody = "TOKEN0=" + usertoken_name + "&gw=" + url_name;
            } else {
                loginBody = "TOKEN0=" + usertoken_name;
            }
            // The order builds the header block: the request line and Host line each end in "\n",
            // and the "\n\r\n" sent before the body ends the headers with a blank line.
            send(os, loginCommand);
            send(os, "Host: " + hostname + ":" + portnum);
            // Content-Length counts chars, which matches the bytes sent because send writes one
            // byte per char; "TOKEN0=abc" gives 10.
            send(os, "\nContent-Type: application/x-www-form-urlencoded\nContent-Length: " + loginBody.length());
            send(os, "\n\r\n");
            send(os, loginBody);

            /* 
             * get cookie from http header
             * 
             * "Set-cookie: iPlanetPortalServer=tea5Okin_liskupyB_u5dukl; \
             * DOMAIN=portal.example; PATH=/" 
             * or
             * "Location: http://host:port//portal/dt"
             */
            boolean cookieGot = false;

            // recv drops the "\n" but keeps any "\r", which is why the loop tests trim() to find
            // the blank line that ends the headers.
            sockLine = recv(is);

            while (true) {
                // At end of stream recv returns an empty string, so the loop also ends there.
                if (sockLine.trim().length() != 0) {
                    // header names are case-insensitive (the servlet container sends "Set-Cookie")
                    if (sockLine.regionMatches(true, 0, "Set-cookie", 0, 10)) {
                        /* get the session cookie */
                        if (sockLine.indexOf(cookieName) >= 0) {
                            cookieGot = true;
                            break; // while(true)
                        }
                    } else if (sockLine.indexOf("Location") == 0) {
                        headerLocation = sockLine;
                    }

                    sockLine = recv(is);
                } else { // no more http header info
                    break; // while(true)
                }
            } // while(true)

            String headerLine = null;

            if (cookieGot) {
                headerLine = sockLine;
            } else {
                headerLine = headerLocation;
            }

            // If neither header was seen, headerLine is null and this throws, which reaches the
            // catch below.
            StringTokenizer headerST = new StringTokenizer(headerLine, " ");

            if (cookieGot) {

                headerST.nextToken(); // skip "Set-cookie:"

                // Worked example: "Set-cookie: C=abc; PATH=/" gives the second space token
                // "C=abc;". Splitting on ";" gives "C=abc", and splitting on "=" gives "abc". Only
                // the first name/value pair on the line is read.
                StringTokenizer cookieST =
                        new StringTokenizer(headerST.nextToken(), ";");
                StringTokenizer secondST =
                        new StringTokenizer(cookieST.nextToken(), "=");
                secondST.nextToken(); // skip the cookie name
                String sidString = secondST.nextToken();
                sid = new SessionID(sidString);

            } else {
                headerST.nextToken(); // skip "Location:"
                // The second space-separated token of the Location line is appended after
                // serverStr and "/".
                String pathString = headerST.nextToken();

                // extract the session id from the redirect URL
                String sidString = SessionEncodeURL.getSidFromURL(
                        serverStr + "/" + pathString);
                sid = new SessionID(sidString);
            }
        } catch (Exception ex) {
        	GWDebug.debug.error("Cannot login to server", ex);
            System.exit(1);
        } finally {
            // The protocol picks which socket to close, and close errors are ignored.
            if (protocol.equals("https")) {
                if (sslSocket !=  null) {
                    try {
	   		sslSocket.close();
                    } catch (java.io.IOException exx) {
                    } finally {
                        sock = null;
                    }
                }
            } else {
                if (sock != null) {
                    try {
                        sock.close();
                    } catch (java.io.IOException exx) {
                    } finally {
                        sock = null;
                    }
                }
            }
        }

        return (sid);
    }

    /**
     * Reads byte by byte until "\n" or end of stream. Each byte becomes one char, so a multi-byte
     * character is not rebuilt, and an empty string comes back at end of stream.
     */
    private static String recv(InputStream is) throws IOException {
        int ch;
        StringBuffer sb = new StringBuffer();

        while (((ch = is.read()) >= 0) && (ch != '\n')) {
            sb.append((char) ch);
        }
        return sb.toString();
    }

    /**
     * Keeps only the low 8 bits of each char, and flushes after each fragment so every call goes
     * out at once.
     */
    private static void send(OutputStream os, String s) throws IOException {
        int len = s.length();

        for (int j = 0;j < len;j++) {
            os.write((byte) s.charAt(j));
        }
        os.flush();
    }
}
