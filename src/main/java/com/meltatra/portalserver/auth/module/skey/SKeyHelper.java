package com.meltatra.portalserver.auth.module.skey;

import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.util.Debug;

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
 * SKeyHelper is a focal point for S/Key authentication requests. A connection
 * is made to the Helper via a Socket and a stream is set up to write and read
 * the data.
 */
public class SKeyHelper {
    /*
     * useful constants
     */

    protected static final int DAEMON_TIMEOUT_mS = 7500;

    private final int MAXLOOP = 200;

    private Socket sock = null;

    private BufferedReader reader = null;

    private PrintWriter writer = null;

    private int iphrase_number;

    private String UnixUserID = "";

    private static final String charSet = "ISO8859_1";

    /**
     * Create a SKeyHelper object connected to the given port of the helper
     * host.
     */
    public SKeyHelper(int port, String skey_server, ResourceBundle bundle) throws LoginException {
        try {
            sock = new Socket(skey_server, port);
            sock.setSoTimeout(DAEMON_TIMEOUT_mS);
            reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), charSet));
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), charSet)));
        } catch (UnknownHostException e) {
            throw (new LoginException(bundle.getString("SKeyHelperLocalhost")));
        } catch (IOException e) {
            throw (new LoginException(bundle.getString("SKeyHelperIOEx")));
        }
    }

    /**
     * Authenticate the S/Key UUID and PIN. Returns 1 when the helper asks for
     * a passphrase, 0 on a final answer, -1 on failure.
     */
    public int authenticate(String uuid, String pin, ResourceBundle bundle) {
        int iloop;
        int rc = 1000; // keep reading while no final answer has arrived
        String buf;

        iloop = MAXLOOP;
        while (rc == 1000) {
            buf = "";
            try {
                buf = do_read(254, bundle);
            } catch (IOException ex) {
                return (-1); // error
            }
            if (buf.length() == 0)
                return (-1); // error
            /* First line. Must be S/Key UUID. */
            if (buf.startsWith("Enter S/Key UUID:")) {
                do_write(uuid);
                rc = 1000; // continue
            } else if (buf.startsWith("Enter PIN:")) {
                do_write(pin);
                rc = 1000; // continue
            } else if (buf.startsWith("Enter Passphrase number ")) {
                int ic = buf.indexOf(":");
                String str = ic < 0 ? "" : buf.substring(23, ic);
                str = str.trim();
                try {
                    iphrase_number = Integer.parseInt(str);
                    rc = 1; // ask for authenticated string
                } catch (NumberFormatException nex) {
                    rc = -1; // Failure
                }
            } else if (buf.startsWith("Authentication successful")) {
                rc = 0;
            } else if (buf.startsWith("Authentication unsuccessful")) {
                rc = 0;
            } else if (buf.startsWith("Authentication failed")) {
                rc = -1;
            } else if (buf.startsWith("unknown return code ")) {
                rc = -1;
            } else if (buf.startsWith("Processing timed-")) {
                rc = -1;
            } else if (buf.startsWith("Processing erro")) {
                rc = -1;
            } else {
                rc = 1000; // unrecognized line, keep reading
            }
            // give up after MAXLOOP lines
            iloop--;
            if (iloop == 0) {
                rc = -1;
            }
        } // End of while loop
        return (rc);
    }

    /**
     * Send the S/Key passphrase and determine the Unix userid. Returns 0 on
     * success, -1 on failure.
     */
    public int check_passphrase(String phrase, ResourceBundle bundle, Debug debug) {
        String buf; // buffer to hold string from server
        int rc; // return code

        /* Write Passphrase */
        do_write(phrase);

        /* Read response */
        buf = "";
        try {
            buf = do_read(254, bundle);
        } catch (IOException ex) {
            return (-1); // error
        }
        if (buf.length() == 0)
            return (-1); // error

        // check for authentication failure
        if (buf.startsWith("Authentication successful for UUID")) {
            /*
             * Authentication successful for UUID <test> <Security Key or
             * Password> <blah blah blah> Unix UserID '<test>'
             */
            int ix = buf.indexOf("Unix UserID '");
            int iq = buf.lastIndexOf("'");
            if (ix < 0 || iq < ix + 13)
                return (-1); // Failure
            ix += 13; // account for length of "Unix UserID '"
            int iy = buf.length() - 2;
            UnixUserID = buf.substring(ix, iq);
            if (debug.debugEnabled())
                debug.message("SKey:check_passphrase found UnixUserID = " + UnixUserID);
            rc = 0; // Success
        } else
            rc = -1; // Failure

        return (rc);
    }

    public int configHelper(String skey_helper_port, String str_SKEY_TIMEOUT, String str_SKEY_THREADS, Debug debug,
            ResourceBundle bundle) {
        String buf; // buffer to hold string from server
        int rc = 1000; // Return Code

        /* Read the first line or Prompt */
        try {
            buf = do_read(254, bundle);
        } catch (IOException e) {
            return (-1); // error
        }

        if (buf.startsWith("Enter S/Key Helper Listen Port")) {
            do_write(skey_helper_port);
        } else {
            return (-2); // Wrong Prompt
        }
        /* Read the Next Prompt */
        try {
            buf = do_read(254, bundle);
        } catch (IOException e) {
            return (-3); // error
        }

        if (buf.startsWith("Enter S/Key Helper Session Timeout")) {
            do_write(str_SKEY_TIMEOUT);
        } else {
            return (-4); // Wrong Prompt
        }
        /* Read the Next Prompt */
        try {
            buf = do_read(254, bundle);
        } catch (IOException e) {
            return (-5); // error
        }

        if (buf.startsWith("Enter S/Key Helper Max Sessions")) {
            do_write(str_SKEY_THREADS);
        } else {
            return (-6); // Wrong Prompt
        }
        /* Read the Next Prompt */
        try {
            buf = do_read(254, bundle);
        } catch (IOException e) {
            return (-7); // error
        }

        if (buf.startsWith("get_config_info: doSKey configured successfully")) {
            rc = 0; // Success
        } else {
            rc = -8; // Failure
        }

        return (rc);
    }

    /**
     * Closes the streams and the socket; reports an I/O error if closing
     * fails.
     */
    protected synchronized void destroy(ResourceBundle bundle) {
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
        }
        catch (IOException ex) {
            System.err.println(bundle.getString("SKeyDestroyIOEx"));
        }
        // Other exceptions are only reported.
        catch (Exception ex) {
            System.err.println(bundle.getString("SKeyDestroyEx") + ex.getMessage());
        }
    }

    public String do_read(int size, ResourceBundle bundle) throws IOException {
        char buf[] = new char[254];
        int n = 0;

        try {
            n = reader.read(buf, 0, size);
        } catch (IOException ioe) {
            throw ioe;
        }
        String inputstr = new String(buf, 0, Math.max(n, 0));
        // Check if it is an ASCII string
        try {
            String testString = new String(inputstr.getBytes("ASCII"), "ASCII");
            if (!inputstr.equals(testString)) {
                throw new IOException(bundle.getString("SKeyHelperInputNotASCII"));
            }
        } catch (UnsupportedEncodingException uee) {
            throw new IOException(bundle.getString("SKeyHelperInputEncodingException"));
        }
        return inputstr;
    }

    protected synchronized int do_write(String str) {
        writer.println(str);
        writer.flush();
        return (str.length());
    }

    public String get_UnixUserID() {
        return UnixUserID;
    }

    public int get_passphrase_number() {
        return iphrase_number;
    }
}
