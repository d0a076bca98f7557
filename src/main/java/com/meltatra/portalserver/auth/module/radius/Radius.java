/*
 * Authenticates a user against RADIUS servers through a separate helper process, reached over
 * local ports via RadiusHelper. initialize configures the helper once per class, using static
 * ports and a static flag, then reads the server names, shared secret and server port from the
 * domain profile and opens a connection on the helper port. validate drives two states: state 1
 * collects user id, password and, optionally, server and secret from the login tokens, filling
 * gaps from profile values, and calls authenticate. State 2 sends a challenge response. Success
 * and failure close the helper connection, while a challenge keeps it open for the next state.
 */
package com.meltatra.portalserver.auth.module.radius;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.util.ResourceBundle;

/**
 * The Radius LoginModule authenticates users against the Radius authentication
 * database
 */

public class Radius
    extends
        Login
{

    /**
     * Static, so it is shared by every instance: 0 until the helper has been configured
     * successfully, then 1, which skips reconfiguration in later initialize calls.
     */
    private static int           helper_config_done         = 0;

    private static Locale        locale                     = null;

    private ResourceBundle       bundle                     = null;

    /**
     * Created by the first initialize call and shared by all instances; every debug.message call
     * is guarded by debugEnabled.
     */
    private static Debug         debug                      = null;
 
    /**
     * Port of the helper's configuration connection, replaced from the application profile on
     * first configuration and falling back to 8944 when the value does not parse.
     */
    public static int            RADIUS_CONFIG_PORT         = Radius.DEFAULT_RADIUS_CONFIG_PORT;

    public int                   RADIUS_TIMEOUT             = 5;

    public int                   RADIUS_THREADS             = 5;

    /**
     * Integer form of str_RADIUS_HELPER_PORT, recomputed in each initialize before the auth
     * connection is opened.
     */
    public static int            RADIUS_HELPER_PORT         = 7944;

    /**
     * String form sent to the helper in configHelper; it is only ever assigned a value that
     * Integer.parseInt accepted, so the parse in initialize does not fail on it.
     */
    public static String         str_RADIUS_HELPER_PORT     = Radius.DEFAULT_RADIUS_HELPER_PORT;

    public static String         str_RADIUS_TIMEOUT         = "5";

    public static String         str_RADIUS_THREADS         = "5";

    public static final String   DEFAULT_RADIUS_HELPER_PORT = "7944";

    public static final int      DEFAULT_RADIUS_CONFIG_PORT = 8944;

    public static final String   DEFAULT_RADIUS_SERVER_PORT = "1645";

    /**
     * Set from the domain profile's serverPort attribute on every initialize; the string form in
     * server_port is what authenticate receives.
     */
    public static int            RADIUS_SERVER_PORT         = 1645;

    public static final String   DEFAULT_RADIUS_TIMEOUT     = "5";

    public static final String   DEFAULT_RADIUS_THREADS     = "5";

    /**
     * Set to the submitted user id after a state-1 authenticate that neither fails nor throws,
     * including when a challenge follows.
     */
    private String               userTokenId;

    private String               server1;

    private String               server2;

    private String               sharedSecret;

    private String               server_port;

    /**
     * Connection to the helper. It is replaced several times during initialization, and each
     * connection used only for configuration is destroyed right after configHelper.
     */
    private RadiusHelper         radiusClient;

    /**
     * Static and shared; cleared to false on each initialization failure path.
     */
    private static boolean       _valid                     = true;

    /** SCCS id */

    private static final String  sccsID                     = "@(#)Radius.java\t1.28 00/08/08 Example Corp.";



    public Radius()
        throws LoginException
    {
    }


    public String getUserTokenId()
    {
        return (userTokenId);
    }


    public void init()
        throws LoginException
    {
    }


    /**
     * Reconfigures the helper with the already-stored static values and then opens a fresh auth
     * connection on the helper port. initialize calls it when that connection cannot be opened.
     * Any failure clears _valid and is rethrown as a LoginException with a localized prefix.
     */
    public void init_helper()
        throws LoginException
    {
        try {

            radiusClient = new RadiusHelper(RADIUS_CONFIG_PORT, bundle);

            if (debug.debugEnabled()) {
                debug.message("Re-initializing helper.");
            }

            int result = radiusClient.configHelper(str_RADIUS_HELPER_PORT,
                str_RADIUS_TIMEOUT, str_RADIUS_THREADS, debug, bundle);

            // The configuration connection is closed before the result is checked, so it is
            // released even when configuration failed.
            radiusClient.destroy(bundle);

            if (result != 0) {
                throw new LoginException(bundle.getString("RadiusconfigHelper")
                    + result);
            } else {
                // Pause of one second after a successful configuration, presumably so the helper
                // can start listening on the helper port before the next connection.
                Thread.sleep(1000);
            }
        } catch (LoginException e) {
            _valid = false;
            if (debug.debugEnabled()) {
                debug.message("Unable to contact helper to re-initialize(2).");
            }
            throw new LoginException(bundle.getString("RadiusInitializeLex")
                + e.getMessage());
        } catch (Exception e) {
            _valid = false;
            if (debug.debugEnabled()) {
                debug.message("Unable to contact helper to re-initialize(3).");
            }
            throw new LoginException(bundle.getString("RadiusInitializeEx")
                + e.getMessage());
        }
        if (debug.debugEnabled()) {
            debug.message("Re-initialized helper.");
        }


        try {

            // Leaves radiusClient connected to the helper port for the caller to use or replace.
            radiusClient = new RadiusHelper(RADIUS_HELPER_PORT, bundle);
            if (debug.debugEnabled()) {
                debug.message("Re-opened auth port to helper.");
            }
        } catch (LoginException e) {
            _valid = false;
            if (debug.debugEnabled()) {
                debug.message("Unable to re-open auth port to helper.");
            }
            throw new LoginException(bundle.getString("RadiusInitLex")
                + e.getMessage());
        }

    }


    /**
     * Must run before authentication in state 1, because validate depends on bundle, debug, the
     * server fields and an open radiusClient. The helper configuration block runs only while
     * helper_config_done is 0. The connection block runs on every call and reads the domain
     * profile again each time.
     */
    public void initialize()
        throws LoginException
    {

        if (debug == null) {
            debug = new Debug("iwtAuthRadius");
            debug.setDebug();
        }

        // do NLS stuff here
        if (bundle == null) {
            if (debug.debugEnabled()) {
                debug.message("Radius getting resource bundle");
            }
            bundle = Locale.getResourceBundle("iwtAuthRadius", getLocale());
        }

        String domainName = getRequestDomain();

        if (debug.debugEnabled()) {
            debug.message("Radius init: domainname = " + domainName);
        }

        // do this just once so as to configure the helper app
        if (debug.debugEnabled()) {
            debug.message("Radius initialize: helper_config_done="
                + helper_config_done);
        }
        // Only the first successful pass sets the flag, so after a failure the next initialize
        // tries the configuration again.
        if (helper_config_done == 0) {

            try {

                Profile appProfile = getApplicationProfile("iwtAuth");

                String strRadiusConfigPort = appProfile
                    .getAttributeString("iwtAuth-radiusConfigPort");

                String strRadiusHelperPort = appProfile
                    .getAttributeString("iwtAuth-radiusHelperPort");

                String strRadiusTimeout = appProfile
                    .getAttributeString("iwtAuth-radiusTimeout");

                String strRadiusThreads = appProfile
                    .getAttributeString("iwtAuth-radiusThread");

                // Each profile value is checked by parsing. A value that does not parse, or a
                // missing one (parseInt throws NumberFormatException on null), falls back to its
                // default. For example, a timeout of "abc" becomes "5", while "10" is kept as
                // "10".
                try {

                    RADIUS_CONFIG_PORT = Integer.parseInt(strRadiusConfigPort);
                } catch (NumberFormatException e1) {

                    RADIUS_CONFIG_PORT = DEFAULT_RADIUS_CONFIG_PORT;
                }

                try {

                    // The parsed result is discarded; the call only validates, and the original
                    // string is stored so it can be sent to the helper unchanged.
                    Integer.parseInt(strRadiusHelperPort);
                    str_RADIUS_HELPER_PORT = strRadiusHelperPort;
                } catch (NumberFormatException e1) {

                    str_RADIUS_HELPER_PORT = DEFAULT_RADIUS_HELPER_PORT;
                }

                try {
                    Integer.parseInt(strRadiusTimeout);
                    str_RADIUS_TIMEOUT = strRadiusTimeout;
                } catch (NumberFormatException e1) {
                    str_RADIUS_TIMEOUT = DEFAULT_RADIUS_TIMEOUT;
                }

                try {
                    Integer.parseInt(strRadiusThreads);
                    str_RADIUS_THREADS = strRadiusThreads;
                } catch (NumberFormatException e1) {
                    str_RADIUS_THREADS = DEFAULT_RADIUS_THREADS;
                }

                // configure helper server
                radiusClient = new RadiusHelper(RADIUS_CONFIG_PORT, bundle);

                int result = radiusClient.configHelper(str_RADIUS_HELPER_PORT,
                    str_RADIUS_TIMEOUT, str_RADIUS_THREADS, debug, bundle);

                // The connection is released before the result is checked, just as in init_helper.
                radiusClient.destroy(bundle);

                if (result != 0) {
                    throw new LoginException(bundle
                        .getString("RadiusconfigHelper")
                        + result);
                } else {

                    // Marked as done before the one-second pause, so an interruption during the
                    // sleep still leaves the flag set even though the catch below fails this call.
                    helper_config_done = 1;
                    Thread.sleep(1000);
                }
            } catch (LoginException e) {
                _valid = false;
                throw new LoginException(bundle
                    .getString("RadiusInitializeLex")
                    + e.getMessage());
            } catch (Exception e) {
                _valid = false;
                throw new LoginException(bundle
                    .getString("RadiusInitializeEx")
                    + e.getMessage());
            }
        }

        try { // open the connection to the helper
            Profile appProfile = getApplicationProfile("iwtAuth");

            String strRadiusHelperPort = appProfile
                .getAttributeString("iwtAuth-radiusHelperPort");

            // Converts the stored string form, which configuration has already validated or
            // defaulted, into the port used for the auth connection.
            RADIUS_HELPER_PORT = Integer.parseInt(str_RADIUS_HELPER_PORT);

            Profile rProfile = getDomainProfile(null);

            // Get attribute values from the domain profile:
            server1 = rProfile.getAttributeString("iwtAuthRadius-server1");
            server2 = rProfile.getAttributeString("iwtAuthRadius-server2");
            sharedSecret = rProfile.getAttributeString("iwtAuthRadius-secret");
            server_port = rProfile
                .getAttributeString("iwtAuthRadius-serverPort");

            // A missing or non-numeric serverPort makes parseInt throw, which the
            // NumberFormatException handler below reports as RadiusInitNex.
            RADIUS_SERVER_PORT = Integer.parseInt(server_port);

            if (debug.debugEnabled()) {
                debug.message("Radius init: server1=" + server1);
                debug.message("Radius init: server2=" + server2);
                debug.message("Radius init: sharedSecret=<hidden>");
                debug.message("Radius init: server_port=" + server_port);
            }

            // A LoginException here, meaning the helper could not be reached on its auth port,
            // triggers one reconfiguration attempt in the next handler instead of failing at once.
            radiusClient = new RadiusHelper(RADIUS_HELPER_PORT, bundle);

        } catch (NumberFormatException e) {
            _valid = false;
            throw new LoginException(bundle.getString("RadiusInitNex")
                + e.getMessage());

        } catch (LoginException e) {

            if (debug.debugEnabled()) {
                debug
                    .message("Unable to connect to auth port; Try initializing again.");
            }
            try {

                // init_helper itself leaves a new connection open on the helper port. That
                // connection is destroyed and reopened just below, so radiusClient ends up with a
                // fresh connection after a successful recovery.
                init_helper();

                if (debug.debugEnabled()) {
                    debug.message("Successfully re-initialized helper.");
                }

                try {

                    radiusClient.destroy(bundle);
                    radiusClient = new RadiusHelper(RADIUS_HELPER_PORT, bundle);
                    if (debug.debugEnabled()) {
                        debug.message("Re-opened auth port to helper(2).");
                    }

                } catch (LoginException ex) {
                    _valid = false;
                    if (debug.debugEnabled()) {
                        debug.message("Unable to open auth port to helper(2).");
                    }
                    // Thrown from inside a catch block, so this exception propagates out of
                    // initialize and is not handled by the sibling catch (Exception) below.
                    throw new LoginException(bundle
                        .getString("RadiusInitLex")
                        + ex.getMessage());

                }

            } catch (LoginException ex) {
                _valid = false;
                if (debug.debugEnabled()) {
                    debug
                        .message("Unable to contact helper to re-initialize.");
                }
                throw new LoginException(bundle.getString("RadiusInitLex")
                    + ex.getMessage());
            }

        } catch (Exception e) {
            _valid = false;
            throw new LoginException(bundle.getString("RadiusInitEx")
                + e.getMessage());
        }
    }


    /**
     * Handles two login states. State 1 runs initialize and builds arr as [user id, password,
     * primary server, secondary server, shared secret], taking as many values from tokens as there
     * are screens and filling the rest from the domain profile. It then calls authenticate: -1
     * means failure, 0 means success, and any other value is the number of the challenge screen to
     * show. State 2 sends the single token as a challenge response and interprets the result the
     * same way. Any other state destroys the connection and fails.
     */
    public void validate()
        throws LoginException
    {

        int currentState = getCurrentState();
        String[] arr = new String[5];
        String reply;
        int nextScreen;

        int totalScreens = getNumberOfTokens();

        switch (currentState) {

        case 1:

            initialize();

            try {
            // Fewer than two tokens means there is no user id and password to send, so the login
            // is rejected before any token is read.
            if (totalScreens < 2) {
                throw new LoginException(bundle
                    .getString("RadiusNoServerNoSecret"));
            }

            // A token count above 4 matches no case and leaves arr entries null when authenticate
            // is called.
            switch (totalScreens) {

            case 2:

                // With two tokens, both the server and the secret must come from the domain
                // profile.
                if (server1 == null || sharedSecret == null
                    || server1.equals("") || sharedSecret.equals("")) {
                    throw new LoginException(bundle
                        .getString("RadiusNoServerNoSecret"));
                }

                arr[0] = getToken(1);
                // getBytes("ASCII") replaces each non-ASCII character with '?', so the round trip
                // differs from the input when the input has any such character. For example, "é"
                // comes back as "?" and the comparison fails. The same check is repeated for every
                // token below, each with its own message key.
                try { // ensure value is ASCII, not charset-specific
                    if (!arr[0].equals(new String(arr[0].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusUseridNotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                arr[1] = getToken(2);
                try { // ensure value is ASCII, not charset-specific
                    if (!arr[1].equals(new String(arr[1].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusPasswordNotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                arr[2] = server1;

                // The secondary server defaults to the primary when server2 is not configured, so
                // arr[3] is never empty here.
                if ((server2 == null) || (server2.equals(""))) {
                    arr[3] = server1;
                } else {
                    arr[3] = server2;
                }

                arr[4] = sharedSecret;

                break;

            case 3:

                // With three tokens the user may give a server but not a secret, so the profile
                // secret is mandatory.
                if (sharedSecret == null || sharedSecret.equals("")) {
                    throw new LoginException(bundle.getString("RadiusNoSecret"));
                }

                arr[0] = getToken(1);
                try { // ensure value is ASCII, not charset-specific
                    if (!arr[0].equals(new String(arr[0].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusUseridNotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                arr[1] = getToken(2);
                try { // ensure value is ASCII, not charset-specific
                    if (!arr[1].equals(new String(arr[1].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusPasswordNotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                arr[2] = getToken(3);

                try { // ensure value is ASCII, not charset-specific
                    if (!arr[2].equals(new String(arr[2].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusServer1NotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                // An empty server token falls back to the profile's server1. The login fails only
                // when neither source supplies a server.
                if (arr[2].equals("")) {

                    if (server1 == null || server1.equals("")) {
                        throw new LoginException(bundle
                            .getString("RadiusNoServer"));
                    } else {
                        arr[2] = server1;
                    }

                }

                if ((server2 == null) || (server2.equals(""))) {
                    // Unlike the two-token case, the fallback copies arr[2], which may be a server
                    // the user typed rather than server1.
                    arr[3] = arr[2];
                } else {
                    arr[3] = server2;
                }

                arr[4] = sharedSecret;

                break;

            case 4:

                arr[0] = getToken(1);
                try { // ensure value is ASCII, not charset-specific
                    if (!arr[0].equals(new String(arr[0].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusUseridNotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                arr[1] = getToken(2);
                try { // ensure value is ASCII, not charset-specific
                    if (!arr[1].equals(new String(arr[1].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusPasswordNotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                arr[2] = getToken(3);

                try { // ensure value is ASCII, not charset-specific
                    if (!arr[2].equals(new String(arr[2].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusServer1NotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                if (arr[2].equals("")) {

                    if (server1 == null || server1.equals("")) {
                        throw new LoginException(bundle
                            .getString("RadiusNoServer"));
                    } else {
                        arr[2] = server1;
                    }
                }

                if ((server2 == null) || (server2.equals(""))) {
                    arr[3] = arr[2];
                } else {
                    arr[3] = server2;
                }

                arr[4] = getToken(4);

                try { // ensure value is ASCII, not charset-specific
                    if (!arr[4].equals(new String(arr[4].getBytes("ASCII"),
                        "ASCII"))) {
                        throw new LoginException(bundle
                            .getString("RadiusSharedSecretNotASCII"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new LoginException(bundle
                        .getString("RadiusInputEncodingException"));
                }

                // An empty secret token falls back to the profile secret in the same way as the
                // server.
                if (arr[4].equals("")) {

                    if (sharedSecret == null || sharedSecret.equals("")) {
                        throw new LoginException(bundle
                            .getString("RadiusNoSecret"));
                    } else {
                        arr[4] = sharedSecret;
                    }

                }

                break;
            }
            } catch (LoginException e) {
                radiusClient.destroy(bundle);
                throw e;
            }

            // Also sends the raw server_port string from the domain profile, not the parsed
            // RADIUS_SERVER_PORT.
            nextScreen = radiusClient.authenticate(arr[0], arr[1], arr[2],
                arr[3], arr[4], server_port, bundle);

            if (nextScreen == -1) { // authen failed

                radiusClient.destroy(bundle);

                throw new LoginException(bundle.getString("RadiusLoginFailed")
                    + arr[0]);

            } else if (nextScreen == 0) { // authen successful

                radiusClient.destroy(bundle);
                setNextScreen(-1);

            } else { // challenge

                // Challenge text from the helper, which is shown on the next screen.
                reply = radiusClient.getReplaceText();

                if (reply == null || reply.equals("")) {
                    // A single space replaces null or empty text, so the tag being replaced is
                    // never left empty.
                    reply = new String(" "); // make sure to create a valid tag
                }

                // The screen index is one less than the screen number. For example, nextScreen 2
                // puts the text into index 1 and then moves to screen 2. The connection stays open
                // for state 2.
                setReplaceText(nextScreen - 1, 1, reply);
                setNextScreen(nextScreen);
            }

            userTokenId = arr[0];
            break;

        case 2:

            // State 2 reads only the first token, the challenge response, and reuses the
            // connection kept open from state 1 without calling initialize.
            arr[0] = getToken(1);

            try { // ensure value is ASCII, not charset-specific
                if (!arr[0].equals(new String(arr[0].getBytes("ASCII"),
                    "ASCII"))) {
                    radiusClient.destroy(bundle);
                    throw new LoginException(bundle
                        .getString("RadiusChalRspNotASCII"));
                }
            } catch (java.io.UnsupportedEncodingException e) {
                throw new LoginException(bundle
                    .getString("RadiusInputEncodingException"));
            }

            // The same return codes as authenticate apply; a further challenge keeps the
            // connection open and stays in this exchange.
            nextScreen = radiusClient.challengeResponse(arr[0], bundle);

            if (nextScreen == 0) { // authen successful

                radiusClient.destroy(bundle);
                setNextScreen(-1);

            } else if (nextScreen == -1) {

                radiusClient.destroy(bundle);
                throw new LoginException(bundle
                    .getString("RadiusLoginFailedInvPIN"));

            } else { // challenge

                reply = radiusClient.getReplaceText();

                if (reply == null || reply.equals("")) {
                    reply = new String(" "); // make sure to create a valid tag
                }
                setReplaceText(nextScreen - 1, 1, reply);
                setNextScreen(nextScreen);
            }

            break;

        // Any state other than 1 or 2 closes the connection and fails the login.
        default:

            radiusClient.destroy(bundle);
            throw new LoginException(bundle.getString("RadiusAuth"));

        }
    }

}
