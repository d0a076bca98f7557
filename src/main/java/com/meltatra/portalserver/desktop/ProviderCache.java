package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.SessionListener;
import com.meltatra.portalserver.util.Debug;

import java.util.Hashtable;

/**
 * This class acts as single place for caching provider content, per session.
 */
public class ProviderCache implements SessionListener {

    private static final String sccsID = 
        "@(#)ProviderCache.java\t1.14 04/02/02 Example Vendor";

    private Debug debug = Debug.getInstance("iwtDesktop");
    /**
     * Two levels: session ID maps to a table keyed by provider name, and each entry holds content
     * plus its time stamp in seconds.
     */
    private Hashtable cache = null;

    /**
     * Default Constructor. Initializes the Cache.
     */
    public ProviderCache() {
        cache = new Hashtable();
    }

    /**
     * Gets a data element from the cache table
     * @param session the session associated with the data
     * @param providerName the name of the provider element being fetched
     * @param type which element to fetch: content or time
     */    
    private Object get(Session session, String providerName, int type) {
        // Unlike putContent, this takes no lock on the ProviderCache; each Hashtable call
        // synchronizes on its own table.
        SessionID id = session.getID();
        Hashtable table = (Hashtable) cache.get(id);
        if (table == null) {
            return null;
        }
        CacheElement ce = (CacheElement) table.get(providerName);
        if (ce == null) {
            return null;
        }
        // Any type other than TIME returns the content.
        if (type == CacheElement.TIME) {
            return ce.time;
        } else {
            return ce.content;
        }
    }


	/**
	 * Returns the live map, not a copy, so changes made through it affect the cache.
	 */
	public Hashtable getCacheMap() {
		return cache;
	}

    /**
     * Gets the cached content of the specified provider
     * @param session the session associated with the data
     * @param providerName the name of the provider element being fetched
     */
    public StringBuffer getContent(Session session, String providerName) {
        return (StringBuffer) get(session, providerName, CacheElement.CONTENT);
    }

    /**
     * Gets the cached time stamp of the specified provider
     * @param session the session associated with the data
     * @param providerName the name of the provider element being fetched
     */
    public long getTime(Session session, String providerName) {
        Long time = (Long) get(session, providerName, CacheElement.TIME);
        if (time == null) {
            // -1 is the sentinel callers test before comparing against refresh times.
            return -1; // no item in cache
        } else {
            return time.longValue();
        }
    }

    /**
     * Puts content into a table in the Cache.
     * @param session the session associated with the data.
     * @param providerName the name of the provider element being put into the 
     *        cache
     * @param content the actual content
     */
    public synchronized StringBuffer putContent(Session session, 
                                                 String providerName, 
                                                 StringBuffer content) {

	    // get ID for the session associated with the content
	    SessionID id = session.getID();

	    // get the old content from the cache if any
	    StringBuffer oldCont = getContent(session, providerName);

        // look up the table for the content by ID
	    Hashtable table = (Hashtable) cache.get(id);
        // The listener is registered only when a session's first table is created, so each session
        // is registered once. If registration fails, the content is still cached but no session
        // event will remove it.
        if (table == null) { // table didn't exist yet for this session
            table = new Hashtable();
            try {
                session.addSessionListener(this);
            } catch (SessionException se) {
		        debug.error("Providercache.putContent(): couldn't add listener"
                            + " for provider=" + providerName);
                debug.error("ProviderCache.putContent()", se);
            }
        }
        // current time stamp in seconds
        Long time = new Long((new Long(System.currentTimeMillis())).longValue()
                             /1000);

        // put the content in a cache element that holds the time and content
        table.put(providerName, new CacheElement(content,time));

        // store the table in the cache
        cache.put(id,table);

        // return the old content
        return oldCont;
    }

    /**
     * Removes an entire table identified by the session ID from the cache.
     * @param session the session associated with the information to be removed
     */
    private void remove(Session session) {
        SessionID id = session.getID();
        // Drops every provider entry for the session in one step.
        Hashtable table = (Hashtable) cache.remove(id);
    }

    /**
     * Implementation of SessionListener.sessionChanged()
     * This triggers removal of the cache if the session associated with the
     * content of the cache is no longer valid.
     * @param evt the SessionEvent that was fired
     */
    public void sessionChanged(SessionEvent evt) {
        // Exceptions are logged and swallowed so they do not propagate out of the listener.
        try {
            Session session = evt.getSession();
           
		    // if the session is still valid (state 1) then leave the cache alone
		    try {
                // If reading the state throws SessionException, execution falls through to
                // removal.
                if (session.getState(false) == 1) {
                    return;
                }
            } catch (SessionException se) {
            }
            
            // At this point, the session must be invalid, remove the cache
            // contents that are associated with the session
            remove(session);

        } catch (Exception e) {
            debug.error("ProviderCache.sessionChanged()", e);
        }
    }

    /**
     * Provides an object container to store time and content in the cache.
     */
    private class CacheElement {
        /**
         * Selectors for get(); the two values only need to differ.
         */
        static final int CONTENT = 100;
        static final int TIME = 101;

        StringBuffer content = null;
        Long time = null;


        /**
         * Constructor that initializes the element 
         * @param content 
         * @param time
         */
	    CacheElement(StringBuffer content, Long time) {
            this.content = content;
            this.time = time;
	    }

	}

}
