/*
 * Keeps one shared Session object per session id, along with the SessionInfo last read for it. The
 * public getSession builds and fills the object the first time an id is asked for. update reads
 * the info either from this JVM's session service, or by sending a one-request PLL RequestSet and
 * reading the Session element of the reply. State, property and URL-encoding calls work from that
 * cached info. setProperty and listener registration take the same two routes, and notifications
 * replace the info through the package-level getSession.
 */
package com.meltatra.portalserver.session;

import com.meltatra.portalserver.naming.WebtopNaming;
import com.meltatra.portalserver.pll.client.PLLClient;
import com.meltatra.portalserver.pll.share.Request;
import com.meltatra.portalserver.pll.share.RequestSet;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import com.meltatra.portalserver.session.share.SessionEncodeURL;
import com.meltatra.portalserver.session.share.SessionInfo;
import com.meltatra.portalserver.util.Password;
import com.meltatra.portalserver.util.SystemProperties;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A client's view of a session: one object per session id. In the portal
 * server (portal.profileservice.local=true) it reads the session service
 * directly, and asks for a session made on another server at that server over PLL;
 * elsewhere it asks the session service over PLL, and keeps what it
 * read for the session's maximum caching time.
 * States: 0 invalid, 1 valid, 2 timed out, 3 destroyed.
 */
public class Session {

    /**
     * Read once, when the class loads; true means this JVM runs the session service itself.
     */
    static boolean local = Boolean.getBoolean("portal.profileservice.local");
    /**
     * Maps SessionID to Session, so every caller shares one object and one cache per id; access is
     * guarded by locking the table.
     */
    private static Hashtable sessionTable = new Hashtable();
    static Vector allSessionListeners = new Vector();
    /**
     * Set once the service has been asked to report on all sessions, so that request is sent only
     * once per JVM.
     */
    private static boolean allSessionsListening = false;

    private SessionID sessionID;
    SessionInfo info;
    /**
     * Milliseconds of the last reading; getState compares its age with maxcaching.
     */
    long infoTime;
    Vector listeners = new Vector();
    /**
     * True once this session's listener request has reached the service; after that,
     * addSessionListener only adds to listeners.
     */
    private boolean listening = false;

    private Session(SessionID sid) {
        sessionID = sid;
    }

    public static Session getSession(SessionID sid) throws SessionException {
        if (sid == null) {
            throw new SessionException("no session id");
        }
        synchronized (sessionTable) {
            Session s = (Session) sessionTable.get(sid);
            if (s == null) {
                s = new Session(sid);
                // Read before the put, so a failed read throws and leaves no entry. Holding the
                // lock keeps two callers from building two objects for one id.
                s.update(false);
                sessionTable.put(sid, s);
            }
            return s;
        }
    }

    /** The session object of an id, made from what a notification tells. */
    static Session getSession(SessionInfo info) {
        SessionID sid = new SessionID(info.sid);
        synchronized (sessionTable) {
            Session s = (Session) sessionTable.get(sid);
            if (s == null) {
                s = new Session(sid);
                sessionTable.put(sid, s);
            }
            // The notification's info replaces the cached reading with no service call, and the
            // cache age starts again.
            s.info = info;
            s.infoTime = System.currentTimeMillis();
            return s;
        }
    }

    public SessionID getID() {
        return sessionID;
    }

    private synchronized void update(boolean reset) throws SessionException {
        // In the portal server, otherServer decides; elsewhere, the naming service gives the URL.
        // Either way, null means a read from this JVM's session service.
        String server = local ? otherServer() : WebtopNaming.getServiceURL(SessionService.SESSION_SERVICE, "", "", "");
        if (server == null) {
            InternalSession is = SessionService.getSessionService().getSession(sessionID, reset);
            info = is.toSessionInfo();
        } else {
            Element resp = send(server, "<SessionRequest method=\"GetSession\" sid=\""
                + SessionInfo.escape(sessionID.toString()) + "\" reset=\"" + reset + "\"/>");
            // Uses the first Session element in the reply.
            info = SessionInfo.parse((Element) resp.getElementsByTagName("Session").item(0));
        }
        infoTime = System.currentTimeMillis();
    }

    /**
     * The session service of the server that made the session (random@protocol@host@port@domain),
     * when this server's doesn't hold it and the id names another; else null.
     */
    private String otherServer() {
        // A session this server holds is always read locally, whatever the id contains.
        if (SessionService.getSessionService().getInternalSession(sessionID) != null) {
            return null;
        }
        String decoded = Password.decode(sessionID.toString());
        String[] p = (decoded == null) ? new String[0] : decoded.split("@");
        // Fewer than four parts, or a host and port equal to this server's own, leave no other
        // server to ask.
        if (p.length < 4 || (p[2].equals(SystemProperties.get("ips.server.host")) && p[3].equals(SystemProperties.get("ips.server.port")))) {
            return null;
        }
        try {
            return new URL(p[1], p[2], Integer.parseInt(p[3]),
                new URL(SystemProperties.get("ips.naming.url")).getPath() + "/" + SessionService.SESSION_SERVICE).toString();
        } catch (Exception e) {
            // A bad port or naming URL gives null, so the session is read on this server.
            return null;
        }
    }

    private static Element send(String xml) throws SessionException {
        return send(WebtopNaming.getServiceURL(SessionService.SESSION_SERVICE, "", "", ""), xml);
    }

    /** Sends one request to a session service over PLL; its answer, or its exception. */
    private static Element send(String server, String xml) throws SessionException {
        try {
            Request req = new Request(xml);
            RequestSet set = new RequestSet(SessionService.SESSION_SERVICE);
            set.addRequest(req);
            Vector v = PLLClient.send(server, set);
            // Only one Request was sent, so the answer is the first Response; its content is
            // parsed as XML.
            Element resp = SessionInfo.parseXML(((Response) v.elementAt(0)).getContent());
            NodeList ex = resp.getElementsByTagName("Exception");
            if (ex.getLength() > 0) {
                // An Exception element anywhere in the reply becomes a SessionException carrying
                // that element's text.
                throw new SessionException(ex.item(0).getTextContent());
            }
            return resp;
        } catch (SessionException e) {
            // Rethrown as is, so the service's own message isn't wrapped again.
            throw e;
        } catch (Exception e) {
            throw new SessionException(e.toString());
        }
    }

    /**
     * The state, read anew when asked to (always in the portal server) or when
     * the last reading is older than the maximum caching time.
     */
    public int getState(boolean refresh) throws SessionException {
        // For example, a maxcaching of 3 gives 180000 ms: a 200-second-old reading is refreshed
        // and a 100-second-old one is used. In the portal server, every call reads again.
        if (refresh || local || info == null
                || System.currentTimeMillis() - infoTime > info.maxcaching * 60000L) {
            try {
                update(false);
            } catch (SessionException e) {
                // A session last seen as destroyed still reports 3 when the read fails, rather
                // than throwing.
                if (info != null && info.state == 3) {
                    return 3;
                }
                throw e;
            }
        }
        return info.state;
    }

    /** Reads the session anew; with reset, it counts as an access. */
    public void refresh(boolean reset) throws SessionException {
        update(reset);
    }

    public String getClientID() {
        // Served from the cached info, with no new read.
        return info.cid;
    }

    public String getClientDomain() {
        return info.cdomain;
    }

    public String getClientType() throws SessionException {
        return getProperty("clientType");
    }

    /** Minutes. */
    public int getMaxIdleTime() {
        return info.maxidle;
    }

    public String getProperty(String name) throws SessionException {
        // Only in the portal server is the info read again first; elsewhere, the cached properties
        // answer.
        if (local) {
            update(false);
        }
        return (String) info.properties.get(name);
    }

    /**
     * Works like getProperty, but a failed read is ignored and the cached value is returned.
     */
    private String property(String name) {
        if (local) {
            try {
                update(false);
            } catch (SessionException e) {
            }
        }
        return (String) info.properties.get(name);
    }

    public void setProperty(String name, String value) throws SessionException {
        if (local) {
            SessionService.getSessionService().setProperty(sessionID, name, value);
        } else {
            send("<SessionRequest method=\"SetProperty\" sid=\"" + SessionInfo.escape(sessionID.toString())
                + "\" name=\"" + SessionInfo.escape(name) + "\" value=\"" + SessionInfo.escape(value) + "\"/>");
        }
        // Also stored in the cached info, so a later getProperty outside the portal server sees it
        // without a new read.
        info.properties.put(name, value);
    }

    public Profile getUserProfile() throws ProfileException {
        return ProfileManager.getUserProfile(this);
    }

    public Profile getAppProfile(String name) throws ProfileException {
        return ProfileManager.getAppProfile(this, name);
    }

    /** The URL with the session id in it, where the client takes no cookies. */
    public String encodeURL(String url) {
        // Only an explicit "false" turns on encoding; a missing property leaves the URL unchanged.
        if ("false".equals(property("ips.cookieSupport"))) {
            return SessionEncodeURL.encodeURL(url, sessionID.toString());
        }
        return url;
    }

    public void addSessionListener(SessionListener listener) throws SessionException {
        // Added outside the lock, so every listener is kept even when registration is already
        // done.
        listeners.addElement(listener);
        synchronized (this) {
            // The service is asked once per Session object; any later listener only joins the
            // local list.
            if (listening) {
                return;
            }
            String url = WebtopNaming.getNotificationURL().toString();
            if (local) {
                SessionService.getSessionService().addSessionListener(sessionID, url);
            } else {
                // The notification handler is in place before the service is asked to send
                // notifications.
                listenForNotifications();
                send("<SessionRequest method=\"AddSessionListener\" sid=\""
                    + SessionInfo.escape(sessionID.toString()) + "\" url=\"" + SessionInfo.escape(url) + "\"/>");
            }
            // Set only after the request has succeeded, so a failed send leaves it false and a
            // later call tries again.
            listening = true;
        }
    }

    private static void listenForNotifications() {
        PLLClient.addNotificationHandler(SessionService.SESSION_SERVICE,
            SessionNotificationHandler.handler);
    }

    /** Tells the listener of every session's changes; needs the privilege to. */
    public void addSessionListenerOnAllSessions(SessionListener listener) throws SessionException {
        synchronized (allSessionListeners) {
            if (!allSessionsListening) {
                String url = WebtopNaming.getNotificationURL().toString();
                if (local) {
                    SessionService.getSessionService().addSessionListenerOnAllSessions(this, url);
                } else {
                    listenForNotifications();
                    send("<SessionRequest method=\"AddSessionListenerOnAllSessions\" sid=\""
                        + SessionInfo.escape(sessionID.toString()) + "\" url=\"" + SessionInfo.escape(url) + "\"/>");
                }
                allSessionsListening = true;
            }
            // Every listener is added, even when an earlier call, from this or another Session,
            // already asked the service.
            allSessionListeners.addElement(listener);
        }
    }
}
