/*
 * Runs on its own thread after profile profID is deleted. Each destination registered for it in
 * ProfileService.destinationTable gets a notification response naming the profile, and then the
 * profile's entry is removed from the table. All responses share one timestamp taken before the
 * loop.
 */
package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.profile.share.ProfileRequest;
import com.meltatra.portalserver.profile.share.ProfileResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Notifies the destinations registered for a profile that the profile
 * was deleted.
 */

public class ProfileDeleteHandler
extends java.lang.Thread {

    private String profID = "";


    ProfileDeleteHandler(String profID) {
	this.profID = profID;
    }

    public void run() {

	
	try {

            Vector notificationEntries = null;
	    Vector destinations = (Vector)
	         ProfileService.destinationTable.get(profID);
            // No one registered for this profile, so there is nothing to send or remove.
            if (destinations == null) {

	        // check if anybody asked for this node before
	        return;
	    }
            Date date = new Date();
	    ProfileResponse sendBackResponse = null;
	    notificationEntries = new Vector();
	    String sessionID = "";

	    Destination destToBeNotified = null;
	    Enumeration e = destinations.elements();
	    while (e != null && e.hasMoreElements()) {
		try {
	    		destToBeNotified = (Destination)e.nextElement();
		} catch (NoSuchElementException ee) {
		     break;
		}

		if (destToBeNotified == null)
			continue;

	    	// A new response per destination, so each one carries its own session ID.
	    	sendBackResponse = new ProfileResponse(ProfileService.NOTIFICATIONID, ProfileRequest.Notification, null, null, null);

	    	sendBackResponse.setNotificationFlag(true);

	    	sendBackResponse.setProfileName(profID);
	        sessionID = destToBeNotified.getSessionID();
	    	sendBackResponse.setSessionID(sessionID);
                sendBackResponse.setType(1);
                sendBackResponse.setTime(date.getTime());

	        URL urlObject = null;
	    	try {
	    	    urlObject = new URL(destToBeNotified.getNotificationURL());
	    	} catch (MalformedURLException ee) {
		    if (ProfileService.psDebug.debugEnabled()) {
	    		ProfileService.psDebug.message(
				"ProfileChangeHandler : MalformedURLException" + destToBeNotified.getNotificationURL());
		    }
		    // A bad notification URL skips only this destination.
		    continue;
	    	}

		ProfileService.sendNotification(urlObject, sendBackResponse);	
	    }

	    // Reached only after the loop; an exception before this point leaves the entry in the
	    // table and is only logged.
	    ProfileService.destinationTable.remove(profID);
	} catch (Exception e) {
	    ProfileService.psDebug.message(
				"ProfileDeleteHandler." +
				profID, e);
	}
    }
}
