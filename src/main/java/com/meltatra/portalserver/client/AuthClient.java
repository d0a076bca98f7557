package com.meltatra.portalserver.client;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

/**
 * Obtains Client instances through a Session.
 */
public class AuthClient extends Client {

    private static final String SCCSID = 
        "@(#)AuthClient.java\t1.1 01/05/15 Example Corp";

    private static Debug debug = Debug.getInstance("iwtClient");

    /**
     * returns the default Auth instance
     *
     * @param session a valid Session object
     * @return a Client instance object corresponding to default auth 
     */
    public static Client getDefaultInstance(Session session) {
        if (debug.messageEnabled()) {
            debug.message("AuthClient.getDefaultInstance: "+
                "returning defaultClientInstance");
        }
        // The session replaces the manager's shared application session, and "default" resolves to
        // the configured default client type.
        return  _manager.getClientInstance("default", session);
    }


    /**
     * returns an auth instance for the specified client type
     *
     * @param clientType the client type
     * @throws ClientException
     * @return a Client instance object corresponding to the given clienttype
     */
    public static Client getInstance(String clientType, Session session) throws ClientException {
        // Checked here because the manager calls equals on the type and would otherwise throw
        // NullPointerException.
        if (clientType == null) {
            throw new ClientException("clientType is null");
        } else if (debug.messageEnabled()) {
            debug.message("AuthClient.getInstance: "+
                "returning ClientInstance for clientType="+clientType);
        }

        return _manager.getClientInstance(clientType, session);
    }

}
