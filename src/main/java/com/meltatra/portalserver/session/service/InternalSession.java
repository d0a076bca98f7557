/*
 * Holds the session service's state for one session: its id, its client, its limits in minutes and
 * its creation and last-access times in milliseconds. A new record stays in state 0 until
 * activate() makes it valid. SessionMonitor then compares getIdleTime() and getTimeLeft() with the
 * limits to time it out, and reactivate() restarts its clocks. toSessionInfo() takes a snapshot
 * for clients, with the elapsed times in seconds.
 */
package com.meltatra.portalserver.session.service;

import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.share.SessionEncodeURL;
import com.meltatra.portalserver.session.share.SessionInfo;
import java.util.Hashtable;
import java.util.Vector;
import javax.servlet.http.HttpServletResponse;

/**
 * The session service's own record of a session. States: 0 invalid (not yet
 * activated), 1 valid, 2 timed out, 3 destroyed. Times are in minutes.
 */
public class InternalSession {

    private SessionID id;
    private int type;
    private String clientID;
    private String clientDomain;
    /**
     * Stays 0 until activate(). SessionMonitor acts only on states 1 and 2.
     */
    private int state = 0;
    /**
     * When false, SessionMonitor skips the session entirely, so it is neither timed out nor
     * dropped.
     */
    private boolean expire = true;
    /**
     * The defaults are 120 minutes in all, 30 idle and 3 of caching. SessionMonitor multiplies the
     * minutes by 60 before comparing them with the elapsed seconds.
     */
    private int maxSessionTime = 120;
    private int maxIdleTime = 30;
    private int maxCachingTime = 3;
    /**
     * Milliseconds since the epoch. The constructor sets both times, and activate() and
     * reactivate() set them again.
     */
    private long creationTime;
    private long latestAccessTime;
    private Hashtable properties = new Hashtable();
    private Vector sessionEventURLs = new Vector();

    public InternalSession(SessionID id) {
        this.id = id;
        creationTime = latestAccessTime = System.currentTimeMillis();
    }

    public SessionID getID() {
        return id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientDomain(String clientDomain) {
        this.clientDomain = clientDomain;
    }

    public String getClientDomain() {
        return clientDomain;
    }

    /** false: the session never times out. */
    public void setExpire(boolean expire) {
        this.expire = expire;
    }

    public boolean willExpire() {
        return expire;
    }

    public void setMaxSessionTime(int minutes) {
        maxSessionTime = minutes;
    }

    public void setMaxIdleTime(int minutes) {
        maxIdleTime = minutes;
    }

    public void setMaxCachingTime(int minutes) {
        maxCachingTime = minutes;
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    /** Seconds since the last access. */
    public long getIdleTime() {
        // Integer division drops part seconds. For example, 90,500 ms since the last access gives
        // 90.
        return (System.currentTimeMillis() - latestAccessTime) / 1000;
    }

    /** Seconds left before the maximum session time. */
    public long getTimeLeft() {
        // The 60L makes the product a long. For example, with 120 minutes and 7,300 s since
        // creation the result is 7,200 − 7,300 = −100. SessionMonitor times the session out at 0
        // or below.
        return maxSessionTime * 60L - (System.currentTimeMillis() - creationTime) / 1000;
    }

    public void setLatestAccessTime() {
        // Restarts the idle clock. getIdleTime() counts from here.
        latestAccessTime = System.currentTimeMillis();
    }

    public void putProperty(String name, String value) {
        // Hashtable rejects a null name or value with a NullPointerException.
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return (String) properties.get(name);
    }

    /**
     * Returns the live Vector, so a caller's changes to it change the session.
     */
    public Vector getSessionEventURLs() {
        return sessionEventURLs;
    }

    public SessionInfo toSessionInfo() {
        SessionInfo info = new SessionInfo();
        info.sid = id.toString();
        info.stype = type;
        info.cid = clientID;
        info.cdomain = clientDomain;
        info.maxtime = maxSessionTime;
        info.maxidle = maxIdleTime;
        info.maxcaching = maxCachingTime;
        info.timeidle = getIdleTime();
        info.timeleft = getTimeLeft();
        info.state = state;
        // The clone keeps later putProperty() calls out of this snapshot. The String values inside
        // need no copy.
        info.properties = (Hashtable) properties.clone();
        return info;
    }

    /** Makes the session valid, from now on; tells the listeners of its creation. */
    public void activate() {
        // Setting creationTime here means the maximum session time counts from activation, not
        // construction. The state is set before the event so that listeners see a valid session.
        creationTime = latestAccessTime = System.currentTimeMillis();
        state = 1;
        SessionService.getSessionService().sendEvent(this, 0);
    }

    /** Makes a timed-out session valid again. */
    public void reactivate() {
        // Both clocks restart, so the next SessionMonitor pass does not time the session out again
        // at once.
        creationTime = latestAccessTime = System.currentTimeMillis();
        state = 1;
        SessionService.getSessionService().sendEvent(this, 4);
    }

    /** The URL with the session id in it, for a client without cookies. */
    public String encodeURL(HttpServletResponse res, String url) {
        // Adds the id as a query parameter ahead of any "#" fragment.
        return SessionEncodeURL.encodeURL(url, id.toString());
    }

    public String toString() {
        return id + " " + clientDomain + "/" + clientID + " state " + state;
    }
}
