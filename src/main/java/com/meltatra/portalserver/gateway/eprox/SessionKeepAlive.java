/*
 * Runs a loop that renews registered sessions whose netlet group has seen recent traffic and
 * unregisters sessions that are invalid or idle too long. It reads sessions and groups through
 * static NetletGroupManager calls, then sleeps between passes. The pass length is one hundredth of
 * the max idle time given to the constructor.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;

/**
 * This class is a thread which periodically checks the sessions
 * registered with NetletGroupManager and renews the active ones.
 * Its interval depends on the max idle time given to the constructor.
 */
public class SessionKeepAlive implements Runnable {

    /**
     * Pause between passes in milliseconds, set by init.
     */
    private  long activateTime = 0L;

    /**
     * Loop flag; it is cleared only when the sleep is interrupted, which ends run.
     */
    private  boolean status = true;

    private NetletGroupManager manager = null;


    private long maxIdleTime = 0L;
    private final long interval = 100L;

    public SessionKeepAlive(NetletGroupManager groupManager,
                                    long maxIdleTimeValue) {
        maxIdleTime = maxIdleTimeValue;
        manager = groupManager;
    	init();
    }
    
    private void init() {
        // Converts minutes to milliseconds and divides by interval: 30 minutes is 1,800,000 ms,
        // which gives an 18,000 ms pass.
        maxIdleTime *= (60*1000L); //milli seconds
        activateTime = maxIdleTime / interval;
    }

    public void run() {
	NetletGroup group = null;
	Session session = null;
        // A group counts as recently active if it saw traffic within about two passes: with an
        // 18,000 ms pass that is 36,005 ms.
        long diff = 2*activateTime + 5L;
	while(status) {
	    try {
		Session[] sessions = NetletGroupManager.getRegisteredSessions();
		for (int i=0; i < sessions.length; i++) {
		    session = sessions[i];
		    group = NetletGroupManager.getNetletGroup(session);
		    try {
                        // state 1 = valid session
                        if( (session != null) &&
			    (session.getState(false) == 1) ) {
                            long idle =
			    System.currentTimeMillis() - group.getLastActivityTime();
                            // Recent activity refreshes the session; idle time at or past the
                            // session's own max idle minutes, in milliseconds, unregisters it;
                            // anything in between is left for a later pass.
                            if (idle < diff) {
                                session.refresh(true);
                            } else if (idle >= session.getMaxIdleTime()*60*1000L) {
				NetletGroupManager.unregister(session);
			    }
                       } else {
			  // A session that is not in state 1, or whose state check throws SessionException, is
			  // unregistered.
			  NetletGroupManager.unregister(session);
		       }
                    } catch (SessionException se) {
		    	NetletGroupManager.unregister(session);
                    }
		}
		Thread.sleep(activateTime); 
	    } catch (InterruptedException ie) {
		GWDebug.debug.error(
		"SessionKeepAlive Thread caught Interrrupted Exception", ie);
		status = false;
	    }
	}  
    }   
}
