package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.parser.WebtopParser;
import com.meltatra.portalserver.pll.server.RequestHandler;
import com.meltatra.portalserver.pll.share.Request;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.pll.share.ResponseSet;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileEvent;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileListener;
import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.SessionService;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The <code>LogService</code> represents a log service on the portal server.
 * <p>
 *
 * @.expose "internal"
 * @see RequestHandler
 */

public class LogService implements RequestHandler, ProfileListener {

	/**
	 * Copy of <code>ProfileService.localFlag</code>, set when the service is
	 * constructed.
	 */
	public static boolean localFlag = false;

	private static Debug debug = Debug.getInstance("iwtLogging");

	private static ResourceBundle loggingBundle;

	private static Session authSession ;

	private static Session clientSession ;

	private static boolean appAttributesLoaded = false;

	private static boolean listenerAdded = false;

	/**
	 * Holds the session id text of the most recently processed request.
	 */
	private static String sid = "";

	private static String defaultDomain;

	final static String pkg = "com.meltatra.portalserver.logging.service.";

	// Constants for Logging Profile attributes
	/**
	 * Webtop-logging logging service
	 */
	public static final String LOG_SERVICE = "iplanet.webtop.service.logging";

	/**
	 * Webtop-Logging logging service's 'status' attribute.
	 */
	public static final String STATUS = "iwtLogging-LogStatus";

	/**
	 * Webtop-Logging logging service's 'Max. file size' attribute.
	 */
	public static final String MAXFILESIZE = "iwtLogging-MaxFileSize";

	/**
	 * Webtop-Logging logging service's 'Location' attribute.
	 */
	public static final String LOCATION = "iwtLogging-Location";

	/**
	 * Webtop-Logging service's list of log names.
	 */
	public static final String LOGLIST = "iwtLogging-LogList";

	public static final String DBDRIVER = "iwtLogging-dbDriver";

	public static final String DBUSER = "iwtLogging-dbuser";

	public static final String DBPASS = "iwtLogging-dbpass";

	/**
	 * Webtop-Logging logging service's 'Number of History files' attribute.
	 */
	public static final String NUMHISTORYFILE = "iwtLogging-NumHistFile";

	/**
	 * Webtop-Logging logging service's 'File type' attribute.
	 */
	public static final String TYPE = "iwtLogging-Type";

	/**
	 * Webtop-Logging logging service's log create permission
	 */
	public static final String CREATEPRIV = "iwtLogging-logCreate";

	/**
	 * Webtop-Logging logging service's log delete permission
	 */
	public static final String DELETEPRIV = "iwtLogging-logDelete";

	/**
	 * Webtop-Logging logging service's log read permission
	 */
	public static final String READPRIV = "iwtLogging-logRead";

	/**
	 * Webtop-Logging logging service's log write permission
	 */
	public static final String WRITEPRIV = "iwtLogging-logWrite";

	/**
	 * Webtop-Logging logging service's log list permission
	 */
	public static final String LISTPRIV = "iwtLogging-logList";

	/**
	 * Webtop-Logging service's Read size attribute
	 */
	public static final String READSIZE = "iwtLogging-ReadSize";

	/**
	 * webtop-Logging User's Locale attribute. Here we use the webtop-user
	 * attribute.
	 */
	public static final String LOCALE = "iwtUser-locale";

	public static final String logSeparator;

	/**
	 * Constant for log "domain" attribute. This domain name is where the
	 * logged-in user belongs.
	 */
	public static final String DOMAIN = "itwLogging-Domain";

	/**
	 * Constant for log "loginID" attribute. This loginID is the loginID of the
	 * logged-in user.
	 */
	public static final String LOGINID = "iwtLogging-LoginId";

	/**
	 * Constant for log "Session" attribute. This Session is the Session of the
	 * logged-in user.
	 */
	public static final String SESSION = "iwtLogging-Session";

	static {
		debug.setDebug(); // Initialize to debug ON
		loggingBundle = Locale.getInstallResourceBundle("iwtLogging");		
		// Falls back to && when ips.logdelimiter is unset.
		logSeparator = SystemProperties.get("ips.logdelimiter", "&&");
	}

	/**
	 * One table mixes application attributes with the current request's user attributes.
	 */
	public static Hashtable logattrs = new Hashtable();

	public static Object lock = new Object();

	private static final Object requestLock = lock;

	
	/**
	 * Constructor that registers this service as listener of the logging
	 * application profile.
	 */

	public LogService() throws Exception {


		// The authentication session for this domain is used for every application-profile read
		// and write in this class.
		defaultDomain = SystemProperties.get("ips.defaultDomain");
		authSession = SessionService.getSessionService()
				.getAuthenticationSession(defaultDomain);
		// listen application profile for changes
		Profile appProfile = authSession.getAppProfile("iwtLogging");
		// Registering makes profileChanged run when the logging application profile changes.
		appProfile.addProfileListener(this);
		// This static is overwritten each time an instance is constructed.
		this.localFlag = ProfileService.localFlag;
	

	}

	/**
	 * Adds the name to LOGLIST in the stored profile and in the cached list.
	 */
	static void addNewLog(String logname) {
		((Vector) logattrs.get(LOGLIST)).addElement(logname);
		Vector v = new Vector();
		v.addElement(logname);
		try {
			Profile pr = authSession.getAppProfile("iwtLogging");
			// 5: add the values to the attribute
			pr.setAttribute(LOGLIST,v.elements(), 5);
			pr.store(false);
		} catch (ProfileException e) {
			debug.error("LogService::addNewLog(): ", e);
		}
	}

	/**
	 * Returns the passed attriute.
	 */
	public static String getAttr(String attr) {
		// Only String-valued keys work here. LOGLIST, SESSION and LOCALE hold other types, and the
		// cast would throw for them.
		return (String) logattrs.get(attr);
	}

	/**
	 * Returns the client session
	 */
	public static Session getClientSession() {
		return (Session) logattrs.get(SESSION);
	}

	/**
	 * Returns the list of log names.
	 */
	public static Vector getLogList() {
		return (Vector) logattrs.get(LOGLIST);
	}

	/**
	 * Queries the profile for the existence of the privilege represented by the
	 * passed string. Returns a string representing the value of that
	 * prvilege/attribute.
	 */
	private static String getPriv(Profile p, String attr) {
		// If isAllowed throws, the result is the empty string, neither ALLOWED nor DENIED.
		String val = new String();
		try {
			if (p.isAllowed(attr))
				val = "ALLOWED";
			else
				val = "DENIED";
		} catch (com.meltatra.portalserver.profile.ProfileException e) {
			debug.error("LogService::getPriv(p,msg): ", e);
		}
		return val;
	}

	/**
	 * Loads the application profile attributes if not yet loaded.
	 */
	public void initialize(String serviceName) {
		try {
			// initialize this service
			if (appAttributesLoaded == false) {
				loadAppAttrs();
			}
			// initialize the loglist
			Vector loglist = new Vector();
			loglist = getLogList();
		} catch (Exception e) {
			debug.error("LogServce::init():", e);
		}
	}

	/**
	 * Will load application profile attributes for the Logging
	 */
	private static void loadAppAttrs() throws Exception {
		Profile appProfile = authSession.getAppProfile("iwtLogging");
		String status = appProfile.getAttributeString(STATUS);
		String size = appProfile.getAttributeString(MAXFILESIZE);
		String location = appProfile.getAttributeString(LOCATION);
		String numhist = appProfile.getAttributeString(NUMHISTORYFILE);
		String read = appProfile.getAttributeString(READSIZE);
		String type = appProfile.getAttributeString(TYPE);
		String dbdriver = appProfile.getAttributeString(DBDRIVER);
		String dbuser = appProfile.getAttributeString(DBUSER);
		String dbpass = appProfile.getAttributeString(DBPASS);
		Enumeration logNames = appProfile.getAttribute(LOGLIST);
		Vector logList = new Vector();
		while (logNames.hasMoreElements()) {
			logList.addElement(logNames.nextElement());
		}
		logattrs.put(LOGLIST, logList);
		logattrs.put(LOCATION, location);
		logattrs.put(TYPE, type);
		logattrs.put(STATUS, status);
		logattrs.put(MAXFILESIZE, size);
		logattrs.put(NUMHISTORYFILE, numhist);
		logattrs.put(READSIZE, read);
		logattrs.put(DBDRIVER, dbdriver);
		logattrs.put(DBUSER, dbuser);
		logattrs.put(DBPASS, dbpass);
		appAttributesLoaded = true;
	}

	/**
	 * Load client-private-user attributes
	 */
	public static void loadSessAttrs(Session session) {
		String[] userKeys = { DOMAIN, LOGINID, SESSION, WRITEPRIV, CREATEPRIV,
				DELETEPRIV, READPRIV, LISTPRIV, LOCALE };
		for (int i = 0; i < userKeys.length; i++) {
			logattrs.remove(userKeys[i]);
		}
		try {
			if (appAttributesLoaded == false) {
				loadAppAttrs();
			}
			Profile p = session.getUserProfile();
			String createPriv = getPriv(p, CREATEPRIV);
			String deletePriv = getPriv(p, DELETEPRIV);
			String writePriv = getPriv(p, WRITEPRIV);
			String readPriv = getPriv(p, READPRIV);
			String listPriv = getPriv(p, LISTPRIV);
			String userDomain = session.getClientDomain();
			String loginId = session.getClientID();
			logattrs.put(DOMAIN, userDomain);
			logattrs.put(LOGINID, loginId);
			logattrs.put(SESSION, session);
			logattrs.put(WRITEPRIV, writePriv);
			logattrs.put(CREATEPRIV, createPriv);
			logattrs.put(DELETEPRIV, deletePriv);
			logattrs.put(READPRIV, readPriv);
			logattrs.put(LISTPRIV, listPriv);
			// This is the portal Locale helper, which maps the user attribute to a
			// java.util.Locale.
			Locale locale = new Locale();
			java.util.Locale clientlocale = locale.getLocale(p
					.getAttributeString(LOCALE));
			logattrs.put(LOCALE, clientlocale);
		} catch (ProfileException e) {
			debug.error("LogService::loadAttrs(): ", e);
		} catch (Exception e) {
			debug.error("LogService::loadAttrs(): ", e);
		}
	}

	/**
	 * Processes the requests and returns their responses.
	 *
	 * @return the <code>ResponseSet</code> with one response per request
	 * @param requests
	 *            a <code>Vector</code> of <code>Request</code> values
	 * @see Response
	 */

	public ResponseSet process(Vector requests) {
		ResponseSet rs = new ResponseSet(this.LOG_SERVICE);
		for (int j = 0; j < requests.size(); j++) {
			// Each request runs under requestLock because sid, clientSession and logattrs are
			// shared statics rewritten per request. The operations read the current user's data
			// from logattrs.
			synchronized (requestLock) {
				Request request = (Request) requests.elementAt(j);
				String reqcontent = request.getContent();
				int reqlength = reqcontent.length();
				reqcontent = request.getContent();
				int i = reqcontent.indexOf("sid=");
				int end = reqcontent.indexOf("</log");
				// Both markers must be present, or substring throws outside the try below and
				// process ends with that exception. With content ending in sid="S1"></log, the +5
				// skips sid= and the opening quote and the -2 drops the closing quote and the '>',
				// leaving S1.
				sid = reqcontent.substring(i + 5, end - 2);
				try {
					clientSession = Session.getSession(new SessionID(sid));
					// 1: valid session state
					if (clientSession.getState(false) != 1) {
						if (debug.warningEnabled()) {
							debug.warning("LogService::process(): "
										  + "INVALID Session ...");
						}
						rs.addResponse(new Response("INVALID_SESSION"));
						continue;
					} else {
						// The operations read the privileges, domain, login id and session stored
						// here through getAttr and getClientSession, so this must run before
						// parsing.
						loadSessAttrs(clientSession);
					}
					// create the log handlers that do not exist yet
					Vector loglist = new Vector();
					loglist = getLogList();
					// A failure for one log name is logged, and the remaining names are still
					// tried.
					for (int k = 0; k < loglist.size(); k++) {
						String lname = (String) loglist.elementAt(k);
						try {
							LogHandler lh = null;
							lh = LogHandler.getHandler(lname);
							if (lh == null) {
								lh = LogHandler.createHandler(logattrs, lname);
							}
						} catch (Exception e) {
							debug.error("LogService::process()::failed to create log handler for "
									+ lname, e);
						}
					}
				} catch (SessionException e) {
					debug.error("LogService::process(): ", e);
					rs.addResponse(new Response("INVALID_SESSION"));
					continue;
				} catch (Exception e) {
					debug.error("LogService::process(): ", e);
					rs.addResponse(new Response("ERROR"));
					continue;
				}
				String xml = request.getContent();
				Response r = null;
				WebtopParser parser = new WebtopParser();
				// The tag names match LogXMLStrings. The parser instantiates these classes by
				// name, so renaming a class breaks the tag.
				parser.register("logCreate", pkg + "LogCreate");
				parser.register("logDelete", pkg + "LogDelete");
				parser.register("logRecWrite", pkg + "LogRecWrite");
				parser.register("logRecRead", pkg + "LogRecRead");
				parser.register("logList", pkg + "LogList");
				parser.register("log", pkg + "Log");
				parser.register("logRecord", pkg + "LogRecord");
				parser.register("recType", pkg + "RecType");
				parser.register("recMsg", pkg + "RecMsg");
				parser.register("queryString", pkg + "Query");
				try {
					// The root element must map to a LogOperation. Otherwise the cast fails and
					// this request gets ERROR.
					LogOperation lo = (LogOperation) parser
							.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
					r = lo.execute();
				} catch (Exception e) {
					if (debug.messageEnabled()) {
						debug.message("LogService::process():", e);
					}
					r = new Response("ERROR");
				}
				rs.addResponse (r);
			}
		}
		return rs;
	}

	/**
	 * Reloads the application profile attribues and recreates the existing
	 * log handlers when the location or type changed.
	 */
	public void profileChanged(ProfileEvent profileevent) {
		synchronized (requestLock) {
		try {
			// Snapshot first, because loadAppAttrs overwrites LOCATION and TYPE in the same table.
			Hashtable oldattrs = (Hashtable) logattrs.clone();
			Profile p = profileevent.getProfile();
			loadAppAttrs();
			String oldlog = (String) oldattrs.get(LOCATION);
			String oldtype = (String) oldattrs.get(TYPE);
			String newlog = (String) logattrs.get(LOCATION);
			String newtype = (String) logattrs.get(TYPE);
			// Handlers are rebuilt only when the location or type changed. Logs without a handler
			// are left for process to create.
			if (!oldlog.equals(newlog) || !oldtype.equals(newtype) ) {
				Vector loglist = (Vector) logattrs.get(LOGLIST);
				if (debug.messageEnabled()) {
					debug.message("profileChanged:: cleaning loglist");
				}
				for (int i = 0; i < loglist.size(); i++ ){
					String lname = (String) loglist.elementAt(i);
					LogHandler lh = LogHandler.getHandler(lname);
					if (lh != null) {
						// recreate log
						LogHandler.removeHandler(lname);
						lh = LogHandler.createHandler(logattrs, lname);
						lh.logCreate(logattrs, lname);
					}
				}
			}
		} catch (Exception e) {
			debug.error("profileChanged:: LogService:", e);
		}
		}
		return;
	}

	/**
	 * Removes the name from LOGLIST in the stored profile and in the cached list, so that the next
	 * request doesn't make its handler again before the profile change arrives.
	 */
	static void removeLog(String lname) {
		((Vector) logattrs.get(LOGLIST)).removeElement(lname);
		Vector v = new Vector();
		v.addElement(lname);
		try {
			Profile pr = authSession.getAppProfile("iwtLogging");
			// 4: remove the values from the attribute
			pr.setAttribute(LOGLIST, v.elements(), 4);
			pr.store(false);
		} catch (ProfileException e) {
			debug.error("LogServce::removeLog()", e);
		}
	}
}
