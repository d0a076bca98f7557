/*
 * Writes one access log line per gateway request to a file configured through system properties. A
 * static initializer reads the options and turns the space-separated format property into an
 * ordered list of known elements. It then opens the file for appending and writes a format= header
 * line when the file is new or empty. Each instance is bound to one socket and, when duration
 * logging is on, to its creation time; logEntry renders every configured element from the request,
 * response and socket in list order. When the gateway does not use plain HTTP, the client address
 * comes from a static map from gateway socket port to client IP, filled by addClientAddress and
 * emptied by removeClientAddress.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The AccessLog class implements handling of Apache and Netscape format
 * logging of internal access data.
 *
 */

public class AccessLog {

  /**
   * Recognized format elements in configured order; logEntry renders exactly these, and unknown
   * tokens never enter the list.
   */
  static private List formatList;
  /**
   * Set only when the format contains cookies and the cookies property is given, which is the only
   * case in which getCookies runs.
   */
  static private List cookieList;
  static private SimpleDateFormat clfDateFormatter;
  static private DecimalFormat clfTzOffsetFormatter;
  /**
   * Stays null if the log file could not be opened, which makes logEntry do nothing.
   */
  static private PrintWriter logPrintWriter;
  static private boolean hostLookup;
  static private boolean buffered;
  static private MicroTimer durationTimer;
  static private boolean logDuration = false; 
  static private String fileHeader;
  static private String logfile;
  static private boolean userLookup;
  /**
   * True only when EProxyProtocol is exactly http; the default https makes getHostname use the
   * port map.
   */
  static private boolean gwUsingHttp = 
      PropertiesProfile.getAppString("EProxyProtocol", "https").
      	equals("http");
  /**
   * Holds seconds and microseconds at creation, and is filled only when duration logging is on.
   */
  long startTime[];
  Socket _theSocket; //Connection whose client is logged

  /**
   * Maps a gateway socket's local port to its client's IP string; it is shared across threads, so
   * every access locks on the map.
   */
  static private HashMap clientIPMap = new HashMap();

  /**
   * Initializes the Access Log facility.
   */
  static {
    // The header text is collected in this local and written only if the file needs a header.
    String fileHeader = "";

    hostLookup = SystemProperties.get(
        "ips.gateway.logging.hostlookup", "true").equalsIgnoreCase("true");

    buffered = SystemProperties.get(
        "ips.gateway.logging.access.buffered", "true").equalsIgnoreCase("true");

    userLookup = SystemProperties.get(
        "ips.gateway.logging.access.userlookup", "false").equalsIgnoreCase("true");
    
    logfile = SystemProperties.get(
        "ips.gateway.logging.access.logfile","/var/opt/SUNWips/access.log");

    // Format elements are space-separated, for example "clf referer agent", and are rendered in
    // that order.
    String format = SystemProperties.get("ips.gateway.logging.access.format", "clf");

    // Comma-separated cookie names, each trimmed; without this property a cookies element is
    // dropped.
    String cookies = SystemProperties.get("ips.gateway.logging.access.cookies", null);

    // The trailing space separates the time from the zone offset that getDateStamp appends.
    clfDateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss ");
    // Offsets print as four digits with an explicit sign, so 530 becomes +0530 and -500 becomes
    // -0500.
    clfTzOffsetFormatter = new DecimalFormat("0000");
    clfTzOffsetFormatter.setPositivePrefix("+");

    StringTokenizer toks = new StringTokenizer(format, " ");
    formatList = new ArrayList(toks.countTokens());

    while (toks.hasMoreTokens()) {
      String element = toks.nextToken();

      if (element.equals("clf")) {
        formatList.add(element);
        fileHeader += " %Ses->client.ip%"
                 + " - %Req->vars.auth-user%"
                 +" [%SYSDATE%]"
                 +" \"%Req->reqpb.clf-request%\""
                 +" %Req->srvhdrs.clf-status%"
                 +" %Req->srvhdrs.content-length%";
      } else if (element.equals("cookies")) {
        if (cookies == null) continue;
        formatList.add(element);
        StringTokenizer cookieToks = new StringTokenizer(cookies, ",");
        cookieList = new ArrayList(cookieToks.countTokens());
        while (cookieToks.hasMoreTokens()) {
          String cookie = cookieToks.nextToken().trim();
          fileHeader = fileHeader
            + " \"%Req->headers.cookie." + cookie + "%\"";
          cookieList.add(cookie);
        }
      } else if (element.equals("duration")) {
        formatList.add(element);
        fileHeader = fileHeader
          + " %duration%";
        // The timer is created only here, so the constructor and getDuration rely on duration
        // being configured.
        durationTimer = new MicroTimer();
        logDuration = true;
      } else if (element.equals("agent")) {
        formatList.add(element);
        fileHeader = fileHeader
           + " \"%Req->headers.user-agent%\"";
      } else if (element.equals("referer")) {
        formatList.add(element);
        fileHeader = fileHeader
           + " \"%Req->headers.referer%\"";
      } else if (element.equals("threadid")) {
        formatList.add(element);
        fileHeader = fileHeader
           + " \"%threadid%\"";
      }
      
    }


    boolean writeHeader = false;
    File logFileHandle = new File(logfile);
    // A header goes only into a new or empty file, so appending to an existing log never adds a
    // second one.
    if (!logFileHandle.exists() || (logFileHandle.length() == 0)) {
      writeHeader = true;
    }

    try {
      if (buffered) {
        logPrintWriter = new PrintWriter(
            new BufferedWriter(
              new FileWriter(logfile,true)));
      } else {
        logPrintWriter = new PrintWriter(
              new FileWriter(logfile,true));
      }
      if (writeHeader) {
        logPrintWriter.println("format="+fileHeader.trim());
      }
    } catch (IOException e) {
      // The failure is only reported; the writer stays null and every later entry is dropped.
      GWDebug.debug.error("Could not open access logfile "+
              logfile + ": "+e);
    }

  }

  /**
   * @param theSocket used to determine the client host
   */
  public AccessLog(Socket theSocket) {
    _theSocket = theSocket;
    // Records the start time that getDuration subtracts from the time of logging.
    if (logDuration) {
        startTime = durationTimer.currentTimeMicros();
    }
  }

  /**
   * Records the client address for a gateway socket, keyed by the
   * gateway socket's local port.
   */
  static public void addClientAddress(Socket gatewaySocket, 
          Socket clientSocket) {
    synchronized (clientIPMap) {
      // A second call for the same local port replaces the earlier address; entries remain until
      // removeClientAddress is called.
      clientIPMap.put(new Integer(gatewaySocket.getLocalPort()), 
              clientSocket.getInetAddress().getHostAddress());
    }
  }

  /**
   * Gets the client's IP address.
   */
  static private String getClientAddress(int gatewaySocketPort) {
    synchronized (clientIPMap) {
      return (String)clientIPMap.get(new Integer(gatewaySocketPort));
    }
  }

  /**
   * Scan request headers for the user-defined cookie list and include them
   * in the log report.
   */
  private String getCookies(HTTPRequest theRequest) {
    StringBuffer cookieBuffer = new StringBuffer();
    HashMap cookieMap = new HashMap();

    String cookies = theRequest.getRequestHeader("Cookie");
    if (cookies != null) {
      // Starting at offset 8 skips a leading "Cookie: ", then the name=value pairs are split on
      // semicolons.
      StringTokenizer toks = new StringTokenizer(
            cookies.substring(8), ";");
      while (toks.hasMoreTokens()) {
        String cookie = toks.nextToken().trim();
        int pos = cookie.indexOf('=');
        // Pieces without '=' are ignored; a repeated name keeps its last value.
        if (pos < 0) continue;
        cookieMap.put(cookie.substring(0,pos),
            cookie.substring(pos+1));
      }
    }

    /*
     * Walk the list in the order of the logs config file
     */
    for (int i=0; i<cookieList.size(); i++) {
      // With cookie list [a, b] and header "Cookie: a=1; c=2" this yields "1" "" after trimming; a
      // missing cookie logs an empty quoted value.
      String value = (String)cookieMap.get(cookieList.get(i));
      cookieBuffer.append(" \"" + ((value != null) ? value : "")+"\"");
    }

    return cookieBuffer.toString().trim();
  }

  /*
   * CLF : Common Log Format
   * [timeStamp] value representing the current date and time in the format:
   * dd/MON/yyyy:HH:mm:ss -xxxx
   *  where "xxxx" is the current time zone offset
   */
  private String getDateStamp() {
    StringBuffer dateStampBuffer = new StringBuffer();

    Calendar localCal = new GregorianCalendar();
    // The offset is taken in minutes and turned into the HHMM field, e.g. 2 hours
    // gives 200, printed as "+0200".
    long offsetMinutes = (localCal.get(Calendar.ZONE_OFFSET) +
                        localCal.get(Calendar.DST_OFFSET))/(60*1000);
    // Minutes become HHMM: 330 gives 5*100+30 = 530, and -300 gives -500.
    long timeZoneOffset = (offsetMinutes/60)*100 + offsetMinutes%60;
    dateStampBuffer.append("[");
    // SimpleDateFormat is not thread-safe, so both shared formatters are used only under this
    // lock.
    synchronized (clfDateFormatter) {
      dateStampBuffer.append(clfDateFormatter.format(new Date()));
      dateStampBuffer.append(clfTzOffsetFormatter.format(timeZoneOffset));
    }
    dateStampBuffer.append("]");

    return dateStampBuffer.toString();
  }

  /*
   * Duration: Transaction time in microseconds
   */
  private String getDuration() {
    long trendTime[] = durationTimer.currentTimeMicros();

    // The parts are subtracted separately and recombined, so a borrow still works out: from [10,
    // 900000] to [11, 100000] gives 1000000 - 800000 = 200000 microseconds.
    long seconds = trendTime[0] - startTime[0];
    long useconds = trendTime[1] - startTime[1];
    return String.valueOf(seconds*1000*1000 + useconds);
  }

  /*
   * CLF : Common Log Format
   * Hostname or IP address of the remote client machine
   */
  private String getHostname() {
    String client_ip = null;

    if(gwUsingHttp) {
      // Over plain HTTP the socket's own peer address is the client.
      client_ip = _theSocket.getInetAddress().getHostAddress();
    } else {
      // Otherwise the map is searched with this socket's remote port, which matches only if it
      // equals the local port of a gateway socket passed to addClientAddress.
      client_ip = getClientAddress(_theSocket.getPort());      
    }

    String hostname = null;
    if (hostLookup){
      if (client_ip != null) {
        try {
          // A reverse lookup is done for every entry when hostLookup is on; an unknown host falls
          // back to the IP string.
          hostname = InetAddress.getByName(client_ip).getHostName();
        } catch (UnknownHostException ue) { 
		// Ignore
        }
      }
    } // hostLookup
    
    if (client_ip == null) return "-";
    return (hostname == null) ? client_ip : hostname;
  }

  private String getReferer(HTTPRequest theRequest) {
    String referer = "";
    String theLine = theRequest.getRequestHeader("Referer");
    if (theLine != null) {
      // Offset 9 skips "Referer: "; a missing header logs an empty quoted string.
      referer = theLine.substring(9).trim();
    }
    return "\""+referer+"\"";
  }

  /*
   * CLF : Common Log Format
   * In quotes, the request line from the client.
   * FORMAT :
   * GET /images/logo.gif HTTP/1.0
   *
   * The line contains the method, the URI and the HTTP version.
   */
  private String getRequestLine(HTTPRequest theRequest) {
    StringBuffer requestBuffer = new StringBuffer();
    requestBuffer.append("\"");
    requestBuffer.append(theRequest.getMethod());
    requestBuffer.append(" ");
    requestBuffer.append(theRequest.getURI());
    requestBuffer.append(" ");
    requestBuffer.append(theRequest.getHTTPVersion());
    requestBuffer.append("\"");

    return requestBuffer.toString();
  }

  private String getResponseLength(Response theResponse) {
    String responseLength = null;
    String theLine = theResponse.getResponseHeader("Content-Length");
    if (theLine != null) {
      // Offset 16 skips "Content-Length: "; without the header the length is logged as 0.
      responseLength = theLine.substring(16).trim();
    } else {
      responseLength = "0";
    }
    return responseLength;
  }

  private String getStatusCode(Response theResponse) {
    return theResponse.getStatusCode();
  }

  private String getThreadID() {
    return "\""+Thread.currentThread().getName()+"\"";
  }

  private String getUserAgent(HTTPRequest theRequest) {
    String agent = "";
    String theLine = theRequest.getRequestHeader("User-Agent");
    if (theLine != null) {
      agent = theLine.substring(12).trim();
    }
    return "\""+agent+"\"";
  }

  /*
   * The userID of the person who requested the document as determined
   * from the portal session.
   */
  private String getUserID(HTTPRequest theRequest) {
    String user = null;

    // A lookup happens only if it is enabled and the request carries a session ID; any exception
    // during it leaves the user as "-".
    if (userLookup) {
      // Do a lookup
      String sessionID = theRequest.getSessionID();
      if (sessionID != null) {
        try {
          Session  mySession = Session.getSession(new SessionID(sessionID));
          if ((mySession != null) ) {
              user = mySession.getUserProfile().getProfileName();
            }
        } catch (Exception e) {
	  // Ignore. Use default "-"
        }
      }
    }

    return (user == null) ? "-" : user;
  }

  /*
   * Writes an entry to the log-file through an output stream.
   */
  public void logEntry(HTTPRequest theRequest, Response theResponse ) {

    // logPrintWriter is null if the log file could not be opened.
    if (logPrintWriter == null || formatList.size() == 0) {
      return;
    }
      // Set up the log entry format

    StringBuffer logLine = new StringBuffer();

    // Each element adds its text and a trailing space; the clf element adds host, "-", user, date
    // stamp, request line, status and length.
    for (int i=0; i<formatList.size(); i++) {
      String element = (String)formatList.get(i);
      if (element.equals("clf")) {
        logLine.append(getHostname() + " ");
        logLine.append("- ");
        logLine.append(getUserID(theRequest) + " ");
        logLine.append(getDateStamp() + " ");
        logLine.append(getRequestLine(theRequest) + " ");
        logLine.append(getStatusCode(theResponse) + " ");
        logLine.append(getResponseLength(theResponse) + " ");
      } else if (element.equals("cookies")) {
        logLine.append(getCookies(theRequest) + " ");
      } else if (element.equals("duration")) {
        logLine.append(getDuration()+ " ");
      } else if (element.equals("referer")) {
        logLine.append(getReferer(theRequest)+" ");
      } else if (element.equals("agent")) {
        logLine.append(getUserAgent(theRequest)+" ");
      } else if (element.equals("threadid")) {
        logLine.append(getThreadID()+ " ");
      }
    }
    // Trimming removes the space left after the last element.
    writeLogEntry(logLine.toString().trim());
  }

  static public void removeClientAddress(Socket gatewaySocket) {
    synchronized (clientIPMap) {
      // Called with the same gateway socket that was given to addClientAddress, this drops that
      // socket's entry.
      clientIPMap.remove(new Integer(gatewaySocket.getLocalPort()));
    }
  }

  static private void writeLogEntry( String logEntry){
    // Locking on the writer keeps one entry's println and flush together; callers must have
    // checked that the writer is not null, as logEntry does.
    synchronized( logPrintWriter ){
      logPrintWriter.println( logEntry );
      // Buffered output reaches the file only when the buffer fills or the writer is flushed or
      // closed.
      if (!buffered) {
        logPrintWriter.flush();
      }
    }
  }

}
