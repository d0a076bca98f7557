/*
 * Gives one session a single client for a logging service that creates, deletes, lists, reads and
 * writes named logs, and reads or stores logging settings in that session's "iwtLogging"
 * application profile. Each log operation first checks LogService.localFlag: when it is set, the
 * in-process LogCreate, LogDelete, LogList, LogRecRead or LogRecWrite classes do the work.
 * Otherwise the method builds an XML request carrying the log name and the session ID, sends it as
 * a one-request RequestSet to the URL that WebtopNaming resolves for the "logging" service on
 * logServer, and turns the status text of the reply into a LogException with a localized message
 * and a numeric code. A static profile shared by every instance supplies the status that write
 * checks before it does anything.
 */
package com.meltatra.portalserver.logging;

import com.meltatra.portalserver.logging.service.LogCreate;
import com.meltatra.portalserver.logging.service.LogDelete;
import com.meltatra.portalserver.logging.service.LogList;
import com.meltatra.portalserver.logging.service.LogRecRead;
import com.meltatra.portalserver.logging.service.LogRecWrite;
import com.meltatra.portalserver.logging.service.LogService;
import com.meltatra.portalserver.naming.WebtopNaming;
import com.meltatra.portalserver.parser.CreateXmlTree;
import com.meltatra.portalserver.pll.client.PLLClient;
import com.meltatra.portalserver.pll.share.Request;
import com.meltatra.portalserver.pll.share.RequestSet;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Holds the session, its ID string and the target server, all set by the constructors and never
 * changed; the remote paths also overwrite the content field on every call.
 */
public class LogManager {
    
    /**
     * Attribute names used both as keys in the "iwtLogging" profile and as keys of the Hashtable
     * that getLogAttrs returns; getStatus-style checks in write read STATUS from the shared
     * profile.
     */
    public static final String STATUS = "iwtLogging-LogStatus";

    public static final String MAXFILESIZE = "iwtLogging-MaxFileSize";

    public static final String LOCATION = "iwtLogging-Location";

    public static final String NUMHISTORYFILE = "iwtLogging-NumHistFile";

    public static final String TYPE = "iwtLogging-Type";

    public static final String DBDRIVER = "iwtLogging-dbDriver";

    public static final String DBUSER = "iwtLogging-dbuser";

    public static final String DBPASS = "iwtLogging-dbpass";

    public static final String READSIZE = "iwtLogging-ReadSize";

    /**
     * The debug channel is fetched once per class; setDebug is called a single time when the class
     * loads, before any instance exists.
     */
    private static Debug debug = Debug.getInstance("iwtLogMgr");

    static {
        debug.setDebug();
    }

    /**
     * Stays null when a SessionID constructor cannot look the session up; write then finds no
     * profile and treats logging as INACTIVE.
     */
    private Session session;

    /**
     * Server name handed to WebtopNaming to pick the service URL; every remote request in this
     * class goes there.
     */
    private String logServer;

    /**
     * Written into the sid attribute of every remote request, and used by the local write path to
     * look the session up again.
     */
    private String sidString;

    /**
     * Receives the body of the latest reply in each remote method; nothing in this class reads it
     * once that method has returned.
     */
    private String content;

    /**
     * Static and shared by every instance: the first non-null profile loaded by initLogProfile is
     * kept and reused for all later sessions.
     */
    static Profile logProfile = null;

    private LogException le;

    /**
     * Service name used both to build each RequestSet and to look up the service URL, so the two
     * must stay the same.
     */
    private String LOGGING_SERVICE = "logging";

    /**
     * The server is taken from the session ID itself, by parsing its string form again through
     * SessionID.
     */
    public LogManager(Session session) {
        this.session = session;
        sidString = session.getID().toString();
        logServer = new SessionID(sidString).getSessionServer();
    }

    /**
     * Lets the caller aim remote requests at a chosen server instead of the one encoded in the
     * session ID.
     */
    public LogManager(Session session, String logServer) {
        this.session = session;
        sidString = session.getID().toString();
        this.logServer = logServer; 
    }

    /**
     * A failed session lookup is only logged; the instance is still built, with session left null.
     */
    public LogManager(SessionID sid) {
        sidString = sid.toString();
        try {
            this.session = Session.getSession(sid);
        } catch (SessionException se) {
            debug.error("in LogManager.. Error getting session object"
                    + se.getMessage());
        }
        // The server is read from the ID directly, so it is set even when the session lookup above
        // failed.
        logServer = sid.getSessionServer();
    }

    /**
     * Same as the SessionID constructor, but with an explicit server; a failed session lookup is
     * only logged.
     */
    public LogManager(SessionID sid, String logServer) {
        sidString = sid.toString();
        try {
            this.session = Session.getSession(sid);
        } catch (SessionException se) {
            debug.error("in LogManager.. Error getting session object"
                    + se.getMessage());
        }
        this.logServer = logServer; 
    }

    /**
     * Rejects any name containing '-' before choosing local or remote, so "app-log" fails with
     * code 517 and no request is sent. Remote replies map to codes: INVALID_SESSION 500,
     * PRIV_DENIED 509, ALREADY_EXISTS 501, DRIVER_LOAD_FAILED 519, NULL_LOCATION 520, the
     * connection status 521, and anything else other than OK 699.
     */
    public void create(String logName) throws LogException {

        /*
         * check for the validity of The name - it shouldnot have a '-' in it
         */

        if (logName.indexOf("-") != -1) {
            debug.error("LogManager::create::" + logName
                    + ": Invalid Log Name");

            throw new LogException(loggingBundle("invalidLogName"), 517);
        }

        // In local mode LogCreate does the work and its exceptions reach the caller unchanged; no
        // status text is involved.
        if (LogService.localFlag == true) {
            LogCreate logCreate = new LogCreate();
            logCreate.logCreate(logName);

        } else {
            // Send the request only in case the operation isnot local

            String requestXml = "<logCreate>" + "<log ";
            // The name is XML-escaped so quotes or angle brackets in it cannot break the
            // attribute; the sid value is inserted as it is.
            requestXml += "logName=\"" + escapeXml(logName) + "\"";

            // Create Session XML.
            requestXml += " sid=\"" + sidString + "\"";

            requestXml += "></log></logCreate>";

            // The request is built outside the try, so an exception from Request or RequestSet
            // here is not turned into code 699.
            Request req = new Request(requestXml);
            RequestSet set = new RequestSet(LOGGING_SERVICE);
            set.addRequest(req);

            Vector responses = new Vector();

            try {
                // Any exception from the URL lookup or from sending is logged and reported as
                // fatalError 699, hiding the original cause from the caller.
                String logURL = WebtopNaming.getServiceURL(LOGGING_SERVICE,
                        "", logServer, "");

                responses = PLLClient.send(logURL, set);
            } catch (Exception e) {
                debug.error("LogManager::create() portal server3.0:: "
                        + e.toString());
                throw new LogException(loggingBundle("fatalError"), 699);
            }

            // On success response size should be exactly 1
            if (responses.size() != 1)
                throw new LogException(loggingBundle("fatalError"), 699);

            // Only OK returns normally; every other reply text ends in one of the exceptions
            // below.
            Response res = (Response) responses.elementAt(0);
            content = res.getContent();
            if (content.equals("INVALID_SESSION")) {
                debug
                        .error("LogManager::create::" + logName
                                + ": Invalid session ");

                throw new LogException(loggingBundle("invalidSession"), 500);

            } else if (content.equals("PRIV_DENIED")) {

                debug.error("LogManager::create::" + logName
                        + ": create Access Denied");

                throw new LogException(loggingBundle("createAccessDenied"),
                        509);

            } else if (content.equals("ALREADY_EXISTS")) {
                debug.error("LogManager::create::" + logName
                        + ": Already exists");

                throw new LogException(loggingBundle("alreadyExists"), 501);
            } else if (content.equals("DRIVER_LOAD_FAILED")) {
                debug.error("LogManager::create::" + logName
                        + ": Driver Load failed");

                throw new LogException(loggingBundle("driverLoadFailed"),
                        519);
            } else if (content.equals("NULL_LOCATION")) {
                debug.error("LogManager::create::" + logName
                        + ": Null Location");

                throw new LogException(loggingBundle("nullLocation"), 520);
            } else if (content.equals("CONNECTION_FALIED")) {
                debug.error("LogManager::create::" + logName
                        + ": Connection failed");

                throw new LogException(loggingBundle("connectionFailed"),
                        521);
            } else if (!content.equals("OK")) {
                debug.error("LogManager::create:: Fatal Error");

                throw new LogException(loggingBundle("fatalError"), 699);
            }
            return;
        }

    }

    /**
     * Unlike create, the name is not checked for '-'. Remote replies map INVALID_SESSION to 500,
     * PRIV_DENIED to 516, LOG_NOT_FOUND to 514, DRIVER_LOAD_FAILED to 519, NULL_LOCATION to 520,
     * the connection status to 521, and both DELETE_ERROR and any other text besides OK to 506.
     */
    public void delete(String logName) throws LogException {

        if (LogService.localFlag == true) {

            // Local deletion runs in-process; LogDelete's own exceptions pass straight through.
            LogDelete deleteObj = new LogDelete();
            deleteObj.logDelete(logName);
        } else {
            // Send the request only in case the operation isnot local
            Vector responses = new Vector();

            String requestXml = "<logDelete><log logName=\"" + escapeXml(logName)
                    + "\"";
            requestXml += " sid=\"" + sidString + "\"" + "></log></logDelete>";

            // Here Request and RequestSet are created inside the try, so failures while building
            // them also become code 699.
            try {
                Request req = new Request(requestXml);
                RequestSet set = new RequestSet(LOGGING_SERVICE);
                set.addRequest(req);

                String logURL = WebtopNaming.getServiceURL(LOGGING_SERVICE,
                        "", logServer, "");

                responses = PLLClient.send(logURL, set);
            } catch (Exception e) {
                debug.error("LogManager::delete:: error");
                throw new LogException(loggingBundle("fatalError"), 699);
            }

            // On success response size should be exactly 1
            if (responses.size() != 1)
                throw new LogException(loggingBundle("fatalError"), 699);

            Response res = (Response) responses.elementAt(0);

            content = res.getContent();
            if (content.equals("INVALID_SESSION")) {
                debug.error("LogManager::delete::" + logName
                        + ": Invalid session ");

                throw new LogException(loggingBundle("invalidSession"), 500);
            } else if (content.equals("PRIV_DENIED")) {

                debug.error("LogManager::delete::" + logName
                        + ": Delete Access Denied");

                throw new LogException(loggingBundle("deleteAccessDenied"),
                        516);
            } else if (content.equals("LOG_NOT_FOUND")) {

                debug.error("LogManager::delete::" + logName
                        + ": Log not Found");
                throw new LogException(loggingBundle("notFound"), 514);
            } else if (content.equals("DRIVER_LOAD_FAILED")) {
                debug.error("LogManager::delete::" + logName
                        + ": Driver Load failed");

                throw new LogException(loggingBundle("driverLoadFailed"),
                        519);
            } else if (content.equals("NULL_LOCATION")) {
                debug.error("LogManager::delete::" + logName
                        + ": Null Location");

                throw new LogException(loggingBundle("nullLocation"), 520);
            } else if (content.equals("CONNECTION_FALIED")) {
                debug.error("LogManager::delete::" + logName
                        + ": Connection failed");

                throw new LogException(loggingBundle("connectionFailed"),
                        521);
            } else if (content.equals("DELETE_ERROR")) {
                debug.error("LogManager::delete::" + logName
                        + ": Error Deleting Log");

                throw new LogException(loggingBundle("deleteError"), 506);
            } else if (!content.equals("OK")) {
                debug.error("LogManager::delete():: failed");

                throw new LogException(loggingBundle("deleteError"), 506);
            }
            return;
        }
    }

    /**
     * Reads nine attributes from the session's "iwtLogging" profile and returns them keyed by the
     * class constants. Because Hashtable.put rejects null values, an attribute that comes back
     * null raises NullPointerException, which the generic catch reports as fatalError 699;
     * ProfileException becomes profileError 513.
     */
    public Hashtable getLogAttrs(String logName) throws LogException {

        Hashtable attributes = new Hashtable();
        try {
            // The profile is fetched from the session on each call, not from the shared static
            // logProfile.
            Profile profile = session.getAppProfile("iwtLogging");

            String logStatus = profile.getAttributeString(STATUS);
            String maxFileSize = profile.getAttributeString(MAXFILESIZE);
            String location = profile.getAttributeString(LOCATION);
            String noOfOldFiles = profile.getAttributeString(NUMHISTORYFILE);
            String maxReadSize = profile.getAttributeString(READSIZE);
            String type = profile.getAttributeString(TYPE);
            String dbuser = profile.getAttributeString(DBUSER);
            String dbdriver = profile.getAttributeString(DBDRIVER);
            String dbpass = profile.getAttributeString(DBPASS);

            attributes.put(LOCATION, location);
            attributes.put(TYPE, type);
            attributes.put(STATUS, logStatus);
            attributes.put(MAXFILESIZE, maxFileSize);
            attributes.put(NUMHISTORYFILE, noOfOldFiles);
            attributes.put(READSIZE, maxReadSize);
            attributes.put(DBDRIVER, dbdriver);
            attributes.put(DBUSER, dbuser);
            attributes.put(DBPASS, dbpass);
            return attributes;

        } catch (ProfileException pe) {
            debug.error("LogServce::loadAttr:: " + pe);
            throw new LogException(loggingBundle("profileError"), 513);
        } catch (Exception ee) {
            debug.error("LogServce::loadAttr:: " + ee);
            throw new LogException(loggingBundle("fatalError"), 699);
        }
    }

    /*
     * *************************************************************************
     * *** helper methods for the status of profile
     * *************************************************************************
     */
    private String getLogStatus() {

        // Returns the STATUS attribute of the shared static profile, or "INACTIVE" when no profile
        // could be loaded or reading it raises ProfileException. So with a null session and no
        // profile loaded by another instance, write stays silent.
        initLogProfile(session);
        String status = "INACTIVE";
        try {
            if (logProfile != null) {
                status = logProfile.getAttributeString(LogManager.STATUS);
            }
        } catch (ProfileException pe) {
            debug.error("getLogStatus: ", pe);
        }
        return status;
    }

    /**
     * Loads the shared profile at most once: after the first non-null result every instance reuses
     * it. A null session or a ProfileException leaves it null, and the next call tries again.
     */
    private void initLogProfile(Session sess) {

        if (logProfile != null) {
            return;
        }
        try {
            if (sess != null) {
                logProfile = sess.getAppProfile("iwtLogging");
            }

        } catch (ProfileException pe) {
            debug.error("init logStatus:", pe);
        }
    }

    /**
     * Lists every log. Locally it passes null as the name to LogList. Remotely only
     * INVALID_SESSION (500) and PRIV_DENIED (512) count as errors; any other reply text is scanned
     * for log names, and finding none raises listNotExists 507.
     */
    public Vector list() throws LogException {

        if (LogService.localFlag == true) {

            LogList listObj = new LogList();

            return listObj.logList(null);

        } else {
            // Send the request only in case the operation isnot local
            String requestXml = "<logList>" + "<log " + " sid=\"" + sidString
                    + "\"";
            requestXml += "></log></logList>";
            Vector response = new Vector();

            try {
                Request req = new Request(requestXml);
                RequestSet set = new RequestSet(LOGGING_SERVICE);
                set.addRequest(req);

                String logURL = WebtopNaming.getServiceURL(LOGGING_SERVICE,
                        "", logServer, "");

                response = PLLClient.send(logURL, set);

            } catch (Exception e) {
                debug.error("LogManager::list:: " + e.toString());
                throw new LogException(loggingBundle("fatalError"), 699);
            }

            // Successful response should have exactly length 1
            if (response.size() != 1) {
                throw new LogException(loggingBundle("fatalError"), 699);
            }

            // The list is parsed from resp; both variables refer to the same first reply.
            Response res = (Response) response.elementAt(0);
            Response resp = (Response) response.elementAt(0);
            content = resp.getContent();
            if (content.equals("INVALID_SESSION")) {

                debug.error("LogManager::list:: Invalid session ");

                throw new LogException(loggingBundle("invalidSession"), 500);

            } else if (content.equals("PRIV_DENIED")) {

                debug.error("LogManager::list:: List Access Denied");
                throw new LogException(loggingBundle("ListAccessDenied"), 512);
            }

            Vector logNames = new Vector();

            int starttag;
            int endtag;

            int length = resp.getContent().length();

            String respContent = resp.getContent();

            // Each pass takes the text from 15 characters after "<log " up to 4 characters before
            // the first "log>", then resumes from the last character of that "log>" match. The
            // server's element layout must match these fixed offsets for the names to come out
            // whole.
            while (respContent.indexOf("<log ") != -1) {
                starttag = respContent.indexOf("<log ");
                endtag = respContent.indexOf("log>");
                String logName = respContent.substring(starttag + 15, endtag - 4);
                logNames.addElement(logName);
                respContent = respContent.substring(endtag + 3);

            }
            if (logNames.size() == 0)
                throw new LogException(loggingBundle("listNotExists"), 507);

            return logNames;
        }
    }

    /**
     * Lists logs matching name, passing the name straight to LogList in local mode. Remotely it
     * treats INVALID_SESSION (500) and LISTACCESSDENIED (512) as errors. Unlike list(), an empty
     * result comes back as an empty Vector rather than as code 507.
     */
    public Vector list(String name) throws LogException {
        if (LogService.localFlag == true) {

            LogList listObj = new LogList();
            return listObj.logList(name);
        }
        // Send the request only in case the operation isnot local
        Vector responses = new Vector();
        String requestXml = "<logList><log logName=\"" + escapeXml(name) + "\"";
        requestXml += " sid=\"" + sidString + "\"" + "></log></logList>";

        try {
            Request req = new Request(requestXml);
            RequestSet set = new RequestSet(LOGGING_SERVICE);
            set.addRequest(req);

            String logURL = WebtopNaming.getServiceURL(LOGGING_SERVICE, "",
                    logServer, "");

            responses = PLLClient.send(logURL, set);

        } catch (Exception e) {
            debug.error("LogManger::list(n):: " + e.toString());
            throw new LogException(loggingBundle("fatalError"), 699);
        }

        // Unlike list(), this method does not check how many replies came back before reading the
        // first one.
        Response res = (Response) responses.elementAt(0);
        content = res.getContent();
        if (content.equals("INVALID_SESSION")) {
            debug.error("LogManager::list::"+ name + ": Invalid session ");
            throw new LogException(loggingBundle("invalidSession"), 500);

        } else if (content.equals("LISTACCESSDENIED")) {
            debug.error("LogManager::list::" + name
                    + ": Write Access Denied");
            throw new LogException(loggingBundle("listAccessDenied"), 512);
        }

        Vector logs = new Vector();

        int starttag;
        int endtag;
        int length = res.getContent().length();
        String tempContent = res.getContent();
        // Uses the same fixed 15 and 4 character offsets as list() to cut each name out of its
        // element.
        while (tempContent.indexOf("<log ") != -1) {
            starttag = tempContent.indexOf("<log ");
            endtag = tempContent.indexOf("log>");
            String log = tempContent.substring(starttag + 15, endtag - 4);
            logs.addElement(log);
            tempContent = tempContent.substring(endtag + 3);
        }
        return logs;
    }
    
    /**
     * Looks up the localized message for key in the installed "iwtLogging" bundle on every call. A
     * missing key makes ResourceBundle.getString throw MissingResourceException instead of
     * producing a LogException.
     */
    private String loggingBundle(String key) {

        ResourceBundle rb = null;

        if (rb == null)
            rb = Locale.getInstallResourceBundle("iwtLogging");
        return rb.getString(key);
    }

    /**
     * Replaces the five XML special characters with entity references so a value can sit inside a
     * quoted attribute or element text; for example a"b<c becomes a&quot;b&lt;c. A null input
     * returns null, which string concatenation then writes as "null".
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The extra 16 characters only size the buffer in advance; it grows on its own when more
        // entities are needed.
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns each raw record string into a LogRecord. The type is the text between "&&TYPE=" and
     * "&&DATA=", and the data is everything after "&&DATA=". For x&&TYPE=INFO&&DATA=started the
     * type starts at index 1+7=8 and ends at 12, giving "INFO", and the data starts at 19, giving
     * "started". A string without "&&DATA=" gives index -1, and substring throws
     * StringIndexOutOfBoundsException.
     */
    private List processLogSegment(List segment) {

        int size = segment.size();
        List processedSegment = new ArrayList(size);
        for (int i = 0; i < size; ++i) {
            String str = (String) segment.get(i);

            int dataIndex = str.indexOf("&&DATA=");
            String type = str.substring(str.indexOf("&&TYPE=") + 7, dataIndex);

            String data = str.substring(dataIndex + 7, str.length());

            LogRecord logRecord = new LogRecord(type, data);
            processedSegment.add(logRecord);
        }
        return processedSegment;
    }

    /**
     * Returns the raw record strings; readLogRecord returns the same records split into LogRecord
     * objects.
     */
    public Vector read(String name) throws LogException {
        return (readOneSegment(name));
    }

    public Vector read(String name, String queryString) throws LogException {
        return (readOneSegment(name, queryString));
    }

    /**
     * Both readLogRecord forms need every record from readOneSegment to carry the TYPE and DATA
     * markers that processLogSegment expects.
     */
    public List readLogRecord(String name) throws LogException {
        return (processLogSegment(readOneSegment(name)));

    }

    public List readLogRecord(String name, String queryString)
            throws LogException {
        return (processLogSegment(readOneSegment(name, queryString)));

    }

    /**
     * Reads a log's records without a query. Locally LogRecRead gets a null query. Remotely the
     * reply statuses map INVALID_SESSION to 500, PRIV_DENIED to 511, LOG_HANDLER_ERROR to 503,
     * LOG_NOT_FOUND to 514, READ_EXCEED_MAX to 518, DRIVER_LOAD_FAILED to 519, NULL_POINTER to
     * 522, NULL_LOCATION to 520, the connection status to 521 and SQL_ERROR to 523. Any other text
     * is parsed for records.
     */
    private Vector readOneSegment(String name) throws LogException {
        if (LogService.localFlag == true) {

            LogRecRead readObj = new LogRecRead();

            return (readObj.logRecRead(name, null));
        } else {
            // Send the request only in case the operation isnot local
            String provideNewSegment = new String();
            Vector segment = new Vector();
            Vector responses = new Vector();
            String requestXml = "<logRecRead><log logName=\"" + escapeXml(name)
                    + "\"";
            // Create Session XML.
            requestXml += " sid=\"" + sidString + "\"";
            requestXml += "></log>";
            requestXml += "</logRecRead>";

            Request req = new Request(requestXml);
            RequestSet set = new RequestSet(LOGGING_SERVICE);
            set.addRequest(req);

            try {
                String logURL = WebtopNaming.getServiceURL(LOGGING_SERVICE,
                        "", logServer, "");

                responses = PLLClient.send(logURL, set);

            } catch (Exception e) {
                debug.error("LogManager::readOneSegment(s):: "
                        + e.toString());

                throw new LogException(loggingBundle("fatalError"), 699);
            }
            Response res = (Response) responses.elementAt(0);
            String resContent = res.getContent();
            content = res.getContent();
            if (content.equals("INVALID_SESSION")) {

                debug.error("LogManager::readOneSegment::" + name
                        + ": Invalid session ");

                throw new LogException(loggingBundle("invalidSession"), 500);
            } else if (content.equals("PRIV_DENIED")) {

                debug.error("LogManager::read::" + name
                        + ": Read Access Denied");

                throw new LogException(loggingBundle("readAccessDenied"),
                        511);
            } else if (content.equals("LOG_HANDLER_ERROR")) {

                debug.error("LogManager::readOneSegment::" + name
                        + ": log handler err");

                throw new LogException(loggingBundle("logHandlerError"),
                        503);
            } else if (content.equals("LOG_NOT_FOUND")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": noSuchSegmentExists=");

                throw new LogException(loggingBundle("notFound"), 514);
            } else if (content.equals("READ_EXCEED_MAX")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": readExceedsMax");

                throw new LogException(loggingBundle("readExceedsMax"), 518);
            } else if (content.equals("DRIVER_LOAD_FAILED")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": Driver Load failed");

                throw new LogException(loggingBundle("driverLoadFailed"),
                        519);
            } else if (content.equals("NULL_POINTER")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": Null Pointer");

                throw new LogException(loggingBundle("nullPointer"), 522);
            } else if (content.equals("NULL_LOCATION")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": Null Location");

                throw new LogException(loggingBundle("nullLocation"), 520);
            } else if (content.equals("CONNECTION_FALIED")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": Connection failed");

                throw new LogException(loggingBundle("connectionFailed"),
                        521);
            } else if (content.equals("SQL_ERROR")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": SQL Error");

                throw new LogException(loggingBundle("sqlError"), 523);
            }

            int starttag;
            int endtag;

            int length = resContent.length();

            String contentAfterCut = resContent;

            // Gathers the body of each rec element in order: for <rec>a</rec><rec>b</rec> the
            // first pass cuts from 5 to 6, giving "a", and continues from index 12, so the result
            // is ["a","b"]. Bodies are kept as they appear, with no entity decoding, and text with
            // no records gives an empty Vector.
            while (contentAfterCut.indexOf("<rec") != -1) {
                starttag = contentAfterCut.indexOf("<rec>");
                endtag = contentAfterCut.indexOf("</rec>");
                String segmentVal = contentAfterCut.substring(starttag + 5,
                        endtag);
                segment.addElement(segmentVal);
                contentAfterCut = contentAfterCut.substring(endtag + 6);
            }
            return segment;
        }

    }

    /**
     * Same as the one-argument form, except that the query string goes to LogRecRead locally or
     * into the request remotely. Status mapping and record parsing are the same.
     */
    private Vector readOneSegment(String name, String queryString)
            throws LogException {
        if (LogService.localFlag == true) {

            LogRecRead readObj = new LogRecRead();
            return (readObj.logRecRead(name, queryString));
        } else {
            String provideNewSegment = new String();

            Vector segment = new Vector();
            Vector responses = new Vector();
            
            // A StringBuffer is used here because CreateXmlTree takes it and builds the query node
            // in place, after the log element and before the closing tag is appended.
            StringBuffer requestXml = new StringBuffer(128);
            requestXml.append("<logRecRead>").append("<log logName=\"").append(escapeXml(name)).append("\"");

            requestXml.append(" sid=\"").append(sidString).append("\"");
            requestXml.append("></log>");

            CreateXmlTree.createSingleNode("queryString", queryString, requestXml);
            requestXml.append("</logRecRead>");
            
            Request req = new Request(requestXml.toString());
            RequestSet set = new RequestSet(LOGGING_SERVICE);
            set.addRequest(req);

            // Send the request only in case the operation isnot local
            try {

                String logURL = WebtopNaming.getServiceURL(LOGGING_SERVICE,
                        "", logServer, "");

                responses = PLLClient.send(logURL, set);

            } catch (Exception e) {
                debug.error("LogManager::readOneSegment(s,q):: "
                        + e.toString());

                throw new LogException(loggingBundle("fatalError"), 699);
            }

            Response response = (Response) responses.elementAt(0);
            String resContent = response.getContent();
            content = response.getContent();

            if (content.equals("INVALID_SESSION")) {

                debug.error("LogManager::readOneSegment::" + name
                        + ": Invalid session ");

                throw new LogException(loggingBundle("invalidSession"), 500);

            } else if (content.equals("PRIV_DENIED")) {

                debug.error("LogManager::read::" + name
                        + ": Read Access Denied");

                throw new LogException(loggingBundle("readAccessDenied"),
                        511);
            } else if (content.equals("LOG_HANDLER_ERROR")) {

                debug.error("LogManager::readOneSegment::" + name
                        + ": log handler err");

                throw new LogException(loggingBundle("logHandlerError"),
                        503);
            } else if (content.equals("LOG_NOT_FOUND")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": log not found");

                throw new LogException(loggingBundle("notFound"), 514);
            } else if (content.equals("READ_EXCEED_MAX")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": readExceedsMax");

                throw new LogException(loggingBundle("readExceedsMax"), 518);
            } else if (content.equals("DRIVER_LOAD_FAILED")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": Driver Load failed");

                throw new LogException(loggingBundle("driverLoadFailed"),
                        519);
            } else if (content.equals("NULL_POINTER")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": Null Pointer");

                throw new LogException(loggingBundle("nullPointer"), 522);
            } else if (content.equals("NULL_LOCATION")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": Null Location");

                throw new LogException(loggingBundle("nullLocation"), 520);
            } else if (content.equals("CONNECTION_FALIED")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": Connection failed");

                throw new LogException(loggingBundle("connectionFailed"),
                        521);
            } else if (content.equals("SQL_ERROR")) {
                debug.error("LogManager::readOneSegment::" + name
                        + ": SQL Error");

                throw new LogException(loggingBundle("sqlError"), 523);
            }

            // start parsing the contents
            int startTag;
            int endTag;
            int length = resContent.length();

            String contentAfterCut = resContent;

            // Parses records exactly as the query-less form does, so both read paths return
            // strings in the same format.
            while (contentAfterCut.indexOf("<rec") != -1) {
                startTag = contentAfterCut.indexOf("<rec>");
                endTag = contentAfterCut.indexOf("</rec>");
                String segmentVal = contentAfterCut.substring(startTag + 5,
                        endTag);
                segment.addElement(segmentVal);
                contentAfterCut = contentAfterCut.substring(endTag + 6);
            }
            return segment;
        }

    }

    /**
     * Stores every entry of attributes as a string attribute in the session's "iwtLogging"
     * profile, then writes the profile once with store(false). The keys are copied into a Vector
     * first, so the loop indexes a fixed list. An empty table still triggers the store. A
     * non-String key or value throws ClassCastException, which the ProfileException catch does not
     * cover.
     */
    public void setLogAttrs(String logName, Hashtable attributes)
            throws LogException {

        Enumeration enums = attributes.keys();

        Vector enumVector = new Vector();

        while (enums.hasMoreElements()) {
            enumVector.addElement(enums.nextElement());
        }

        try {
            Profile profile = session.getAppProfile("iwtLogging");

            // Every attribute is set with the same third argument, 6.
            for (int i = 0; i < enumVector.size(); ++i) {
                profile.setAttributeString((String) enumVector.elementAt(i),
                    (String) attributes.get(enumVector.elementAt(i)),
                        6);
            }
            profile.store(false);

        } catch (ProfileException pe) {
            debug.error("LogManager::setLogAttrs:: " + pe);
            throw new LogException(loggingBundle("profileError"), 513);
        }

    }

    /**
     * Writes one record. It first reads the status from the shared profile: a status equal to
     * "INACTIVE" in any case returns at once, with nothing written or sent. Local mode checks the
     * session and writes under LogService.lock. Remote mode sends the type and message and maps
     * the reply statuses, treating LOG_INACTIVE as a silent success.
     */
    public void write(LogRecord logRecord, String logName) throws LogException {

        if (getLogStatus().equalsIgnoreCase("INACTIVE")) {
            return;
        }

        if (LogService.localFlag == true) {
            try {
                // The session is looked up again from its ID string so that its current state is
                // checked, not the state held when this instance was built.
                Session writeSession = Session.getSession(new SessionID(
                        sidString));

                int state = writeSession.getState(false);

                // state 1 is a valid session
                if (state != 1) {
                    debug.error("LogManager::write::" + logName
                            + ": Invalid session ");

                    throw new LogException(loggingBundle("invalidSession"),
                            500);
                }

                // Loading the session attributes and writing happen together under the shared
                // lock, so another holder of LogService.lock cannot change the loaded attributes
                // between the two steps.
                synchronized (LogService.lock) {

                    LogService.loadSessAttrs(writeSession);
                    LogRecWrite writeObj = new LogRecWrite();
                    writeObj.logRecWrite(logRecord.getRecType(), logRecord
                            .getRecMsg(), logName);
                }
                return;
            } catch (SessionException s) {
                debug.error("LogManager::write::" + logName
                        + ": Session Exception", s);

                throw new LogException(loggingBundle("fatalError"), 699);
            } catch (LogException lex) {
                throw lex;
            } catch (Exception ee) {
                debug.error("LogManager::write::" + logName + ": Exception",
                        ee);

                throw new LogException(loggingBundle("fatalError"), 699);
            }

        } else {
            // Send the request only in case the operation isnot local
            String type = logRecord.getRecType();
            String msg = logRecord.getRecMsg();
            String requestXml = "<logRecWrite><log logName=\""
                    + escapeXml(logName) + "\"";

            // Create Session XML.
            requestXml += " sid=\"" + sidString + "\"";
            requestXml += "></log>";
            // The record type is escaped as element text, while the message is built by
            // CreateXmlTree, which returns the node as a string.
            requestXml += "<logRecord>" + "<recType>" + escapeXml(type)
                    + "</recType>";
            requestXml += CreateXmlTree.createSingleNode("recMsg", msg);
            requestXml += "</logRecord>";
            requestXml += "</logRecWrite>";

            Request req = new Request(requestXml);
            RequestSet set = new RequestSet(LOGGING_SERVICE);
            set.addRequest(req);
            Vector responses = new Vector();

            try {
                String logURL = WebtopNaming.getServiceURL(LOGGING_SERVICE,
                        "", logServer, "");

                responses = PLLClient.send(logURL, set);

            } catch (Exception e) {
                debug.error("LogManager::write:: " + e.toString());
                throw new LogException(loggingBundle("fatalError"), 699);
            }

            // On success response size should be exactly 1
            if (responses.size() != 1)
                throw new LogException(loggingBundle("fatalError"), 699);

            Response res = (Response) responses.elementAt(0);
            content = res.getContent();
            // Reply statuses map INVALID_SESSION to 500, PRIV_DENIED to 510, LOG_HANDLER_ERROR to
            // 503, LOG_NOT_FOUND to 514, DRIVER_LOAD_FAILED to 519, NULL_LOCATION to 520, the
            // connection status to 521, SQL_ERROR to 523, and any other text besides OK to
            // writeError 504.
            if (content.equals("INVALID_SESSION")) {

                debug.error("LogManager::write::" + logName
                        + ": Invalid session ");

                throw new LogException(loggingBundle("invalidSession"), 500);
            } else if (content.equals("PRIV_DENIED")) {

                debug.error("LogManager::write::" + logName
                        + ": Write Access Denied");

                throw new LogException(loggingBundle("writeAccessDenied"),
                        510);
            } else if (content.equals("LOG_HANDLER_ERROR")) {

                debug.error("LogManager::write::" + logName
                        + ": Write Access Denied");

                throw new LogException(loggingBundle("logHandlerError"),
                        503);
            } else if (content.equals("LOG_NOT_FOUND")) {
                debug.error("LogManager::write::" + logName
                        + ": No Such Log Exists");

                throw new LogException(loggingBundle("notFound"), 514);
            } else if (content.equals("LOG_INACTIVE")) {
                return;

            } else if (content.equals("DRIVER_LOAD_FAILED")) {
                debug.error("LogManager::write::" + logName
                        + ": Driver Load failed");

                throw new LogException(loggingBundle("driverLoadFailed"),
                        519);
            } else if (content.equals("NULL_LOCATION")) {
                debug.error("LogManager::write::" + logName
                        + ": Null Location");

                throw new LogException(loggingBundle("nullLocation"), 520);
            } else if (content.equals("CONNECTION_FALIED")) {
                debug.error("LogManager::write::" + logName
                        + ": Connection failed");

                throw new LogException(loggingBundle("connectionFailed"),
                        521);
            } else if (content.equals("SQL_ERROR")) {
                debug.error("LogManager::write::" + logName + ": SQL error");

                throw new LogException(loggingBundle("sqlError"), 523);
            } else if (!content.equals("OK")) {
                debug.error("LogManager::write:: error");

                throw new LogException(loggingBundle("writeError"), 504);
            }
            return;
        }

    }
}
