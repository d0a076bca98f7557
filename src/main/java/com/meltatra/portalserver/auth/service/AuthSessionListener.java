package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionListener;

class AuthSessionListener implements SessionListener {
    private static final String sccsID = "@(#)AuthSessionListener.java\t1.1  00/03/28 03/28/00  Example Vendor";

    // constructor
    public AuthSessionListener() {
    }

    public void sessionChanged(SessionEvent event) {

        // get event, revoke reqObj, and remove session entry
        Session sess = event.getSession();

        boolean removeReqObj = false;
        try {
            // Any exception from reading the state is treated the same as a destroyed session.
            int sessState = sess.getState(false);
            // 3 is the destroyed state
            if (sessState == 3) {
                removeReqObj = true;
            }
        } catch (Exception e) {
            // token invalid, remove reqObj
            removeReqObj = true;
        }

        // if token invalid, remove AuthRequest from hash table, hence revoke
        // session and reqdata
        if (removeReqObj) {
            // The entry is keyed by the session's ID, and is removed for destroyed sessions and
            // for sessions whose state cannot be read.
            AuthRequest.removeSessionFromHash(sess.getID());
        }
    }
}
