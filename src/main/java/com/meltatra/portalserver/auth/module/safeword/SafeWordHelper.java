package com.meltatra.portalserver.auth.module.safeword;

import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.ApplicationProfile;
import com.meltatra.portalserver.profile.DomainProfile;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;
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
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * This class handles the connection between the Authentication Server and the
 * SafeWord daemon. It sends request to, and validates responses from the
 * SafeWord daemon. The class can connect to the daemon, authenticate, validate
 * challenge response and disconnect itself from the daemon.
 */
public class SafeWordHelper {

    // Socket read timeout towards the daemon, in milliseconds.
    protected static final int DAEMON_TIMEOUT_mS = 7500;
    /**
     * Caps how many daemon lines authenticate and getChallenge will consume. Since each read may
     * wait up to DAEMON_TIMEOUT_mS, the worst case is about 100 × 7.5 s = 750 s.
     */
    private final int MAXLOOP = 100;   // At most wait for 100 responses from
                                       // the SafeWord Daemon
    private final int MAXSCREEN = 1000; // Screen code, continue looping
    private Socket sock = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    private String replaceText;
    private final static String charSet = "ISO8859_1";

    private final static String sccsID = 
        "@(#)SafeWordHelper.java\t1.20 00/08/08 Acme Software";


    /**
     * Constructor for the SafeWord Helper class. Connects to the SafeWord
     * daemon. If any IOException or UnknownHost Exception occurs, a simple
     * Login Exception is thrown.
     *
     * @param port The port to connect on
     * @param bundle ResourceBundle of the error message
     */
    public SafeWordHelper(int port, ResourceBundle bundle) 
        throws LoginException {
        try {
            // Create a socket to connect to
            sock = new Socket("127.0.0.1", port);
            // Without a read timeout, a stalled daemon would block do_read forever. With it, a
            // read waiting longer than 7500 ms throws SocketTimeoutException, an IOException,
            // which every caller turns into a negative result.
            sock.setSoTimeout(DAEMON_TIMEOUT_mS);
            // ISO8859_1 maps each byte to exactly one char, so every byte the daemon sends reaches
            // do_read's ASCII check unchanged.
            reader = new BufferedReader
                (new InputStreamReader(sock.getInputStream(), charSet));
            writer = new PrintWriter (new BufferedWriter
                (new OutputStreamWriter(sock.getOutputStream(), charSet)));
        } catch (UnknownHostException err) {
            throw new LoginException(bundle.getString(
                "SafeWordHelperLocalhost"));
        } catch (IOException err) {
            throw new LoginException(bundle.getString("SafeWordHelperIOEx"));
        }
    }


    /**
     * Authenticates the User with the SafeWord Daemon. The method
     * loops waiting for a code that the authentication was successful or that
     * the Authentication failed. Invalid messages are ignored. Timeout of
     * codes after an amount of time is ensured in do_read.
     *
     * @param username The username to authenticate
     * @param bundle ResourceBundle of the error message
     */
    public int authenticate(String username, ResourceBundle bundle) {
        // Returns 0 when the daemon reports a pass. Returns -1 on a reported failure, an I/O error
        // or timeout, or when the retry counter runs out.
        int retry = MAXLOOP;
        do_write(username);
        int checkCode = MAXSCREEN;
        do {
            String tmp = "";
            try {
                tmp = do_read(254, bundle);
            } catch (IOException err) {
                checkCode = -1;
                break;
            }

            if (tmp.length() == 0)
              return -1;         // if length has reached zero, then a
                                 // read timeout has been received. consider
                                 // that an authentication failure

            if (tmp.startsWith("DialogMessage = ")) {
                checkCode = MAXSCREEN;
            }else if (tmp.startsWith("Authentication complete, user failed ")){
                checkCode = -1;
            }else if (tmp.startsWith("Authentication complete, user passed ")){
                checkCode = 0;
            }else {
                // Unrecognised lines are skipped rather than failing, so only the two
                // "Authentication complete" prefixes end the loop early.
                checkCode = MAXSCREEN;
            }

            // Reaching zero forces -1, which ends the loop after MAXLOOP reads.
            if (--retry == 0) checkCode = -1;
        } while (checkCode == MAXSCREEN);
        return checkCode;
    }


    /**
     * Handles interaction with the SafeWord Daemon when it is executing its
     * configuration. The SafeWord Daemon expects specific responses from
     * prompting strings that specifies the input needed.
     *
     * @param listenPort server port for safeword daemon
     * @param sessionTimeout session timeout for the daemon
     * @param maxSessions maximum number of concurrent authentications 
     * @param session the administrator SessionID
     * @param debug for logging error messages
     * @param bundle ResourceBundle for sending correct error message
     */
    public int configHelper(String listenPort,
                            String sessionTimeout,
                            String maxSessions,
                            Session session, 
                            Debug debug,
                            ResourceBundle bundle) {
        int domain_counter = 0;
        String instring = "";
 
        // Runs at most once: every path either returns or breaks. The daemon's prompts must arrive
        // in this fixed order: listen port, session timeout, max sessions, then one block per
        // domain. Each negative return identifies the step that failed.
        do {
            try {
                instring = do_read(254, bundle);
            } catch (IOException err) {
                return -1;
            }

            if (!instring.startsWith("Enter SafeWord Helper Listen Port")) {
                return -2;
            }
            /* Send the Listen Port  */
            do_write(listenPort);
    
            try {
                instring = do_read(254, bundle);
            } catch (IOException err) {
                return -3;
            }

            if (!instring.startsWith("Enter SafeWord Helper Session Timeout")){
                return -4;
            }
    
            /* Send the Session Timeout  */
            do_write(sessionTimeout);
            try {
                instring = do_read(254, bundle);
            } catch (IOException err) {
                return -5;
            }

            if (!instring.startsWith("Enter SafeWord Helper Max Sessions")) {
                return -6;
            }
    
            /* Send the Max Sessions  */
            do_write(maxSessions);
      
            try {
                String domain = "";

                /* Find out about the number of configured domains */
                Enumeration e = ProfileManager.getDomains(session);

                /* now go through all configured domains */
                while (e.hasMoreElements()) {

                    /* get domain name */
                    domain = (String)e.nextElement();
                    // Domains are answered in enumeration order. The daemon numbers its servers in
                    // that same order, which is what domain_counter tracks.
                    if (debug.debugEnabled())
                        debug.message(
                            "SafeWord:config:domain_name=" + domain + 
                            ", counter=" + domain_counter);

                    /* initialize domain profile */
                    Profile dprofile = 
                        (DomainProfile)ProfileManager.getProfileAdmin(
                            session, domain, Profile.DOMAIN);


                    /* check, if safeword authentication is enabled 
                       for this domain
                     */
                    Enumeration auth_list = 
                        dprofile.getAttribute("iwtAuth-authMenu");
                    final String sw = "SafeWord";
                    boolean authSafeWord = false;
                    while (auth_list.hasMoreElements()) {
                        // Elements are cast to String, and the match is exact and case-sensitive.
                        if (((String)auth_list.nextElement()).equals(sw)) 
                            authSafeWord = true;
                    }
                    if (debug.debugEnabled()) 
                        debug.message("SafeWord for domain " +
                            domain + " enabled is " + authSafeWord);


                    /* Listen Port is configured globally !!
                       service is configured for the domain only
                     */
                    String str_logging_level = "";
                    String str_server_name = "";
                    String str_server_port = "";
                    String str_system_name = "";
                    String str_log_path = "";


                    /* profile of application iwtAuthSafeWord */
                    ApplicationProfile aprofile = 
                        (ApplicationProfile)ProfileManager.getProfileAdmin(
                            session, 
                            "iwtAuthSafeWord",
                            Profile.APPLICATION);
                    

                    /* Get "Logging Level" value from Profile */
                    Enumeration lloglevel = 
                        dprofile.getAttribute("iwtAuthSafeWord-logLevel");
                    // Only the last element survives the loop. An empty attribute leaves the value
                    // as "", and "" is what gets sent to the daemon.
                    while (lloglevel.hasMoreElements()) {
                        str_logging_level = (String)lloglevel.nextElement();
                        if (debug.debugEnabled())
                            debug.message("logging_level = " + 
                            str_logging_level);
                    }
                    // The getAttributeString results are only logged; the daemon receives the str_
                    // values gathered from the enumerations.
                    String attr_logging_level = dprofile.getAttributeString(
                        "iwtAuthSafeWord-logLevel");
                    if (debug.debugEnabled())
                        debug.message("str_logging_level = " +
                        attr_logging_level);

      
                    /* Get "SafeWord server's name" value from Profile */
                    Enumeration lservername = 
                        dprofile.getAttribute("iwtAuthSafeWord-serverName");
                    while (lservername.hasMoreElements()) {
                        str_server_name = (String)lservername.nextElement();
                        if (debug.debugEnabled())
                            debug.message("server_name = " + 
                            str_server_name);
                    }
                    String attr_server_name = dprofile.getAttributeString(
                        "iwtAuthSafeWord-serverName");
                    if (debug.debugEnabled())
                        debug.message("str_server_name = " + 
                        attr_server_name);


                    /* Get "SafeWord server's port" value from Profile */
                    Enumeration lserverport = 
                        dprofile.getAttribute("iwtAuthSafeWord-serverPort");
                    while (lserverport.hasMoreElements()) {
                        str_server_port = (String)lserverport.nextElement();
                        if (debug.debugEnabled())
                            debug.message("server_port = " + 
                            str_server_port);


                    }
                    String attr_server_port = dprofile.getAttributeString(
                        "iwtAuthSafeWord-serverPort");
                    if (debug.debugEnabled())
                        debug.message("str_server_port = " + 
                        attr_server_port);


                    /* Get "SafeWord system name" value from Profile */
                    Enumeration lsystemname = 
                        dprofile.getAttribute("iwtAuthSafeWord-systemName");
                    while (lsystemname.hasMoreElements()) {
                        str_system_name = (String)lsystemname.nextElement();
                        if (debug.debugEnabled())
                            debug.message("system_name = " +
                            str_system_name);


                    }
                    String attr_system_name = dprofile.getAttributeString(
                        "iwtAuthSafeWord-systemName");
                    if (debug.debugEnabled())
                        debug.message("str_system_name = " + 
                        attr_system_name);


                    /* Get "Logging path" value from Profile */
                    Enumeration llogpath = 
                        dprofile.getAttribute("iwtAuthSafeWord-logPath");
                    while (llogpath.hasMoreElements()) {
                        str_log_path = (String)llogpath.nextElement();
                        if (debug.debugEnabled())
                            debug.message("log_path = " +
                            str_log_path);
                    }
                    String attr_log_path = dprofile.getAttributeString(
                        "iwtAuthSafeWord-logPath");
                    if (debug.debugEnabled())
                        debug.message("str_log_path = " + 
                        attr_log_path);


                    // Each domain starts with one daemon line. It is either the domain-name prompt
                    // or the notice that the server limit is reached.
                    try { 
                        instring = do_read(254, bundle);
                    } catch (IOException err) {
                        if (debug.debugEnabled()) 
                            debug.message(
                                "SafeWord:config:ioexception=" +
                                err.getMessage());
                        return -7;
                    }
                    if (debug.debugEnabled())
                        debug.message("SafeWord:config:instring=" + instring);


                    /* This is the appropriate prompt for asking the 
                       name of the domain
                     */
                    if (instring.startsWith("Enter Webtop DomainName")) {
                        /* send the name of the DOMAIN */
                        do_write(domain);
                        try {
                            instring = do_read(254, bundle);
                        } catch (IOException err) {
                            return -9;
                        }
                        if (!instring.startsWith("This domain have SafeWord enabled")) {
                            return -10;
                        }

                        /* send yes or no for enabling for this domain */
                        if (authSafeWord) {
                            do_write("y");
                        } else {
                            do_write("n");
                        }


                        // These five prompts come only for enabled domains and in this order:
                        // logging level, server name, server port, system name, log path. -11 and
                        // -12 are shared by the first two steps.
                        if (authSafeWord) {

                            /* send the logging level */
                            try {
                                instring = do_read(254, bundle);
                            } catch (IOException err) {
                                return -11;
                            }
           
                            if (!instring.startsWith("Enter SafeWord Helper Logging Level")) {
                                return -12;
                            }
                            do_write(str_logging_level);

                            /* Server name for configuration */
                            try {
                                instring = do_read(254, bundle);
                            } catch (IOException err) {
                                return -11;
                            }
           
                            if (!instring.startsWith("Enter SafeWord Helper SafeWord Servername")) {
                                return -12;
                            }
                            do_write(str_server_name);

                    
                            /* send the port of the remote server */
                            try {
                                instring = do_read(254, bundle);
                            } catch (IOException err) {
                                return -13;
                            }
           
                            if (!instring.startsWith("Enter SafeWord Helper SafeWord Server Port")) {
                                return -14;
                            }
                            do_write(str_server_port);

       
                            /* send the name of the SafeWord system */         
                            try {
                                instring = do_read(254, bundle);
                            } catch (IOException err) {
                                return -15;
                            }
           
                            if (!instring.startsWith("Enter SafeWord Helper SafeWord System")) {
                                return -16;
                            }
                            do_write(str_system_name);


                            /* send the log path name */
                            try {
                                instring = do_read(254, bundle);
                            } catch (IOException err) {
                                return -17;
                            }
           
                            if (!instring.startsWith("Enter SafeWord Helper Log Path")) {
                                return -18;
                            }
                            do_write(str_log_path);

                        } // accept config data, if service is enabled


                        /* Check, if we have to provide additional config */
                        try {
                            instring = do_read(254, bundle);
                        } catch (IOException err) {
                            return -19;
                        }
           
                        // This prompt follows every domain, enabled or not. "y" asks for another
                        // domain; an empty line tells the daemon no domains remain.
                        if (instring.startsWith("More SafeWord Servers")) {
                            if (e.hasMoreElements()) {
                                /* continue configuration with next domains */
                                do_write("y");
                            } else {
                                /* No more domains setup the remaining servers */
                                do_write("");
                            }

                            // Record the server ID of this domain
                            String tmp = Integer.toString(domain_counter);
                            // Every answered domain gets the next ID, including disabled ones. For
                            // example, three domains answered in order are stored with serverIDs
                            // "0", "1" and "2".
                            domain_counter ++;
                            if (debug.debugEnabled())
                                debug.message("SafeWordHelper:config: domain_counter = " + domain_counter);

                            // Save the profile
                            try {
                                // The ID is written only after the daemon accepted the domain. A
                                // store failure aborts with -21, leaving earlier domains already
                                // saved.
                                dprofile.setAttributeString(
                                    "iwtAuthSafeWord-serverID", tmp,
                                    6);
                                dprofile.store(false);
                            } catch (ProfileException exc) {
                                if (debug.debugEnabled())
                                    debug.message(
                                        "SafeWord:config:setAttr/store "
                                        + "serverID " + exc.getMessage());
                                return -21;
                            }

                        } else {
                            return -20;
                        }

                    } else if (instring.startsWith("Maximum number " +
                        "of servers")) {
                        if (debug.debugEnabled()) 
                            debug.message("SafeWord:config:max servers " +
                                "configured.");
                        do_write("ok");
                        break;
                    } else {
                        return -8;
                    }
                } // while ( {enumerator of domains}
            } catch (ProfileException e1) {
                if (debug.debugEnabled()) 
                    debug.message("SafeWord:config:" +
                        "getDomains: " + e1.getMessage());
                return -22;
            }


            /* Wait for the answer from daemon, that the config has been done */
            try {
                instring = do_read(254, bundle);
            } catch (IOException err) {
                return -23;
            }
                
            // Only this exact confirmation counts as success; any other final line yields -24.
            if (instring.startsWith("get_config_info: doSafeWord configured " +
                "successfully")) {
                break; /* to avoid the endless loop */
            } else {
                return -24;
            }

        } while (true);
        return 0;
    }


    /**
     * Closes down the connection to the daemon.
     */
    protected synchronized void destroy(ResourceBundle bundle) {

        // The writer is flushed before anything is closed so buffered output still reaches the
        // daemon. Each field is nulled after closing, so a second call skips it. This method is
        // synchronized together with do_write, so a close cannot interleave with a write.
        try {
            if (writer != null) {
                writer.flush();
                writer.close();
                writer = null;
            }
            if (reader != null) {
                // If this close throws, the socket below is not closed and stays non-null.
                reader.close();
                reader = null;
            }
            if (sock != null) {
                sock.close();
                sock = null;
            }
        } catch (IOException err) {
            System.err.println(bundle.getString("SafeWordDestroyIOEx"));
        } catch (Exception ex) {
            System.err.println(bundle.getString("SafeWordDestroyEx"));
        }
    }


    /**
     * Reads data from the SafeWord Daemon. Reads a specified number of
     * characters into a buffer It will time out if the number of
     * characters are not read in the expected amount of time.
     *
     * @param selectBits Number of characters to read
     * @param bundle ResourceBundle message of stating what timed out
     * @return String representing information read
     * @exception IOException if incorrect data was read
     */
    public String do_read(int selectBits, ResourceBundle bundle) 
        throws IOException {
        // selectBits must not exceed 254, the buffer size, or read throws
        // IndexOutOfBoundsException.
        char [] inbuf = new char[254];
        int count = 0;
        try {
            count = reader.read(inbuf, 0, selectBits);
        } catch (IOException err) {
            throw err;
        }

        String bufstring = (count > 0) ? new String(inbuf, 0, count) : "";
        try {
            String testASCII = new String(bufstring.getBytes("ASCII"),"ASCII");

            if (! bufstring.equals(testASCII))
                throw new IOException(bundle.getString(
                    "SafeWordHelperInputNotASCII"));
        } catch (UnsupportedEncodingException ufx) {
                throw new IOException(bundle.getString(
                    "SafeWordHelperInputEncodingException"));
        }

        return bufstring;
    }


    /**
     * Send data to the SafeWord Daemon.
     * An extra new line character is sent with every string passed.
     *
     * @param outbuffer String to send to the SafeWord daemon
     */
    protected synchronized int do_write(String outbuffer) {
        // println appends the platform line separator, which the daemon treats as the end of an
        // answer. PrintWriter swallows write errors, so a broken connection is not reported here.
        // outbuffer must not be null.
        writer.println(outbuffer);
        writer.flush();
        // The count excludes the appended line separator.
        return (outbuffer.length());
    }


    /**
     * Gets a challenge response from the SafeWord daemon.
     * When a user attempts to login using challenge response, the login
     * screen has to be refreshed and a challenge must be placed on the
     * screen. This method gets such a challenge from the SafeWord daemon.
     * This method sends the serverdomain entered by the user and the
     * userlogin and waits for the respnose from the SafeWord Daemon.
     *
     * @param serverdomain Entered by user as part of their login information
     * @param userlogin Entered by user as part of their login username
     */
    public int getChallenge(String serverdomain, String userlogin, 
        Debug debug, ResourceBundle bundle) {
        String instring = "";
        String challenge = "";
        // Returns 2 when the daemon sends its input prompt, with the challenge text then available
        // from getReplaceText. Returns 0 or -1 when authentication completes as passed or failed.
        // Returns -1 on I/O error, timeout or retry exhaustion.
        int retry = MAXLOOP;

        if (debug.debugEnabled())
            debug.message("SafeWordHelper:getChallenge:" + 
                "serverdomain = " + serverdomain + 
                ", userlogin = " + userlogin);

        /* This method represents a conversation between the SafeWord Daemon
         * and the AuthServer to retrieve Challenge Data. This data will be
         * used to created the challenge area of the login screen.
         * If the SafeWord Daemon responds with an invalid code
         * (does not conform to the code received).... that response is
         * ignored. This prevents the program from parsing an invalid response.
         * However, without timeout protection, we would stay in the loop
         * forever. So we keep counting loops until we stop at 100.
         */

         int checkCode = MAXSCREEN;

         do {
             String tmp = "";
             try {
                 tmp = do_read(254, bundle);
             } catch (IOException err) {
                checkCode = -1;
                break;
             }

             if (tmp.length() == 0)
               return -1;         // if length has reached zero, then a
                                  // read timeout has been received. consider
                                  // that an authentication failure

             if (tmp.startsWith("Enter m_UserID: ")) {
    
                 /* Send the m_UserID  */
                 do_write(userlogin);
                 // The daemon may ask for the user ID and domain in either order, and each prompt
                 // is answered whenever it appears.
                 checkCode = MAXSCREEN;
             } else if (tmp.startsWith("Enter Webtop DomainName: ")) {

              /* Send the Serverdomain  */
              do_write(serverdomain);
              checkCode = MAXSCREEN;
             } else if (tmp.startsWith("ChallengeText = ")) {
                 /* Obtain the ChallengeText  */
                 challenge = "Challenge " + tmp.substring(16).trim();
                 checkCode = MAXSCREEN;
             } else if (tmp.startsWith("DialogMessage = ")) {
                 checkCode = MAXSCREEN;
             } else if (tmp.startsWith("InputPrompt = ")) {
                 // 14 is the length of "InputPrompt = ". If no ChallengeText line arrived first,
                 // challenge is still empty and replaceText begins with "<BR>".
                 String inputPrompt = tmp.substring(14).trim();
                 replaceText = (new StringBuffer()).append(challenge).append(
                    "<BR>").append(inputPrompt).toString();
                 // Returning 2 hands control back to the login screen while the daemon waits for
                 // the user's response.
                 checkCode = 2;
             }else if (tmp.startsWith("Authentication complete, user failed ")){
                     checkCode = -1;
             }else if (tmp.startsWith("Authentication complete, user passed ")){
                 checkCode = 0;
             }else {
                 checkCode = MAXSCREEN;
             }
             if (--retry == 0) checkCode = -1;
         } while (checkCode == MAXSCREEN);
         return(checkCode);
    }


    /**
     * Returns the Challenge Question and the input prompt.
     */
    public String getReplaceText() {
        // Returns null until some getChallenge call has reached an InputPrompt line. After that it
        // keeps the last value across calls.
        return replaceText;
    }


}
