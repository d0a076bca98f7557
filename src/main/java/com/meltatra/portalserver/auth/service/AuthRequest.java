/*
 * Holds the state of one login conversation for the authentication server: the client type,
 * domain, gateway, locale and charset, the auth modules offered, and the session and cookies
 * issued. getAuthRequest is the entry point. It looks up an existing instance in the static
 * requestHash by the request's session ID, or builds a new one from the request and its parameter
 * table. createSession registers the instance under its new session ID so the next request
 * carrying that cookie finds it again, and destroy or logout removes it. Domain settings come from
 * getDomainProfile and user settings from getUserProfile or createUserProfile, and both fill the
 * same fields (locale, charset, defaultURL, userAuthenticators). The servlet request and response
 * are kept per thread, so each thread must bind its own with setRequest and setResponse before
 * calling methods that use them.
 */
package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileAdmin;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.profile.UserProfile;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.util.FileLookup;
import com.meltatra.portalserver.util.FileLookupException;
import com.meltatra.portalserver.util.Locale;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class AuthRequest {
	public static final int STARTED = 0;
	public static final int PROMPTED = 1;
	public static final int POSTED = 2;
	/**
	 * Shared by all threads and keyed by SessionID. createSession adds entries; destroy, logout
	 * and removeSessionFromHash take them out.
	 */
	static Hashtable requestHash = new Hashtable();
	Login auth = null;
	private AuthD ad = AuthD.getAuth();
	SessionID sid = null;
	InternalSession sess = null;
	/**
	 * Each thread sees only the request it set. A reused instance is rebound in getAuthRequest,
	 * and getRequest returns null in a thread that never called setRequest.
	 */
	ThreadLocal request = new ThreadLocal();
	ThreadLocal response = new ThreadLocal();
	boolean reactivate = false;
	boolean isAdmin = false;
	boolean isApplication = false;
	boolean isChainingEnabled = false;
	Vector chainingModules = new Vector();
	String adminAuthName = null;
	String requestGoto = null;
	boolean profileRequired = false;
	public boolean persistentCookieMode = false;
	public boolean persistentCookieOn = false;
	String authMethName = null;
	Vector domainAuthenticators = new Vector();
	Vector requestAuthenticators = new Vector();
	Vector nonInteractiveModules = new Vector();
	public String defaultRole = null;
	public String templateDir = "/etc/opt/SUNWips/auth";
	public boolean loginState = true;
	public boolean reactivating = false;
	public String domain = null;
	public String gw = null;
	public String client = null;
	public String locale = null;
	public String charset = null;
	public ResourceBundle bundle = null;
	public String defaultURL = null;
	public String redirectURL = null;
	public String authScheme = null;
	public String userId = null;
	public int idleTime = 0;
	public int maxSession = 0;
	public int cacheTime = 0;
	public int authSchemeState = 0;
	public String clientType;
	public String fileIdentifier;
	public String contentType;
	public String filePath;
	public boolean cookieSupported = true;
	public boolean cookieSet = false;
	Vector clientCharsets = new Vector();
	public boolean listExists = true;
	public boolean listEmpty = true;
	public int listCount = 0;
	public int smallestValue = 0;
	public int largestValue = 0;
	public boolean maxExists = true;
	public boolean maxEmpty = false;
	public int maxLevel = 0;
	public boolean rangeImplied = false;
	public int defLevel = 0;
	public int authLevel = 0;
	/**
	 * Cleared when the host the cookies are issued for looks like an IP address; cookies are then
	 * sent without a Domain attribute.
	 */
	private boolean setCookieDomain = true;
	private Vector userAuthenticators = new Vector();
	String currentChainingModule = null;
	String promptUserName = null;
	/**
	 * Shallow copy of the caller's parameter table. Values may be String or String[], which
	 * getParameterValue accepts.
	 */
	Hashtable reqParameters;
	private static final String sccsID = "@(#)AuthRequest.java 1.49 99/09/20 Example Vendor";

	public AuthRequest(HttpServletRequest req, HttpServletResponse res, String domain, Hashtable hash) {
		// Cloning keeps later changes to the caller's table out of this object. A null table
		// leaves reqParameters null, and parameter lookups then return null.
		if (hash != null)
			reqParameters = (Hashtable)hash.clone();
		if (AuthD.debug.debugEnabled())
			AuthD.debug.message("new AuthRequest object");
		setRequest(req);
		setResponse(res);
		clientType = ad.getClientType(getRequest());
		fileIdentifier = ad.getFileIdentifier(clientType);
		filePath = ad.getFilePath(clientType);
		contentType = ad.getContentType(clientType);
		// The default client keeps an empty charset list. Other clients get their allowed
		// charsets, which getUserCharSet later chooses from.
		if (!clientType.equals(ad.getDefaultClient()))
			clientCharsets = ad.getCharSets(clientType);
		// With client detection on, cookie support is assumed absent until shown otherwise, so
		// encodeURL will rewrite URLs once a session exists.
		if (ad.clientDetectionEnabled)
			cookieSupported = false;
		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message(new StringBuffer().append("AuthRequest: clientType is.. ").append(clientType).toString());
			AuthD.debug.message(new StringBuffer().append("AuthRequest: fileIdentifier ").append(fileIdentifier).toString());
			AuthD.debug.message(new StringBuffer().append("AuthRequest: filePath ").append(filePath).toString());
			AuthD.debug.message(new StringBuffer().append("AuthRequest: contentType").append(contentType).toString());
			AuthD.debug.message(new StringBuffer().append("AuthRequest: cookieSupport").append(cookieSupported).toString());
		}

		sid = new SessionID(getRequest());
		// A SessionID that renders as "@" is treated as no session at all.
		if (sid.toString().equals("@"))
			sid = null;
		sess = ad.getSession(getRequest());
		locale = ad.getPlatformLocale();
		if (clientType.equals(ad.getDefaultClient()))
			charset = ad.getPlatformCharset();
		else
			charset = ad.getClientPlatformCharset(clientCharsets, clientType);

		client = getParameterValue("client");
		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message(new StringBuffer().append("AuthRequest: client parameter : ").append(client).toString());
		}

		// With no client parameter, the remote address stands in as the client identifier.
		if ((client == null) || (client.equals("")))
			client = getRequest().getRemoteAddr();

		String pi = getRequest().getPathInfo();
		// Path info containing "wtadmin" marks an admin login and "Application" an application
		// login. getDomainNameByRequest applies the same test to pick the default domain.
		if ((pi != null) && (pi.indexOf("wtadmin") > -1)) {
			isAdmin = true;
		}
		if ((pi != null) && (pi.indexOf("Application") > -1)) {
			isApplication = true;
		}

		this.domain = domain;

		// Gateway, cookie-domain and authenticator setup happens only for a non-empty domain;
		// otherwise requestAuthenticators stays empty.
		if ((this.domain != null) && (!this.domain.equals(""))) {
			gw = getParameterValue("gw");
			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.message(new StringBuffer().append("AuthRequest: gw parameter : ").append(gw).toString());
			}
			if ((gw == null) || (gw.equals(""))) {
				gw = "default";
			}

			if (gw.equals("default")) {
				if (isIpAddress(getRequest().getServerName())) {
					setCookieDomain = false;
				}
			}
			else {
				if (isIpAddress(gw)) {
					setCookieDomain = false;
				}
			}
			setAuthenticators();
			AuthD.debug.message(new StringBuffer().append("Login params  ").append(this.domain).append(" ").append(gw).append(" ").append(client).toString());
		}
		else {
			AuthD.debug.message("Domain is null send error");
		}
	}

	public void activate() {
		sess.activate();
		AuthD.debug.message(new StringBuffer().append("Activating session: ").append(sess.toString()).toString());
	}

	/**
	 * Adds one session cookie per configured cookie domain, each with the same name and value and
	 * path "/". With no domains configured, a single cookie is added without a domain. No max age
	 * is set, so the browser drops it when it closes.
	 */
	void addResponseCookie(String sessionID) {
		String[] domains = ad.getCookieDomains();
		if (domains.length != 0) {
			for (int i = 0; i < domains.length; i++) {
				Cookie cookie = new Cookie(ad.getCookieName(), sessionID);
				if (setCookieDomain) {
					cookie.setDomain(domains[i]);
				}
				cookie.setPath("/");
				getResponse().addCookie(cookie);
			}
		} else {
			Cookie cookie = new Cookie(ad.getCookieName(), sessionID);
			cookie.setPath("/");
			getResponse().addCookie(cookie);
		}
	}

	/**
	 * Same layout as addResponseCookie, but carries the user name under the persistent cookie name
	 * and expires after time seconds, which lets it outlive the browser session.
	 */
	void addResponsePCookie(String userName, int time) {
		String[] domains = ad.getCookieDomains();
		if (domains.length != 0) {
			for (int i = 0; i < domains.length; i++) {
				Cookie cookie = new Cookie(ad.getPersistentCookieName(), userName);
				if (setCookieDomain) {
					cookie.setDomain(domains[i]);
				}
				cookie.setPath("/");
				cookie.setMaxAge(time);
				getResponse().addCookie(cookie);
			}
		} else {
			Cookie cookie = new Cookie(ad.getPersistentCookieName(), userName);
			cookie.setMaxAge(time);
			cookie.setPath("/");
			getResponse().addCookie(cookie);
		}
	}

	/**
	 * A module is rejected only when client detection is on and the supported-module table has a
	 * non-empty ";" list for this client type that lacks it. For example, the list "LDAP;Cert"
	 * rejects "Radius". A missing table, an empty table, no entry for the client, or an empty list
	 * all accept the module.
	 */
	public boolean authModuleSupported(String authModule) {
		boolean found = false;
		if (!ad.isClientDetectionEnabled()) {
			found = true;
			return (found);
		}

		Hashtable supportedModules = ad.getSupportedAuthenticators();
		if ((supportedModules == null) || (supportedModules.size() == 0)) {
			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.message("No supported modules found");
			}
			found = true;
			return (found);
		}

		if ((supportedModules.size() > 0) && (supportedModules.containsKey(clientType))) {
			String mods = (String)supportedModules.get(clientType);
			if (mods.length() == 0)
				found = true;
			else {
				StringTokenizer st = new StringTokenizer(mods, ";");
				while (st.hasMoreTokens()) {
					String module = st.nextToken();
					if (authModule.equals(module)) {
						found = true;
						break;
					} 
					found = false;
				}
			}
		} else {
			found = true;
		}
		return (found);
	}

	/**
	 * Loads redirect.template through getFileName, replaces the XurlX token with redirectURL, and
	 * writes the result to the response stream, which it then closes. Any failure, including an
	 * unreadable template, is only logged and leaves the response body empty.
	 */
	public void buildRedirectBody(String redirectURL) {
		try {
			File file = new File(getFileName("redirect.template"));

			if (file == null) {
				return;
			}
			if (!file.canRead()) {
				AuthD.debug.message(new StringBuffer().append("Error cannot open file ").append(file).toString());
				return;
			}

			StringWriter stringWriter = new StringWriter();
			PrintWriter f = new PrintWriter(stringWriter);
			StreamSubstituter streamSubstituter = new StreamSubstituter();
			streamSubstituter.define("XurlX", redirectURL);
			streamSubstituter.filter(file, f);
			f.close();

			ServletOutputStream servletOutputStream = null;
			servletOutputStream = getResponse().getOutputStream();

			servletOutputStream.println(stringWriter.toString());
			servletOutputStream.close();
		}
		catch (Exception e) {
			AuthD.debug.warning(new StringBuffer().append("AuthRequest:buildRedirectBody").append(e.getMessage()).toString());
		}
	}

	/**
	 * Returns false when the request has no cookie array or an empty one; any cookie at all counts
	 * as support.
	 */
	public boolean checkForCookies() {
		Cookie[] cookies = getRequest().getCookies();
		if (cookies == null) {
			AuthD.debug.message("No Cookie in header");
			return (false);
		}
		int cookieErrors = 0;
		if (cookies.length == cookieErrors) {
			AuthD.debug.message(new StringBuffer().append("Cookie errors has ").append(cookies.length).toString());
			return (false);
		}
		return (true);
	}

	/**
	 * Sends the load-balancer cookie with value LOGOUT and max age 0 for every cookie domain, or
	 * once without a domain, so the browser deletes it. This does nothing when no load-balancer
	 * cookie name is configured.
	 */
	void clearlbCookie() {
		if (ad.getlbCookieName() == null) {
			return;
		}

		String[] domains = ad.getCookieDomains();
		if (domains.length != 0) {
			for (int i = 0; i < domains.length; i++) {
				Cookie cookie = new Cookie(ad.getlbCookieName(), "LOGOUT");
				if (setCookieDomain) {
					cookie.setDomain(domains[i]);
				}
				cookie.setPath("/");
				cookie.setMaxAge(0);
				getResponse().addCookie(cookie);
			}
		} else {
			Cookie cookie = new Cookie(ad.getlbCookieName(), "LOGOUT");
			cookie.setPath("/");
			cookie.setMaxAge(0);
			getResponse().addCookie(cookie);
		}
	}

	/**
	 * Builds the full URL of the request bound to this thread, with the query string appended
	 * after "?". The argument is not read.
	 */
	public String constructURL(HttpServletRequest request) {
		StringBuffer sb = HttpUtils.getRequestURL(getRequest());
		if (getRequest().getQueryString() != null) {
			sb = sb.append("?").append(getRequest().getQueryString());
		}

		return sb.toString();
	}

	/**
	 * The order matters. The session must exist before its ID can go into the cookie. The
	 * cookie-support flag is stored on the session for later requests. Only the last step
	 * registers this object in requestHash, which lets getAuthRequest find it by the new ID. The
	 * rewritten URL computed here is only logged.
	 */
	public boolean createSession() throws AuthException {
		AuthD.debug.message("Creating new session");

		sess = ad.newSession(domain);
		if (sess == null) {
			throw new AuthException("Cannot create session");
		}

		sess.putProperty("ips.cookieSupport", getCookieSupport());

		addResponseCookie(sess.getID().toString());

		if (ad.clientDetectionEnabled) {
			if (!cookieSupported) {
				String url = constructURL(getRequest());
				String rewriteURL = encodeURL(url);
				if (AuthD.debug.debugEnabled()) {
					AuthD.debug.message(new StringBuffer().append("AuthRequest : Request URL : ").append(HttpUtils.getRequestURL(getRequest()).toString()).toString());
					AuthD.debug.message(new StringBuffer().append("AuthRequest : URL : ").append(url).toString());
					AuthD.debug.message(new StringBuffer().append("AuthRequest : rewritten URL : ").append(rewriteURL).toString());
				}
			}
		}

		// A negative max age leaves the load-balancer cookie without an expiry.
		setlbCookie(-1);
		AuthD.debug.message(new StringBuffer().append("New session: ").append(sess.toString()).toString());
		sid = sess.getID();
		requestHash.put(sess.getID(), this);
		cookieSet = true;
		return (true);
	}

	/**
	 * When the domain requires existing profiles this refuses, and returns false without creating
	 * anything. Otherwise it creates and stores a USER profile named domain/name with the domain's
	 * default role, then loads its attributes into this request. A ProfileException is logged and
	 * gives false.
	 */
	public boolean createUserProfile(String name) throws AuthException {
		userId = name;
		try {
			if (profileRequired) {
				AuthD.debug.message("  this user requires a profile to login");
				return (false);
			}
			AuthD.debug.message(new StringBuffer().append("Creating profile ").append(domain).append("/").append(name).toString());

			UserProfile profile = (UserProfile)ProfileManager.createProfile(AuthD.getAuthSession(), new String(new StringBuffer().append(domain).append("/").append(name).toString()), Profile.USER);

			profile.setRole(defaultRole);
			profile.store(false);

			setUserAttributes(profile);
			return (true);
		} catch (ProfileException pe) {
			AuthD.debug.message(new StringBuffer().append("AuthD Error cannot create profile for user ").append(pe).toString());
		}
		return (false);
	}

	/**
	 * Ends the server session and drops this request from requestHash; logout does exactly the
	 * same.
	 */
	public void destroy() {
		ad.destroySession(sid);
		removeSessionFromHash(sid);
	}

	/**
	 * The URL is rewritten to carry the session only when client detection is on, cookies are not
	 * supported, and a session exists; otherwise it comes back unchanged.
	 */
	public String encodeURL(String url) {
		if (!ad.clientDetectionEnabled) {
			return (url);
		}

		if (cookieSupported) {
			return (url);
		}

		if (sess == null) {
			return (url);
		}

		String rewriteURL = sess.encodeURL(getResponse(), url);
		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message(new StringBuffer().append("AuthRequest encodeURL : URL :").append(url).toString());
			AuthD.debug.message(new StringBuffer().append("AuthRequest encodeURL : Rewritten URL :").append(rewriteURL).toString());
		}
		return (rewriteURL);
	}

	/**
	 * Requires auth to have been set.
	 */
	public String getAuthMethod() {
		return (auth.getName());
	}

	/**
	 * The request's session ID selects an existing instance. The parameter arg=newsession always
	 * discards it and starts over in the session's domain. A cached instance is kept only if it
	 * still has a live session and a domain, and the domain resolved from this request equals its
	 * own; otherwise it is destroyed and rebuilt. setDefaultURL then applies any goto parameter,
	 * whichever branch ran.
	 */
	public static AuthRequest getAuthRequest(HttpServletRequest req, HttpServletResponse res, Hashtable hash) {
		AuthRequest ar = null;
		AuthD.getAuth();
		SessionID sid = new SessionID(req);
		ar = (AuthRequest) requestHash.get(sid);
		if (ar == null) {
			AuthD.getAuth();
			AuthD.debug.message("Creating new Request");
			if (newSessionArgExists(hash)) {
				ar = new AuthRequest(req, res, sid.getSessionDomain(), hash);
			} else {
				ar = new AuthRequest(req, res, getDomainNameByRequest(req, hash), hash);
			}
			ar.persistentCookieArgExists(hash); // persistent cookie check
			AuthD.getAuth();
			AuthD.debug.message(new StringBuffer().append("persistentCookieOn = ").append(ar.persistentCookieOn).toString());
		} else {
			ar.setParamHash(hash);    // Remember request parameter hash.
			AuthD.getAuth();
			AuthD.debug.message("Found existing Request");
			if (newSessionArgExists(hash)) {
				AuthD.getAuth();
				AuthD.debug.message("?arg=newsession exists and " + "create a new Request");
				ar.destroy();
				ar = new AuthRequest(req, res, sid.getSessionDomain(), hash);
				ar.persistentCookieArgExists(hash); // persistent cookie check
				AuthD.getAuth();
				AuthD.debug.message(new StringBuffer().append("persistentCookieOn = ").append(ar.persistentCookieOn).toString());
			} else {
				// A reused instance must be rebound to this thread's request and response, because
				// they are held per thread, and its session is fetched again for this request.
				ar.setRequest(req);
				ar.setResponse(res);
				ar.sess = AuthD.getAuth().getSession(req);
				ar.persistentCookieArgExists(hash); // persistent cookie check
				AuthD.getAuth();
				AuthD.debug.message(new StringBuffer().append("persistentCookieOn = ").append(ar.persistentCookieOn).toString());
				if ((ar.sess != null) && (ar.domain != null)) {

					if (ar.domain != null) {
						String domain = getDomainNameByRequest(req, hash);
						if (domain != null) {
							if (!domain.equals(ar.domain)) {
								AuthD.getAuth();
								AuthD.debug.message("existing Request has" + " a different domain");
								ar.destroy();
								ar = new AuthRequest(req, res, domain, hash); // Create a new one.
							}
						}
					}
				} else {
					AuthD.getAuth();
					AuthD.debug.message("Destroy existing " + "Request and create a new Request");
					ar.destroy();
					ar = new AuthRequest(req, res, getDomainNameByRequest(req, hash), hash);
				}
			}
		}

		setDefaultURL(ar);
		return (ar);
	}

	public int getAuthenticatorCount() {
		return (requestAuthenticators.size());
	}

	/**
	 * Returns null rather than an empty enumeration when there are no modules, so callers must
	 * check for null. getDomainAuthenticators and getUserAuthenticators behave the same way.
	 */
	public Enumeration getAuthenticators() {
		if (requestAuthenticators.size() == 0) {
			return (null);
		}
		return (requestAuthenticators.elements());
	}

	public Vector getChainingModules() {
		return (chainingModules);
	}

	public Vector getClientCharsets() {
		return (clientCharsets);
	}

	public String getCookieSupport() {
		if (!cookieSupported) {
			return ("false");
		} else {
			return ("true");
		}
	}

	public int getDomainAuthenticatorCount() {
		return (domainAuthenticators.size());
	}

	public Enumeration getDomainAuthenticators() {
		if (domainAuthenticators.size() == 0) {
			return (null);
		}
		return (domainAuthenticators.elements());
	}

	public static String getDomainNameByRequest(HttpServletRequest req, Hashtable hash) {
		boolean isAdmin = false;
		boolean isApplication = false;
		String domain = null;
		String pathinfo = req.getPathInfo();
		if ((pathinfo != null) && (pathinfo.indexOf("wtadmin") > -1)) {
			isAdmin = true;
		}
		if ((pathinfo != null) && (pathinfo.indexOf("Application") > -1)) {
			isApplication = true;
		}

		if (hash != null) {
			domain = getParameterValue("domain", hash);
		}

		AuthD.getAuth();
		if (AuthD.debug.debugEnabled()) {
			AuthD.getAuth();
			AuthD.debug.message(new StringBuffer().append("AuthRequest: domainParam : ").append(domain).toString());
		}

		if (domain == null) {
			if (isAdmin || isApplication) {
				return (new StringBuffer().append("/").append(AuthD.getAuth().getDefaultDomain()).toString());
			}
			else {
				String url = HttpUtils.getRequestURL(req).toString();
				String s = url;
				if (url.indexOf(";") != -1) {
					s = url.substring(0, url.indexOf(";"));
				}

				String dom = s;
				int indx = dom.indexOf("http://");
				if (indx != -1) {
					domain = dom.substring(indx + 7);
				} else {
					int indxhttps = dom.indexOf("https://");
					if (indxhttps != -1) {
						domain = dom.substring(indxhttps + 8);
					}
				}
			}
		}

		return (AuthD.getAuth().getDomainNameByURL(domain));
	}

	/**
	 * Reads the domain profile into this request: locale and charset, the resource bundle, flags,
	 * the four module lists filtered through authModuleSupported, and default URL, scheme prompt,
	 * admin module and role. The profileRequired, persistentCookieMode and isChainingEnabled flags
	 * are only ever set to true here, never reset. A ProfileException becomes an AuthException.
	 */
	void getDomainProfile() throws AuthException {
		try {
			AuthD.debug.message(new StringBuffer().append("Getting Domain Profile: ").append(domain).toString());

			Profile profile = ad.getDomainProfile(domain);

			loadDomainAttributes(profile);
			locale = profile.getAttributeString("iwtUser-locale");
			charset = getUserCharSet(profile);
			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.message(new StringBuffer().append("After getUserCharSet : charset : ").append(charset).toString());
			}
			// The bundle follows the domain locale just read, so it must come after the locale
			// assignment.
			bundle = Locale.getResourceBundle("iwtAuth", locale);

			String val = profile.getAttributeString("iwtAuth-profileRequired");
			if (val.equalsIgnoreCase("true")) {
				profileRequired = true;
			}

			val = profile.getAttributeString("iwtAuth-persistentCookieMode");
			if (val.equalsIgnoreCase("true")) {
				persistentCookieMode = true;
			}

			// The auth menu and non-interactive modules are multi-valued attributes. Chaining
			// modules are instead one whitespace-separated string, split further down.
			Enumeration vals = profile.getAttribute("iwtAuth-authMenu");
			AuthD.debug.message("DomainAuthenticators");
			domainAuthenticators.clear();
			while (vals.hasMoreElements()) {
				String authModule = (String)vals.nextElement();
				if (authModuleSupported(authModule)) {
					domainAuthenticators.add(authModule);
					AuthD.debug.message(new StringBuffer().append("  ->").append(authModule).toString());
				}
			}

			vals = profile.getAttribute("iwtAuth-nonInteractiveModules");
			AuthD.debug.message("nonInteractiveModules");
			nonInteractiveModules.clear();
			while (vals.hasMoreElements()) {
				String authModule = (String)vals.nextElement();
				if (authModuleSupported(authModule)) {
					nonInteractiveModules.add(authModule);
					AuthD.debug.message(new StringBuffer().append("  ->").append(authModule).toString());
				}
			}

			val = profile.getAttributeString("iwtAuth-chainingEnabled");
			if (val.equalsIgnoreCase("true")) {
				isChainingEnabled = true;
			}

			val = profile.getAttributeString("iwtAuth-chainingModules");
			AuthD.debug.message("ChainingModules");
			if (val != null) {
				StringTokenizer st = new StringTokenizer(val);
				chainingModules.clear();
				while (st.hasMoreTokens()) {
					String authModule = st.nextToken();
					if (authModuleSupported(authModule)) {
						chainingModules.add(authModule);
						AuthD.debug.message(new StringBuffer().append("  ->").append(authModule).toString());
					}
				}
			}

			vals = profile.getAttribute("iwtUser-authModules");
			AuthD.debug.message("userAuthenticators");
			userAuthenticators.clear();
			while (vals.hasMoreElements()) {
				String authModule = (String)vals.nextElement();
				if (authModuleSupported(authModule)) {
					userAuthenticators.add(authModule);
					AuthD.debug.message(new StringBuffer().append("  ->").append(authModule).toString());
				}
			}

			// A default URL already set, for example by setUserAttributes, is kept; the domain
			// value only fills a gap.
			if (defaultURL == null) {
				defaultURL = profile.getAttributeString("iwtUser-defaultURL");
			}
			authScheme = profile.getAttributeString("iwtUser-authSchemePrompt");
			adminAuthName = profile.getAttributeString("iwtAuth-adminAuthModule");
			defaultRole = profile.getAttributeString("iwtAuth-defaultRole");

			AuthD.debug.message(new StringBuffer().append("  authScheme->").append(authScheme).toString());
			AuthD.debug.message(new StringBuffer().append("  locale->").append(locale).toString());
			AuthD.debug.message(new StringBuffer().append("  charset->").append(charset).toString());
			AuthD.debug.message(new StringBuffer().append("  profileRequired->").append(profileRequired).toString());
			AuthD.debug.message(new StringBuffer().append("  isChainingEnabled->").append(isChainingEnabled).toString());
			AuthD.debug.message(new StringBuffer().append("  defaultURL->").append(defaultURL).toString());
			AuthD.debug.message(new StringBuffer().append("  defaultRole->").append(defaultRole).toString());
			AuthD.debug.message(new StringBuffer().append("  adminAuthName->").append(adminAuthName).toString());
		} catch (ProfileException pe) {
			throw new AuthException(pe.getMessage());
		}
	}

	/**
	 * Resolves a template path for this client, domain and locale. A name ending in .html gets the
	 * client's file identifier as its extension instead; a name without a dot gets it appended;
	 * other names stay as they are. With identifier "wml", "login.html" becomes "login.wml" and
	 * "menu" becomes "menu.wml". If no file is found, the path under templateDir/default is
	 * returned anyway.
	 */
	public String getFileName(String filename) {
		String fullfileName = "/default";
		String localeStr = "";
		String finalFilename = filename;
		String finalidfl = fileIdentifier;

		File defaultTemplate = null;

		if (domain != null) {
			fullfileName = domain;
		}

		if (locale != null) {
			localeStr = new StringBuffer().append("_").append(locale).toString();
		}

		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message(new StringBuffer().append("Client Type is : ").append(clientType).toString());
		}

		if (finalidfl == null) {
			finalidfl = ad.getFileIdentifier(clientType);
		}

		if (filename.indexOf(".") != -1) {
			String extension = filename.substring(filename.indexOf(".") + 1, filename.length());
			if (extension.equalsIgnoreCase("html")) {
				finalFilename = new StringBuffer().append(filename.substring(0, filename.indexOf(".") + 1)).append(finalidfl).toString();
			}
		}
		else {
			finalFilename = new StringBuffer().append(filename).append(".").append(finalidfl).toString();
		}

		// The fallback is stored in the field, so later calls reuse it. For example, domain
		// "/corp" and locale "en_US" give "/corp_en_US".
		if (filePath == null) {
			filePath = new StringBuffer().append(fullfileName).append(localeStr).toString();
		}

		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message("Calling FileLookup : ");
			AuthD.debug.message(new StringBuffer().append("orig filename : ").append(filename).toString());
			AuthD.debug.message(new StringBuffer().append("domain : ").append(domain).toString());
			AuthD.debug.message(new StringBuffer().append("locale : ").append(locale).toString());
			AuthD.debug.message(new StringBuffer().append("filePath: ").append(filePath).toString());
			AuthD.debug.message(new StringBuffer().append("filename: ").append(finalFilename).toString());
			AuthD.debug.message(new StringBuffer().append("templateDir: ").append(templateDir).toString());
		}

		try {
			defaultTemplate = FileLookup.getFirstExisting(domain, locale, null, filePath, finalFilename, templateDir);
			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.message(new StringBuffer().append("File is.. ").append(defaultTemplate.getPath()).toString());
			}
		} catch (FileLookupException e) {
			AuthD.debug.warning(new StringBuffer().append("No file found").toString());
			return (new StringBuffer().append(templateDir).append("/default/").append(finalFilename).toString());
		}
		return (defaultTemplate.getPath());
	}

	public Hashtable getParamHash() {
		return(reqParameters);
	}

	public String getParameterValue(String p) {
		return(getParameterValue(p, reqParameters));
	}

	/**
	 * A String[] value yields its first element and a String yields itself; any other type, or a
	 * missing key, yields null. Exceptions are caught and also give null, which covers a null
	 * table and an empty array.
	 */
	public static String getParameterValue(String p, Hashtable hash) {
		try {
			Object obj = hash.get(p);
			String ret = null;

			if (obj instanceof String[]) {
				String[] str = (String[])obj;
				if (str[0] != null)  {
					ret = str[0];
				}
			} else if (obj instanceof String) {
				ret = (String)obj;
			}

			AuthD.getAuth();
			if (AuthD.debug.debugEnabled()) {
				AuthD.getAuth();
				AuthD.debug.message(new StringBuffer().append("AuthRequest: getParameterValue :").append(ret).toString());
			}
			return(ret);
		} catch(Exception e) {
			AuthD.getAuth();
			if (AuthD.debug.debugEnabled()) {
				AuthD.getAuth();
				AuthD.debug.message(new StringBuffer().append("getParameterValue Exception.. :").append(e.toString()).toString());
			}
			return(null);
		}
	}

	/**
	 * The writer encodes with this request's charset and is buffered, so output reaches the client
	 * only when the caller flushes or closes it.
	 */
	public PrintWriter getPrintWriter() throws IOException {
		OutputStreamWriter ps = new OutputStreamWriter(getResponse().getOutputStream(),
				charset);

		return (new PrintWriter(new BufferedWriter(ps)));
	}

	public String getReqURL(String url) {
		try {
			if ((url.regionMatches(true, 0, "http://", 0, 7)) || (url.regionMatches(true, 0, "https://", 0, 7))) {
				return (url);
			}

			StringBuffer sb = getRequestServer(getRequest());
			URL src = new URL(sb.toString());

			String proto = src.getProtocol();
			sb = new StringBuffer();
			sb.append(proto).append("://").append(src.getHost()).append(":");
			int port = src.getPort();

			if ((proto.equals("http")) && (port <= 0)) {
				port = 80;
			} else if ((proto.equals("https")) && (port <= 0)) {
				port = 443;
			}

			sb.append(port).append(url);
			return (sb.toString());
		} catch (Exception e) {
			AuthD.debug.warning(new StringBuffer().append("AuthRequest:getReqURL ").append(e.getMessage()).toString());
		}
		return (url);
	}

	public HttpServletRequest getRequest() {
		return ((HttpServletRequest)request.get());
	}

	public StringBuffer getRequestServer(HttpServletRequest request) {
		StringBuffer url = new StringBuffer();

		int port = 0;
		StringBuffer portStr = new StringBuffer();
		String server = null;
		String scheme = request.getScheme();

		url.append(scheme);
		url.append("://");

		boolean ignoreHostname = new Boolean(AuthD.getAuth().getIgnoreHostHeader(clientType)).booleanValue();

		if (!ignoreHostname) {
			server = request.getHeader("host");
		}

		if (server == null) {
			url.append(request.getServerName());
			port = request.getServerPort();

			if (((scheme.equals("http")) && (port != 80)) || ((scheme.equals("https")) && (port != 443))) {
				url.append(':');
				url.append(request.getServerPort());
			}

		} else {
			if (!(server.indexOf(':') > 0)) {
				port = request.getServerPort();
				if (((scheme.equals("http")) && (port != 80)) || ((scheme.equals("https")) && (port != 443))) {
					portStr.append(":");
					portStr.append(request.getServerPort());
				}
				server = new StringBuffer().append(server).append(portStr.toString()).toString();
			}
			url.append(server);
		}

		return url;
	}

	public HttpServletResponse getResponse() {
		return ((HttpServletResponse)response.get());
	}

	/**
	 * Returns null when there is no session or its state is 2 or 3. Otherwise it returns the
	 * session; the rewritten URL is computed only for debug output.
	 */
	public InternalSession getSession() {
		if ((sess == null) || (sess.getState() == 2) || (sess.getState() == 3)) {
			return (null);
		} else if (sess != null) {
			String url = constructURL(getRequest());
			String rewriteURL = encodeURL(url);

			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.message(new StringBuffer().append("AUTHREQUEST cookieSUpport .. : ").append(cookieSupported).toString());
				AuthD.debug.message(new StringBuffer().append("AUTHREQUEST getSession URL is.. : ").append(url).toString());
				AuthD.debug.message(new StringBuffer().append("AUTHREQUEsT getSession after encoding..").append(rewriteURL).toString());
			}
		}
		return (sess);
	}

	public int getUserAuthenticatorCount() {
		return (userAuthenticators.size());
	}

	public Enumeration getUserAuthenticators() {
		if (userAuthenticators.size() == 0) {
			return (null);
		}
		return (userAuthenticators.elements());
	}

	/**
	 * The charset is chosen in this order. The default client always takes the profile's HTML
	 * charset. Other clients take a per-client entry from getUserClientCharsets, then the HTML
	 * charset if the client allows it, then the client's first allowed charset. The HTML charset
	 * is the last resort, when the client list is empty and firstElement throws.
	 */
	String getUserCharSet(Profile profile) {
		String charSet = null;
		try {
			charSet = profile.getAttributeString("iwtUser-HTMLcharset");
		} catch (ProfileException pe) {
			AuthD.debug.warning(new StringBuffer().append("Exception:getUserCharSet : ").append(pe.getMessage()).toString());
		}

		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message(new StringBuffer().append("iwtUser-HTMLcharset : ").append(charSet).toString());
		}

		if (clientType.equals(ad.getDefaultClient())) {
			return (charSet);
		}

		String userClientCharsets = getUserClientCharsets(profile);
		if ((userClientCharsets != null) && (userClientCharsets.length() > 0)) {
			return (userClientCharsets);
		}

		try {
			if (clientCharsets.contains(charSet)) {
				if (AuthD.debug.debugEnabled()) {
					AuthD.debug.message(new StringBuffer().append("charset .. ").append(charSet).toString());
				}
				return (charSet);
			}
		} catch (Exception e) {
			AuthD.debug.warning(e.getMessage());
		}

		try {
			String charsetClient = (String)clientCharsets.firstElement();
			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.message(new StringBuffer().append("charsetClient is.. ").append(charsetClient).toString());
			}
			return (charsetClient);
		} catch (Exception e) {
			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.warning(e.getMessage());
			}
		}
		return (charSet);
	}

	/**
	 * Entries have the form clientType|charset, and the first entry whose prefix equals this
	 * clientType wins. For example, "phone|UTF-8" gives "UTF-8" for client type "phone". Returns
	 * null when nothing matches or the attribute cannot be read.
	 */
	String getUserClientCharsets(Profile profile) {
		String charsetClient = null;
		try {
			Enumeration ce = profile.getAttribute("iwtUser-clientCharsets");
			while (ce.hasMoreElements()) {
				String clientCharset = (String)ce.nextElement();
				if ((clientCharset != null) && (clientCharset.length() > 0)) {
					int idx = clientCharset.indexOf("|");
					if (idx != -1) {
						String client = clientCharset.substring(0, idx);
						if (client.equals(clientType)) {
							charsetClient = clientCharset.substring(idx + 1, clientCharset.length());
							break;
						}

					}

				}

			}

		} catch (ProfileException pe) {
			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.warning("ProfileException:getUserCharSet : ", pe);
			}
		} catch (Exception e) {
			if (AuthD.debug.debugEnabled()) {
				AuthD.debug.warning("Exception:getUserCharSet : ", e);
			}
		}

		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message(new StringBuffer().append("clientCharset:").append(charsetClient).toString());
		}
		return (charsetClient);
	}

	/**
	 * Looks up the profile domain/name first. If that fails and an auth module is set, it searches
	 * for a profile whose alias attribute for that module holds the name, unless the module's
	 * searchAliases system property is not "true". If several profiles match, the one taken
	 * depends on Hashtable key order. Returns null when neither lookup succeeds.
	 */
	public Profile getUserProfile(String name) throws AuthException {
		userId = name;
		try {
			// Drops any locally cached copy so the profile is read fresh when profiles are local
			// and not synchronised.
			if ((!ProfileService.syncUserProfiles) && (ProfileService.profileLocalFlag)) {
				ProfileInstance.removeCacheEntry(new StringBuffer().append(domain).append("/").append(name).toString());
			}
			AuthD.debug.message(new StringBuffer().append("Getting user profile: ").append(domain).append("/").append(name).toString());
			ProfileAdmin pa = ProfileManager.getProfileAdmin(AuthD.getAuthSession(), new String(new StringBuffer().append(domain).append("/").append(name).toString()),
					Profile.USER);

			setUserAttributes(pa);
			return (pa);
		} catch (ProfileException pe) {
			AuthD.debug.message("No profile for user check aliases", pe);
			if (auth == null) {
				return (null);
			}
		}

		String aliasesAttrName = new StringBuffer().append("iwtAuth").append(auth.getName()).append("-aliases").toString();
		try {
			AuthD.debug.message(new StringBuffer().append("Sending Search to LDAP for : ").append(aliasesAttrName).toString());
			String searchAliases = SystemProperties.get(new StringBuffer().append("ips.auth.").append(auth.getName()).append(".searchAliases").toString(), "true");
			AuthD.debug.message(new StringBuffer().append(auth.getName()).append(".searchAliases:").append(searchAliases).toString());
			if ((searchAliases != null) && (searchAliases.trim().equalsIgnoreCase("true"))) {
				Hashtable h = ProfileManager.searchProfileNames(AuthD.getAuthSession(), domain, aliasesAttrName, name, Profile.USER);
				if ((h == null) || (h.size() == 0))
					throw new ProfileException("no profile for user" + " creating default");
				else {
					String aliasName = (String)h.keys().nextElement();
					AuthD.debug.message(new StringBuffer().append("Getting user profile: ").append(aliasName).toString());
					ProfileAdmin pa = ProfileManager.getProfileAdmin(AuthD.getAuthSession(), aliasName, Profile.USER);
					// The user ID becomes the last path segment of the alias profile name;
					// "/corp/user1" gives "user1".
					userId = aliasName.substring(aliasName.lastIndexOf("/") + 1);
					AuthD.debug.message(new StringBuffer().append("User name: ").append(userId).toString());
					setUserAttributes(pa);
					return (pa);
				}
			}
		} catch (ProfileException pe) {
			AuthD.debug.message(new StringBuffer().append("No aliases for user ").append(name).append(" in ").append(aliasesAttrName).toString(), pe);
		}

		return (null);
	}

	public boolean isAdmin() {
		return (isAdmin);
	}

	public boolean isApp() {
		return (isApplication);
	}

	public boolean isChaining() {
		return (isChainingEnabled);
	}

	private boolean isIpAddress(String serverName) {
		int pos = serverName.lastIndexOf(".");

		if (pos > -1) {
			try {
				String lastToken = serverName.substring(pos + 1);
				int num = Integer.parseInt(lastToken);
				return (true);
			}
			catch (Exception e) {
				return (false);
			}
		}
		return (false);
	}

	/**
	 * True when the session is in state 2 and the reactivate flag is not set.
	 */
	public boolean isReactivate() {
		return ((sess != null) && (sess.getState() == 2) && (!reactivate));
	}

	/**
	 * Names the domain attributes to fetch in one loadAttributes call before getDomainProfile
	 * reads them one by one.
	 */
	private void loadDomainAttributes(Profile profile) throws ProfileException {
		HashSet attrNames = new HashSet();
		attrNames.add("iwtAuth-persistentCookieTime");
		attrNames.add("iwtUser-authModules");
		attrNames.add("iwtUser-locale");
		attrNames.add("iwtUser-HTMLcharset");
		attrNames.add("iwtAuth-profileRequired");
		attrNames.add("iwtAuth-persistentCookieMode");
		attrNames.add("iwtAuth-authMenu");
		attrNames.add("iwtAuth-nonInteractiveModules");
		attrNames.add("iwtAuth-chainingEnabled");
		attrNames.add("iwtAuth-chainingModules");
		attrNames.add("iwtUser-defaultURL");
		attrNames.add("iwtUser-authSchemePrompt");
		attrNames.add("iwtAuth-adminAuthModule");
		attrNames.add("iwtAuth-defaultRole");
		attrNames.add("iwtAuth-defaultAuthLevel");
		attrNames.add("iwtAuth-domainURL");

		profile.loadAttributes(attrNames);
	}

	/**
	 * Names the user attributes fetched in one call before setUserAttributes reads them.
	 */
	private void loadUserAttributes(Profile profile) throws ProfileException {
		HashSet attrNames = new HashSet();
		attrNames.add("iwtSession-maxSessionTime");
		attrNames.add("iwtUser-authModules");
		attrNames.add("iwtSession-maxIdleTime");
		attrNames.add("iwtSession-maxCachingTime");
		attrNames.add("iwtUser-defaultURL");
		attrNames.add("iwtUser-loginState");
		attrNames.add("iwtUser-HTMLcharset");
		attrNames.add("iwtUser-locale");

		profile.loadAttributes(attrNames);
	}

	public void logout() {
		ad.destroySession(sid);
		removeSessionFromHash(sid);
	}

	/**
	 * Only the exact, case-sensitive value "newsession" of the arg parameter counts.
	 */
	private static boolean newSessionArgExists(Hashtable hash) {
		String arg = null;
		if (hash != null) {
			arg = getParameterValue("arg", hash);
		}

		AuthD.getAuth();
		if (AuthD.debug.debugEnabled()) {
			AuthD.getAuth();
			AuthD.debug.message(new StringBuffer().append("AuthRequest: newsession arg : ").append(arg).toString());
		}

		if (arg != null) {
			if (arg.equals("newsession")) {
				return (true);
			}
		}

		return (false);
	}

	/**
	 * "yes" in any case turns persistent cookies on and any other non-empty value turns them off;
	 * a missing or empty parameter leaves the setting unchanged.
	 */
	private void persistentCookieArgExists(Hashtable hash) {
		String iPSPCookie = null;
		if (hash != null) {
			iPSPCookie = getParameterValue("iPSPCookie", hash);
		}
		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message(new StringBuffer().append("AuthRequest: iPSPCookie arg : ").append(iPSPCookie).toString());
		}
		if ((iPSPCookie != null) && !iPSPCookie.equals("")) {
			if (iPSPCookie.equalsIgnoreCase("yes")) {
				persistentCookieOn=true;
			}
			else {
				persistentCookieOn=false;
			}
		}
	}

	public void printCookies() {
		Cookie[] cookies = getRequest().getCookies();
		if (cookies == null) {
			AuthD.debug.message("No Cookie in header");
			return;
		}

		// cookie values can carry session ids, so only the names are logged
		for (int i = 0; i < cookies.length; i++) {
			AuthD.debug.message(new StringBuffer().append("Received Cookie:").append(cookies[i].getName()).append(" = ").append("****").toString());
		}

	}

	public void reactivate() {
		sess.reactivate();
		AuthD.debug.message(new StringBuffer().append("Reactivate session: ").append(sess.toString()).toString());
	}

	public static void removeSessionFromHash(SessionID mysid) {
		requestHash.remove(mysid);
	}

	public void setAdmin() {
		isAdmin = true;
	}

	/**
	 * Adds every server-wide module that this client supports; the list is appended to, not
	 * cleared.
	 */
	public void setAuthenticators() {
		Enumeration vals = ad.getAuthenticators();
		while (vals.hasMoreElements()) {
			String authModule = (String)vals.nextElement();
			if (authModuleSupported(authModule)) {
				requestAuthenticators.add(authModule);
				AuthD.debug.message(new StringBuffer().append("  ->").append(authModule).toString());
			}
		}
	}

	/**
	 * A non-empty goto parameter becomes the redirect URL, but never for admin or application
	 * logins.
	 */
	private static void setDefaultURL(AuthRequest ar) {
		String goTo = null;
		if ((ar.isAdmin == false) && (ar.isApp() == false)) {
			if (ar.reqParameters != null) {
				goTo = (String)ar.reqParameters.get("goto");
			}
			if ((goTo != null) && (!goTo.equals("")) ) {
				ar.redirectURL = goTo;
			}
		}
	}

	/**
	 * A null table keeps the previous parameters.
	 */
	public void setParamHash(Hashtable hash) {
		if (hash != null) {
			reqParameters = (Hashtable)hash.clone();
		}
	}

	public void setRequest(HttpServletRequest myrequest) {
		this.request.set(myrequest);
	}

	public void setResponse(HttpServletResponse myresponse) {
		this.response.set(myresponse);
	}

	/**
	 * Loads the user's session limits, modules, default URL, login state, charset and locale. The
	 * three time values go through Integer.parseInt, whose NumberFormatException for a missing or
	 * non-numeric value is not a ProfileException and reaches the caller. The user's default URL
	 * always replaces the current one.
	 */
	void setUserAttributes(Profile profile) throws ProfileException {
		loadUserAttributes(profile);
		String val = profile.getAttributeString("iwtSession-maxSessionTime");
		maxSession = Integer.parseInt(val);

		Enumeration vals = profile.getAttribute("iwtUser-authModules");
		AuthD.debug.message("userAuthenticators");
		userAuthenticators.clear();
		while (vals.hasMoreElements()) {
			String authModule = (String)vals.nextElement();
			if (authModuleSupported(authModule)) {
				userAuthenticators.add(authModule);
				AuthD.debug.message(new StringBuffer().append("  ->").append(authModule).toString());
			}
		}

		val = profile.getAttributeString("iwtSession-maxIdleTime");
		idleTime = Integer.parseInt(val);

		val = profile.getAttributeString("iwtSession-maxCachingTime");
		cacheTime = Integer.parseInt(val);

		defaultURL = profile.getAttributeString("iwtUser-defaultURL");

		// Only the exact value "disabled" turns login off; nothing here sets it back to true.
		val = profile.getAttributeString("iwtUser-loginState");
		if (val.equals("disabled")) {
			loginState = false;
		}

		charset = getUserCharSet(profile);
		if (AuthD.debug.debugEnabled()) {
			AuthD.debug.message(new StringBuffer().append("setUserAttributes:getUserCharSet : charset : ").append(charset).toString());
		}

		locale = profile.getAttributeString("iwtUser-locale");

		AuthD.debug.message(new StringBuffer().append("  idle->").append(idleTime).toString());
		AuthD.debug.message(new StringBuffer().append("  cache->").append(cacheTime).toString());
		AuthD.debug.message(new StringBuffer().append("  max->").append(maxSession).toString());
		AuthD.debug.message(new StringBuffer().append("  defaulturl->").append(defaultURL).toString());
		AuthD.debug.message(new StringBuffer().append("  userLoginEnabled->").append(loginState).toString());
		AuthD.debug.message(new StringBuffer().append("  charset->").append(charset).toString());
		AuthD.debug.message(new StringBuffer().append("  locale->").append(locale).toString());
	}

	/**
	 * Issues the load-balancer cookie per cookie domain, or once without one. A negative maxAge
	 * leaves the expiry unset, giving a browser-session cookie. Nothing is sent when no
	 * load-balancer cookie name is configured.
	 */
	void setlbCookie(int maxAge) {
		if (ad.getlbCookieName() == null) {
			return;
		}

		String[] domains = ad.getCookieDomains();
		if (domains.length != 0) {
			for (int i = 0; i < domains.length; i++) {
				Cookie cookie = new Cookie(ad.getlbCookieName(), ad.getlbCookieValue());
				if (setCookieDomain) {
					cookie.setDomain(domains[i]);
				}
				cookie.setPath("/");
				if (maxAge >= 0) {
					cookie.setMaxAge(maxAge);
				}
				getResponse().addCookie(cookie);
			}
		} else {
			Cookie cookie = new Cookie(ad.getlbCookieName(), ad.getlbCookieValue());
			cookie.setPath("/");
			if (maxAge >= 0) {
				cookie.setMaxAge(maxAge);
			}
			getResponse().addCookie(cookie);
		}
	}
}
