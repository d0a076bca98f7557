/*
 * Holds every ReaderWriterLock registered for one Session and reports when that session was last
 * active. add, remove and clean lock on the group itself. getLastActivityTime copies the list
 * under that lock, then queries each entry without it, keeping the newest time above a floor set
 * by the session's idle limit. clean stops every entry but leaves them all in the list.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ReaderWriter;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterLock;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;

import java.util.ArrayList;
import java.util.List;

public class NetletGroup {
    // private members
    private List userNetlets = new ArrayList();
    private Session sess = null;
    
    private NetletGroupManager manager;
    
    public NetletGroup(NetletGroupManager manager, Session sess) {
        this.sess = sess;
        this.manager = manager;
    }
    
    public NetletGroup(NetletGroupManager manager, SessionID id)
    throws SessionException {
        // Resolves the session from its id. A SessionException from the lookup propagates, and no
        // group is built.
        sess = Session.getSession(id);
        this.manager = manager;
    }
    
    public NetletGroup(NetletGroupManager manager, String sessionId)
    throws SessionException {
        sess = Session.getSession(new SessionID(sessionId));
        this.manager = manager;
    }
    
    public int activeGroupCount() {
        return (userNetlets.size());
    }
    
    public synchronized void add(
            ReaderWriterLock rwgCrypt) {
        userNetlets.add(rwgCrypt);
    }
    
    /* method to clean up */
    
    public synchronized void clean() {
        ReaderWriterLock rwgCrypt = null;
        
        for (int i = 0; i < userNetlets.size(); i++) {
            rwgCrypt = (ReaderWriterLock) userNetlets.get(i);
            if (rwgCrypt != null) {
                rwgCrypt.stopAll();
            } //finish of if
        } //finish of for
    } //end of clean
    
    public long getLastActivityTime() {
        try {
            ReaderWriterLock rwgCrypt = null;
            
            // Floor value: now minus the max idle time in minutes plus a 10 s pad. For 30 minutes
            // that is now minus 1,810,000 ms. Any entry with later activity replaces it.
            long retLastActivityTime = System.currentTimeMillis() -
                    (sess.getMaxIdleTime() * 60L * 1000 + 10 * 1000); // just
            // have a little pad
            long lcLastActivityTime = 0;
            Object[] objArray = new Object[userNetlets.size()];
            
            // The snapshot is taken under the group lock so a concurrent add or remove cannot
            // change the list while it is walked. The per-entry calls then run without the lock.
            synchronized (this) {
                objArray = userNetlets.toArray();
            }
            for (int i = 0; i < objArray.length; i++ ) {
                rwgCrypt = (ReaderWriterLock) objArray[i];
                if (rwgCrypt != null) {
                    try {
                        lcLastActivityTime = rwgCrypt.getLastActivityTime();
                    } catch (NullPointerException e) {
                        continue;
                    } //finish of catch
                    if (retLastActivityTime < lcLastActivityTime) {
                        retLastActivityTime = lcLastActivityTime;
                    } //finish of if
                }
            } //finish of for
            
            return (retLastActivityTime);
        } catch (Throwable t) {
            GWDebug.debug.error("Unable to get the Netlet Groups last user activity", t);
            // This fallback pads by 1 s rather than 10 s. For 30 minutes it is now minus 1,801,000
            // ms.
            return (System.currentTimeMillis() -
                    (sess.getMaxIdleTime() * 60L * 1000 + 1000)); // just have a little pad
        }
    } //end of getLastActivityTime()
    
    public Session getSession() {
        return (sess);
    }
    
    public synchronized void remove(ReaderWriter rwg) {
        // List.remove matches by equals and drops only the first occurrence. An entry that is
        // absent is ignored.
        userNetlets.remove(rwg);
    }
    
}
