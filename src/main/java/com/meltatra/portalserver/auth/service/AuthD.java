package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.client.AuthClient;
import com.meltatra.portalserver.client.Client;
import com.meltatra.portalserver.client.ClientDetectionException;
import com.meltatra.portalserver.client.ClientDetectionInterface;
import com.meltatra.portalserver.client.ClientException;
import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.logging.LogRecord;
import com.meltatra.portalserver.profile.DomainProfile;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileEvent;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileListener;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;
import com.meltatra.portalserver.util.SystemProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class represents the AuthD configuration data read from platform.conf
 * and from the iwtAuth and iwtPlatform profiles. The single instance is
 * obtained through getAuth().
 * <P>
 * 
 */
public class AuthD implements ProfileListener {
    public static Debug debug;

    private static AuthD _auth = null;

    private AuthenticatorManager _am;

    // profile attributes
    private String[] cookieDomains = new String[0];

    private static String defaultDomain;

    private String cookieName;

    private String persistentCookieName;

    private String authHost;

    private String authPort;

    private String gatewayPort;

    private String authProto;

    private String loginURL;

    private String authHostIP;

    private String authHostIPPort;

    private String authHostURL;

    private String platformLocale;

    private String platformCharset;

    // Platform charsets for each client
    private volatile Vector platformClientCharsets;

    private String loadBalanceCookieName;

    private String loadBalanceCookieValue;

    private static SessionService sessionService = null;

    private static Session authSession = null;

    private static final String DEFAULT_CLIENT_TYPE = "genericHTML";

    private static final String DEFAULT_CONTENT_TYPE = "text/html";

    private static final String DEFAULT_FILE_IDENTIFIER = "html";

    private static final boolean DEFAULT_COOKIE_SUPPORT = true;

    private static boolean initialized = false;

    private static boolean initializing = false;

    // Resource Bundle to get messages and error codes
    public ResourceBundle bundle = null;

    // Hashtables for all the clients and authenticators
    static Hashtable ht = new Hashtable(); // Client objects

    // Client Detection Attributes
    boolean clientDetectionEnabled = false;

    String clientDetectionClass = null;

    String defaultClientType = "html";

    public ClientDetectionInterface clientDetector = null;

    public static Hashtable lw; // Login Worker

    public static Hashtable sAuth; // Supported Authenticators

    private static final String sccsID = "@(#)AuthD.java\t1.40 99/09/19 Example Vendor";

    /********************************************************************
     * Constructor for a new AuthD void
     ********************************************************************/
    private AuthD() {
        // Log Activity
        debug = new Debug("iwtAuth");
        debug.setDebug();

        debug.message("AuthD reading platform.conf");
        try {
            // load properties from platform.conf
            cookieName = SystemProperties.get("ips.cookie.name");
            loadBalanceCookieName = SystemProperties.get("ips.lbcookie.name");
            loadBalanceCookieValue = SystemProperties.get("ips.lbcookie.value");
            persistentCookieName = SystemProperties.get("ips.pcookie.name");
            authHost = SystemProperties.get("ips.server.host");
            authPort = SystemProperties.get("ips.server.port");
            authProto = SystemProperties.get("ips.server.protocol");
            defaultDomain = SystemProperties.get("ips.defaultDomain");

            // Resolving authHost to an IP happens before any URL is built. If resolution fails,
            // authHostIP, authHostURL and authHostIPPort all stay null.
            authHostIP = InetAddress.getByName(authHost).getHostAddress();
            // construct auth base url's
            if (authPort.equals("80")) {
                authHostURL = authProto + "://" + authHost + "/login/default";
                authHostIPPort = authProto + "://" + authHostIP;
            } else {
                authHostURL = authProto + "://" + authHost + ":" + authPort + "/login/default";
                authHostIPPort = authProto + "://" + authHostIP + ":" + authPort;
            }
        } catch (UnknownHostException uhe) {
            debug.message("Failed to resolve gateway host " + authHost);
        } catch (Exception e) {
            debug.message("Failed to load platform.conf", e);
        }

        // This must follow the platform.conf read, because getAuthSession() uses defaultDomain to
        // obtain the session.
        authSession = getAuthSession();

        debug.message("AuthD reading profile information");
        try {
            // add listener to sessionService
            authSession.addSessionListenerOnAllSessions(new AuthSessionListener());

            // load default iwtAuth profile attributes
            Profile aProf = authSession.getAppProfile("iwtAuth");
            HashSet attributeSet = new HashSet();
            attributeSet.add("iwtAuth-loginWorkerClass");
            attributeSet.add("iwtAuth-adminAuthModule");
            attributeSet.add("iwtAuth-authenticators");
            attributeSet.add("iwtAuth-clientDetectionEnabled");
            attributeSet.add("iwtAuth-loginWorkerClasses");
            attributeSet.add("iwtAuth-clientDetectionClass");
            aProf.loadAttributes(attributeSet);
            // load the authenticators, and supported AuthClients
            _am = new AuthenticatorManager(aProf);
            // Login workers and supported authenticators
            lw = new Hashtable();
            // These static tables are replaced whenever an instance is constructed.
            sAuth = new Hashtable();
            // client detection attributes
            clientDetectionEnabled = _am.isDetectionEnabled();
            clientDetector = _am.getClientDetectionInterface();
            // load default iwtPlatfrom profile attributes
            Profile pprof = authSession.getAppProfile("iwtPlatform");
            // The initial load goes through the same synchronized update() that later profile
            // changes use. The listener is added only after these fields are filled.
            update(pprof);
            // iwtPlatform profile listener
            pprof.addProfileListener(this);

            // Get the Default ClientType
            defaultClientType = AuthClient.getDefaultInstance(authSession).getClientType();
            if (debug.debugEnabled()) {
                debug.message("AuthD : Default Client Type : " + defaultClientType);
            }

            // Get the resouce bundle
            bundle = Locale.getResourceBundle(authSession, "iwtAuth");

            // Get the LogManageBean
            LogManager lmbean = new LogManager(authSession);
            lmbean.create("iwtAuthentication");
        } catch (Exception e) { // on authSession fail
            debug.message("Profile Error: ", e);
            // Only the iwtAuthentication log may fail; a half-built AuthD is not handed out or kept
            if (bundle == null) {
                throw new RuntimeException(e);
            }
        }
        printProfileAttrs();
    }

    /********************************************************************
     * Invalidates the session identified by the "SessionID"
     * 
     * @param sid
     * ********************************************************************
     */
    public void destroySession(SessionID sid) {
        getSS().destroyInternalSession(sid);
    }

    /********************************************************************
     * Returns an instance of the AuthD object.
     * 
     * @return AuthD instance of the auth object
     ********************************************************************/
    public static synchronized AuthD getAuth() {
        // create if its not already there
        if (_auth == null) {
            _auth = new AuthD();
        }

        return _auth;
    }

    /********************************************************************
     * Returns the auth host of the value platform.conf.
     * 
     * @return String
     ********************************************************************/
    public String getAuthHost() {
        return authHost;
    }

    /********************************************************************
     * Returns the auth host IP of the value platform.conf.
     * 
     * @return String
     ********************************************************************/
    public String getAuthHostIP() {
        return authHostIP;
    }

    /********************************************************************
     * Returns the auth host IP and port of the value platform.conf.
     * 
     * @return String
     ********************************************************************/
    public String getAuthHostIPPort() {
        return authHostIPPort;
    }

    /********************************************************************
     * Returns the authSession that AuthD holds
     * 
     * @return Session Object
     ********************************************************************/
    public static Session getAuthSession() {
        // The session is cached in a static field. defaultDomain is null until the constructor has
        // read platform.conf.
        if (authSession == null) {
            authSession = getSS().getAuthenticationSession(defaultDomain);
        }
        return authSession;
    }

    /********************************************************************
     * Returns the full base auth URL value of the value platform.conf.
     * 
     * @return String
     ********************************************************************/
    public String getAuthURL() {
        return authHostURL;
    }

    /********************************************************************
     * Get total number of Authenticators
     * 
     * @return count in an integer.
     ********************************************************************/
    public int getAuthenticatorCount() {
        return _am.getAuthenticatorCount();
    }

    /********************************************************************
     * returns an authenticator object for the given name.
     * 
     * @return Login object.
     ********************************************************************/
    public Login getAuthenticatorForName(String name) {
        return _am.getAuthenticatorForName(name);
    }

    /********************************************************************
     * Returns the enumeration of authenticators used by the login module
     * 
     * @return Enumeration
     ********************************************************************/
    public Enumeration getAuthenticators() {
        return _am.getAuthenticators();
    }

    /********************************************************************
     * Returns the character sets for the given clientType.
     * 
     * Charsets are stored as a single string separated by ";", so we need
     * to manually tokenize to get the individual pieces.
     * 
     * @return Vector
     ********************************************************************/
    public Vector getCharSets(String ClientType) {
        Vector charsetsVect = new Vector();
        String charsetStr = null;
        try {
            charsetStr = getProperty(ClientType, "charsets");
        } catch (Exception e) {
            if (debug.debugEnabled()) {
                debug.message("getCharSets: Exception :", e);
            }
        }

        if (debug.debugEnabled()) {
            debug.message("getCharSets::clientType : " + ClientType);
            debug.message("getCharSets::charsets  : " + charsetStr);
        }

        try {
            // A null charsetStr makes the tokenizer throw, which is caught, and an empty vector is
            // returned. Empty pieces are dropped, so "a;;b" gives [a, b].
            StringTokenizer st = new StringTokenizer(charsetStr, ";");
            charsetsVect.clear();
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // append to vector
                charsetsVect.add(token);
                debug.message(" Charset ->" + token);
            }

        } catch (Exception e) {
            if (debug.debugEnabled()) {
                debug.warning("getCharSets : ", e);
            }
        }
        return charsetsVect;
    }

    /********************************************************************
     * Returns the client specific platform character set
     * 
     * @param clientType
     *            the client's type
     * @return the client character set
     ********************************************************************/
    String getClientCharsets(String clientType) {
        String clientCharset = null;
        String tstr = null;
        try {

            // Each call walks its own enumeration over the list stored by update(). If client
            // detection was off at load time the list is null, the NullPointerException is caught
            // below, and null is returned.
            Enumeration charsets = platformClientCharsets.elements();
            for (; charsets.hasMoreElements();) {
                tstr = (String) charsets.nextElement();
                // If the entry is null or empty string then continue
                if ((tstr == null) || tstr.length() <= 0) {
                    continue;
                }

                // Entries have the form clientType|charset and are split at the first "|". For
                // example "html|UTF-8" gives type "html" and charset "UTF-8". Entries without a
                // "|" are skipped.
                int index = tstr.indexOf("|");
                if (index != -1) {
                    String ct = tstr.substring(0, index);
                    if (ct.equals(clientType)) {
                        clientCharset = tstr.substring(index + 1, tstr.length());
                        if (debug.debugEnabled()) {
                            debug.message("clientCharset:" + clientCharset);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (debug.debugEnabled()) {
                debug.warning("Exception:getClientCharsets : " + e.getMessage());
            }
        }
        return clientCharset;
    }

    /********************************************************************
     * Returns a Client instance for the clientType
     * 
     * @param clientType
     *            is a String containing the client's type.
     * @return the instance of the Client.
     ********************************************************************/
    public Client getClientInstance(String clientType) {
        Client client = null;
        // A null clientType throws NullPointerException here. Types unknown to AuthClient fall
        // back to the default instance instead of failing.
        if (clientType.equals(defaultClientType)) {
            client = AuthClient.getDefaultInstance(authSession);
        } else {
            try {
                client = AuthClient.getInstance(clientType, authSession);
            } catch (ClientException ce) {
                client = AuthClient.getDefaultInstance(authSession);
            }
        }
        return client;
    }

    /********************************************************************
     * Returns the platform character set to use for the given clientType.
     * 
     * The client specific platform charset is preferred, then the platform
     * charset if the client supports it, then the first of the client's
     * charsets, and finally the platform charset.
     * 
     * @return String
     ********************************************************************/
    public String getClientPlatformCharset(Vector clientCharsetsVect, String clientType) {
        String platformCharSet = null;
        if (debug.debugEnabled()) {
            debug.message("iwtPlatform-HTMLcharset   : " + platformCharset);
        }

        String clientCharset = getClientCharsets(clientType);
        if ((clientCharset != null) && (clientCharset.length() > 0)) {
            return clientCharset;
        }

        try {
            // A null vector throws here and again at firstElement(). Both are caught, and the
            // result falls through to platformCharset.
            if (clientCharsetsVect.contains(platformCharset)) {
                platformCharSet = platformCharset;
            }
        } catch (Exception e) {
            if (debug.debugEnabled()) {
                debug.warning("Exception: getClientPlatformCharset :" + e.getMessage());
            }
        }
        if ((platformCharSet != null) && (platformCharSet.length() > 0)) {
            return platformCharSet;
        }

        try {
            // An empty vector throws NoSuchElementException, which is caught. The result may still
            // be null when platformCharset is null.
            platformCharSet = (String) clientCharsetsVect.firstElement();
            if (debug.debugEnabled()) {
                debug.message("Platform CharSet is.. :" + platformCharSet);
            }

        } catch (Exception e) {
            if (debug.debugEnabled()) {
                debug.warning("Exception:getPlatformCharsets :" + e.getMessage());
            }
        }

        if ((platformCharSet != null) && (platformCharSet.length() > 0)) {
            return platformCharSet;
        }

        platformCharSet = platformCharset;
        return platformCharSet;
    }

    /********************************************************************
     * Returns the client's type
     * 
     * @param request
     *            object that contains the client request.
     * @return the <code>String</code> containing the client's type
     ********************************************************************/
    public String getClientType(HttpServletRequest request) {
        String clientType = defaultClientType;

        // Detection is enabled only when _am reports it and a detector was loaded. The
        // clientDetectionEnabled field is a snapshot from construction, while this call reads _am
        // each time.
        if (isClientDetectionEnabled() && (clientDetector != null)) {
            try {
                clientType = clientDetector.getClientType(request);
            } catch (ClientDetectionException cde) {
                debug.warning("Error detecting client Type ", cde);
                clientType = defaultClientType;
            }
        } else {
            clientType = defaultClientType;
        }
        return clientType;
    }

    /********************************************************************
     * Returns the content type for the clientType
     * 
     * @param clientType
     *            is the Client's type for which the content type is required.
     * @return the <code>String</code> containing the client's content
     *         type
     ********************************************************************/
    public String getContentType(String clientType) {
        String content = getProperty(clientType, "contentType");
        if (content == null) {
            content = DEFAULT_CONTENT_TYPE;
        } // Return the default content type.
        return content;
    }

    /********************************************************************
     * Returns an array of the cookieDomains
     * 
     * @return <code>String []</code> that contains the cookie domains
     ********************************************************************/
    public String[] getCookieDomains() {
        return cookieDomains;
    }

    /********************************************************************
     * Returns the name of the Cookie to be used by this instance.
     * 
     * @return String
     ********************************************************************/
    public String getCookieName() {
        return cookieName;
    }

    /********************************************************************
     * Returns the cookieSupport value for the clientType
     * 
     * @param clientType
     *            is the Client's type for which the support value is
     *            required.
     * @return the <code>boolean</code> indicating if Cookie Support
     *         is supported for the clientType
     ********************************************************************/
    public boolean getCookieSupport(String clientType) {
        String support = getProperty(clientType, "cookieSupport");
        if (support == null) {
            return DEFAULT_COOKIE_SUPPORT;
        }
        // Only the exact string "false" disables cookies. "FALSE", "no" or any other value means
        // cookies are supported.
        if (support.equals("false")) {
            return false;
        }
        return true;
    }

    /********************************************************************
     * Returns the Default Client's Type
     * 
     * @return the default client's type
     ********************************************************************/
    public String getDefaultClient() {
        // This returns the fixed constant, whereas getDefaultClientType() returns the type read
        // from AuthClient at startup.
        return DEFAULT_CLIENT_TYPE;
    }

    /********************************************************************
     * Returns the Default Client's Type
     * 
     * @return the default client's type
     ********************************************************************/
    public String getDefaultClientType() {
        // Holds "html" until the constructor replaces it with the type of AuthClient's default
        // instance.
        return defaultClientType;
    }

    /********************************************************************
     * Returns the default domain value from the ips.defaultDomain
     * property
     * 
     * @return String defaultDomain
     ********************************************************************/
    public String getDefaultDomain() {
        return defaultDomain;
    }

    /********************************************************************
     * This function gets the default property
     * 
     * @param propertyName
     *            the name of the property
     * @return the string value of the default property requested
     ********************************************************************/
    public String getDefaultProperty(String propertyName) {
        String propVal = null;
        try {
            propVal = Client.getDefaultInstance().getProperty(propertyName);
        } catch (ClientException ce) {
            debug.warning("Could not get" + propertyName, ce);
        }
        return propVal;
    }

    /********************************************************************
     * Return the domain profile name that handles from the URL. We match the
     * login url by trying to find an exact match or the closest match based on
     * length
     * 
     * @param url
     *            the URL to be matched to a domain profile.
     * @return String the domain profile name that matches
     ********************************************************************/
    public String getDomainNameByURL(String url) {
        String returnName = null; // return value.
        String URLname = null; // name of URL to match with
        int bestLen = -1; // length of the closest match so far

        // domain url
        if (debug.debugEnabled()) {
            debug.message("getDomainNameByURL " + url);
        }
        if ((url == null) || url.equals("")) {
            return returnName;
        }

        // first strip off the port
        URLname = stripPort(url);

        // Get the enumerated value for all profile for domains
        try {
            Hashtable domainProfiles = getDomainProfiles();
            Enumeration e = domainProfiles.elements();

            // loop through the enumerated profiles
            while (e.hasMoreElements()) {
                Profile prof = (DomainProfile) e.nextElement();
                Enumeration over = prof.getAttribute("iwtAuth-domainURL"); // get
                // URL
                // list

                debug.message("Domain profile: " + prof.getProfileName());
                while (over.hasMoreElements()) {
                    String thisURL = (String) over.nextElement();
                    if (URLname.equalsIgnoreCase(thisURL)) {
                        return prof.getProfileName();// Exact match
                    }
                    // save the longest one matched if nothing is found to return
                    int len = thisURL.length();
                    // Case-insensitive suffix test: it is true when URLname ends with thisURL,
                    // e.g. "portal.abc.org/login" ends with "abc.org/login". If thisURL is longer
                    // than URLname the offset is negative and the test is false.
                    if (URLname.regionMatches(true, URLname.length() - len, thisURL, 0, len) && len > bestLen) {
                        // The longest suffix match is kept as the closest one.
                        bestLen = len;
                        returnName = prof.getProfileName();// Closest match so far
                    }
                }
            }

        } catch (ProfileException pe) {
            debug.message("Cannot get Domain profiles using default: ", pe);
        }
        return returnName;
    }

    /********************************************************************
     * Return the domain profile by name specified the domainName specifies the
     * domain profile name from which to return the profile.
     * 
     * @param domainName
     *            the name of the domain returns the profile for the specified
     *            domain
     * @return Profile is returns a domain profile or null
     ********************************************************************/
    public Profile getDomainProfile(String domainName) throws ProfileException {
        debug.message("getDomainProfile " + domainName);
        // The key is a profile name, as stored by getDomainProfiles(). The result is null when no
        // domain profile has that name.
        return (DomainProfile) getDomainProfiles().get(domainName);
    }

    /********************************************************************
     * private method to obtain the domain profiles. The return value is a
     * Hashtable containing all the domain profiles.
     * 
     * @return the <code>Hashtable</code> containing the Domain
     *         profiles keyed by profile name
     * @exception ProfileException
     ********************************************************************/
    private Hashtable getDomainProfiles() throws ProfileException {
        // A new table is built on every call by querying ProfileManager, so results reflect
        // current domains but cost one lookup per domain.
        Hashtable domainProfiles = new Hashtable();
        String domain = null;

        Enumeration domains = ProfileManager.getDomains(getAuthSession());
        while (domains.hasMoreElements()) {
            domain = (String) domains.nextElement();

            Profile domainProfile = (DomainProfile) ProfileManager.getProfileAdmin(getAuthSession(), domain, Profile.DOMAIN);
            String profileName = domainProfile.getProfileName();
            debug.message("Domain: " + profileName + " " + domain);
            // Entries are keyed by profile name, not by domain, and a repeated name overwrites the
            // earlier entry.
            domainProfiles.put(profileName, domainProfile);
        }
        return domainProfiles;
    }

    /********************************************************************
     * Returns the file identifier for the clientType
     * 
     * @param clientType
     *            is the Client's type for which the identifier is required.
     * @return the <code>String</code> containing the client's file
     *         identifier
     ********************************************************************/
    public String getFileIdentifier(String clientType) {
        String ext = getProperty(clientType, "fileIdentifier");
        if (ext == null) {
            ext = DEFAULT_FILE_IDENTIFIER;
        } // Return the default file Identifier.
        return ext;
    }

    /********************************************************************
     * Returns the local service's filePath
     * 
     * @param clientType
     *            is the Client's type for which the filePath is required.
     * @return the <code>String</code> containing the client's filePath
     *         value.
     ********************************************************************/
    public String getFilePath(String clientType) {
        String filePath = getProperty(clientType, "filePath");
        return filePath;
    }

    /********************************************************************
     * Returns the ignoreHostHeader
     * 
     * @param clientType
     *            the client's type name
     * @return the <code>String</code> which contains the
     *         ignoreHostHeader property value
     ********************************************************************/
    public String getIgnoreHostHeader(String clientType) {
        String ignoreHostHeader = getProperty(clientType, "ignoreHostHeader");
        return ignoreHostHeader;
    }

    /********************************************************************
     * Returns the login Page URL to be used by this instance.
     * 
     * @return String
     ********************************************************************/
    public String getLoginURL() {
        return loginURL;
    }

    /********************************************************************
     * Returns the name of the loginWorkerClass
     * 
     * @return String the login worker class name
     ********************************************************************/
    public String getLoginWorkerClass() {
        return _am.getLoginWorkerClass();
    }

    /********************************************************************
     * Returns the hashtable of login workers used by the login module
     * 
     * @return Hashtable
     ********************************************************************/
    public Hashtable getLoginWorkers() {
        return _am.getLoginWorkers();
    }

    /********************************************************************
     * Returns the persistent cookie name specified in platform.conf
     * 
     * @return persistentCookieName
     ********************************************************************/
    public String getPersistentCookieName() {
        return persistentCookieName;
    }

    /********************************************************************
     * This function returns the platform Charset from the iwtPlatform profile
     * 
     * @return platformCharset
     ********************************************************************/
    public String getPlatformCharset() {
        return platformCharset;
    }

    /********************************************************************
     * This function returns the platform Locale from the iwtPlatform profile
     * 
     * @return platformLocale
     ********************************************************************/
    public String getPlatformLocale() {
        return platformLocale;
    }

    /********************************************************************
     * Returns the "port" portion of the given host:port string
     * 
     * @param gwPort
     *            host and port separated by ":"
     * @return port, or null if there is no ":".
     ********************************************************************/
    String getPort(String gwPort) {
        int index = gwPort.indexOf(":");
        if (index != -1) {
            return gwPort.substring(index + 1);
        }
        return null;
    }

    /********************************************************************
     * gets the property requested
     * 
     * @param clientType
     *            this string contains the client type
     * @param propertyName
     *            this string is the property needed
     * @return the string value of the requested property
     ********************************************************************/
    public String getProperty(String clientType, String propertyName) {
        String propVal = null;
        Client client = getClientInstance(clientType);
        try {
            propVal = client.getProperty(propertyName);
        } catch (ClientException ce) {
            // On a ClientException the default client's value is used, which may itself be null if
            // that lookup also fails.
            debug.warning("Error retrieving Client Data", ce);
            propVal = this.getDefaultProperty(propertyName);
        }
        return propVal;
    }

    /********************************************************************
     * Returns the handle to the Session Service object.
     * 
     * @return SessionService object
     ********************************************************************/
    static SessionService getSS() {
        return SessionService.getSessionService();
    }

    /********************************************************************
     * returns the session associated with the id
     * 
     * @param sessionID
     *            identifying a valid session
     * @return the session if it still exists
     ********************************************************************/
    public InternalSession getSession(String sessionID) {
        if (debug.debugEnabled()) {
            debug.message("getSession for " + sessionID);
        }
        SessionID sid = new SessionID(sessionID);
        InternalSession is = getSS().getInternalSession(sid);
        // Null means the service has no session for this ID. It is logged and returned as is.
        if (is == null) {
            debug.message("getSession returned null");
        }
        return is;
    }

    /********************************************************************
     * returns the session associated with the id
     * 
     * @param request to obtain the session id
     * @return the session if it still exists
     ********************************************************************/
    public InternalSession getSession(HttpServletRequest request) {
        // Get the SessionId from the request.
        SessionID sid = new SessionID(request);

        InternalSession is = (InternalSession) getSS().getInternalSession(sid);
        return is;
    }

    /********************************************************************
     * method to return list of configured authenticators
     * 
     * @return Hastable listing of authenticators
     ********************************************************************/
    public Hashtable getSupportedAuthenticators() {
        return _am.getSupportedAuthenticators();
    }

    /********************************************************************
     * Returns the net cookie name if load balance cookie to be used by this
     * instance.
     * 
     * @return String
     ********************************************************************/
    public String getlbCookieName() {
        return loadBalanceCookieName;
    }

    /********************************************************************
     * Returns the net cookie value if load balancer cookie to be used by this
     * instance.
     * 
     * @return String
     ********************************************************************/
    public String getlbCookieValue() {
        return loadBalanceCookieValue;
    }

    /********************************************************************
     * Returns true if Client Detection is Enabled
     * 
     * @return value that indicates if Client dection is Enabled
     ********************************************************************/
    public boolean isClientDetectionEnabled() {
        return _am.isDetectionEnabled();
    }

    /********************************************************************
     * Indicates if the AuthD is initialized
     * 
     * @return value that indicates if AuthD is initialized or not
     ********************************************************************/
    public static boolean isInitialized() {
        return initialized;
    }

    /********************************************************************
     * Indicates if the AuthD is initializing
     * 
     * @return value that indicates if AuthD is initializing or not
     ********************************************************************/
    public static boolean isInitializing() {
        return initializing;
    }

    /********************************************************************
     * Loads the iwtPlatform attributes used by AuthD into the profile.
     * 
     * @param prof
     *            The Profile the attributes have to be obtained.
     * @exception ProfileException
     ********************************************************************/
    private void loadPlatAttributes(Profile prof) throws ProfileException {
        HashSet attributeSet = new HashSet();
        attributeSet.add("iwtPlatform-locale");
        attributeSet.add("iwtPlatform-HTMLcharset");
        attributeSet.add("iwtPlatform-loginURL");
        attributeSet.add("iwtPlatform-gatewayPort");
        attributeSet.add("iwtPlatform-cookieDomains");
        prof.loadAttributes(attributeSet);
    }

    /********************************************************************
     * method to write log information for auth
     * 
     * @return void
     ********************************************************************/
    public void logIt(String log) {
        if (log == null) {
            return;
        }
        try {
            // A new LogManager is created per call. Null messages are ignored, and write failures
            // are only logged.
            LogManager plm = new LogManager(getAuthSession());
            plm.write(new LogRecord("Auth", log), "iwtAuthentication");
        } catch (Exception e) {
            debug.message("Logging exception:", e);
        }
    }

    /********************************************************************
     * logs out a session
     * 
     * @return void
     ********************************************************************/
    public void logoutSession(SessionID sid) {
        getSS().logoutInternalSession(sid);
    }

    /********************************************************************
     * creates a new internal session
     * 
     * @return the new session, or null on error
     ********************************************************************/
    public InternalSession newSession(String sessionID) {
        InternalSession is = null;
        try {
            is = getSS().newInternalSession(sessionID);
        } catch (Exception e) {
            debug.message("Error creating session: ", e);
        }
        return is;
    }

    /********************************************************************
     * method to print a hashtable
     * 
     * @return void
     ********************************************************************/
    public void printHash(Hashtable hash) {
        try {
            if (debug.debugEnabled()) {
                debug.message("AuthRequest: In printHash" + hash);
            }
            // The null check comes after the debug message, so a null table is still logged before
            // returning.
            if (hash == null) {
                return;
            }
            Enumeration e = hash.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = hash.get(key);
                debug.message("printHash Key is : " + key + " &  value is :" + value);
                if (value instanceof String[]) {
                    String[] keyarray = (String[]) value;
                    for (int i = 0; i < keyarray.length; i++) {
                        if (debug.debugEnabled()) {
                            debug.message("printHash : String[] keyname (" + key + ") = " + keyarray[i]);
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            if (debug.debugEnabled()) {
                debug.warning("Exception: printHash :", e);
            }
            return;
        }
    }

    /********************************************************************
     * prints all the profile attributes that the AuthD is using.
     * 
     * @return void
     ********************************************************************/
    void printProfileAttrs() {
        // Nothing below runs unless debugging is on, so the _am lookups only happen in that case.
        if (!debug.debugEnabled()) {
            return;
        }
        debug.message("Authd Profile Attributes");
        debug.message("cookieDomains");
        for (int i = 0; i < cookieDomains.length; i++) {
            debug.message("  " + cookieDomains[i]);
        }
        debug.message("cookieName->" + cookieName);
        debug.message("authHost:authPort->" + authHost + ":" + authPort);
        debug.message("authProto->" + authProto);
        debug.message("authHostIP->" + authHostIP);
        debug.message("authHostURL->" + authHostURL);

        String adminAuthModule = _am.getAdminAuthModule();

        // short name is the part after the last "."
        String adminAuthName = adminAuthModule;
        // Takes the text after the last ".", e.g. "a.b.Cert" gives "Cert". A "." at position 0
        // leaves the full name.
        int i = adminAuthModule.lastIndexOf(".");
        if (i > 0) {
            adminAuthName = adminAuthModule.substring(i + 1);
        }

        debug.message("adminAuthModule->" + adminAuthModule);
        debug.message("adminAuthName->" + adminAuthName);
        debug.message("loginWorkerClass->" + _am.getLoginWorkerClass());

        debug.message("defaultdomain->" + defaultDomain);
        debug.message("clientDetectionEnabled->" + clientDetectionEnabled);
    }

    /********************************************************************
     * invoked by the profile object on profile changes.
     * 
     * @param event
     *            the ProfileEvent
     ********************************************************************/
    public void profileChanged(ProfileEvent event) {
        // we are only listening for platform profile changes
        update(event.getProfile());
    }

    /********************************************************************
     * setCookieDomains stores the domains for which cookies are to be set.
     * Duplicate domains are stored once.
     * 
     * @param domains
     *            domains for which the cookie is set
     * @return void
     ********************************************************************/
    void setCookieDomains(Enumeration domains) {
        debug.message("AuthD set cookie domains: ");

        // This local table hides the static client table of the same name, so building the domain
        // list never touches the shared client objects.
        Hashtable ht = new Hashtable();
        while (domains.hasMoreElements()) {
            String tmp = (String) domains.nextElement();
            ht.put(tmp, tmp);
        }

        // Duplicates collapse because they share a Hashtable key, e.g. a.org, b.org, a.org gives
        // two entries in no fixed order. A null element makes put() throw.
        String[] ar = new String[0];
        if (ht.size() != 0) {
            ar = new String[ht.size()];
        }
        Enumeration e = ht.elements();
        int index = 0;

        while (e.hasMoreElements()) {
            ar[index] = (String) e.nextElement();
            index++;
        }
        // The array is fully built before this assignment, so getCookieDomains() never returns a
        // partly filled array.
        cookieDomains = ar;
    }

    /********************************************************************
     * This sets the initialized value.
     * 
     * @return void
     ********************************************************************/
    public static void setInitialized(boolean initValue) {
        // This class never sets the flag itself; only callers of these setters change it.
        initialized = initValue;
    }

    /********************************************************************
     * This sets the initializing value.
     * 
     * @return void
     ********************************************************************/
    public static void setInitializing(boolean initValue) {
        initializing = initValue;
    }

    /********************************************************************
     * Helper function to strip off port from the host name.
     * 
     * @param hostname
     *            String url
     * @return String
     ********************************************************************/
    String stripPort(String hostname) {
        String host;

        // Expects "host[:port][/path]" with no scheme, because the first ":" is taken as the port
        // separator. "host:8080/login" becomes "host/login", and "host:8080" becomes "host".
        int index = hostname.indexOf(":");
        if (index == -1) {
            return hostname;
        }

        // The first "/" must come after the ":" for the splice below to drop only the port.
        int firstSlash = hostname.indexOf("/");
        if (firstSlash == -1) {
            return hostname.substring(0, index);
        }

        host = hostname.substring(0, index);
        hostname = host + hostname.substring(firstSlash, hostname.length());
        return hostname;
    }

    /********************************************************************
     * Updates several attributes in AuthD from the iwtPlatform profile.
     * 
     * @param profile
     * @return void
     ********************************************************************/
    private synchronized void update(Profile profile) {
        try {
            // first time or update, we always refresh them all
            loadPlatAttributes(profile);
            // Profile API allows multiple values but ignored here
            platformLocale = profile.getAttributeString("iwtPlatform-locale");
            platformCharset = profile.getAttributeString("iwtPlatform-HTMLcharset");
            loginURL = profile.getAttributeString("iwtPlatform-loginURL");
            gatewayPort = profile.getAttributeString("iwtPlatform-gatewayPort");

            setCookieDomains(profile.getAttribute("iwtPlatform-cookieDomains"));

            // get platform charsets for each client if client detection
            // is enabled
            if (clientDetectionEnabled) {
                // When detection is disabled the previous list is kept, which is null on
                // the first load.
                platformClientCharsets = new Vector(Collections.list(profile.getAttribute("iwtPlatform-clientCharsets")));
            }
        } catch (ProfileException pe) { // safety net
            // Fields assigned before the failing read keep their new values, and the rest keep
            // their old ones.
            debug.message("Error in getting iwtPlatform attributes", pe);
        }
    }
}
