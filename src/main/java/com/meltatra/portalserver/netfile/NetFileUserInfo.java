package com.meltatra.portalserver.netfile;

import java.util.Hashtable;

/**
 * The user name and password of each host a session works with, kept in
 * this server while the session lasts. Every instance made for one session
 * id shares that session's table.
 */
public class NetFileUserInfo {

    private static Hashtable sessions = new Hashtable();

    private Hashtable hosts;

    public NetFileUserInfo(String sid) {
        synchronized (sessions) {
            hosts = (Hashtable) sessions.get(sid);
            if (hosts == null) {
                hosts = new Hashtable();
                sessions.put(sid, hosts);
            }
        }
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
