/*
 * Authenticates a portal login against a SecurID helper process, reached through SecurIDHelper
 * connections on two ports. A configuration-port connection pushes the helper port, timeout and
 * thread count to the helper once per JVM, guarded by a static flag. An auth-port connection then
 * carries the authenticate, new-PIN, PIN-answer and next-token exchanges. validate() dispatches on
 * the framework's current state; state 1 calls initialize(), which fills the bundle, WtDomainName
 * and securidClient that the later states on the same object reuse. Most static fields, such as
 * the ports, the flag, the debug object and the last session, are shared by every instance.
 */
package com.meltatra.portalserver.auth.module.securid;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

/**
 *
 * SecurID authentication module that authenticates users through
 * a SecurID helper.
 *
 */

public class SecurID extends Login {
    /**
     * Set to 1 only after configHelper returns 0 in initialize(); nothing here sets it back, so
     * later helper restarts go through the init_helper() fallback instead of this flag.
     */
    private static int helper_config_done=0; // 0: not done yet, 1: done
    private static Locale  locale = null;
    private ResourceBundle bundle = null;
    private static Debug debug=null;
    /**
     * Overwritten by every initialize() call, so init_helper() sends the session of whichever
     * login initialized most recently.
     */
    private static Session the_session;

    /**
     * Filled from iwtAuth-securidConfigPort in the first-configuration branch; an unparseable
     * value leaves it at 8943.
     */
    public static int SECURID_CONFIG_PORT = SecurID.DEFAULT_SECURID_CONFIG_PORT;
    public int SECURID_TIMEOUT= 5;
    public int SECURID_THREADS= 5;

    /**
     * Re-read from the profile on every initialize(), unlike the string copies below, which are
     * only set during first configuration.
     */
    public static int SECURID_HELPER_PORT = 7943;
    /**
     * Static, so these strings stay at their defaults until some instance runs the
     * first-configuration branch of initialize(). init_helper() sends whatever they hold.
     */
    public static String str_SECURID_HELPER_PORT = SecurID.DEFAULT_SECURID_HELPER_PORT;
    public static String str_SECURID_TIMEOUT = "5";
    public static String str_SECURID_THREADS = "5";
    public static final String DEFAULT_SECURID_HELPER_PORT = "7943";
    public static final int DEFAULT_SECURID_CONFIG_PORT = 8943;
    public static final String DEFAULT_SECURID_TIMEOUT = "5";
    public static final String DEFAULT_SECURID_THREADS = "5";
    private String userTokenId;
    private static boolean _valid=true;

    /**
     * Replaced each time a new SecurIDHelper is opened; each validate() path that finishes the
     * login or throws on bad input closes it with destroy() first.
     */
    private SecurIDHelper securidClient;

    private String SecurIDServer = "";
    /**
     * Always starts with "/" after initialize() prefixes it; it is passed as the domain argument
     * to authenticate().
     */
    private String WtDomainName = "";

     
    private static final String sccsID="@(#)SecurID.java\t1.25 00/11/21 Example Corp.";
 
    /**
     * Constructor of <code>SecurID</code>.
     *
     * @exception LoginException.
     */
    public SecurID ()
        throws LoginException {
    }

    /**
     * This method returns the userTokenId. Modules might require this
     * token for multiple states to keep state information over requests.
     */

    public String getUserTokenId() {
	return userTokenId;
    }

    public void init ()
        throws LoginException {
    }

    /**
     * Calls the helper to re-initialize it.  initialize() calls this 
     * when it is unable to communicate with the helper when connecting 
     * to the auth port.
     *
     * @exception LoginException.
     */
    public void init_helper () throws LoginException {
        int err;

        // The helper is reconfigured through the configuration port with the stored string values,
        // then a fresh auth-port connection is opened; helper_config_done is not touched here.
        try {
            // configuration port
            securidClient = new SecurIDHelper (SECURID_CONFIG_PORT, bundle);

            if (debug.debugEnabled()) {
		debug.message("Re-initializing helper.");
	    }

            err = securidClient.configHelper (
                str_SECURID_HELPER_PORT,
                str_SECURID_TIMEOUT,
                str_SECURID_THREADS,
                the_session,
		debug,
		bundle
            );
            // The configuration connection is closed before err is checked, so it is released even
            // when the error below is thrown.
            securidClient.destroy (bundle);
            if (err != 0) {
		if (debug.debugEnabled()) {
		    debug.message("Unable to contact helper to re-initialize(1).");
		}
                throw new 
		    LoginException (bundle.getString("SecurIDconfigHelper") + err); 
            }
            // Pauses one second before the auth port is reopened; an InterruptedException from the
            // sleep reaches the Exception handler and becomes a LoginException.
            Thread.sleep (1000);

        } catch (LoginException lex) {
            // The LoginException thrown just above for a non-zero err also lands here, so its text
            // is wrapped twice: the SecurIDInitializeLex message followed by the
            // SecurIDconfigHelper message and the code.
            _valid = false;
	    if (debug.debugEnabled()) {
		debug.message("Unable to contact helper to re-initialize(2).");
	    }
            throw new LoginException (bundle.getString(
		"SecurIDInitializeLex") + lex.getMessage());
        } catch (Exception ex) {
            _valid = false;
	    if (debug.debugEnabled()) {
		debug.message("Unable to contact helper to re-initialize(3).");
	    }
            throw new LoginException (bundle.getString(
		"SecurIDInitializeEx") + ex.getMessage());
        }
	if (debug.debugEnabled()) { debug.message("Re-initialized helper."); }

        //set up the client connection
        try {
            // This auth-port connection stays open and becomes securidClient for the caller.
            securidClient = new SecurIDHelper (SECURID_HELPER_PORT, bundle);
	    if (debug.debugEnabled()) {
		debug.message("Re-opened auth port to helper.");
	    }
        } catch (LoginException lex) {
            _valid = false;
	    if (debug.debugEnabled()) {
		debug.message("Unable to re-open auth port to helper.");
	    }
            throw new LoginException (bundle.getString(
		"SecurIDInitLex") + lex.getMessage());
        }
    }

    public void initialize()
        throws LoginException {

        int err;

	// The debug object is created once and shared; the bundle is this login's, in its locale.
	if (debug == null) {
	    // setDebug() is called only when the shared Debug object is first created.
	    debug = new Debug("iwtAuthSecurID");
	    debug.setDebug();
	}
	// Refreshed on each call because the static field is shared and must carry this login's
	// session into configHelper.
	the_session = getSession();
	if (bundle == null) {
	    if (debug.debugEnabled()) {
		debug.message("SecurID getting resource bundle");
	    }
	    // Loaded only once per instance, in the locale returned by getLocale() at that moment.
	    bundle = Locale.getResourceBundle ("iwtAuthSecurID", getLocale());
	}
        WtDomainName = getRequestDomain ();
	if (debug.debugEnabled()) {
	    debug.message("SecurID init: WtDomainName = " + WtDomainName);
	}
	// make sure WtDomainName starts with a separator
	if (!WtDomainName.startsWith ("/")) {
            WtDomainName = "/" + WtDomainName;
	    if (debug.debugEnabled()) {
		debug.message("SecurID init: prefixed WtDomainName = "
			+ WtDomainName);
	    }
	}
	if (debug.debugEnabled()) {
	    debug.message("SecurID initialize: helper_config_done="
			+ helper_config_done);
	}

        // Only the first successful initialize() in the JVM runs this configuration; any thrown
        // error leaves the flag at 0, so the next login retries.
        if (helper_config_done == 0) {

            try {
                // extract the port strings
                Profile root = getApplicationProfile ("iwtAuth");

                String configport = root.getAttributeString ("iwtAuth-securidConfigPort");

                String accessport = root.getAttributeString ("iwtAuth-securidHelperPort");

                String timeout = root.getAttributeString ("iwtAuth-securidTimeout");

                String threads = root.getAttributeString ("iwtAuth-securidThread");

                try {
                    // Integer.parseInt also throws NumberFormatException on null, so a missing
                    // attribute takes the default too; for example "abc" gives 8943.
                    SECURID_CONFIG_PORT = Integer.parseInt (configport);
                } catch (NumberFormatException e) {
                    // if fails, use default configuration port
                    SECURID_CONFIG_PORT = DEFAULT_SECURID_CONFIG_PORT;
                }

                try {
                    // The value is parsed only to check it, while the string form is kept because
                    // configHelper takes strings; for example "7a" becomes "7943".
                    Integer.parseInt (accessport);
                    str_SECURID_HELPER_PORT = accessport;
                } catch (NumberFormatException e) {
                    // if fails, use default configuration
                    str_SECURID_HELPER_PORT = DEFAULT_SECURID_HELPER_PORT;
                }

                try {
                    Integer.parseInt (timeout);
                    str_SECURID_TIMEOUT = timeout;
                } catch (NumberFormatException e) {
                    // if fails, use default configuration
                    str_SECURID_TIMEOUT = DEFAULT_SECURID_TIMEOUT;
                }

                try {
                    Integer.parseInt (threads);
                    str_SECURID_THREADS = threads;
                } catch (NumberFormatException e) {
                    // if fails, use default configuration
                    str_SECURID_THREADS = DEFAULT_SECURID_THREADS;
                }

                // configuration port
                securidClient = new SecurIDHelper (SECURID_CONFIG_PORT, bundle);

                // A non-zero result means the helper rejected or missed the configuration; the
                // connection is closed before that result is checked.
                err = securidClient.configHelper (
                    str_SECURID_HELPER_PORT,
                    str_SECURID_TIMEOUT,
                    str_SECURID_THREADS,
                    the_session,
		    debug,
		    bundle
                );

                securidClient.destroy (bundle);

                if (err != 0) {
                    throw new 
			LoginException (bundle.getString("SecurIDconfigHelper") + err); 
                }

                // Set before the sleep, so an interrupt during the pause still counts as
                // configured even though a LoginException is thrown.
                helper_config_done = 1;

		Thread.sleep (1000);

            } catch (LoginException lex) {
                _valid = false;
		if (debug.debugEnabled()) {
		    debug.message("SecurID init lex: " + lex.getMessage());
		}
                throw new LoginException (bundle.getString(
		    "SecurIDInitializeLex") + lex.getMessage());
            } catch (Exception ex) {
                _valid = false;
		if (debug.debugEnabled()) {
		    debug.message("SecurID init ex: " + ex.getMessage());
		}
                throw new LoginException (bundle.getString(
		    "SecurIDInitializeEx") + ex.getMessage());
            }

	    if (debug.debugEnabled()) {
		debug.message("SecurID init: done with helper config");
	    }
        }

        try {
            Profile root = getApplicationProfile ("iwtAuth");
            // As in the configuration branch, an unparseable or missing helper port falls back
            // to the default.
            try {
                // Both an unparseable and a null attribute fall to 7943 through the inner catch,
                // so this parse never reaches the outer NumberFormatException handler.
                SECURID_HELPER_PORT = Integer.parseInt (
                    root.getAttributeString ("iwtAuth-securidHelperPort")
                );
            } catch (NumberFormatException e) {
                SECURID_HELPER_PORT = Integer.parseInt (DEFAULT_SECURID_HELPER_PORT);
            }

	    // SecurID server's ID
	    Profile rtn = getDomainProfile (null);
	    // Stored for this instance and shown in debug output; it is not sent to the helper in this
	    // class.
	    SecurIDServer = rtn.getAttributeString ("iwtAuthSecurID-serverID");
	    if (debug.debugEnabled()) {
		debug.message("SecurID init done: serverID="+SecurIDServer);
	    }

            //set up the client connection
            securidClient = new SecurIDHelper (SECURID_HELPER_PORT, bundle);

        } catch (NumberFormatException e) {
            _valid = false;
            throw new LoginException
                (bundle.getString("SecurIDInitNex") + e.getMessage ());
        } catch (LoginException lex) {
	    if (debug.debugEnabled()) {
		debug.message("Unable to connect to auth port; Try initializing again.");
	    }
	    try {
		// On success init_helper() leaves an open auth connection in securidClient, which the next
		// step replaces.
		init_helper ();
	        if (debug.debugEnabled()) {
		    debug.message("Successfully re-initialized helper.");
		}

		//set up the client connection
		try {
		    // This closes and replaces the connection that init_helper() has just opened.
		    securidClient.destroy (bundle);
		    securidClient = new SecurIDHelper (SECURID_HELPER_PORT, bundle);
		    if (debug.debugEnabled()) {
			debug.message("Re-opened auth port to helper(2).");
		    }
		} catch (LoginException lex2) {
		    _valid = false;
		    if (debug.debugEnabled()) {
			debug.message("Unable to open auth port to helper(2).");
		    }
		    throw new LoginException (bundle.getString(
			"SecurIDInitLex") + lex2.getMessage());
		}
            } catch (LoginException lex3) {
                _valid = false;
		if (debug.debugEnabled()) {
		    debug.message("Unable to contact helper to re-initialize.");
		}
                throw new LoginException (bundle.getString(
                    "SecurIDInitLex") + lex3.getMessage());
            }
        } catch (Exception ex) {
            _valid = false;
            throw new LoginException (bundle.getString(
                "SecurIDInitEx") + ex.getMessage());
        }
    }

    public void validate () 
        throws LoginException {
        int ret, curState;
        int curNoTokens;
        String userId = "";
        String passCode = "";
        String nextToken = "";
        String replaceText= "";
	String prevUserid = "";
	String answ2prompt = "";

        // The state number chooses the exchange: 1 user id and passcode, 2 new PIN, 3 next token,
        // 4 PIN prompt answer, 5 re-authentication with the stored user id.
        curState = getCurrentState ();
        curNoTokens = getNumberOfTokens ();

        if (curState == 1) {

            // State 1 always re-runs initialize(), so each login starts on a fresh auth-port
            // connection, which the later states reuse.
            initialize ();

            // Exactly two tokens are required, user id then passcode; any other count closes the
            // connection and fails.
            if  (curNoTokens != 2) {
                securidClient.destroy (bundle);
                throw new LoginException (bundle.getString("SecurIDNoUseridNoPasscode"));
            }

            userId = getToken (1);
            passCode = getToken (2);

            if (userId == null || userId.equals ("")) {
                securidClient.destroy (bundle);
                throw new 
		    LoginException (bundle.getString("SecurIDUserIdNull"));
            }
	    // Encoding to ASCII replaces unmappable characters with '?', so the round trip differs
	    // from the input for any non-ASCII text; for example "josé" becomes "jos?" and is
	    // rejected.
	    try {
		if (!userId.equals (new String 
		    (userId.getBytes("ASCII"), "ASCII"))
		) {
		    securidClient.destroy (bundle);
		    throw new 
			LoginException (
				bundle.getString("SecurIDUseridNotASCII"));
		}
	    } catch (UnsupportedEncodingException enc) {
		throw new 
		    LoginException (bundle.getString(
			"SecurIDInputEncodingException"));
	    }

            if (passCode == null || passCode.equals ("")) {
                securidClient.destroy (bundle);
                throw new 
		    LoginException (bundle.getString("SecurIDPasscodeNull"));
            }
	    try {
		if (!passCode.equals (new String 
		    (passCode.getBytes("ASCII"), "ASCII"))
		) {
		    securidClient.destroy (bundle);
		    throw new 
			LoginException (
				bundle.getString("SecurIDPasscodeNotASCII"));
		}
	    } catch (UnsupportedEncodingException enc) {
		throw new 
		    LoginException (bundle.getString(
			"SecurIDInputEncodingException"));
	    }
	    if (debug.debugEnabled()) {
		debug.message("SecurID:validate: going to use domain '"
			+ WtDomainName + "', user=" + userId);
	    }

	    // The helper's code drives the next step: -1 failure, 0 success, 4 uses replace-text slot
	    // 3, and any other value uses slot 4.
	    ret = securidClient.authenticate (WtDomainName,userId,passCode,
					debug, bundle);
	    if (debug.debugEnabled()) {
		debug.message("SecurID:validate: authenticate rtn = "+ret);
	    }

            // On -1 the connection is closed and the user id is appended to the failure message.
            if (ret == -1) {
                securidClient.destroy (bundle);
                throw new 
		    LoginException (bundle.getString("SecurIDLoginFailed") + userId);
            } else if (ret == 0) {
                securidClient.destroy (bundle);
                // A next screen of -1 ends the module successfully; the connection is closed first
                // because no further state will use it.
                setNextScreen (-1);
            } else if (ret != 4) {
                // The connection stays open for the next state, and the helper's code becomes the
                // screen number; for example ret 2 fills slot 4 and shows screen 2.
                replaceText = securidClient.getReplaceText ();
                if (replaceText == null || replaceText.equals ("")) {
                    // An empty or null helper text is replaced by one space, so setReplaceText
                    // always receives a non-empty string.
                    replaceText = new String (" ");
                }
                setReplaceText (4, 1, replaceText);
                setNextScreen (ret);
            } else {
                replaceText = securidClient.getReplaceText ();
                if (replaceText == null || replaceText.equals ("")) {
                    replaceText = new String (" ");
                }
                setReplaceText (3, 1, replaceText);
                setNextScreen (ret);
            }

            // Reached for every code except -1, so state 5 can read this id back through
            // getUserTokenId().
            this.userTokenId = userId;

        } else if (curState == 2) {

            // Only the first token is read as the new PIN; it is checked the same way as the state
            // 1 inputs.
            String newPINCode = getToken (1);

            if (newPINCode == null || newPINCode.equals ("")) {
                securidClient.destroy (bundle);
                throw new      
		    LoginException (bundle.getString("SecurIDInvNewPin"));
            }

	    try {
		if (!newPINCode.equals (new String 
		    (newPINCode.getBytes("ASCII"), "ASCII"))
		) {
		    securidClient.destroy (bundle);
		    throw new 
			LoginException (
				bundle.getString("SecurIDNewPINNotASCII"));
		}
	    } catch (UnsupportedEncodingException enc) {
		throw new 
		    LoginException (bundle.getString(
			"SecurIDInputEncodingException"));
	    }

            // 0 finishes the login and -1 fails it; any other code keeps the connection open and
            // becomes the next screen, with the helper's text in slot 4.
            ret  = securidClient.newPINMode (newPINCode, debug, bundle);

            if (ret == 0) {
                securidClient.destroy (bundle);
                setNextScreen (-1);
            } else if (ret == -1) {
                securidClient.destroy (bundle);
                throw new 
		    LoginException (bundle.getString("SecurIDAuthInvNewPin"));
            } else {
                replaceText = securidClient.getReplaceText ();
                if (replaceText == null || replaceText.equals ("")) {
                    replaceText = new String (" ");
                }
                setReplaceText (4, 1, replaceText);
                setNextScreen (ret);
            }

        } else if (curState == 3) {
            
            // The next tokencode is sent on the open connection; empty or non-ASCII input closes
            // it and fails.
            nextToken = getToken (1);

            if (nextToken == null || nextToken.equals ("")) {
                securidClient.destroy (bundle);
                throw new 
		    LoginException (bundle.getString("SecurIDInvNextToken"));
            }
	    try {
		if (!nextToken.equals (new String 
		    (nextToken.getBytes("ASCII"), "ASCII"))
		) {
		    securidClient.destroy (bundle);
		    throw new 
			LoginException (
				bundle.getString("SecurIDNextTokenNotASCII"));
		}
	    } catch (UnsupportedEncodingException enc) {
		throw new 
		    LoginException (bundle.getString(
			"SecurIDInputEncodingException"));
	    }

            ret = securidClient.nextTokenMode (nextToken,debug,bundle);

            // Any non-zero code fails; the connection is closed in both branches because this
            // state never leads to another screen.
            if (ret != 0) {
                securidClient.destroy (bundle);
                throw new LoginException (bundle.getString("SecurIDInvNextToken"));
            } else {
                securidClient.destroy (bundle);
                setNextScreen (-1);
            }
	} else if (curState == 4) {
	    
	    // The answer is reduced to "y" or "n": empty or null gives "y", a leading y or Y gives
	    // "y", everything else gives "n"; for example "Yes" gives "y" and "maybe" gives "n".
	    answ2prompt = getToken(1);
	    debug.message("received answer(state 4) = "+answ2prompt);
	    if (answ2prompt == null || answ2prompt.equals("")) {
		answ2prompt = "y";
		debug.message("made answer(state 4) = "+answ2prompt);
	    } else if (answ2prompt.startsWith("y") ||
			answ2prompt.startsWith("Y")) {
		answ2prompt = "y";
	    } else if (answ2prompt.startsWith("n") ||
			answ2prompt.startsWith("N")) {
		answ2prompt = "n";
	    } else {
		answ2prompt = "n";
	    }
	    // After this reduction the value is always "y" or "n", so the ASCII check cannot reject
	    // it.
	    try {
		if (!answ2prompt.equals (new String 
		    (answ2prompt.getBytes("ASCII"), "ASCII"))
		) {
		    securidClient.destroy (bundle);
		    throw new LoginException (
		    	bundle.getString("SecurIDNextTokenNotASCII"));
		}
	    } catch (UnsupportedEncodingException enc) {
		throw new 
		    LoginException (bundle.getString(
			"SecurIDInputEncodingException"));
	    }

	    // 0 finishes the login; any other code keeps the connection open and shows that screen
	    // with the helper's text in slot 4.
	    ret = securidClient.newPINAnswer(answ2prompt,debug,bundle);
	    debug.message("return from newPINAnswer = "+ret);
	    if (ret == 0) {
		securidClient.destroy(bundle);
		setNextScreen(-1);
	    } else {
		debug.message("return from curstate4 = "+ret);
		replaceText = securidClient.getReplaceText();
		if (replaceText == null || replaceText.equals("")) {
		    replaceText = new String(" ");
		}
		setReplaceText(4,1,replaceText);
		setNextScreen(ret);
	    }
        } else if (curState == 5) {
            
	    // Relies on state 1 of this same object having stored the user id; without it the step
	    // fails at once.
	    prevUserid = getUserTokenId();
	    if (prevUserid == null || prevUserid.equals ("")) {
                securidClient.destroy (bundle);
		throw new 
		    LoginException (bundle.getString("SecurIDPrevUserid"));
	    }

            nextToken = getToken (1);

            if (nextToken == null || nextToken.equals ("")) {
                securidClient.destroy (bundle);
		throw new 
		    LoginException (bundle.getString("SecurIDInvNextToken"));
            }
	    try {
		if (!nextToken.equals (new String 
		    (nextToken.getBytes("ASCII"), "ASCII"))
		) {
		    securidClient.destroy (bundle);
		    throw new 
			LoginException (
				bundle.getString("SecurIDNextTokenNotASCII"));
		}
	    } catch (UnsupportedEncodingException enc) {
		throw new 
		    LoginException (bundle.getString(
			"SecurIDInputEncodingException"));
	    }

            // The existing connection is closed and a new one opened, so the tokencode is checked
            // by a fresh authenticate() call rather than in next-token mode.
            securidClient.destroy (bundle);

            //set up the client connection
            try {
                securidClient = new SecurIDHelper (SECURID_HELPER_PORT, bundle);
            } catch (LoginException lex) {
                throw new 
		    LoginException (bundle.getString(
			"SecurIDInitializeLex") + lex.getMessage());
            } catch (Exception ex) {
                throw new 
		    LoginException (bundle.getString("SecurIDIntializeEx")
                    + ex.getMessage());
            }

            // The connection is closed straight after the call; unlike state 1, any non-zero code,
            // including 4, is treated as a failed login.
            ret = securidClient.authenticate (WtDomainName, prevUserid, 
					nextToken, debug, bundle);
            securidClient.destroy (bundle);
            if (ret != 0) {
                throw new 
		    LoginException (bundle.getString("SecurIDLoginFailed") + 
					prevUserid);
            } else {
                setNextScreen (-1);
            }

        } else {
            // An unknown state closes the connection and fails with the generic SecurIDAuth
            // message.
            securidClient.destroy (bundle);
            throw new LoginException (bundle.getString("SecurIDAuth"));
        }
    }
}
