package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.share.ProfileBundle;
import com.meltatra.portalserver.profile.share.ProfileRequest;
import com.meltatra.portalserver.profile.share.ProfileResponse;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A <code>ProfileManager</code> object provides functionality 
 * to Create, Remove, and Search profiles.
 *
 */
@SuppressWarnings("rawtypes")
public final class ProfileManager
{
    /**
     * domainList caches getDomains results. The interval is in milliseconds, and 0 means a refetch
     * on every call after the millisecond of the last refresh. For example, with an interval of
     * 60000 and a refresh at t=1000, the cache is used through t=61000 and refetched at t=61001.
     */
    private static Vector domainList = null;
    private static long domainListLastRefresh = 0;
    private static int domainListRefreshInterval = 0;

    static {

        // read the domain list refresh interval
        String drInterval = (SystemProperties.getLdap()).
            getProperty("domainlist.refresh.interval", "0");
        // A value that is not a number falls back to 0, which means no caching.
        try {
            domainListRefreshInterval =
                Integer.parseInt(drInterval);
        } catch ( NumberFormatException nfe ) {
            // reset it back to "not using this" if we
            // got a bad string
            domainListRefreshInterval = 0;
        }

    }

    /** Creates a new profile with the given profile type
     * The same profile type is allowed to be specified 
     * while retrieving this profile.
     * @param	sess		    Session corresponding to caller.
     * @param	profileName   The fully qualified profile name (e.g. /um/ab or /user/jdoe).
     * @param	profileType   The type of profile to be created.
     * @return	A ProfileAdmin instance corresponding to the profile name and session.
     * @exception ProfileException if the session is not valid or the profile type is unknown.
     * @see Profile
     * @see ProfileAdmin
     *
     */
    public static ProfileAdmin createProfile(Session sess, String profileName, int profileType)
	throws ProfileException
    {
	validateSession(sess);
	
	// The type codes are 7 application, 8 domain, 9 user and 10 role. Any other code gives error
	// 117. Unlike getProfileAdmin, creation neither checks isExists nor adds the /component prefix
	// to application names.
	switch(profileType)
	{
	case 7: // application profile
            ApplicationProfile ap = new ApplicationProfile();
            ap.sess = sess;
	    ap.createFlag = true;
            ap.profileName = profileName;
	    ap.profileType = profileType;
	    ap.setProfileData(false);
            return ap;

	case 8: // domain profile
	    DomainProfile rp = new DomainProfile();
	    rp.sess = sess;
	    rp.createFlag = true;
	    rp.profileName = profileName;	
	    rp.profileType = profileType;
	    rp.setProfileData(false);

	     // start with an empty admin roles attribute
            rp.setAttribute("iwtPlatform-adminRoles", new Vector().elements(),
                            6);

            return rp;
	    
	case 10: // role profile
            
	    RoleProfile rolep = new 
			RoleProfile();
	    rolep.sess = sess;
	    rolep.createFlag = true;
	    rolep.profileName=profileName;	
	    rolep.profileType = profileType;
	    rolep.setProfileData(false);
	    return rolep;
	
	case 9: // user profile
            
	    UserProfile userp = new 
			UserProfile();
	    userp.sess = sess;
	    userp.createFlag = true;
	    userp.profileName=profileName;	
	    userp.profileType = profileType;
	    userp.setProfileData(false);
	    return userp;
	    
      default:    
            throw new ProfileException (ProfileBundle.getString("117"),
                    117);
	}
    }

    /** Returns application profile object
     * for the specified application.
     * Names not starting with "component/" or "/component/" are
     * placed under "/component".
     * Here the profileType is implicitly set to be the application profile type (7).
     * @param	session   Session corresponding to caller.
     * @param	profileName    The fully qualified profile name.
     * @return	Profile instance corresponding to the profile name and session.
     * @exception ProfileException, in particular the 702 error code
     * 			is returned if the profile does not exist.
     * @see Profile
     *
     */
    public static Profile getAppProfile(Session session, String profileName) 
        throws ProfileException
    {
        validateSession(session);
        Profile prof;
        // Application names go under /component. "cal" and "/cal" both become "/component/cal".
        // "component/cal" is kept as given, without a leading slash.
        if (profileName.startsWith("component/") || 
            profileName.startsWith("/component/") ) {
            prof = new Profile(session, profileName, Profile.APPLICATION);
        } else if (profileName.startsWith("/")) {
           prof = new Profile(session, "/component"+profileName, 
                 Profile.APPLICATION);
        } else {
           prof = new Profile(session, "/component/"+profileName, 
                 Profile.APPLICATION);
        }
	prof.setProfileData(true);
	// setProfileData(true) must run first, since isExists is checked on the loaded data.
	if (!prof.isExists()) {
	    throw new ProfileException(ProfileBundle.getString("702"), 
			702);
	}
        return prof;
    }

    /** Returns an enumerator whose elements represent the names of various domains
     * that currently exist. 
     * @param	session   Session corresponding to caller.
     * @return	an enumerator whose elements represent the names of the domains.
     * @exception ProfileException
     *
     */
    public static Enumeration getDomains(Session session) 
        throws ProfileException
    {
        validateSession(session);

	// check if we have valid unexpired domain list
	long currMillis = new Date().getTime();
	// On the first call domainListLastRefresh is 0, so any int interval is below the current epoch
	// time and the list is always fetched.
	if( (domainListLastRefresh + 
		domainListRefreshInterval) < currMillis ) {

	    ProfileRequest preq = new ProfileRequest(ProfileRequest.GetChildRoles,
				  "/",null,null,null);
    	    ProfileResponse pres = ProfileUtils.getProfileResponse(session,preq);
	    // An empty result gives error 119 and leaves the previous list and timestamp untouched.
	    if ( pres.data.size() == 0 ) {
		throw new ProfileException (ProfileBundle.getString("119"), 
			119);
	    }
	    // The cache holds the response's own vector.
	    domainList = pres.data;
	    domainListLastRefresh = currMillis;
	}

	return domainList.elements();
        
    }

    /** Returns a list of privilege names that are currently available for this profile.
     * @param	profile   Profile to get the list of privileges.
     * @return	an enumerator with the list of privileges currently available for this profile.
     * @exception ProfileException
     * @see Profile
     */
    public static Enumeration getLatestPrivNames(Profile profile) 
	throws ProfileException 
    {
	return profile.getFreshPrivNames();
    }


    /** Returns a <code>ProfileAdmin</code> object
     * for the specified profile name and type. 
     * @param	sess		    Session corresponding to caller.
     * @param	profileName   The fully qualified profile name (e.g. /um/ab or /user/jdoe).
     * @param	profileType   The type of profile to be retrieved.
     * @return	A ProfileAdmin instance corresponding to the profile name and session.
     * @exception ProfileException, in particular the 702 error code
     * 			is returned if the profile does not exist.
     * @see Profile
     * @see ProfileAdmin
     *
     */
    public static ProfileAdmin getProfileAdmin(Session sess, 
								String profileName, int profileType) 
	throws ProfileException
    {
	validateSession(sess);
	
	// The type codes and /component rule are the same as in createProfile and getAppProfile. Every
	// branch loads the data and returns only if the profile exists, otherwise error 702.
	switch(profileType)
	{
        case 7: // application profile
            ApplicationProfile app = new ApplicationProfile();
	    app.sess = sess;
            app.profileType = profileType;
            if (profileName.startsWith("component/") || 
                profileName.startsWith("/component/") ) {
                 app.profileName = profileName;
            } else if (profileName.startsWith("/")) { 
                app.profileName = "/component"+profileName;
            } else {
                app.profileName = "/component/"+profileName;
            }
	    app.setProfileData(true);
	    if (!app.isExists()) {
	    	throw new ProfileException(ProfileBundle.getString("702"), 
						702);
	    }
            return app;
	case 8: // domain profile
	    DomainProfile rp = new DomainProfile();	
	    rp.sess = sess;
	    rp.profileName = profileName;
	    rp.profileType = profileType;
	    rp.setProfileData(true);
	    if (!rp.isExists()) {
	    	throw new ProfileException(ProfileBundle.getString("702"), 
						702);
	    }
	    return rp;
	case 9: // user profile
	     UserProfile up = new UserProfile();
	     up.profileName = profileName;
	     up.profileType = profileType;
	     up.sess = sess;
	     up.setProfileData(true);
	     if (!up.isExists()) {
	     	throw new ProfileException(ProfileBundle.getString("702"), 
						702);
	     }
	     return up;
	case 10: // role profile
	   RoleProfile rp1 = new RoleProfile();
	   rp1.profileName = profileName;
	   rp1.profileType = profileType;
	   rp1.sess = sess;
	   rp1.setProfileData(true);
	   if (!rp1.isExists()) {
	   	throw new ProfileException(ProfileBundle.getString("702"), 
							702);
	   }
	   return rp1;
	    
	default:
            throw new ProfileException ( ProfileBundle.getString("117"),
                                        117);
            
        }
	    
	
	
    }

    /**
        * Returns the user profile object for the specified session	
	* for which it is requested.<br>
     * Here the profileType is implicitly set to be the user profile type (9).
     * @param	sess	session corresponding to caller.
     * @return	the profile named by the client domain and client ID of the session.
     * @exception ProfileException
     * @see Profile
     * @see #createProfile
     */
    public static Profile getUserProfile(Session sess) 
    throws ProfileException 
    {
	validateSession(sess);
	// The name is the client domain, a slash, then the client ID. For example, "/sales" and "jdoe"
	// give "/sales/jdoe". No existence check is made here.
	Profile prof = new Profile(sess, sess.getClientDomain()+"/"
                                    +sess.getClientID(), 
                                    Profile.USER);
	prof.setProfileData(true);
	return prof;
    }
    /** Removes a profile.
     *
     * @param	sess   Session corresponding to caller.
     * @param	profileName   The fully qualified profile name (e.g. /um/ab or /user/jdoe).
     * @param	profileType   The type of the profile to be removed.
     * @exception ProfileException
     * @see Profile
     *
     */
    public static void removeProfile(Session sess, String profileName, int profileType) 
    throws ProfileException 
    {
	validateSession(sess);

		// Method 2 removes the profile. The response is not inspected, and server errors surface
		// as ProfileException from getProfileResponse.
		ProfileRequest preq = new ProfileRequest(ProfileRequest.DelProfile,
			      profileName,null,null,null);
	preq.setProfileType( profileType);
		ProfileUtils.getProfileResponse(sess,preq); 
    }

    /** Returns a Hashtable consisting of profileNames, whose cn attribute matches with the given value under the specified search base.
     * @param	session               Session corresponding to caller.
     * @param	searchBase  The parent domain under which the search has to be done.
     * @param	nameAttributeValue  The value of an attribute.
     * @param  profileType       The type of profiles which need to be searched.
     * @return	a Hashtable with the key being a profilename and the object type is Integer.
     * @exception ProfileException
     * @see #getUserProfile
     *
     */
    public static Hashtable searchProfileNames(Session session, String searchBase,
			String nameAttributeValue, int profileType) 
    throws ProfileException 
    {
	// The name attribute defaults to "cn".
	return searchProfileNames(session, searchBase,
		"cn", 
		nameAttributeValue, profileType);
    }

    /** Returns a Hashtable consisting of profileNames, whose nameAttributeValue matches with the given value under the specified search base.
     * @param	session               Session corresponding to caller.
     * @param	searchBase  The parent domain under which the search has to be done.
     * @param	nameAttribute  The name of an attribute.
     * @param	nameAttributeValue               Value of the attribute.
     * @param  profileType       The type of profiles which need to be searched (Profile.ALL searches role, user and domain profiles).
     * @return	a Hashtable with the key being a profilename and the object type is Integer.
     * @exception ProfileException
     * @see #getUserProfile
     *
     */
    public static Hashtable searchProfileNames(
            Session session, 
            String searchBase, 
            String nameAttribute,
            String nameAttributeValue, 
            int profileType
            ) 
        throws ProfileException {

        Hashtable profiles = new Hashtable();
        ProfileAttribute pattr = new ProfileAttribute();
        Vector vals = new Vector();

        // The value is wrapped in a single ProfileAttribute. The same vector is then reused as the
        // request's one-element attribute list.
        vals.add(nameAttributeValue);
        pattr.setName(nameAttribute);
        pattr.setValue( vals.elements() );
        vals.clear();
        vals.add(pattr);
        ProfileRequest preq = new ProfileRequest(ProfileRequest.GetProfile, 
                searchBase, vals, null, null);
        preq.setSearchFlag(true);
        // role, user and domain profile types
        int tmpPT[] = {
            Profile.ROLE,
            Profile.USER,
            Profile.DOMAIN
        };

        // Profile.ALL runs three searches in the order role, user, domain. A name returned by more
        // than one search keeps the type of the last, so domain wins over user and user over role.
        if( profileType == Profile.ALL) {
            for( int i=0; i < tmpPT.length; i++ ) {
                preq.setProfileType(tmpPT[i]);
                ProfileResponse pres = ProfileUtils.getProfileResponse( session, preq);
                Integer ptint = new Integer(tmpPT[i]);
                for( int j=0; j < pres.data.size(); j++ ) {
                    profiles.put( pres.data.elementAt(j), ptint);
                }
            }
        } else {
            preq.setProfileType(profileType);
            ProfileResponse pres = ProfileUtils.getProfileResponse( session, preq);
            Integer ptint = new Integer(profileType);
            for( int j=0; j < pres.data.size(); j++ ) {
                profiles.put( pres.data.elementAt(j), ptint);
            }
        }

        return profiles;
    }

    /**
     * State 1 means valid. Any other state, or failure reading it, ends in a ProfileException.
     */
    static void validateSession(Session sess) throws ProfileException
    {
	try {
	    // state 1 means the session is valid
	    if (sess.getState(false) != 1)
	    {          
		    throw new ProfileException (ProfileBundle.getString("118"), 
			    118);
	    }
	}  catch (ProfileException pe) {
		throw pe;
	}  catch (Exception e) {
		throw new ProfileException(e.getMessage());
	  }  
	 
    }
}
