/*
 * Login module that does no credential check of its own: validating only loads a locale-specific
 * resource bundle, at most once per instance, and getUserTokenId returns the empty string because
 * nothing here assigns userTokenId.
 */
package com.meltatra.portalserver.auth.module.pek;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.util.Locale;

import java.util.ResourceBundle;

/**
 * The PEK LoginModule.
 */

public class PEK extends Login {

    // ResourceBundle
    private ResourceBundle bundle      = null;
    /**
     * Set only after the bundle loads without error, so validate calls initialize just once per
     * instance.
     */
    private boolean hasInitialized= false;

    // Store User Info
    private String userTokenId                = "";


    /** SCCS id */

    private static final String sccsID="@(#)PEK.java\t1.3  00/02/09 02/09/00  Example Corp.";

    public PEK()
        throws LoginException
    {
    }


    public String getUserTokenId() {
        return(userTokenId);
    }

    public void init() throws LoginException {}

    /*
     * load the resource bundle
     */
    public void initialize() throws LoginException {

       try {
            if( bundle == null)  {
                 bundle = Locale.getResourceBundle("iwtAuthPEK", getLocale());
            }
        } catch (Exception e) {
             // If the bundle lookup itself throws, bundle is still null here, so the message
             // carries only the cause's text.
             throw new LoginException((bundle != null ? bundle.getString("pekInitFaild") : "") +
                                          e.getMessage());
        }
     
       hasInitialized = true;
    }


    /**
     * Performs no authentication; its only effect is the one-time bundle load.
     */
    public void validate() throws LoginException {
        
        if (hasInitialized == false) {
            initialize();
        }
    }
}
