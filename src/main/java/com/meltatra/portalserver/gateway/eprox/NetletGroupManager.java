/*
 * Keeps a process-wide static registry from each Session to the NetletGroup of its active
 * reader-writer groups. Registration resolves the session, starts one shared SessionKeepAlive task
 * on first use, and adds the group to the session's NetletGroup, creating that group if needed.
 * Unregistering stops every group of the session and drops its entry. Every method that reads or
 * changes the table is static synchronized, so they serialize on the class.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ReaderWriterLock;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.Enumeration;
import java.util.Hashtable;

public class NetletGroupManager {
    // userNetlets contains all "active" reader writer groups
    // key is the session, value is its NetletGroup
    private static Hashtable userNetlets = new Hashtable();
    
    private static NetletGroupManager manager = null;
    
    /**
     * Single keep-alive task shared by all sessions. It is null until the first registration
     * starts it, and null again if starting failed.
     */
    private static SessionKeepAlive ska = null;
    
    
    /**
     * Private so that instances come only from getNetletGroupManager.
     */
    private NetletGroupManager() {
        
    }
    
    public static synchronized void clean(Session sess) {
        NetletGroup ng = (NetletGroup) userNetlets.get(sess);
        if (ng != null) {
            // Stops the group's reader writers but keeps the table entry; unregister removes it.
            ng.clean();
        }
    }
    
    public static synchronized NetletGroup getNetletGroup(Session sess) {
        NetletGroup ng = (NetletGroup) userNetlets.get(sess);
        return (ng);
    }
    
    public static NetletGroupManager getNetletGroupManager() {
        if (manager == null) {
            manager = new NetletGroupManager();
        }
        return (manager);
    }
    
    public static synchronized Session[] getRegisteredSessions() {
        Session[] retVal = null;
        
        Enumeration keys = userNetlets.keys();
        int i = 0;
        // Sized from the table inside the class lock, so the count matches the keys enumerated:
        // two sessions give a two-element array.
        retVal = new Session[userNetlets.size()];
        while (keys.hasMoreElements()) {
            Session sess = (Session) keys.nextElement();
            retVal[i++] = sess;
        }
        
        return (retVal);
    }
    
    private static void init(Session sess) {
        // An absent property counts as "true". Any other value except true, ignoring case, leaves
        // the task unstarted.
        String sessionExtension = SystemProperties.get("netlet.session.extension");
        if (sessionExtension == null) {
            sessionExtension = "true";
        }
        if (ska == null && sessionExtension.toLowerCase().equals("true")) {
            try {
                // The idle time of whichever session registers first is the one passed to the
                // shared task. Later sessions do not change it.
                ska = new SessionKeepAlive(manager, sess.getMaxIdleTime());
                GWThreadPool.run(ska);
            } catch (InterruptedException e) {
                GWDebug.debug.error("Unable to start Session Keep Alive Thread from Netlet Group manager",e);
                // Reset so that a later registration tries to start the task again.
                ska = null;
            }
        }
    }
    
    
    /* register a reader writer group to clear or crypt */
    
    public static synchronized void registerReaderWriter(
            ReaderWriterLock rwg,
            Session sess) throws SessionException {
        NetletGroup ng = (NetletGroup) userNetlets.get(sess);
        init(sess);
        if (ng == null) {
            ng = new NetletGroup(manager, sess);
        }
        ng.add(rwg);
        // Putting back an existing group changes nothing, and on first use this stores the new
        // group.
        userNetlets.put(sess, ng);
    }
    
    public static synchronized void registerReaderWriter(
            ReaderWriterLock rwg,
            SessionID sessID) throws SessionException {
        // A SessionException from the lookup leaves the table unchanged.
        Session sess = Session.getSession(sessID);
        init(sess);
        NetletGroup ng = (NetletGroup) userNetlets.get(sess);
        if (ng == null) {
            ng = new NetletGroup(manager, sess);
        }
        ng.add(rwg);
        userNetlets.put(sess, ng);
    }
    
    public static synchronized void registerReaderWriter(
            ReaderWriterLock rwg,
            String sessID) throws SessionException {
        Session sess = Session.getSession(new SessionID(sessID));
        init(sess);
        NetletGroup ng = (NetletGroup) userNetlets.get(sess);
        if (ng == null) {
            ng = new NetletGroup(manager, sess);
        }
        ng.add(rwg);
        userNetlets.put(sess, ng);
    }
    
    /* unregister and clean this key from userNetlets */
    
    public static synchronized void unregister(Session sess) {
        clean(sess);
        userNetlets.remove(sess);
    }
    
    public static synchronized void unregister(SessionID sessID)
    throws SessionException {
        // Resolving the id can throw before anything is stopped or removed.
        Session sess = Session.getSession(sessID);
        clean(sess);
        userNetlets.remove(sess);
    }
    
    public static synchronized void unregister(String sessID)
    throws SessionException {
        Session sess = Session.getSession(new SessionID(sessID));
        clean(sess);
        userNetlets.remove(sess);
    }
}
