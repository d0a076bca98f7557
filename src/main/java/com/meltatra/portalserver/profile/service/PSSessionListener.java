package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps ProfileService.profileNameTable and destinationTable free of entries for sessions that are
 * no longer valid.
 */
class PSSessionListener implements SessionListener {
    private static final String sccsID = "@(#)PSSessionListener.java\t1.5  00/03/27 03/27/00  Acme Software Corp.";

    public PSSessionListener() {
        // Empty constructor
    }

    /**
     * Drops the notification destinations registered for a session once
     * that session is no longer valid.
     */
    public void sessionChanged(SessionEvent event) {

        Session session = event.getSession();
        String sessionIDString = session.getID().toString();
        
	boolean unref = false;    

	try {
	    // state 1 is a valid session
	    if (session.getState(false) != 1)
		unref = true;
	} catch (Exception ex) {
	    // A session whose state cannot be read is treated as invalid and cleaned up.
	    unref = true; 
	}

        if (unref) {
            // Remove the unreferenced session id from profileNameTable and
            // get the profile names associated with it (could be multiple),
            // then, for each of those names in destinationTable, remove all
            // destinations with a matching session id. A name left with no
            // destinations is removed from destinationTable.
            Vector profileNameVector = null;
            // The check and the removal happen under one lock. If two events for the same session
            // run at once, only one of them gets the profile names.
            synchronized(ProfileService.profileNameTable) {
                if (ProfileService.profileNameTable.containsKey(
                    session.getID())) {
                    profileNameVector = (Vector)
                        ProfileService.profileNameTable.remove(session.
                        getID());
                }
            }
            // Either nothing was registered for this session, or an earlier event already removed
            // it.
            if (profileNameVector == null)
                return;
            Enumeration profileNameEnum = profileNameVector.elements();
            while (profileNameEnum.hasMoreElements()) {
                String profileNameElement =
                    (String)profileNameEnum.nextElement();
                Vector destinationVector = null;
                synchronized(ProfileService.destinationTable) {
                    if (ProfileService.destinationTable.containsKey(
                        profileNameElement)) {
                        destinationVector = (Vector)
                            ProfileService.destinationTable.get(
                            profileNameElement);
                    }
                }
                // Another event may already have dropped every destination for this name.
                if (destinationVector == null)
                    continue;
                // iterate over a copy so removals do not skip elements
                Enumeration destinationEnum =
                    ((Vector) destinationVector.clone()).elements();
                while (destinationEnum.hasMoreElements()) {
                    Destination destination = (Destination)
                        destinationEnum.nextElement();
                    if (destination.getSessionID().equals(
                        sessionIDString)) {
                        // This removes from the shared vector, not the copy, so destinationTable
                        // sees the change.
                        destinationVector.remove(destination);
                    }
                }
                if (destinationVector.size() == 0) {
                    synchronized(ProfileService.destinationTable) {
                        ProfileService.destinationTable.remove(
                            profileNameElement);
                    }
                }
            }
        }
    }

}
