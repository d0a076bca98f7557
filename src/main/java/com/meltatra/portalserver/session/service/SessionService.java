package com.meltatra.portalserver.session.service;

import com.meltatra.portalserver.pll.server.PLLServer;
import com.meltatra.portalserver.pll.share.Notification;
import com.meltatra.portalserver.pll.share.NotificationSet;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.SessionNotificationHandler;
import com.meltatra.portalserver.session.share.SessionBundle;
import com.meltatra.portalserver.session.share.SessionNotification;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Password;
import com.meltatra.portalserver.util.SystemProperties;
import com.meltatra.portalserver.util.ThreadPool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The <code>SessionService</code> class represents the session service.
 * <p>The class contains methods to add listener on sessions and to 
 * destroy sessions.
 */
public class SessionService {

    public static	Debug				sessionDebug = null;
    final public static String		  	SESSION_SERVICE = "session";
    private SecureRandom			secureRandom = null;
    private Hashtable	sessionTable = null;
    private static SessionService	sessionService = null;
    private String			sessionServer;
    private String			sessionServerPort;
    private String			sessionServerProtocol;
    private InternalSession		authSession = null;
    private Vector			sessionEventURLs=new Vector();
    static ThreadPool threadPool;
    public static String		sessionServiceID=null;

    static { 
	sessionDebug = new Debug("iwtSession");
	sessionDebug.setDebug();

	// Initialize Session Listener Thread Pool
	Properties ldapProps = SystemProperties.getLdap();
        int threadPoolSize = 10;
        try {
            threadPoolSize = Integer.parseInt(ldapProps.getProperty(
                "iwtSessionThreadPool", "10"));
        } catch (Exception e) {
            threadPoolSize = 10;
        }
	// Create the session listener thread pool
        threadPool = new ThreadPool("iwtSession",
	     threadPoolSize, true, sessionDebug);
    }

    /**
     * Constructs a session service.
     */
    private SessionService() {
	try {
	    sessionDebug.setDebug();
	    sessionServerProtocol = SystemProperties.get(
		"ips.server.protocol");
	    sessionServer = SystemProperties.get("ips.server.host");
	    sessionServerPort = SystemProperties.get("ips.server.port");
	    sessionServiceID = new StringBuffer().
		append(sessionServerProtocol).append("://").
		append(sessionServer).append(":").
		append(sessionServerPort).toString();
	    secureRandom = new CryptoRand();
	    sessionTable = new Hashtable();
	    SessionMonitor sm = new SessionMonitor(sessionTable);
	    sm.start();
	} catch (Exception e) {
	    sessionDebug.message(
		"SessionService.SessionService(): ex="+e.toString());
	}
    }

    private void addInternalSessionListener(SessionID id, String url) {
	InternalSession sess = getInternalSession(id);
	if (sess != null) {
	    Vector urls = sess.getSessionEventURLs();
	    if (!urls.contains(url)) {
		urls.addElement(url);
	    }
	}
    }

    private void addListenerOnAllInternalSessions(String url) {
	if (!sessionEventURLs.contains(url)) {
	    sessionEventURLs.addElement(url);
	}
    }

    /** 
     * Adds a listener on a session.
     * @param id Session ID.
     * @param url String representation of the URL.
     * @exception SessionException.
     */
    public void addSessionListener(SessionID id, String url) 
	throws SessionException {
	InternalSession session = getInternalSession(id);
	if (session == null) {
	    throw new SessionException(
		SessionBundle.getString("invalidSessionID") + id.toString());
	} else if (session.getState() == 0) {
	    throw new SessionException(
		SessionBundle.getString("invalidSessionState") + id.toString());
	}
	addInternalSessionListener(id,url);
    }

    /** 
     * Adds a listener on all sessions.
     * @param adminSess Admin Session.
     * @param url String representation of the URL.
     * @exception SessionException.
     */
    public void addSessionListenerOnAllSessions(Session adminSess, String url)
	throws SessionException {

	if (adminSess.getState(false) != 1)
	{
	    throw new SessionException(SessionBundle.getString(
		"invalidSessionState") + adminSess.getID().toString());
        }
        else
        {
            try
            {
                if (!adminSess.getUserProfile().isAllowed(
                    "iwtSession-addSessionListenerOnAllSessions"))
                    throw new SessionException(
                        SessionBundle.getString("noPrivilege"));
                addListenerOnAllInternalSessions(url);
            }
            catch(Exception ex)
            {
                throw new SessionException(ex.getMessage());
            }
        }
    }

    /**
     * Destroys a session internally.
     * @param id Session ID.
     */
    public void destroyInternalSession(SessionID id) {
	InternalSession sess = removeInternalSession(id);
	if ((sess != null) && (sess.getState() != 0)) {
	    sess.setState(3);
	    // fire destroyed event
	    sendEvent(sess,5);
	} 
    }

    /**
     * Destroys a session.
     * @param adminSess Admin Session.
     * @param id Session ID.
     * @exception SessionException.
     */
    public void destroySession(Session adminSess,SessionID id) 
	throws SessionException {
	if (adminSess.getState(false) != 1) {
	    throw new SessionException(
		SessionBundle.getString("invalidSessionState") + 
		id.toString());
	} else {
	    InternalSession sess = sessionService.getInternalSession(id);
	    if (sess != null) {
		try {
		    if (adminSess.getUserProfile().isAllowed("iwtSession-destroySession", 
			adminSess.getClientDomain(),0)) {
			sessionService.destroyInternalSession(id);
		    } else {
			throw new SessionException(
			    SessionBundle.getString("noPrivilege"));
		    }
		} catch(Exception ex) {
		    throw new SessionException(ex.getMessage());
		}
	    } else {
		return;
            } 
	}
    }

    /**
     * Returns the authentication session.
     * @param domain Naming domain.
     * @return authentication session, or null on error.
     */
    public Session getAuthenticationSession(String domain) {
	try {
	    synchronized(this) {
	    if (authSession == null) {
		authSession = newInternalSession(domain);

		authSession.setType(1);
		authSession.setClientID("authentication");
		authSession.setClientDomain(domain);
		authSession.setExpire(false);
		authSession.setState(1);
	    }
	    }
	    return Session.getSession(authSession.getID());
	} catch(Exception ex) {
	    // absorb
	    StringWriter exPlace = new StringWriter();
	    ex.printStackTrace(new PrintWriter(exPlace));
	    sessionDebug.message(ex.getMessage() + "\n" + exPlace);
	}
	return null;
    }

    /**
     * Returns an internal session.
     * @param id Session ID.
     * @return Internal session.
     */
    public InternalSession getInternalSession(SessionID id) {
	synchronized(sessionTable) {
	    if (sessionTable.containsKey(id)) {
		return (InternalSession)sessionTable.get(id);
	    } else {
		return null;
	    }
	}
    }

    /**
     * Returns an internal session.
     * @param id Session ID.
     * @param updateLatestAccessTime if true, update the last access time.
     * @return internal session.
     * @exception SessionException if the session
     * has been destroyed or the session ID is invalid.
     */
    public InternalSession getSession(SessionID id, boolean 
	updateLatestAccessTime) throws SessionException {
	InternalSession sess = getInternalSession(id);
	if (sess == null) {
	    throw new SessionException(
		SessionBundle.getString("invalidSessionID")+id.toString());
	} else if (sess.getState() == 0) {
	    throw new SessionException(
		SessionBundle.getString("invalidSessionState")+
		id.toString());
	} else {
	    if (updateLatestAccessTime) {
		sess.setLatestAccessTime();
	    }
	    return sess;
	}
    }

    /**
     * Returns instance of session service.
     * @return instance of session service.
     */
    public static synchronized SessionService getSessionService() {
	if (sessionService == null) {
	    sessionService = new SessionService();
	}
	return sessionService;
    }

    /**
     * Returns the session table.
     * @return session table.
     */
    public Hashtable getSessionTable() {
	return sessionTable;
    }

    /**
     * Returns a copy of all valid internal sessions.
     * @return copy of all valid internal sessions.
     */
    private Vector getValidInternalSessions() {
	Vector vsess = new Vector();
	synchronized(sessionTable) {
	    Enumeration sessions = sessionTable.elements();
	    while (sessions.hasMoreElements()) {
		InternalSession sess = 
		    (InternalSession)sessions.nextElement();
		if (sess.getState() == 1) {
		    vsess.addElement(sess);
		}
	    }
	    return vsess;
	}
    }

    /**
     * Returns all valid sessions.
     * @param adminSess Admin Session.
     * @return valid sessions in a Vector of <code>SessionInfo</code>.
     * @exception SessionException if there is an error
     */
    public Vector getValidSessions(Session adminSess) 
	throws SessionException {
	if (adminSess.getState(false) != 1) {
	    throw new SessionException(SessionBundle.getString(
		"invalidSessionState") + adminSess.getID().toString());
	} else {
            try {
		Vector vsess = sessionService.getValidInternalSessions();
		Vector sinfo = new Vector();
		Profile adminProfile = adminSess.getUserProfile();
		for (int i = 0; i < vsess.size(); i++) {
		    InternalSession sess = 
			(InternalSession)vsess.elementAt(i);
		    if (adminProfile.isAllowed("iwtSession-getValidSessions",
			sess.getClientDomain(),0)) {
			sinfo.add(sess.toSessionInfo());
		    }
		}
		return sinfo;
            } catch (Exception ex) {
                throw new SessionException(ex.getMessage());
            }
	}
    }

    /**
     * Logout from session.
     * @param id Session ID.
     * @exception SessionException.
     */
    public void logout(SessionID id) throws SessionException {
	if (getInternalSession(id) == null) {
	    throw new SessionException(SessionBundle.getString(
		"invalidSessionID") + id.toString());
	} else {
	    logoutInternalSession(id);
	}
    }

    /**
     * Logout an internal session.
     * @param id Session ID.
     */
    public void logoutInternalSession(SessionID id) {
	InternalSession sess = removeInternalSession(id);
	if ((sess != null) && (sess.getState() != 0)) {
	    // fire event
	    sess.setState(3);
	    sendEvent(sess,3);
	}
    }


    /**
     * Constructs an internal session object and insert it
     * in the session table.
     * @param domain naming domain.
     * @return internal session.
     */
    public InternalSession newInternalSession(String domain) {
	// synchronized to ensure that the session ID does not duplicate
	synchronized(sessionTable) {
	    InternalSession sess = null;
	    SessionID id = null;
	    do {
		String rl = Long.toHexString(secureRandom.nextLong());
		id = new SessionID(Password.encode(new StringBuffer()
		    .append(rl).append("@")
		    .append(sessionServerProtocol).append("@")
		    .append(sessionServer).append("@")
		    .append(sessionServerPort).append("@")
		    .append(domain).toString()));
	    } while (sessionTable.get(id) != null);

	    sess = new InternalSession(id);
	    sessionTable.put(id, sess);

	    return sess;
	}
    }
    
    /**
     * Removes an internal session from the session table.
     * @param id Session ID.
     * @return internal session object if removed; otherwise null.
     */
    private InternalSession removeInternalSession(SessionID id) {
	synchronized(sessionTable) {
	    if (sessionTable.containsKey(id)) {
		return (InternalSession) sessionTable.remove(id);
	    } else {
		return null;
	    }
	}
    }

    /**
     * Sends an event to all listeners.
     * @param sess internal session that fires the event.
     * @param eventType of the session.
     */
    public void sendEvent(InternalSession sess, int eventType) {
        try {
            threadPool.run(new SessionNotificationSender(
		this, sess, eventType));
        } catch(InterruptedException ex) {
            // Unable to launch notification sender
	}
    }

    class SessionNotificationSender implements Runnable {
	private SessionService service;
	private InternalSession sess;
	private int eventType;

	SessionNotificationSender(SessionService service,
	    InternalSession sess, int eventType) {
	    this.service = service;
	    this.sess = sess;
	    this.eventType = eventType;
	}

	public void run() {
	    // get all the listeners
	    Vector urls = sess.getSessionEventURLs();
	    if ((service.sessionEventURLs.size() == 0) &&
		(urls.size() == 0)) {
		return;
	    }

	    // create the notification object
	    SessionNotification notification = new SessionNotification(
		sess.toSessionInfo(), eventType,(new java.util.Date()).getTime());
	    Notification not = new Notification(notification.toXMLString());

	    // create the Notification Set
	    NotificationSet set = new NotificationSet(SessionService.
		SESSION_SERVICE);
	    set.addNotification(not);

	    // notify the listeners registered on all sessions
            Enumeration listeners = service.sessionEventURLs.elements();
            while(listeners.hasMoreElements()) {
                String url = (String)listeners.nextElement();
                try {
		    // if listener is local
		    if (sessionServiceID != null && 
			url.startsWith(sessionServiceID)) {
			// handle notification directly
			SessionNotificationHandler.handler.processNotification(
			    notification);
		    } else {
                        // listener is outside JVM, remote, send notification
                        PLLServer.send(new URL(url), set);
		    }
                } catch(Exception ex) {
                    // cannot send event 
                }
            }

            // retrieve listeners from the Session
            listeners = urls.elements();
            while(listeners.hasMoreElements()) {
                String url = (String)listeners.nextElement();
                if(!service.sessionEventURLs.contains(url)) {
                    try {
			// if listener is local
			if (sessionServiceID != null && 
                          url.startsWith(sessionServiceID)) {
                            // handle notification directly
                            SessionNotificationHandler.handler.processNotification(
                                notification);
                        } else { 
                            // remote listener, send notification
                            PLLServer.send(new URL(url), set);
		        }
                    } catch(Exception ex) {
                        // cannot send to listener
                    }
                }
            }
	}
    }

    /**
     * Sets the property of a session.
     * @param id Session ID.
     * @param name property name.
     * @param val property value.
     */
    private void setInternalProperty(SessionID id, String name, String val) {
        InternalSession sess = getInternalSession(id);
        if (sess != null) {
            sess.putProperty(name,val);
        }
    }
    
    /**
     * Sets the session property of a session.
     * @param id Session ID.
     * @param name property name
     * @param val property value.
     * @exception SessionException.
     */
    public void setProperty(SessionID id, String name, String val)
        throws SessionException {
        InternalSession sess = getInternalSession(id);
        if (sess == null) {
            throw new SessionException(SessionBundle.getString(
                "invalidSessionID") + id.toString());
        } else {
            setInternalProperty(id,name,val);
        }
    }
}
