/*
 * Checks whether the session named in a request is valid, returning 0 when the session's state is
 * 1 and 1 in every other case.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;

/**
 * SessionAuthenticator verifies if the user has a valid session.
 */


public class SessionAuthenticator {


    /**
     * Return codes 
     * 0	authentication successful
     * 1	invalid session
     */
    public int authenticate(SessionRequest sreq) {
	// Any exception while building the ID, looking up the session or reading its state also yields
	// 1 instead of propagating.
	int status=0;
	SessionID sid;

	try {		    
	    sid = new SessionID(sreq.getSessionID());
	    Session s = Session.getSession(sid);

	    // state 1 = valid session
	    if (s.getState(false) != 1) {
		if (GWDebug.debug.debugEnabled()) GWDebug.debug.message("Netlet: session expired");
		status = 1;
	    } else { // Session valid
		s.getState(false);
	    }
	} catch (Exception e) {
	    status = 1;
	}
	return status;
    }

    /**
     * Gives the same result as authenticate, but returns 1 at once on a non-valid state instead of
     * going through status.
     */
    public int check(SessionRequest sreq) {
	int status=0;
	SessionID sid;

	try {		    
	    sid = new SessionID(sreq.getSessionID());
	    Session s = Session.getSession(sid);

	    // state 1 = valid session
	    if (s.getState(false) != 1) {
		if (GWDebug.debug.debugEnabled()) GWDebug.debug.message("Netlet: session expired");
		return 1;
	    }
	} catch (Exception e) {
	    status = 1;
	}
	return status;
    }
}
