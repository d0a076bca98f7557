package com.meltatra.portalserver.auth.module.safeword;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

/**
 * The <code>SafeWord</code> class implements the SafeWord LoginModule.
 *
 * 
 */
public class SafeWord extends Login {
    
    /**
     * Static, so helper configuration runs once per loaded class. It is set to 1 only after
     * configHelper returns 0.
     */
    private static int helperConfigDone = 0;
    private static Locale locale = null;
    private ResourceBundle bundle = null;
    private static Debug debug = null;
    /**
     * Static and overwritten by every initialize call, so all instances see the most recent
     * caller's session.
     */
    private static Session theSession;
    public int SAFEWORD_CONFIG_PORT = DEFAULT_SAFEWORD_CONFIG_PORT;
    public int SAFEWORD_TIMEOUT = 5;
    public int SAFEWORD_THREADS = 5;
    /**
     * Static and re-read from the profile in every initialize. init_helper and the reconnect in
     * initialize rely on it.
     */
    public static int SAFEWORD_HELPER_PORT = 7945;
    public String str_SAFEWORD_HELPER_PORT = DEFAULT_SAFEWORD_HELPER_PORT;
    public String str_SAFEWORD_TIMEOUT = "5";
    public String str_SAFEWORD_THREADS = "5";

    //default Service Configuration values
    public static final String DEFAULT_SAFEWORD_HELPER_PORT = "7945";
    public static final int DEFAULT_SAFEWORD_CONFIG_PORT = 8945;
    public static final String DEFAULT_SAFEWORD_TIMEOUT = "5";
    public static final String DEFAULT_SAFEWORD_THREADS = "5";
    private SafeWordHelper safewordClient;
    private String challenge;
    /* The user id that should be used to authenticate. */
    private String userTokenId;
    private static boolean valid = true;
    /* Values the helper was configured with, kept for later reconfiguration. */
    private static int configuredConfigPort = DEFAULT_SAFEWORD_CONFIG_PORT;
    private static String configuredTimeout = DEFAULT_SAFEWORD_TIMEOUT;
    private static String configuredThreads = DEFAULT_SAFEWORD_THREADS;
    
    private String SafeWordServer = "";
	private String WtDomainName = "";
    
    
    /**
     * Constructs new <code>SafeWord</code>
     * The no-parameter constructor must be used.
     */
    public SafeWord()
    throws LoginException 
    {
    }

    public String getUserTokenId(){
        return userTokenId;
    }

    /**
    * init method plug-in can do any module-specific initialization here
    *
    * @exception LoginException
    *     thrown by subclass if it can't init
    */
    public void init() throws LoginException {
    }
    
    /**
     * Reconfigures the helper through the config port, then opens a new auth connection on the
     * helper port. The config port, timeout and threads are the values stored by the first-time
     * configuration, and the helper port is the current SAFEWORD_HELPER_PORT.
     */
    public void init_helper() throws LoginException {

        // set up the configuration helper
        // create Safeword client to connect to server, set localhost as server
		//
        try {
            safewordClient = new SafeWordHelper(configuredConfigPort, bundle);

            // connection established!
            if (debug.debugEnabled()) {
                 debug.message("Re-initializing helper.");
            }
            // now configure the helper
            int answer = safewordClient.configHelper(
                String.valueOf(SAFEWORD_HELPER_PORT), configuredTimeout, configuredThreads, 
                theSession, debug, bundle);
            // The config connection is closed before the answer is checked, so it is released on
            // both success and failure.
            safewordClient.destroy(bundle);
            if (answer != 0) {
                if (debug.debugEnabled()) {
                    debug.message("Unable to contact helper to re-initialize(1).");
                }
                throw (
                    new LoginException(
                        bundle.getString("SafeWordconfigHelper") + answer));
            }

            // wait a bit for helper to come back up :-(
            Thread.sleep(1000);

        } catch (LoginException e) {
            // This catch also receives the LoginException thrown just above, so that message gains
            // a second prefix. An interrupted sleep ends up in the next catch.
            valid = false;
            if (debug.debugEnabled()) {
                debug.message("Unable to contact helper to re-initialize(2).");
            }
            throw (
                new LoginException(
                    bundle.getString("SafeWordInitializeLex") + e.getMessage()));
        } catch (Exception e) {
            valid = false;
            if (debug.debugEnabled()) {
                debug.message("Unable to contact helper to re-initialize(3).");
            }
            throw (
                new LoginException(
                    bundle.getString("SafeWordInitializeEx") + e.getMessage()));
        }

        if (debug.debugEnabled()) {
            debug.message("Re-initialized helper.");
        }

        // connect with newly configured helper
        //
        try {
            safewordClient = new SafeWordHelper(SAFEWORD_HELPER_PORT, bundle);
            if (debug.debugEnabled()) {
                debug.message("Re-opened auth port to helper.");
            }
        } catch(LoginException e) {
            valid = false;
            if (debug.debugEnabled()) {
                debug.message("Unable to re-open auth port to helper.");
            }
            throw (
                new LoginException(
                    bundle.getString("SafeWordInitLex") + e.getMessage()));
        }
    }

    public void initialize() throws LoginException {

        // create the module's debugger once
        //
		if (debug == null) {
			// The debug object must exist before the bundle block, which logs through it.
			debug = new Debug("iwtAuthSafeWord");
            debug.setDebug();
		}

        theSession = getSession();

        if (bundle == null) {
			if (debug.debugEnabled()) {
				debug.message("SafeWord getting resource bundle");
			}
            bundle = Locale.getResourceBundle(
                "iwtAuthSafeWord", getLocale());
        }

        // this method determines specific domains for various entities
        //
		WtDomainName = getRequestDomain();

        if (debug.debugEnabled()) {
            debug.message("SafeWord init: WtDomainName = " + WtDomainName);
        }

        // need a leading '/' on the domain name
        //
        if ( !WtDomainName.startsWith("/") ) {
    		// For example, "sales" becomes "/sales"; a value already starting with '/' is left as
    		// is.
    		WtDomainName = "/" + WtDomainName;
            if (debug.debugEnabled()) {
                debug.message("SafeWord init: prefixed WtDomainName = " + WtDomainName);
            }
        }

        if (debug.debugEnabled()) {
            debug.message("SafeWord initialize: helper_config_done=" + helperConfigDone);
        }

        // configure helper if not yet done
		//
        if (helperConfigDone == 0) {

            // extract config data from Directory - check default configs?
			//
            try {
                // Read the configuration values
                Profile profileModule = getApplicationProfile("iwtAuth");

                String configPort = profileModule.getAttributeString(
                    "iwtAuth-safewordConfigPort");
                String helperPort = profileModule.getAttributeString(
                    "iwtAuth-safewordHelperPort");
                String timeoutValue = profileModule.getAttributeString(
                    "iwtAuth-safewordTimeout");
                String threadValue = profileModule.getAttributeString(
                    "iwtAuth-safewordThread");


                // check for integer values
                // also, if there is an error, just set them to the default
                try {
                    // A missing or non-numeric value (parseInt also throws NumberFormatException
                    // on null) falls back to 8945.
                    SAFEWORD_CONFIG_PORT = Integer.parseInt(configPort);
                } catch (NumberFormatException nfe) { 
                    SAFEWORD_CONFIG_PORT = DEFAULT_SAFEWORD_CONFIG_PORT;
                }

                // check for integer values
                try {
                    // The parse only validates. The string itself is what goes to the helper, e.g.
                    // "7945x" falls back to "7945".
                    int iValue = Integer.parseInt(helperPort);
                    str_SAFEWORD_HELPER_PORT = helperPort;
                } catch (NumberFormatException nfe) { 
                    str_SAFEWORD_HELPER_PORT = DEFAULT_SAFEWORD_HELPER_PORT;
                }

                try {
                    int iValue = Integer.parseInt(timeoutValue);
                    str_SAFEWORD_TIMEOUT = timeoutValue;
                } catch (NumberFormatException nfe) { 
                    str_SAFEWORD_TIMEOUT = DEFAULT_SAFEWORD_TIMEOUT;
                }

                try {
                    int iValue = Integer.parseInt(threadValue);
                    str_SAFEWORD_THREADS = threadValue;
                } catch (NumberFormatException nfe) { 
                    str_SAFEWORD_THREADS = DEFAULT_SAFEWORD_THREADS;
                }

                // create SafeWord client to connect to server, set localhost as server
                //
                safewordClient = new SafeWordHelper(SAFEWORD_CONFIG_PORT, bundle);

				//
                // now configure the helper (use the help port number)
                int answer = safewordClient.configHelper(str_SAFEWORD_HELPER_PORT,
                                    str_SAFEWORD_TIMEOUT, str_SAFEWORD_THREADS, 
                                    theSession, debug, bundle);
                safewordClient.destroy(bundle);
                // A nonzero answer is the configHelper step code, e.g. -4, and is appended to the
                // error message.
                if (answer == 0) {
                } else {
                        throw (new LoginException(
                                bundle.getString("SafeWordconfigHelper")
                                + answer));
                }

                // wait a bit for helper to come back up
                //
                helperConfigDone = 1;
                configuredConfigPort = SAFEWORD_CONFIG_PORT;
                configuredTimeout = str_SAFEWORD_TIMEOUT;
                configuredThreads = str_SAFEWORD_THREADS;

                Thread.sleep(1000);

            } catch (LoginException e) {
                valid = false;
                throw( new LoginException( bundle.getString(
                        "SafeWordInitializeLex") + e.getMessage()));
            } catch (Exception e) {
                valid = false;
                throw( new LoginException( bundle.getString(
                    "SafeWordInitializeEx") + e.getMessage()));
            }

            if (debug.debugEnabled()) {
                debug.message("SafeWord init: done with helper config");
            }

        } // configure helper if not yet done

        // connect with newly configured helper
        // extract config data from Directory - check default configs?
		//
        try {

            // get the helper port from the application profile
            Profile profileModule = getApplicationProfile("iwtAuth");
            String helperPort = 
                profileModule.getAttributeString("iwtAuth-safewordHelperPort");

            // A non-numeric helper port falls back to the default, as in the configuration.
            try {
                SAFEWORD_HELPER_PORT = Integer.parseInt(helperPort);
            } catch (NumberFormatException nfe) {
                SAFEWORD_HELPER_PORT = Integer.parseInt(DEFAULT_SAFEWORD_HELPER_PORT);
            }

            Profile domainProfile = getDomainProfile(null);
            SafeWordServer = domainProfile.getAttributeString(
                "iwtAuthSafeWord-serverID");
                    
            if (debug.debugEnabled()) {
                debug.message("SafeWord initialize done: serverID=" + SafeWordServer);
            }

            safewordClient = new SafeWordHelper(SAFEWORD_HELPER_PORT, bundle);

        } catch (java.lang.NumberFormatException e) {
            valid = false;
            throw( new LoginException( bundle.getString("SafeWordInitNex") 
                + e.getMessage()));
        } catch(LoginException e) {

            // the helper could not be reached; reconfigure it and
            // then reopen the socket to the helper
            //
			if (debug.debugEnabled()) {
				debug.message("Unable to connect to auth port; Try initializing again.");
			}
            try {
                // Any LoginException in the block above triggers a full reconfiguration, even if
                // the first-time configuration just ran.
                init_helper();
				if (debug.debugEnabled()) {
					debug.message("Successfully re-initialized helper.");
				}
                // successful reinitialization, now re-open communication with helper
                // (here we assume it is still at the same port)
                //
                try {
                    safewordClient.destroy(bundle);
                    safewordClient = new SafeWordHelper(SAFEWORD_HELPER_PORT, bundle);
                    if (debug.debugEnabled()) {
                         debug.message("Re-opened auth port to helper(2).");
                    }
                } catch(LoginException e2) {
                    valid = false;
                    throw( new LoginException( bundle.getString(
                        "SafeWordInitLex") + e2.getMessage()));
                }
            } catch (LoginException e2) {
                valid = false;
                if (debug.debugEnabled()) {
                    debug.message("Unable to contact helper to re-initialize.");
                }
                throw( new LoginException( bundle.getString(
                    "SafeWordInitLex") + e2.getMessage()));
            }

        } catch (Exception e) {
            valid = false;
            throw( new LoginException( bundle.getString(
                "SafeWordInitEx") + e.getMessage()));
        }
    }

    /**
     * Runs the two login states: the user id is sent to the SafeWord
     * helper first, then the challenge response.
     */
    public void validate() throws LoginException {

        int currentState = getCurrentState();

        // At least one token is required before the state is even examined.
        if (getNumberOfTokens() < 1) {
            throw (new LoginException(bundle.getString("SafeWordNoUserid")));
        }

        try {
            // State 1 calls initialize on every login, which opens a fresh helper connection for
            // this instance.
            if(currentState == 1) {
                // first state - send userid to safeword server
                //
                initialize();

                // get userid
                userTokenId = getToken();

                // A null or empty id closes the connection before failing.
                if((userTokenId == null) || 
                    (userTokenId.equals(""))) {
                    safewordClient.destroy(bundle);
                    throw new LoginException(
                        bundle.getString("SafeWordUserIdNull"));
                }
                
                // check for ASCII coding
                try{
                    // Non-ASCII chars become '?' when encoded, so the comparison fails and the id
                    // is rejected.
                    if(!userTokenId.equals(new String(userTokenId.getBytes("ASCII"), 
                          "ASCII")))
                        throw new LoginException(
                          bundle.getString("SafeWordUseridNotASCII"));
                }catch(UnsupportedEncodingException uee){
                    throw new LoginException(
                          bundle.getString("SafeWordInputEncodingException"));
                }

                if (debug.debugEnabled()) {
                    debug.message("SafeWord:validate: "
                         + "going to use domain '" + WtDomainName + "', "
                         + "userTokenId = "  + userTokenId);
                }

                // -1 means the request failed and 0 means no challenge is needed. Any other value
                // is used directly as the next screen number.
                int answer = safewordClient.getChallenge(
				WtDomainName, userTokenId, debug, bundle);

                if (debug.debugEnabled()) {
                    debug.message("SafeWord:validate: getChallenge rtn = " + answer);
                }

                if (answer == -1) {  // failed challenge request
                    // clean up
                    safewordClient.destroy(bundle);
                    // return fail
                    throw( new LoginException(
                        bundle.getString("SafeWordLoginFailed") + userTokenId));

                } else if (answer == 0) {  // no challenge required
                    // clean up
                    safewordClient.destroy(bundle);
                    // need to skip the SafeWord login screen
                    setNextScreen(-1);
  
                } else {  // challenge required
                    String tmp = safewordClient.getReplaceText();
                    if (tmp == null || tmp.equals("")) {
                        // A null or empty challenge is shown as a single space.
                        tmp= new String(" ");  // if no challenge
                    }
                    // the challenge
                    setReplaceText(1, 1, tmp);

                    // the returned code selects the next screen
                    setNextScreen(answer); 
                } // end getChallenge stuff
                // leave socket open

            } else if (currentState == 2){  // second time through!  now
                                            // send SafeWord reply
                String challRspStr = getToken();
                // State 2 uses the connection that state 1 left open on this same instance.
                if((challRspStr == null) || 
                    (challRspStr.equals(""))) {
                    throw( new LoginException(
                        bundle.getString("SafeWordNoChallRsp")));
                }
                
                // check for ASCII coding
                try{
                    if(!challRspStr.equals(new String(challRspStr.getBytes("ASCII"), 
                        "ASCII")))
                        throw new LoginException(
                            bundle.getString("SafeWordChalRspNotASCII"));
                }catch(UnsupportedEncodingException uee){
                    throw new LoginException(
                        bundle.getString("SafeWordInputEncodingException"));
                }

                int answer = safewordClient.authenticate(challRspStr, bundle);
                // clean up
                safewordClient.destroy(bundle);
                // Only 0 counts as success; 2 (another challenge) fails here as well.
                if (answer != 0) {
                    throw( new LoginException( 
                        bundle.getString("SafeWordChallFailed")));
                }
                // Auth is over, we succeeded
                setNextScreen(-1);
            } else {
                // clean up if failure
                safewordClient.destroy(bundle);
                // Any state other than 1 or 2 is rejected.
                throw (new LoginException(bundle.getString("SafeWordAuth")));
            }
        } catch(Exception e) {
            // clean up if failure
            if (safewordClient != null) {
                safewordClient.destroy(bundle);
            }
            // In state 2 this is the id stored during state 1 on this instance.
            if (userTokenId == null || userTokenId.equals("")) {
                userTokenId = "Null UserId";
            }
            // Every failure in the try, including the LoginExceptions thrown inside it, is
            // rewrapped under SafeWordLoginFailed with the user id prepended.
            throw( new LoginException(
                bundle.getString("SafeWordLoginFailed") 
                + userTokenId + e.getMessage()));
        } 
    }
}
