/*
 * Checks a user name and password through a helper process on this host. initialize reads the
 * helper's ports, timeout and thread count from the iwtAuth profile, configures the helper over
 * its config port once per JVM, and opens a UnixHelper on the auth port; validate runs initialize,
 * sends the user and password, always closes that connection, and on success keeps the user as the
 * token ID.
 */
package com.meltatra.portalserver.auth.module.unix;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.util.ResourceBundle;

/**
 * The Unix LoginModule authenticates users with their Unix login and password,
 * through the Unix helper process on this host.
 */
public class Unix
    extends
        Login
{
    /**
     * Static, so configuration happens once for all instances; 0 until init_helper succeeds, then
     * 1.
     */
    private static int            helper_config_done         = 0;

    private ResourceBundle        bundle                     = null;

    private static Debug          debug                      = null;

    /**
     * The defaults here are replaced from the profile on every initialize.
     */
    public int                    UNIX_CONFIG_PORT           = 8946;

    /** The helper's auth port; NetFile's NfsFile logs in there too. */
    public static int             UNIX_HELPER_PORT           = 7946;

    /**
     * Sent to the helper as text during configuration.
     */
    public String                 str_UNIX_HELPER_PORT       = "7946";

    public String                 str_UNIX_TIMEOUT           = "5";

    public String                 str_UNIX_THREADS           = "5";

    private String                userTokenId;

    private UnixHelper            unixClient;

    public Unix()
        throws LoginException
    {
    }

    /**
     * Null until validate succeeds.
     */
    public String getUserTokenId()
    {
        return (userTokenId);
    }

    public void init()
        throws LoginException
    {
    }

    /** Configures the helper through its config port. */
    private void init_helper()
        throws LoginException
    {
        // The config connection is closed before the result is checked, so it is closed on failure
        // too; a result of -4, for example, means the session-timeout prompt was not seen, and
        // that number is appended to the message.
        unixClient = new UnixHelper(UNIX_CONFIG_PORT, bundle);
        int result = unixClient.configHelper(str_UNIX_HELPER_PORT,
            str_UNIX_TIMEOUT, str_UNIX_THREADS, bundle);
        unixClient.destroy(bundle);
        if (result != 0) {
            throw new LoginException(bundle.getString("UnixconfigHelper") + result);
        }
        helper_config_done = 1;
    }

    public void initialize()
        throws LoginException
    {
        if (debug == null) {
            debug = new Debug("iwtAuthUnix");
            debug.setDebug();
        }
        if (bundle == null) {
            bundle = Locale.getResourceBundle("iwtAuthUnix", getLocale());
        }

        // A non-numeric port, or any other exception while reading the profile, becomes a
        // LoginException.
        try {
            Profile appProfile = getApplicationProfile("iwtAuth");
            UNIX_CONFIG_PORT = Integer.parseInt(appProfile
                .getAttributeString("iwtAuth-unixConfigPort"));
            str_UNIX_HELPER_PORT = appProfile.getAttributeString("iwtAuth-unixHelperPort");
            UNIX_HELPER_PORT = Integer.parseInt(str_UNIX_HELPER_PORT);
            str_UNIX_TIMEOUT = appProfile.getAttributeString("iwtAuth-unixTimeout");
            str_UNIX_THREADS = appProfile.getAttributeString("iwtAuth-unixThread");
        } catch (Exception e) {
            throw new LoginException(bundle.getString("UnixInitEx") + e.getMessage());
        }

        // configure the helper once, then open the auth port; when that
        // fails, configure the helper again and retry
        if (helper_config_done == 0) {
            init_helper();
        }
        // If the auth port cannot be opened, the helper is configured once more and the connection
        // is retried; a second failure propagates.
        try {
            unixClient = new UnixHelper(UNIX_HELPER_PORT, bundle);
        } catch (LoginException e) {
            if (debug.debugEnabled()) {
                debug.message("Unix: no auth port; configuring the helper again.");
            }
            init_helper();
            unixClient = new UnixHelper(UNIX_HELPER_PORT, bundle);
        }
    }

    public void validate()
        throws LoginException
    {
        initialize();
        String user = getToken(1);
        String pass = getToken(2);
        // An empty or null user is rejected before anything is sent, after the open connection is
        // closed.
        if (user == null || user.equals("")) {
            unixClient.destroy(bundle);
            throw new LoginException(bundle.getString("UnixNoUserid"));
        }
        int result = unixClient.authenticate(user, pass, bundle);
        unixClient.destroy(bundle);
        // The result is 0 only when the helper reported that authentication passed; -1 also covers
        // read errors, timeouts and running out of loop passes.
        if (result != 0) {
            throw new LoginException(bundle.getString("UnixLoginFailed") + user);
        }
        userTokenId = user;
        setNextScreen(-1);
    }
}
