package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.SessionListener;
import com.meltatra.portalserver.util.Debug;

import java.util.HashMap;

/**
 *
 * The DesktopUserCache is a lookup service for desktop users
 * keyed off of session IDs.  The Desktop uses
 * this to look-up the current user's Session and other persistent
 * info from requests by the client.
 * <P>
 * Access to the map is synchronized in the methods of this class.
 *
 * @see			Session
 * @see			DesktopUser
 *
 */

public class DesktopUserCache implements SessionListener {
    private static final String sccsID = "@(#)DesktopUserCache.java	1.9 04/02/26 Sun Microsystems";

    private static DesktopUserCache userCache = null;

    /**
     * Initial capacity of the map.
     */
    private final static int START_SIZE = 1023;

    private static Debug debug = Debug.getInstance("iwtDesktop");

    // Keys are SessionID objects.
    private HashMap users = null;

    /**
     * Private, so the only instance is the one created by getInstance().
     */
    private DesktopUserCache() {
	users = new HashMap(START_SIZE);
    }

    /**
     *
     * @param session Session representing user's authenticated session
     * @return DesktopUser matching session
     * @see Session
     */
    public synchronized DesktopUser get(Session session) {
        if (session == null) {
            if (debug.messageEnabled()) {
                debug.message("DesktopUserCache.get(): session was null");
            }
            return null;
        }
        return (DesktopUser)users.get(session.getID());
    }

    /**
       * Returns the underlying HashMap cache object
     * @return HashMap underlying cache map
    */
   public HashMap getCacheMap() {
        // Returns the live map, not a copy. Access through it does not take this class's lock.
        return users;
    }
    
    /**
     *
     * Returns DesktopUserCache singleton 
     */  
    public static synchronized DesktopUserCache getInstance() {
	// Lazy creation is guarded by the static synchronized method, so only one instance is ever
	// created.
	if (userCache == null)	{
	    userCache = new DesktopUserCache();
	} 
	return userCache;
    }

    /**
     *
     * Caches the given user under its session ID.
     * @param user object representing current user's session
     * 
     * @see DesktopUser
     */
    public void put(DesktopUser user) {
        put(user, true);
    }
    /**
     * Caches the given user under its session ID.
     * @param user object representing current user's session
     * @param addListener indicating if we should add the session listener
     * @see DesktopUser
     */
    public synchronized void put(DesktopUser user, boolean addListener) {
        // add new session data item to table
        SessionID sid = user.getSessionID();
	// A second put for the same SessionID replaces the earlier user.
	users.put(sid, user);

        if (debug.messageEnabled()) {
            debug.message("DesktopUserCache.put(): put sid="
                + sid.toString());
        }

        // register this cache as a listener on the user's session
        if (addListener) {
            // With addListener true, every put registers this cache again on the session.
            try {
                user.getSession().addSessionListener(this);
            } catch (SessionException se) {
                // A registration failure is only logged; the user stays cached and is not
                // de-cached by session events.
                debug.error("DesktopUserCache.put(): "
                    + "couldn't add session listener for sid="
                    + sid.toString(), se);
            }
        }
    }

    /**
       *
       * Removes the user cached for the given session ID.
       * @param sid SessionID which is to be removed
     * @return DesktopUser
       * @see DesktopUser
       */
    synchronized DesktopUser remove(SessionID sid) {
        return (DesktopUser)users.remove(sid);
    }

    /**
       *
       * Removes the user of the changed session from the cache, unless
       * the session is still in state 1.
     * @param ev the event of the changed session
       * @see SessionEvent
       */
    public void sessionChanged(SessionEvent ev) {
        try {
            Session session = ev.getSession();
	    // sessions in state 1 stay cached; if the state can't be read, de-cache
            try {
                // A state that can't be read falls through and de-caches the user.
                if (session.getState(false) == 1) {
		    return;
	        }
            } catch (SessionException se) {
            }
            
            remove(session.getID());
            
            if (debug.messageEnabled()) {
                debug.message("DesktopUserCache.sessionChanged(): "
                    + "de-caching sid="
                    + session.getID().toString());
            }
        } catch (Exception e) {
            // All failures are logged here, so no exception escapes to the session that fires the
            // event.
            debug.error("DesktopUserCache.sessionChanged()", e);
        }
    }
}
