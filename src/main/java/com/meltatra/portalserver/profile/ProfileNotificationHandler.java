/*
 * Turns server push messages into profile events and cache updates. The PLL client calls process
 * with a batch of notifications; each one that parses into a ProfileResponse goes through
 * processNotification to invokeProfileListeners. That method may first fetch fresh values from the
 * server. It then builds one ProfileEvent, merges the event into the per-session ProfileData
 * cache, and delivers it to the listeners of each live Profile of the same session. The two shared
 * static tables, ProfileData.profileDataTable and Profile.profileTable, are locked while they are
 * read or changed.
 */
package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.pll.client.NotificationHandler;
import com.meltatra.portalserver.pll.share.Notification;
import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.profile.share.ProfileRequest;
import com.meltatra.portalserver.profile.share.ProfileResponse;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles notification messages sent by server.
 *
 */
public class ProfileNotificationHandler implements NotificationHandler
{
    private static final String sccsID = "@(#)ProfileNotificationHandler.java\t1.8  00/03/27 03/27/00  Example Vendor";

    private static String reloadClientCacheStr = 
	SystemProperties.get("portal.profileClient.reloadCache", "false");
    /**
     * new Boolean(String) is true only for the text "true", ignoring case, so any other value, or
     * the missing property, leaves the refetch off.
     */
    public static boolean reloadClientCache = 
	new Boolean(reloadClientCacheStr).booleanValue();

    private void invokeProfileListeners( ProfileResponse pres)
    {
	ProfileResponse fpres = null;
	String pname = pres.getProfileName();
	    
	// if we have this switch on, we need to query the server to give us
	// the fresh attribute values.
	if ( reloadClientCache ) {
	    try {
		System.out.println("pname:"+pname);
		ProfileRequest myreq = new ProfileRequest (ProfileRequest.GetProfile,
				 pname, pres.attribs, pres.privs, null);
		myreq.setProfileType(
		    ((Profile)((Vector) Profile.profileTable.get(pname)).elementAt(0)).getProfileType());
		SessionID sid = 
		    new SessionID((pres.getSessionID()));
		myreq.setSessionID(sid.toString());
		fpres = ProfileUtils.getProfileResponse(Session.getSession(sid),
							myreq);
	    } catch ( Exception e ) {
		System.out.println("error in invokeProfileListeners:"+e.getMessage());
	    }
	}

	// With the refetch off or failed, the notification's own attributes, privileges, type and time
	// are used.
	if ( fpres==null )
	    fpres = pres;
        
	ProfileEvent changeEvent = new ProfileEvent();
        changeEvent.setAttributes(fpres.attribs);
        changeEvent.setPrivileges(fpres.privs);
	changeEvent.setType(fpres.getType());
	changeEvent.setTime(fpres.getTime());
	SessionID sid = 
	    new SessionID((fpres.getSessionID()));
	// The cache key is the session ID text followed by the profile name, e.g. "S1" and
	// "/user/jdoe" give "S1/user/jdoe", the same form ProfileData.profileDataTable uses.
	updateProfileDataCache ( sid.toString() + pname, pname, changeEvent);

	// profileTable is used to keep track of all the Profile and
	// ProfileData instances that are currently alive. Its keys are
	// profile names. The values are Vectors, with each vector element
	// being a Profile object pertaining to the particular profile name
	// (the key).
        Vector pList = null;
        // On a delete the whole list is taken out under the lock, so later lookups no longer find
        // Profile objects for the removed profile.
        synchronized (Profile.profileTable) {
	    if ( changeEvent.getType() == ProfileEvent.PROFILE_DELETE )
		pList = (Vector)Profile.profileTable.remove(pname);
	    else 
		pList = (Vector)Profile.profileTable.get(pname);
	}
	if ( pList == null ) return;
	// Listeners run on a copy, outside the lock, so other threads can change the shared list
	// meanwhile.
	pList = (Vector) pList.clone();

        for (int i=0;i<pList.size();i++) {
	    Profile p = (Profile) pList.elementAt(i);
	    // Only Profile objects opened with the notification's session receive the event.
	    if (!p.sess.getID().equals(sid))
		continue;
            // One event object is shared; its profile is reset before each Profile's listeners
            // run.
            changeEvent.setProfile(p);

	    Vector lv = p.getListeners();
	    // Deliver the event to each listener of this profile object
	    for ( int j = 0; j < lv.size(); j++ ) {
		((ProfileListener) lv.elementAt(j)).profileChanged(changeEvent);
	    }
	} // end loop

    }

    public void process(Vector notifs)
    {
	for (int i=0; i < notifs.size(); i++) {
	    
	    ProfileResponse pres = ProfileResponse.parseXML(
		((Notification)notifs.elementAt(i)).getContent()); 

	    if ( pres == null )
		continue;

	    processNotification (pres);
	}

    }

    public void processNotification(ProfileResponse pres)
    {
	invokeProfileListeners(pres);
    }


    private void updateProfileDataCache (String keyStr, String pname, ProfileEvent changeEvent)
    {

	// A delete drops the entry of every session whose key ends with the profile name, e.g. both
	// "S1/user/jdoe" and "S2/user/jdoe".
	if ( changeEvent.getType() == ProfileEvent.PROFILE_DELETE ) { // delete all entries for this profile name
	    
	    synchronized(ProfileData.profileDataTable) {
		Enumeration keysEn = ProfileData.profileDataTable.keys();
		while ( keysEn.hasMoreElements() ) {
		    String key = (String) keysEn.nextElement();
		    if ( key.endsWith(pname) )
			ProfileData.profileDataTable.remove(key);
		}
	    }
	    return;
	}

	ProfileData pd = null;
	synchronized(ProfileData.profileDataTable) {
	    if ( ProfileData.profileDataTable.containsKey(keyStr) )
		pd = 
		    (ProfileData) ProfileData.profileDataTable.get(keyStr)
		    ;
	}
	// No cached ProfileData for this session and profile means there is nothing to merge.
	if ( pd == null ) return;

	Vector atts = changeEvent.getAttributes();
	Vector privs = changeEvent.getPrivileges();

	// Attributes already cached are updated in place and new ones are added; cached attributes
	// absent from the event stay unchanged.
	for (int i = 0; i < atts.size();i++ ) {
	    ProfileAttribute patt = 
		 (ProfileAttribute) atts.elementAt(i) ;
	    String pattname = patt.getName();
	    if ( pd.attHash.containsKey(pattname) ) {
		((ProfileAttribute)pd.attHash.get(pattname)).update(patt);
	    } else {
		pd.attHash.put(patt.getName(), patt);
	    }
	}
	for (int i = 0; i < privs.size();i++ ) {
	    ProfilePrivilege ppriv = 
		 (ProfilePrivilege) privs.elementAt(i) ;
	    String pprivname = ppriv.getName();
	    if ( pd.privHash.containsKey(pprivname) ) {
		((ProfilePrivilege)pd.privHash.get(pprivname)).update(ppriv);
	    } else {
		pd.privHash.put(ppriv.getName(), ppriv);
	    }
	}
	return;
    }
} // end class
