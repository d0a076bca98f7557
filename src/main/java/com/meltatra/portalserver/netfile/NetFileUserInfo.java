package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.SessionListener;
import java.util.Hashtable;

/**
 * The user name and password of each host a session works with, kept in
 * this server while the session lasts. Every instance made for one session
 * id shares that session's table; the instance that makes it removes it
 * when the session ends.
 */
public class NetFileUserInfo implements SessionListener {

    private static Hashtable sessions = new Hashtable();

    private Hashtable hosts;

    public NetFileUserInfo(String sid) {
        synchronized (sessions) {
            hosts = (Hashtable) sessions.get(sid);
            if (hosts == null) {
                hosts = new Hashtable();
                sessions.put(sid, hosts);
                try {
                    Session.getSession(new SessionID(sid)).addSessionListener(this);
                } catch (SessionException se) {
                }
            }
        }
    }

    /**
     * Removes the session's table, unless the session is still in state 1.
     */
    public void sessionChanged(SessionEvent ev) {
        try {
            if (ev.getSession().getState(false) == 1) {
                return;
            }
        } catch (SessionException se) {
        }
        sessions.values().remove(hosts);
    }

    public static NetFileUserInfo get(String sid) {
        return new NetFileUserInfo(sid);
    }

    /**
     * Returns "user|PASS=password" for the host, or "" when none is kept.
     */
    public String getInfo(String host) {
        String info = (String) hosts.get(host);
        return (info == null) ? "" : info;
    }

    public void setInfo(String host, String user, String pass) {
        hosts.put(host, user + "|PASS=" + pass);
    }
}
