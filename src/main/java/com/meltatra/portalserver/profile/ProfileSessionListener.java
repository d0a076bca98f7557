package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Receives session changes, such as logout and session expiry,
 * and clears the profile caches of sessions that are no longer valid.
 *
 */
class ProfileSessionListener implements SessionListener
{
    private static final String sccsID = "@(#)ProfileSessionListener.java\t1.4  00/03/27 03/27/00  Example Vendor";
    
    public ProfileSessionListener()
    {
    }

    public void sessionChanged(SessionEvent event)
    {
        // check to see if session state is not valid (1), if so clear caches
        Session sess = event.getSession();
        boolean isExpired = false;
        try {
            // Any state other than 1, or a failure reading the state, counts as expired.
            if ( sess.getState(false) != 1 ) {
                isExpired = true;
            }
        }
        catch (Exception e) {
            isExpired = true;
        }

        if (isExpired) {
            // delete all entries with key str
	    synchronized(ProfileData.profileDataTable) {
                Enumeration keysEn = ProfileData.profileDataTable.keys();
                while ( keysEn.hasMoreElements() ) {
                    String key = (String) keysEn.nextElement();
		        // ProfileData keys begin with the session ID, so this removes every profile cached
		        // for the session.
		        if ( key.startsWith(sess.getID().toString()) )
                        ProfileData.profileDataTable.remove(key);
                }
            }

            // delete profiles and listeners associated with this session
	    synchronized(Profile.profileTable) {
                Enumeration keysEn = Profile.profileTable.keys();
                while ( keysEn.hasMoreElements() ) {
                    String key = (String) keysEn.nextElement();
                    Vector pList = (Vector) Profile.profileTable.get(key);
	            for (int i=0;i<pList.size();i++) {
	                Profile p = (Profile) pList.elementAt(i);
	                if (!p.sess.getID().equals(sess.getID()))
		        continue;
                        // Removing shifts the next element into slot i, and the decrement makes it
                        // checked as well.
                        pList.remove (p);
                        i--;
	            }
                    // if the profile list for this profile is empty
                    // just remove the entry
                    if ( pList.size() == 0 )
		        Profile.profileTable.remove(key);
                }
            }
        }
    }
}
