/*
 * Maps a user's session, a component and a template key to a template file name read from the user
 * profile, then fetches that template's contents from TemplateCache by type and locale. On first
 * use for a component, getTemplate loads that component's key-to-file map into a per-session
 * cache, then looks up the file name there and returns null when none is mapped. One lazily
 * created instance holds the cache for all sessions and registers itself as a listener on each
 * session it caches, so that session changes can remove the session's entry.
 */
package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.SessionListener;
import com.meltatra.portalserver.util.Debug;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * This class provides a mapping between ( component, key) pairs and templates for
 * a given user.
 *
 */

public class TemplateManager implements SessionListener {
    private static volatile TemplateManager manager = null;
    private static Debug debug = Debug.getInstance("iwtDesktop");
    /**
     * Maps SessionID to component, component to template key, and key to template file name. It is
     * guarded by the synchronized getTemplate and sessionChanged, which drops an ended session.
     */
    private HashMap templateManagerCache = null;

    private TemplateManager() {
        templateManagerCache = new HashMap();
    }

    /**
     * Get a reference to the TemplateManager object.
     *
     * @return reference to the TemplateManager object.
     */
    public static TemplateManager getInstance() {
        // Double-checked locking: the volatile field lets this unsynchronized check see a fully
        // built instance, and the second check inside the lock stops two racing threads from each
        // creating one.
        if ( manager == null ) {
            synchronized ( TemplateManager.class ) {
                if ( manager == null ) {
                    manager = new TemplateManager();
                }
            }
        }
        return manager;
    }

 /**
     * Returns the template for the given type, component and key.
     *
     * @return the template, or null if no template file is mapped.
     */
    public synchronized StringBuffer getTemplate( Session mySession,
        String type, String component, String key ) throws TemplateException {
        StringBuffer templateValue = null;
        try {
            String locale = null;
            Profile userProfile = mySession.getUserProfile();
            locale = userProfile.getAttributeString(
                "iwtUser-locale" );

            // Loading must come before the lookup, because getTemplateFilename only reads the
            // cache and finds nothing for a component that has not been loaded.
            loadTemplateManagerCache( userProfile, 
                mySession.getID(), component );
            String templateFilename = getTemplateFilename(
                mySession.getID(), component, key);
            if (templateFilename == null) {
            debug.error("TemplateManager: can't find template file for " 
                + "type=" + type + "component=" + component + "key=" + key);
            return null;
            } 
            // TemplateCache receives the resolved file name, not the key, together with the type
            // and the locale read from the profile.
            templateValue = TemplateCache.getInstance( mySession 
                ).get(type, locale, component, templateFilename);
        } catch ( ProfileException pe ) {
            debug.error("TemplateManager.getTempalte() ", pe );
            throw new TemplateException( pe.getMessage() ); 
        } catch ( TemplateException te ) {
            debug.error("TemplateManager.getTemplate() ", te );
            throw te; 
        }
        return templateValue;
    }

    /**
     * Walks from session to component to key, and a miss at any of these levels yields null.
     */
    private String getTemplateFilename( SessionID sid, String component,
        String key ) {

        String templateFilename = null;
        HashMap componentMap;
        componentMap = (HashMap)templateManagerCache.get( sid );
        if ( componentMap != null ) {
            HashMap keyMap = null;
            keyMap = (HashMap)componentMap.get( component );
            if ( keyMap != null ) {
                templateFilename = (String)keyMap.get( key );
            }
        }
        return templateFilename;
    }

    private HashMap loadKeyFileMap ( Profile p, String component ) throws
        TemplateException {

        HashMap km = new HashMap();
        try {
            // Keys and files are paired by position, so keys [a, b] with files [x, y] give a to x
            // and b to y, and a repeated key keeps the later file.
            Enumeration keys = p.getAttribute(
                component + "-templateKeys" );
            Enumeration values = p.getAttribute(
                component + "-templateFiles" );
            String key = null;
            String value = null;
            while ( keys.hasMoreElements() ) {
                key = (String)keys.nextElement();
                value = (String)values.nextElement();
                km.put( key, value );
            }
        } catch ( ProfileException pe ) {
            debug.error("TemplateManager: ", pe );
            throw new TemplateException( pe.getMessage() ); 
        }
        return km;
    }

    private void loadTemplateManagerCache( Profile p, SessionID sessionID,
        String component ) throws TemplateException {

        // A component's map is read from the profile only once per session, and later calls reuse
        // it, so profile edits to its keys or files are not seen while the session entry exists.
        if ( templateManagerCache.containsKey( sessionID ) ) {
            HashMap cm = (HashMap)templateManagerCache.get( sessionID );
            if (!cm.containsKey( component ) ) {
                HashMap km = null;
                try {
                    km = loadKeyFileMap ( p, component );
                    cm.put( component, km );
                } catch ( TemplateException te ) {
                    debug.error("TemplateManager: ", te );
                    throw te;
                }
            }
        } else {
            HashMap km = loadKeyFileMap ( p, component );
            HashMap cm = new HashMap();
            cm.put( component, km );
            templateManagerCache.put( sessionID, cm );
            // listen once, when the session's entry is made, so its end removes the entry
            try {
                Session.getSession( sessionID ).addSessionListener( this );
            } catch ( SessionException se ) {
                // A failure to register is logged and not rethrown, so the template lookup still
                // goes on.
                debug.error("TemplateManager: couldn't add session listener", se );
            }
        }
    }

    /**
     * Removes the changed session's entry, unless the session is still in state 1.
     */
    public synchronized void sessionChanged( SessionEvent ev ) {
        Session session = ev.getSession();
        try {
            // If reading the state throws, the exception is ignored and the entry is removed
            // anyway.
            if ( session.getState( false ) == 1 ) {
                return;
            }
        } catch ( SessionException se ) {
        }
        // Removing the whole session entry means a later getTemplate for this ID rebuilds it and
        // registers the listener again.
        templateManagerCache.remove( session.getID() );
    }
}
