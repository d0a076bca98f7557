package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.naming.WebtopNaming;
import com.meltatra.portalserver.pll.client.PLLClient;
import com.meltatra.portalserver.profile.share.ProfileBundle;
import com.meltatra.portalserver.profile.share.ProfileRequest;
import com.meltatra.portalserver.profile.share.ProfileResponse;
import com.meltatra.portalserver.session.Session;

import java.util.Hashtable;
import java.util.Vector;

/*
 * A <code>ProfileData</code> object represents the set of profile
 * attributes and privileges for a specific profile.
 * A particular combination of profile name and session ID uniquely
 * identifies a <code>ProfileData</code> object. 
 *
 */
public class ProfileData
{
    //The constant string  that defines service for Profile
    public static final String PROFILE_SERVICE="profile";

    private Session session;
    private String profileName;
    // The key of profileDataTable is a combination of session
    // id and profile name. The value of profileDataTable is
    // the ProfileData object for the profile name and session.
    static Hashtable profileDataTable = new Hashtable();

     /**
      * These are keyed by attribute or privilege name. ProfileNotificationHandler updates them in
      * place when a change arrives.
      */
     Hashtable attHash = new Hashtable();
     Hashtable privHash = new Hashtable();

    Vector attQueryStrings = new Vector();
    Vector privQueryStrings = new Vector();
    public static ProfileNotificationHandler profileNotifHandler = null;

    ProfileData(Session sess, String profile) 
    {
	session = sess;
	profileName = profile;

	// The handler is static and shared. Only the first ProfileData built creates it and registers
	// it with PLLClient. If registration fails the field is cleared, so the next ProfileData built
	// tries again.
	if ( profileNotifHandler == null ) 
	{
	    profileNotifHandler = new  ProfileNotificationHandler(); 
	    try
	    {
		PLLClient.addNotificationHandler(PROFILE_SERVICE, 
						profileNotifHandler);
	    }
	    catch(Exception e)
	    {
		profileNotifHandler = null;
	    }
	    
	}
	return;
    }
    
    /**
     * Sends method 10 with this client's notification URL, so the server pushes changes to this
     * profile back here. A server-side error becomes a ProfileException whose type is the numeric
     * exception key.
     */
    void addInternalProfileListener() throws ProfileException
    {
	ProfileRequest req; 
	req = new ProfileRequest();
	// method 10: add a listener for this profile
	req.setMethodID(ProfileRequest.AddProfileListener);
	req.setProfileName(profileName);
	try
	{
	    req.setListenerURL(WebtopNaming.getNotificationURL().toString());
	}
	catch (Exception e)
	{
	    throw new ProfileException (e.getMessage());
	}
	req.setSessionID(session.getID().toString());
	ProfileResponse res = ProfileUtils.getProfileResponse(session, req);
	if (res.getException() != null)
	    throw new ProfileException(ProfileBundle.getString(res.getExceptionKey()), Integer.parseInt(res.getExceptionKey()));
	return;

    }

    public Hashtable getAttHash() 
    {
        return attHash;
    }
    
    public Hashtable getPrivHash()
    {
        return privHash;
    }
    
    public static Hashtable getProfileDataTable()
    {
	return profileDataTable;
    }
    
}
