package com.meltatra.portalserver.auth.module.skey;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

/**
 * SKey authentication module. This class communicates with a userland helper
 * program which performs the actual S/Key validation.
 */

public class SKey extends Login {
    private static int helper_config_done = 0;

    private static Locale locale = null;

    private ResourceBundle bundle = null;

    private static Debug debug = null;

    private String userTokenId; // Unix userid for User object

    private String unixUserId;

    private String uuid = "";

    // Config port of the S/Key Helper. Default is 8947.
    public int SKEY_CONFIG_PORT = DEFAULT_SKEY_CONFIG_PORT;

    // Client keep alive timeout, in seconds. Default is 3 seconds.
    public int SKEY_TIMEOUT = 3;

    // Max number of threads. Default is 5.
    public int SKEY_THREADS = 5;

    // Port to communicate with the S/Key Helper Process.
    // Default is 7947.
    public static int SKEY_HELPER_PORT = 7947; // Port for regular authenticates

    public String str_SKEY_HELPER_PORT = "7947";

    public String str_SKEY_TIMEOUT = "3";

    public String str_SKEY_THREADS = "5";

    public String DEFAULT_SKEY_HELPER_PORT = "7947";

    // Host of the S/Key helper; read from the domain profile.
    public static String skey_server = "localhost";

    public static final int DEFAULT_SKEY_CONFIG_PORT = 8947;

    public static final String DEFAULT_SKEY_TIMEOUT = "3";

    public static final String DEFAULT_SKEY_THREADS = "5";

    // Helper settings of the first configuration, used on re-initialization.
    private static int cfg_config_port = DEFAULT_SKEY_CONFIG_PORT;

    private static String cfg_helper_port = "7947";

    private static String cfg_timeout = DEFAULT_SKEY_TIMEOUT;

    private static String cfg_threads = DEFAULT_SKEY_THREADS;

    private SKeyHelper skeyClient;

    private static boolean _valid = true;

    public SKey() throws LoginException {
    }

    /**
     * Returns the Unix userid for the token used to login a User.
     * 
     * @return Unix userid.
     */
    public String getUserTokenId() {
        if (debug.debugEnabled())
            debug.message("SKey TokenId returning " + (userTokenId));
        return (userTokenId);
    }

    public void init() throws LoginException {
    }

    public void init_helper() throws LoginException {
        int rc;
        SKEY_CONFIG_PORT = cfg_config_port;
        str_SKEY_HELPER_PORT = cfg_helper_port;
        str_SKEY_TIMEOUT = cfg_timeout;
        str_SKEY_THREADS = cfg_threads;
        try {
            skeyClient = new SKeyHelper(SKEY_CONFIG_PORT, skey_server, bundle);
            if (debug.debugEnabled())
                debug.message("Re-initializing helper, host=" + skey_server);
            try {
                rc = skeyClient.configHelper(str_SKEY_HELPER_PORT, str_SKEY_TIMEOUT, str_SKEY_THREADS, debug, bundle);
            } finally {
                skeyClient.destroy(bundle);
            }
            if (rc != 0) { // Failed to Initialize
                if (debug.debugEnabled())
                    debug.message("Unable to contact helper to re-initialize(1).");
                throw (new LoginException(bundle.getString("SKeyconfigHelper") + rc));
            }
            // pause 1 second to make sure everything is initialized
            Thread.sleep(1 * 1000);
        } catch (LoginException le) {
            _valid = false;
            if (debug.debugEnabled())
                debug.message("Unable to contact helper to re-initialize(2).");
            throw (new LoginException(bundle.getString("SKeyInitializeLex") + le.getMessage()));
        } catch (Exception e) {
            _valid = false;
            if (debug.debugEnabled())
                debug.message("Unable to contact helper to re-initialize(3).");
            throw (new LoginException(bundle.getString("SKeyInitializeEx") + e.getMessage()));
        }

        if (debug.debugEnabled())
            debug.message("Re-initialized helper.");

        // now open up the auth port to the helper
        try {

            skeyClient = new SKeyHelper(SKEY_HELPER_PORT, skey_server, bundle);

            // Don't close out connection so we can maintain state

            if (debug.debugEnabled())
                debug.message("Re-opened auth port to helper, host=" + skey_server);
        } catch (LoginException le) {
            _valid = false;
            if (debug.debugEnabled())
                debug.message("Unable to re-open auth port to helper.");
            throw (new LoginException(bundle.getString("SKeyInitLex") + le.getMessage()));
        }
    }

    /**
     * This is where all the work should be done in order to present the first
     * login page to the user.
     */
    public void initialize() throws LoginException {
        int rc;

        if (debug == null) {
            debug = new Debug("iwtAuthSKey");
            debug.setDebug();
        }

        if (bundle == null) {
            debug.message("SKey getting resource bundle");
            bundle = Locale.getResourceBundle("iwtAuthSKey", getLocale());
        }

        closeClient();

        // The helper is configured through its config port only once.
        if (helper_config_done == 0) {
            try {
                // Get profile now.
                Profile iwt = getApplicationProfile("iwtAuth");
                String str_SKEY_CONFIG_PORT = iwt.getAttributeString("iwtAuth-skeyConfigPort");
                str_SKEY_HELPER_PORT = iwt.getAttributeString("iwtAuth-skeyHelperPort");
                str_SKEY_TIMEOUT = iwt.getAttributeString("iwtAuth-skeyTimeout");
                str_SKEY_THREADS = iwt.getAttributeString("iwtAuth-skeyThread");
                skey_server = getDomainProfile(null).getAttributeString("iwtAuthSKey-server");
                try {
                    SKEY_CONFIG_PORT = Integer.parseInt(str_SKEY_CONFIG_PORT);
                } catch (NumberFormatException nex) {
                    SKEY_CONFIG_PORT = DEFAULT_SKEY_CONFIG_PORT;
                }
                try {
                    Integer.parseInt(str_SKEY_HELPER_PORT);
                } catch (NumberFormatException nex) {
                    str_SKEY_HELPER_PORT = DEFAULT_SKEY_HELPER_PORT;
                }
                try {
                    Integer.parseInt(str_SKEY_TIMEOUT);
                } catch (NumberFormatException nex) {
                    str_SKEY_TIMEOUT = DEFAULT_SKEY_TIMEOUT;
                }
                try {
                    Integer.parseInt(str_SKEY_THREADS);
                } catch (NumberFormatException nex) {
                    str_SKEY_THREADS = DEFAULT_SKEY_THREADS;
                }

                skeyClient = new SKeyHelper(SKEY_CONFIG_PORT, skey_server, bundle);

                if (debug.debugEnabled())
                    debug.message("Opening config port to host = " + skey_server);
                try {
                    rc = skeyClient.configHelper(str_SKEY_HELPER_PORT, str_SKEY_TIMEOUT, str_SKEY_THREADS, debug, bundle);
                } finally {
                    skeyClient.destroy(bundle);
                }

                if (rc != 0) { // Failed to Initialize
                    throw (new LoginException(bundle.getString("SKeyconfigHelper") + rc));
                }
                cfg_config_port = SKEY_CONFIG_PORT;
                cfg_helper_port = str_SKEY_HELPER_PORT;
                cfg_timeout = str_SKEY_TIMEOUT;
                cfg_threads = str_SKEY_THREADS;
                helper_config_done = 1;
                // pause 1 second to make sure everything is initialized
                Thread.sleep(1 * 1000);
            } catch (LoginException le) {
                _valid = false;
                throw (new LoginException(bundle.getString("SKeyInitializeLex") + le.getMessage()));
            } catch (Exception e) {
                _valid = false;
                throw (new LoginException(bundle.getString("SKeyInitializeEx") + e.getMessage()));
            }

        }

        // Now initialize auth port. This is common to the first init and prior
        // to every client auth
        try {
            try {
                SKEY_HELPER_PORT = Integer.parseInt(getApplicationProfile("iwtAuth")
                        .getAttributeString("iwtAuth-skeyHelperPort"));
            } catch (NumberFormatException nex) {
                SKEY_HELPER_PORT = Integer.parseInt(DEFAULT_SKEY_HELPER_PORT);
            }

            skeyClient = new SKeyHelper(SKEY_HELPER_PORT, skey_server, bundle);

            if (debug.debugEnabled())
                debug.message("Opened auth port " + SKEY_HELPER_PORT + " to host " + skey_server);
        } catch (NumberFormatException nex) {
            _valid = false;
            throw new LoginException(bundle.getString("SKeyInitNex") + nex.getMessage());
        } catch (LoginException le) {
            // Try re-initializing the helper through the config port.
            debug.message("Unable to connect to auth port; Try initializing" + " again.");
            try {
                init_helper(); // init_helper() can throw an exception so
                // catch it.
                if (debug.debugEnabled())
                    debug.message("Successfully re-initialized helper.");

                // now reopen connection to auth port.
                try {
                    closeClient();
                    skeyClient = new SKeyHelper(SKEY_HELPER_PORT, skey_server, bundle);
                    if (debug.debugEnabled())
                        debug.message("Re-opened auth port to helper(2), host=" + skey_server);
                } catch (LoginException exl) {
                    _valid = false;
                    if (debug.debugEnabled())
                        debug.message("Unable to open auth port to helper(2).");
                    throw (new LoginException(bundle.getString("SKeyInitLex") + exl.getMessage()));
                }
            } catch (LoginException exl) {
                _valid = false;
                if (debug.debugEnabled())
                    debug.message("Unable to contact helper to re-initialize.");
                throw (new LoginException(bundle.getString("SKeyInitLex") + exl.getMessage()));
            }
        } catch (Exception e) {
            _valid = false;
            throw new LoginException(bundle.getString("SKeyInitEx") + e.getMessage());
        }
    }

    /**
     * Post process the login information provided by the user in the GUI
     * 
     * @exception thrown
     *                if a required field is missing from the posted data or
     *                the information cannot be validated.
     */
    public void validate() throws LoginException {
        // check the current state and do the appropriate action
        int rc;
        String pin, otpw;

        int currentState = getCurrentState();
        try {
        if (currentState == 1) {
            initialize();
            uuid = getToken(1);
            pin = getToken(2);
            // Do validation of the uuid and pin.
            if ((uuid == null) || (uuid.equals("")))
                throw (new LoginException(bundle.getString("SKeyNoUuid")));
            // need to check that it is ASCII
            try {
                String testString = new String(uuid.getBytes("ASCII"), "ASCII");
                if (!uuid.equals(testString)) {
                    throw (new LoginException(bundle.getString("SKeyUuidNotASCII")));
                }
            } catch (UnsupportedEncodingException uee) {
                throw (new LoginException(bundle.getString("SKeyInputEncodingException")));
            }

            if ((pin == null) || (pin.equals("")))
                throw (new LoginException(bundle.getString("SKeyNoPin")));
            // need to check that it is ASCII
            try {
                String testString = new String(pin.getBytes("ASCII"), "ASCII");
                if (!pin.equals(testString)) {
                    throw (new LoginException(bundle.getString("SKeyPINNotASCII")));
                }
            } catch (UnsupportedEncodingException uee) {
                throw (new LoginException(bundle.getString("SKeyInputEncodingException")));
            }
            if (debug.debugEnabled())
                debug.message("SKey authenticating uuid " + uuid);
            rc = skeyClient.authenticate(uuid, pin, bundle);
            switch (rc) {
            case 1: // need passphrase
                int ppnumber;
                ppnumber = skeyClient.get_passphrase_number();
                setReplaceText(1, (new Integer(ppnumber)).toString());
                break;

            case -1: // Authentication failure
                String err = "S/Key authentication failure for Unique User ID: " + uuid;
                throw (new LoginException(bundle.getString("SKeyUUID") + uuid));

            default: // Unknown error
                err = "S/Key login unknown error for Unique User ID: " + uuid;
                throw (new LoginException(bundle.getString("SKeyUUID") + uuid));
            }
        } else if (currentState == 2) {
            // now check the one time password
            otpw = getToken(1);

            // Do validation of the otpw.
            if ((otpw == null) || (otpw.equals(""))) {
                throw (new LoginException(bundle.getString("SKeyPassword") + uuid));
            }
            // need to check that it is ASCII
            try {
                String testString = new String(otpw.getBytes("ASCII"), "ASCII");
                if (!otpw.equals(testString)) {
                    throw (new LoginException(bundle.getString("SKeyOTPWNotASCII")));
                }
            } catch (UnsupportedEncodingException uee) {
                throw (new LoginException(bundle.getString("SKeyInputEncodingException")));
            }

            rc = skeyClient.check_passphrase(otpw, bundle, debug);

            if (rc != 0) {
                throw (new LoginException(bundle.getString("SKeyLoginFailed") + uuid));
            }

            userTokenId = skeyClient.get_UnixUserID();
            if ((userTokenId == null) || (userTokenId.equals("error"))) {
                throw (new LoginException(bundle.getString("SKeyNoUnixUserid") + uuid));
            }
            closeClient();
            setNextScreen(-1);
        }
        } catch (LoginException le) {
            closeClient();
            throw le;
        }
    }

    private void closeClient() {
        if (skeyClient != null) {
            try {
                skeyClient.destroy(bundle);
            } catch (Exception e) {
                if (debug != null && debug.debugEnabled())
                    debug.message("Unable to close connection to helper.");
            }
            skeyClient = null;
        }
    }
}
