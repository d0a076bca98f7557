package com.meltatra.portalserver.session.service;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Times sessions out: a valid session idle longer than its maximum idle time
 * (event 1), or older than its maximum session time (event 2), goes to state 2.
 * A timed-out session is dropped once it has been idle twice its idle time.
 */
class SessionMonitor extends Thread {

    private Hashtable sessionTable;
    static long period = Long.getLong("ips.session.monitor.period", 15000).longValue();

    SessionMonitor(Hashtable sessionTable) {
        super("iwtSessionMonitor");
        this.sessionTable = sessionTable;
        setDaemon(true);
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
            Vector sessions;
            synchronized (sessionTable) {
                sessions = new Vector(sessionTable.values());
            }
            for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
                InternalSession sess = (InternalSession) e.nextElement();
                if (!sess.willExpire()) {
                    continue;
                }
                if (sess.getState() == 1) {
                    if (sess.getIdleTime() >= sess.getMaxIdleTime() * 60L) {
                        sess.setState(2);
                        SessionService.getSessionService().sendEvent(sess, 1);
                    } else if (sess.getTimeLeft() <= 0) {
                        sess.setState(2);
                        SessionService.getSessionService().sendEvent(sess, 2);
                    }
                } else if (sess.getState() == 2
                        && sess.getIdleTime() >= 2 * sess.getMaxIdleTime() * 60L) {
                    synchronized (sessionTable) {
                        sessionTable.remove(sess.getID());
                    }
                }
            }
        }
    }
}
