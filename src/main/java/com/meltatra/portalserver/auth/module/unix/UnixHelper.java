package com.meltatra.portalserver.auth.module.unix;

import com.meltatra.portalserver.auth.server.LoginException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

/**
 * Client of the Unix helper process, which checks a Unix login and password, over a
 * local socket. Each message of the helper is one read of up to 254 characters; each
 * answer is one line.
 */
public class UnixHelper
{
    protected static final int DAEMON_TIMEOUT_mS = 7500;

    private final int MAXLOOP = 200;

    private Socket sock = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    private static final String charSet = "ISO8859_1";

    /**
     * Connects to the helper on this host.
     *
     * @param port the config or the auth port of the helper
     * @param unixBundle the resource bundle
     * @throws LoginException if the helper cannot be reached
     */
    public UnixHelper(int port, ResourceBundle unixBundle)
        throws LoginException {
        try {
            sock = new Socket("127.0.0.1", port);
            sock.setSoTimeout(DAEMON_TIMEOUT_mS);
            reader = new BufferedReader(
                new InputStreamReader(sock.getInputStream(), charSet));
            writer = new PrintWriter(
                new BufferedWriter(
                new OutputStreamWriter(sock.getOutputStream(), charSet)));
        } catch (UnknownHostException ex) {
            throw (new LoginException(
                unixBundle.getString("UnixHelperLocalhost")));
        } catch (IOException e) {
            throw (new LoginException(
                unixBundle.getString("UnixHelperIOEx")));
        }
    }

    /**
     * Authenticate login/password.
     *
     * @return 0 = success; -1 = failure (also on a read error or timeout)
     */
    public int authenticate(String user, String pass, ResourceBundle unixBundle) {
        int status = 1000;
        String buf = "";
        int i = MAXLOOP;
        do {
            try {
                buf = do_read(254, unixBundle);
            } catch (IOException ex) {
                return -1;
            }
            buf = buf.trim();
            if (buf.length() == 0) {
                return -1;
            }

            if (buf.startsWith("Enter Unix login:")) {
                do_write(user);
            } else if (buf.startsWith("Enter password:")) {
                do_write(pass);
            } else if (buf.startsWith("Authentication passed")) {
                status = 0;
            } else if (buf.startsWith("Authentication failed")) {
                status = -1;
            }
        } while ((--i != 0) && (status == 1000));

        if (i == 0) {
            status = -1;
        }
        return status;
    }

    /**
     * Configure the Unix helper.
     *
     * @return 0 = success; negative value = step that failed
     */
    public int configHelper(String listenPort, String sessionTimeout,
        String maxSessions, ResourceBundle unixBundle) {
        String buf;
        try {
            buf = do_read(254, unixBundle);
        } catch (IOException ex) {
            return -1;
        }
        if (!buf.startsWith("Enter Unix Helper Listen Port")) {
            return -2;
        }
        do_write(listenPort);

        try {
            buf = do_read(254, unixBundle);
        } catch (IOException ex) {
            return -3;
        }
        if (!buf.startsWith("Enter Unix Helper Session Timeout")) {
            return -4;
        }
        do_write(sessionTimeout);

        try {
            buf = do_read(254, unixBundle);
        } catch (IOException ex) {
            return -5;
        }
        if (!buf.startsWith("Enter Unix Helper Max Sessions")) {
            return -6;
        }
        do_write(maxSessions);

        try {
            buf = do_read(254, unixBundle);
        } catch (IOException ex) {
            return -7;
        }
        if (buf.startsWith("get_config_info: doUnix configured successfully")) {
            return 0;
        }
        return -8;
    }

    /**
     * Clean up the connection
     */
    protected synchronized void destroy(ResourceBundle unixBundle) {
        try {
            if (writer != null) {
                writer.flush();
                writer.close();
                writer = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (sock != null) {
                sock.close();
                sock = null;
            }
        } catch (IOException e) {
            System.err.println(unixBundle.getString("UnixDestroyIOEx"));
        }
    }

    /**
     * Read one message of the helper.
     *
     * @throws IOException can't read, or input is not ASCII
     */
    public String do_read(int maxSize, ResourceBundle unixBundle) throws IOException {
        char chars[] = new char[254];
        reader.read(chars, 0, maxSize);
        String text = new String(chars);
        try {
            if (!text.equals(new String(text.getBytes("ASCII"), "ASCII")))
                throw new IOException(
                    unixBundle.getString("UnixHelperInputNotASCII"));
        } catch (UnsupportedEncodingException uee) {
            throw new IOException(
                unixBundle.getString("UnixHelperInputEncodingException"));
        }
        return text;
    }

    /**
     * Send one line to the helper.
     */
    protected synchronized int do_write(String message) {
        writer.println(message);
        writer.flush();
        return message.length();
    }
}
