/*
 * Serves the HTML pages of NetFile-lite and the start-up text for its applet. doGet and doPost
 * both go through doGetPost, which collects the request parameters and routes on the func value.
 * For func=initOptions, doInitOptions reads the session and user profile into newline-separated
 * key=value lines. Applet clients receive those lines directly; for HTML clients the lines are
 * handed to doFunctions. Otherwise doFunctions rebuilds the host list (names joined by '^') and
 * the host data (fields joined by '|', hosts ended by '^') from request parameters, then renders
 * one page. Every page writes that state back into hidden fields and the links built by
 * doPrintHead, so the next request can rebuild it.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogException;
import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLDecoder;
import com.meltatra.portalserver.util.IPSURLEncoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 *  Servlet handles requests from client applet and html instances of
 *  netfile-lite and preparing response and go back to client
 */
public class NetFileLiteUIServlet extends HttpServlet {
    private  static final String sccsID =
	("@(#)NetFileLiteUIServlet.java	1.103 00/09/25 " +
	 "Example Corp.");
    /**
     * Static and therefore shared by all requests: doInitOptions replaces it with a new LogManager
     * for its own session on every call, and doFunctions hands whatever value it currently holds
     * to FileOption when autodetecting a host type.
     */
    private static LogManager logMgr = null;
    /**
     * Log name passed to logMgr.create right after each new LogManager is built in doInitOptions;
     * a LogException there is only logged through debug.
     */
    private static final String logFile = "iwtNetFile";
    /**
     * Process-wide default charset; doFunctions and doInitOptions copy it into a local and
     * overwrite only that local from the request or the profile, so one user's charset does not
     * leak into another's page.
     */
    static String HTMLcharsetname = "";

    String appName = "";
    String appRel = "";
    String appRelDate = "";
    /**
     * Relative help path, written as the hidden helpurl field without escaping and passed to
     * NetFileHelp.getHelpLink in doPrintHead.
     */
    String helpURL = "netfile-lite/netfile-liteTOC.html";
    /**
     * Instance field, so a single value serves every request: doInitOptions replaces it with one
     * built for the user's locale, and doPrintHead builds one only while it is still null.
     */
    NetFileHelp nfh;


    /**
     * Shared Debug instance; init creates it and doFunctions repeats the null check, so every
     * error path that calls debug.error can rely on it being set.
     */
    private static Debug debug = null;
    /**
     * Default resource bundle name; doFunctions starts from it and a "bundle" request parameter
     * overrides it for that request only.
     */
    static String bundle = "iwtNetFileServlet";

    /**
     * Re-decode a string read as ISO-8859-1 with the HTML charset.
     * Returns the string unchanged if the charset is not supported.
     */
    String decodeCharset(String raw) {
	try {
	    // The container decoded each raw byte as one ISO-8859-1 char, so getBytes with that
	    // charset gives the original bytes back unchanged; decoding them again with
	    // HTMLcharsetname yields the real text, e.g. UTF-8 bytes C3 A9 arrive as two chars and
	    // come back as one 'é'.
	    byte[] bArray = raw.getBytes("ISO-8859-1");
	    return new String(bArray, 0, bArray.length, HTMLcharsetname);
	} catch (UnsupportedEncodingException ee) {
	    return raw;
	}
    }

    /**
     * Encode a value as HTML character references so that it is shown
     * as text, also inside unquoted attribute values.
     */
    private static String escapeHtml(String s) {
	// Null passes through as null, so callers can escape fields that were never set without a
	// check of their own.
	if (s == null) return null;
	// Sized to the input; each escaped char grows the output by several chars, which the buffer
	// handles by growing.
	StringBuffer buf = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // Backtick, '=' and whitespace are escaped along with the markup chars because callers
	    // print values into unquoted attributes such as value=...; a raw space there would end the
	    // attribute and start a new one.
	    if (c == '&' || c == '<' || c == '>' || c == '"' || c == '\''
		|| c == '`' || c == '=' || Character.isWhitespace(c)) {
		// Decimal character reference built from the char code, e.g. '<' (60) becomes "&#60;" and
		// a space (32) becomes "&#32;"; the browser turns it back into the original char.
		buf.append("&#").append((int)c).append(';');
	    } else {
		buf.append(c);
	    }
	}
	return buf.toString();
    }

    /**
     * Writes the page head and a left panel in which every entry is plain text in the
     * disabled-link color, then opens the right-hand cell. The session-error, exit and final error
     * pages use it because they must offer no links. Callers write their content and then close
     * the cell, row, table, body and html.
     */
    void doEmptyHead(Hashtable resb, PrintWriter out) {

	// NetFileLiteUIHeader writes the html head from the same resource table; the body tag below
	// takes its colors from resb, and a missing key would be printed as "null".
	new NetFileLiteUIHeader().doHeader(resb, out);
	out.print("<body text='"); out.print((String)resb.get("bodytext"));out.print("'");
	out.print(" bgcolor='");out.print((String)resb.get("bodybackground"));out.print("'");
	out.print(" link='");out.print((String)resb.get("leftbodylink"));out.print("'");
	out.print(" vlink='");out.print((String)resb.get("leftbodyvisitedlink"));out.print("'");
	out.print(" alink='");out.print((String)resb.get("leftbodyactivatedlink"));out.print("'");
	out.println(" topmargin='0' leftmargin='0'>");
	out.println("<BASEFONT SIZE=0>");
	out.println("<table BORDER=0 CELLSPACING=0 CELLPADDING=4 HEIGHT=100% WIDTH=100% >");
	out.println("<tr VALIGN=TOP>");

	// Left column fixed at 20% of the width; the right cell opened at the end holds the page
	// content.
	out.print("<td ALIGN=LEFT VALIGN=TOP WIDTH='20%' NOWRAP BGCOLOR='");out.print((String)resb.get("lefttablebackground"));
	out.println("'>");

	// Left hand side panel, all entries disabled
	out.print("<br><br><br><b><font color='");out.print((String)resb.get("leftdisabledlinkfont"));out.println("'><font size=+1>");out.println((String)resb.get("leftPanel1"));
	out.println("</font></font></b>");

	out.print("<br><br><br><b>&nbsp;&nbsp;&nbsp;<font color='");
	out.print((String)resb.get("leftdisabledlinkfont"));
	out.println("'><font size=+1>");
	out.println((String)resb.get("leftPanel2"));
	out.println("</font></font></b>");

	out.print("<p>&nbsp;&nbsp;&nbsp;<b><font color='");out.print((String)resb.get("leftdisabledlinkfont"));
	out.println("'><font size=+1>");out.println((String)resb.get("leftPanel3"));
	out.println("</font></font></b>");

	out.print("<p>&nbsp;&nbsp;&nbsp;<b><font color='");
	out.print((String)resb.get("leftdisabledlinkfont"));
	out.println("'><font size=+1>");
	out.println((String)resb.get("leftPanel4"));
	out.println("</font></font></b>");

	out.print("<p><font color='");out.print((String)resb.get("leftdisabledlinkfont"));
	out.println("'><font size=+1>");
	out.println((String)resb.get("leftPanel5"));
	out.println("</font></font></b>");

	out.print("<p><b><font color='");
	out.print((String)resb.get("leftdisabledlinkfont"));
	out.println("'><font size=+1>");
	out.println((String)resb.get("leftPanel6"));
	out.println("</font></font></b>");

	out.print("<p><b><font color='");
	out.print((String)resb.get("leftdisabledlinkfont"));
	out.println("'><font size=+1>");
	out.println((String)resb.get("leftPanel11"));
	out.println("</font></font></b>");

	out.print("<p><b><font color='");
	out.print((String)resb.get("leftdisabledlinkfont"));
	out.println("'><font size=+1>");
	out.println((String)resb.get("leftPanel8"));
	out.println("</font></font></b>");

	out.print("<p><b><font color='");
	out.print((String)resb.get("leftdisabledlinkfont"));
	out.println("'><font size=+1>");
	out.println((String)resb.get("leftPanel9"));
	out.println("</font></font></b>");

	out.println("</font>");
	out.println("</td>");

	// The right-hand cell is left open on purpose: every caller ends its page with
	// "</td></tr></table></BODY></HTML>".
	out.println("<td>");

    }
    /**
     * Send the content for each function to the browser
     */

    void doFunctions(HttpServletRequest hreq, Hashtable ht,HttpServletResponse hres, String initopts, String func) throws IOException
	{
        String allowDel = "";
        String allowChgUid  = "";
	String decodeddata = "";
	String execMessage = "";
	String machineEncoding = "";

	// Filled from the resource file further down; every label, color and message on the page is
	// looked up here by key.
	Hashtable resb = new Hashtable();
	String userSession = "";
	String winSize = "";
	String winLoc = "";
	String locale = "";
	String userName = "";
	String machine = "";
	String domain = "";
	String type = "";
	String userId = "";
	String dir = "";
	String fromAddr = "";
	String mailServer = "";
	String replyTo = "";
	// Set to 1 when the added machine is already listed; the add-host page then prints the name
	// with the error31 text above the form.
	int duplicate = 0;
	String password = "";
	String action = "";
	String hostList = "";
	String hostData = "";
	String exitHostData = "";
	String share = "";
	String appletOnly = "";
	String gui = "";
	String sessionState = "";
	String notice1 = "";
	String notice2 = "";
	String notice3 = "";
	String hostDelete = "";
	int showState = 0;
	int deleterefresh = 0;
	int addhostrefresh = 0;
	int gobackrefresh = 0;
	String hostRefresh = "false";
	// Scratch buffer, rebuilt for each vector entry, used to cut a machine name out of that entry.
	StringBuffer sb = new StringBuffer(100);
	// Mirrors the host list as "name^name^" built from exithost_list; the delete, add and GoBack
	// paths edit this buffer and then copy it into hostList.
	StringBuffer sb1 = new StringBuffer(100);
	// Mirrors the host data from exithost_data; deletions use indexes found in hostData, so they
	// assume this buffer holds the same text as hostData.
	StringBuffer sb2 = new StringBuffer(100);
	// In the parameter path, one host name per element; in the initOptions path, host names
	// alternate with "^". The list loops split each element on '^', so a lone "^" or empty element
	// adds no option.
	Vector v = new Vector();
	Enumeration e;
	String resfile = "";
	// this request's values; the static fields, shared by all requests, are only their defaults
	String bundle = NetFileLiteUIServlet.bundle;
	String HTMLcharsetname = NetFileLiteUIServlet.HTMLcharsetname;
	String tmpdir = "";
	int maxsearchdir = 0;
	String ntdomain = "";

	
	// Repeats the lazy creation done in init, so the debug.error calls below always have an
	// instance.
	if (NetFileLiteUIServlet.debug == null) {
	    NetFileLiteUIServlet.debug =
		new Debug("iwtNetFile");
	    NetFileLiteUIServlet.debug.setDebug();
	}

	// no initOptions output: take the values from the request parameters
	if (initopts.equals("")) {
	    //populate servlet local variable from parameters in servlet request
	    e = ht.keys();
	    // Each parameter maps to a String[]; the inner loop assigns every value in turn, so the
	    // last value wins when a name repeats.
	    while (e.hasMoreElements()) {
		String t = (String)e.nextElement();
		Object o = ht.get(t);
		if (o instanceof String[]) {
		    String[] ss = (String[])o;
			
		    for (int lpcnt1 = 0;lpcnt1 < ss.length;lpcnt1++) {
			String value = ss[lpcnt1];
			if (t.equalsIgnoreCase("username"))
			    userName = value;
			if (t.equalsIgnoreCase("userid"))
			    userId = value;
			if (t.equalsIgnoreCase("localename")  || t.equalsIgnoreCase("locale"))
			    locale = value;
			if (t.equalsIgnoreCase("bundle"))
			    bundle = value;
			if (t.equalsIgnoreCase("allowchguid"))
			    allowChgUid = value;
			if (t.equalsIgnoreCase("allowdel"))
			    allowDel = value;
			if (t.equalsIgnoreCase("pass"))
			    password = value;
			if (t.equalsIgnoreCase("hostdelete"))
			    hostDelete = value;
			if (t.equalsIgnoreCase("dir"))
			    dir = value;
			// VMS, hostdata and exithost_data arrive percent-encoded by IPSURLEncoder, so they are
			// decoded here with the charset known at this point of the enumeration, since
			// Hashtable key order is not defined.
			if (t.equalsIgnoreCase("VMS"))
			    share = IPSURLDecoder.decode(value,HTMLcharsetname);
			// GoBack stores the submitted value as the action, while machenter and editenter store
			// the parameter name itself, so the branches below compare against "machenter" and
			// "editenter" whatever the button label was.
			if (t.equalsIgnoreCase("GoBack"))
			    action = value;
			if (t.equalsIgnoreCase("machenter"))
			    action = t;
			if (t.equalsIgnoreCase("editenter"))
			    action = t;
			if (t.equalsIgnoreCase("machine"))
			    machine = value;
			if (t.equalsIgnoreCase("type"))
			    type = value;
			if (t.equalsIgnoreCase("machineencoding"))
			    machineEncoding = value;
			if (t.equalsIgnoreCase("domain"))
			    domain = value;
			// Integer.valueOf throws NumberFormatException on a non-numeric value; this loop is
			// outside any try, so the exception leaves doFunctions.
			if (t.equalsIgnoreCase("maxsearchdir"))
			    maxsearchdir = Integer.valueOf(value);
			if (t.equalsIgnoreCase("tmpdir"))
			    tmpdir = value;
			if (t.equalsIgnoreCase("usersession"))
			    userSession = value;
			if (t.equalsIgnoreCase("gui"))
			    gui = value;
			if (t.equalsIgnoreCase("HTMLcharsetname"))
			    HTMLcharsetname = value;
			if (t.equalsIgnoreCase("fromaddr"))
			    fromAddr = value;
			if (t.equalsIgnoreCase("replytoaddr") 
			    || t.equalsIgnoreCase("replyto") || t.equalsIgnoreCase("replyaddr"))
			    replyTo = value;
			if (t.equalsIgnoreCase("mailserver"))
			    mailServer = value;
			if (t.equalsIgnoreCase("appletonly"))
			    appletOnly = value;
			if (t.equalsIgnoreCase("hostdata"))
			    hostData = IPSURLDecoder.decode(value,HTMLcharsetname);
			// Appended to sb2 as well, so the delete and edit steps below have a buffer of the
			// host data to cut from.
			if (t.equalsIgnoreCase("exithost_data")) {
			    exitHostData = IPSURLDecoder.decode(value,HTMLcharsetname);
			    try {
				sb2.append(exitHostData);
			    } catch (Exception execp) {
				NetFileLiteUIServlet.debug.error("NetFileLiteUIServlet hostdata decoding exception in Not initOptions section ",execp);
			    }
			}
			// Each non-empty '^' token goes both into v and, with a trailing '^', into sb1; e.g.
			// "a^^b*dom" gives v = [a, b*dom] and sb1 = "a^b*dom^".
			if (t.equalsIgnoreCase("exithost_list")) {
			    String hostval = value;
			    hostList = value;
			    StringTokenizer stk = new StringTokenizer(hostval,"^");
			    int tokcount = stk.countTokens();
			    for (int mlpcnt1 = 0;mlpcnt1 < tokcount;mlpcnt1++) {
				String ice = stk.nextToken();
				v.addElement(ice);
				sb1.append(ice).append("^");
			    }
			}
		    }
		    
		}
	    }

	    /* the whole exithost_data parameter value is read and parsed
	       from the servlet query string directly, as an '&' inside
	       the host data splits the parameter value
	     */

	    
	    req:
	    {

		String ent = "";
                // Present only when the request carried a query string, as a GET link does; a form
                // POST body is not included here.
                String qs = hreq.getQueryString();

                try {	    

                    // Without an exithost_data value, hostData takes that empty value, so a
                    // separate hostdata parameter is discarded.
                    if ((exitHostData == null) || (exitHostData.length() == 0)) {
                        hostData = exitHostData;
                    }  else {
                        if  ((qs != null) && (qs.length() != 0)) {

			    // The parameter parser splits at every '&', so here the query is decoded and the
			    // text from "&exithost_data=" to the last '^' is cut out whole; e.g.
			    // "...&exithost_data=name=a|share=x&y^&gui=html" gives "name=a|share=x&y^". The
			    // cut ends at the last '^' of the whole query, so it relies on no later parameter
			    // holding a '^'.
			    String qs1 =  IPSURLDecoder.decode(qs,HTMLcharsetname);
                            int st = qs1.indexOf("&exithost_data=");
                            if (st >= 0) {
                                int et = qs1.lastIndexOf("^");
                                if (et >= 0) {
				    hostData = qs1.substring(st+("&exithost_data=").length(),et+1);
                                }
                            }
                        }
			if (hostData == "") hostData = exitHostData;

                    }
 
                } catch (Exception exce) {
                    // Any failure here, such as a substring range error, is only logged; hostData
                    // keeps the value it had before.
                    NetFileLiteUIServlet.debug.error("NetFileLiteUIServlet general exception in parsing data from servlet request ",exce);
                    
                }


	    }
	} else {
	    try{

		// Complete initOptions is returned when there is no error 
		BufferedReader rdr3 = new BufferedReader(new StringReader(initopts));
		String line;
		String hostdata = "";
		String allowChgDom = "";

		while((line = rdr3.readLine())!=null) {
		    line = line.trim();
		    if (line.length() == 0) break;

                    // Uses everything after the first '=' because host data itself contains '=';
                    // e.g. "iwtNetFile-hostdata=name=a|type=FTP^" yields "name=a|type=FTP^", where
                    // the tokenizer below would give only "name".
                    if (line.startsWith("iwtNetFile-hostdata"))
                        hostData = line.substring(line.indexOf("=",0)+1,line.length());

		    String sess = "Session";
		    if (line.startsWith(sess)) sess = line.substring(0,line.length());

		    // Non-empty only when the execute privilege is denied; a non-empty execMessage skips
		    // every page branch below and is printed on the final error page.
		    if (line.startsWith("netfileExec")) {
			execMessage = line.substring(line.indexOf("=",0)+1,line.length());
			continue;
		    }
		    
		    // The value is the text between the first and second '='; a line without '=' yields
		    // the whole line as token and an empty value, so the "VALID" line and the exception
		    // lines match no key.
		    StringTokenizer stk = new StringTokenizer(line, "=");
		    String token = stk.nextToken();

		    String value = "";
		    if (stk.hasMoreTokens())	
			value = stk.nextToken();

		    if (token.equals("usersession"))  userSession = value;
		    if (token.equals("userid"))  userId = value;
		    if (token.equals("mailserver")) mailServer = value;
		    if (token.equals("iwtNetFile-hostlist")) hostList = value;
		    if (token.equals("iwtNetFile-ntdomain")) ntdomain = value;

		    if (token.equals("iwtNetFile-winsize")) winSize = value;
		    if (token.equals("iwtNetFile-winloc")) winLoc = value;

		    if (token.equals("iwtNetFile-allowdelete")) allowDel = value;
		    if (token.equals("iwtNetFile-allowchguserid")) allowChgUid = value;
		    if (token.equals("iwtNetFile-allowchgdomain")) allowChgDom = value;

		    if (token.equals("iwtUser-locale")) locale = value;
		    if (token.equals("iwtUser-HTMLcharset")) HTMLcharsetname = value;
		    if (token.equals("iwtNetFile-debug")) hostdata = value;
		    if (token.equals("iwtNetFile-tempdir")) tmpdir = value;
		    // A non-numeric value throws here and is caught below, which also skips the host data
		    // clean-up that follows.
		    if (token.equals("iwtNetFile-maxsearchdir")) maxsearchdir = Integer.valueOf(value);

                    if (token.equals("iwtUser-replyToAddress")) replyTo = value;
                    if (token.equals("iwtUser-fromAddress")) fromAddr = value;
		}
		rdr3.close();
		
		// Manipulate hostData: drop the password fields
		StringTokenizer stk = new StringTokenizer(hostData,"^");
		// Only entries that contain "|password=" are kept, and the field is cut up to the next
		// "|share=" or the end; e.g.
		// "name=a|type=FTP|machineencoding=X|username=u|password=p|share=s" becomes
		// "name=a|type=FTP|machineencoding=X|username=u|share=s^".
		int tokcnt = stk.countTokens();
		String hData = "";
		hostData = "";

		for (int i=0;i < tokcnt; i ++) {

		    String ent = stk.nextToken();
		    StringBuffer sb4 = new StringBuffer();
		    sb4.append(ent);

		    int pwst = ent.indexOf("|password=");
		    if (pwst >= 0) {
			int pwet = ent.indexOf("|share=",pwst);
			if (pwet < 0) pwet = ent.length();
			String pvalue = ent.substring(pwst,pwet);
			sb4.delete(pwst,pwst+pvalue.length());

			// Entries that have no encoding field get "|machineencoding=ISO-8859-1" inserted
			// before "|username"; the index comes from ent, which still matches sb4 because the
			// password being cut lies after the username field. An entry without "|username" makes
			// insert throw, and that exception is caught below.
			int usernm = ent.indexOf("|username");
			String me = "|machineencoding=";
			int mc = ent.indexOf(me);
			if( mc < 0) {
			    sb4.insert(usernm,"|machineencoding=ISO-8859-1");
			}

			sb4.append("^");
			hostData = hostData + sb4.toString();
		    } 
		}
		
		hData = "";
		// Second pass: every "|winpassword=..." field is removed up to the next "|share=" or the
		// end; e.g. "...|share=a|winpassword=x|share=b|winpassword=y" becomes
		// "...|share=a|share=b".
		StringTokenizer stk1 = new StringTokenizer(hostData,"^");
		while (stk1.hasMoreTokens()) {
		    String ent = stk1.nextToken();
		    if ((ent.equals("")) || ( ent == null)) {
			continue;
		    }
		    
		    int wpst = ent.indexOf("|winpassword=");
		    if (wpst < 0) {
			hData = hData + ent + "^";
			continue;
		    } else {
			StringBuffer sb4 = new StringBuffer();
			sb4.append(ent);
			// Re-searches after each cut because the deletion shifts every index after it.
			while (wpst >= 0 ) {

			    int wpet = ent.indexOf("|share=", wpst);
			    if (wpet < 0) wpet = ent.length();
			    sb4.delete(wpst,wpet);
			    ent = sb4.toString();
			    wpst = ent.indexOf("|winpassword=");
			}

			hData = hData + ent+"^";
		    }

		}
		
		hostData = hData;
		// The host list from the profile fills v as name, "^", name, "^", and so on; the list
		// loops split each element on '^', so the "^" elements add nothing.
		stk1 = new StringTokenizer(hostList, "^");
		tokcnt = stk1.countTokens();
		for (int i =0; i < tokcnt;i++) {
		    v.addElement(stk1.nextToken());
		    v.addElement("^");
		}
		
	    }
	    catch (Exception exc) {
		// On any failure the variables keep what was parsed up to that point, and the page is
		// still rendered.
		NetFileLiteUIServlet.debug.error("NetFileLiteUIServlet failed execution in dofunctions ",exc);
	    }
	    
	}


	// Load Resource file
	NetFileResource nfr = new NetFileResource();
	// Returns the whole resource file for this bundle and locale as one string of "key=value"
	// lines.
	resfile = nfr.getAppletResources(bundle,locale);

	StringTokenizer stktok = new StringTokenizer(resfile, "\n");
	int count=stktok.countTokens();
		
	for(int i=0; i < count; i++) {
	    String entries=stktok.nextToken();
	    // Splits at the first '=' so values may contain '='; lines without '=' are skipped, and a
	    // later line with the same key replaces the earlier one.
	    int equaltok = entries.indexOf("=");
	    if(equaltok>=0) {
		String mprop = entries.substring(0,equaltok);
		    
		String ansprop = entries.substring(equaltok+1,  entries.length());

		    
		// Re-put on every line, but mprop is put again last, so "error" and "info6" default to
		// these texts while a resource line with either key still wins.
		resb.put("error", "ERROR:");
		resb.put(mprop, ansprop);
		resb.put("info6", "OK");
		resb.put(mprop, ansprop);
				
	    } 
		
	}

	try 
	    {
                // Set before getWriter because the writer's encoding is fixed from the content
                // type at that call.
                hres.setContentType("text/html; charset=" + HTMLcharsetname);
		PrintWriter out = hres.getWriter();
		// doSelect returns false when no option of the 'machine' list is selected, which stops the
		// submit buttons whose onClick returns it.
		out.println("<SCRIPT TYPE=\"text/javascript\">");
		out.println("  <!--");
		out.println("  function doSelect()");
		out.println("  {");
		out.println("  var selectVal = document.hosts.machine.selectedIndex;");
		out.println("  var returnval;");
		out.println("     if (selectVal < 0) {");
		out.println("         returnval = false;");
		out.println("     }");
		out.println("     else");
		out.println("     {");
		out.println("         returnval = true;");
		out.println("     }");
		out.println("  return returnval;");
		out.println(" }");

		out.println("  // -->");
		out.println("  </SCRIPT>");

		// FileOption.checkSessionState returns the session state as a string; anything other than
		// "VALID" ends the request here.
		sessionState = FileOption.checkSessionState(hreq);
		if ( !sessionState.equals("VALID")) {

		    // HTML clients get an error page with the error11 text; for appletonly "yes" only the
		    // bare state string is written, in UTF-8.
		    if (!appletOnly.equals("yes"))
		    {
			doEmptyHead(resb,out);
			// Do only html version
			out.println("<form name='hosts' method='post' action='/NetFileServlet' target=_top>");
			
			out.println("<table>"); 
			out.println("<tr>");
			out.print("<td><font size=+3> ");
			
			out.println((String)resb.get("error11"));
			
			out.println("</font></td>");
			out.println("</tr>");
			out.println("</table>");
			out.println("</form>");
			out.println("</td>");
			out.println("</tr>");
			out.println("</table>");
			out.println("</BODY></HTML>");
			out.close();
			return;
		    }
		    else
		    {

			hres.setContentType("text/html; charset=UTF-8");
			PrintWriter out1 = new PrintWriter(
							   new BufferedWriter(
									      new OutputStreamWriter(
								
								     hres.getOutputStream(), "UTF8")));
			out1.println(sessionState);
			out1.close();
			return;
		    }
		    
		} 

		if (!sessionState.equalsIgnoreCase( "INACTIVE" )
		    && (deleterefresh == 0) && (addhostrefresh ==0) && (gobackrefresh == 0))  
		{
		    // A non-empty execMessage skips all page branches and falls through to the final error
		    // page, which prints it.
		    if (execMessage.equals("")) {


			// The delete page is shown for func=delhost and also when a hostdelete submit comes
			// back, so this one branch both deletes the selected host and re-lists what remains.
			if (( func.equals("delhost")) || (!hostDelete.equals("")))  
			{
			    if (!hostDelete.equals(""))
			    {
				// Removes the first occurrence of the selected name inside each vector entry; an
				// entry left empty shows no option, because the list loop splits on '^' and finds
				// no token.
				for(int k=0; k < v.size(); k++) { 
				    String hname = (String) v.elementAt(k);
				    sb = new StringBuffer();
				    sb.append(hname);
				    int leng = machine.length();
				    int match = hname.indexOf(machine);
				    if (match >= 0) {
					sb.delete(match,match+leng);
					v.setElementAt(sb.toString(),k);
				    }
				}

				// Cuts from the name to the next '^' and keeps that '^'; e.g. "a^b^" without b
				// becomes "a^^", and the empty token is ignored when the list is split again.
				hostList = sb1.toString();
				int strt = hostList.indexOf(machine,0);
				int endbd = hostList.indexOf("^",strt);
				if (strt >= 0) {
				    sb1.delete(strt,endbd);
				    hostList = sb1.toString();
				}

				try {
				    // Each entry starts with "name=" (5 chars) before the machine, so dm-5 is the
				    // entry start, and the cut stops before the entry's closing '^'; e.g. in
				    // "name=a|type=FTP^name=b|type=NFS^" the name b sits at 21, so chars 16 to 31
				    // go and "name=a|type=FTP^^" remains.
				    int dm = hostData.indexOf(machine);
				    if (dm >=0 ) {
					sb2.delete(dm-5,hostData.indexOf("^",dm));
					hostData = sb2.toString();
				    }
				}
				catch (Exception dme) {
				    NetFileLiteUIServlet.debug.error("NetFileLiteUIServlet hostdata encoding exception in delhost ",dme);
				}
			    }

			    // Writes the head and a left panel whose links carry the current state, then opens
			    // the right cell for this page's form.
			    doPrintHead(resb,userSession,locale,bundle,userName,machine,type,machineEncoding,dir,share,hostList,hostData,mailServer,fromAddr,replyTo,userId,helpURL,tmpdir,gui,winLoc,winSize,out,allowDel,domain,maxsearchdir,hostRefresh,allowChgUid,HTMLcharsetname);

			    // Unlike the other pages, this form posts back to this servlet, so its hostdelete
			    // and Canceldel submits return to the branch above.
			    out.println("<form name='hosts' method='post' action='/NetFileLiteUIServlet' target=_top>");
			    out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
			    out.println("<tr>&nbsp;&nbsp;</tr>");
			    out.println("<tr>&nbsp;&nbsp;</tr>");

			    out.print("<tr BGCOLOR='");
			    out.print((String)resb.get("righttablebackground"));
			    out.println("'>");

			    out.print("<td align=center NOWRAP><font color='");
			    out.print((String)resb.get("righttablefont"));
			    out.println("'>");
			    out.println("<font size=+0>");
			    out.println((String)resb.get("host"));
			    out.println("</font></font></td>");

			    out.println("<tr valign=baseline>");
			    out.println("<td ALIGN=center>");
			    out.println("<select name = 'machine' size=5>");
			    for (int i = 0; i < v.size(); i++)
			    {
				String hname = (String) v.elementAt(i);
				StringTokenizer stkcount=new StringTokenizer(hname,"^");
				int countcount=stkcount.countTokens();
				for(int j=0; j<countcount; j++) 
				{
				    hname = (String)stkcount.nextToken();
				    // Host names stored as "host*domain" are listed without the part from '*' on;
				    // the value is escaped because it is printed into an unquoted attribute.
				    int k = hname.indexOf("*");
				    if ( k >= 0)
					hname = hname.substring(0,k);

				    out.print("<option value=");
				    out.print(escapeHtml(hname));
				    out.print(">");
				    out.println(escapeHtml(hname));
				}
			    }
			    out.println("</select>");
			    out.println("</td>");
			    out.println("</tr>");

			    // Buttons "Delete", "Cancel"
			    out.println("<tr>");
			    out.println("<td align=center>");
			    out.println("<input type=submit name=hostdelete onClick=\"return doSelect()\" value=");
			    out.println((String)resb.get("delete"));
			    out.println(">");
			    out.println("<input type=submit name=Canceldel value=");
			    out.println((String)resb.get("cancel"));
			    out.println(">");
			    out.println("<input type=hidden name=gui value='html'>");
			    // maxsearchdir is an int and helpURL is a fixed constant, so neither goes through
			    // escapeHtml.
			    out.print("<input type=hidden name=maxsearchdir value="); out.print(maxsearchdir); out.println(">");
			    out.print("<input type=hidden name=helpurl value="); out.print(helpURL); out.println(">");
			    out.print("<input type=hidden name=tmpdir value="); out.print(escapeHtml(tmpdir)); out.println(">");
			    out.print("<input type=hidden name=userid value="); out.print(escapeHtml(userId)); out.println(">");
			    out.print("<input type=hidden name=bundle value="); out.print(escapeHtml(bundle)); out.println(">");
			    out.print("<input type=hidden name=localename value="); out.print(escapeHtml(locale)); out.println(">");
			    out.print("<input type=hidden name=allowdel value="); out.print(escapeHtml(allowDel)); out.println(">");
			    out.print("<input type=hidden name=allowchguid value="); out.print(escapeHtml(allowChgUid)); out.println(">");
			    out.print("<input type=hidden name=HTMLcharsetname value="); out.print(escapeHtml(HTMLcharsetname)); out.println(">");
			    out.print("<input type=hidden name=j_encoding value="); out.print(escapeHtml(HTMLcharsetname)); out.println(">");
			    out.print("<input type=hidden name=mailserver value="); out.print(escapeHtml(mailServer)); out.println(">");
			    out.print("<input type=hidden name=fromaddr value="); out.print(escapeHtml(fromAddr)); out.println(">");
			    out.print("<input type=hidden name=replytoaddr value="); out.print(escapeHtml(replyTo)); out.println(">");
			    out.print("<input type=hidden name=usersession value="); out.print(escapeHtml(userSession)); out.println(">");
			    // The host list is sent as both hostlist and exithost_list; exithost_list is the
			    // one the parameter loop reads back.
			    out.print("<input type=hidden name=hostlist value="); out.print(escapeHtml(hostList)); out.println(">");

			    out.print("<td><input type=hidden name=exithost_list value=");
			    out.print(escapeHtml(hostList)); 
			    out.println("></td>");
			    out.print("<td><input type=hidden name=exithost_data value=");
			    // Host data goes out percent-encoded with the page charset, matching the
			    // IPSURLDecoder.decode the parameter loop applies to it.
			    out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%')); 
			    out.println("></td>");

			    out.print("<input type=hidden name=hostdata value=");
			    out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%')); 
			    out.println(">");

			    out.println("</td>");
			    out.println("</tr>");

			    // Second Table Row

			    out.print("<tr BGCOLOR='");
			    out.print((String)resb.get("righttablebackground"));
			    out.println("'>");

			    out.println("<td NOWRAP colspan=2><nobr>");
			    out.println("</td>");
			    out.println("</tr>");
			    out.println("</table>");
			    out.println("</form>");
			    out.println("</td>");
			    out.println("</tr>");
			    out.println("</table>");
			    out.println("</BODY></HTML>");
			    out.close();
			    return;
			} 
	
			// Matched with indexOf, so any func that contains "exitsystem" shows the prompt23
			// question; its Exit and Cancelsave submits post the full state to /NetFileServlet.
			if (func.indexOf("exitsystem") >= 0 ) 
			{
			    doEmptyHead(resb,out);
			    

			    out.println("<form name='exitfrm' method='post' action='/NetFileServlet' target=_top>");
			    out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
			    out.println("<tr>&nbsp;&nbsp;</tr>");
			    out.println("<tr>&nbsp;&nbsp;</tr>");

			    out.print("<tr BGCOLOR='");
			    out.print((String)resb.get("righttablebackground"));
			    out.println("'>");

			    out.print("<td align=center NOWRAP><font color='");
			    out.print((String)resb.get("righttablefont"));
			    out.println("'>");
			    out.println("<font size=+2>");
			    out.println((String)resb.get("prompt23"));
			    out.println("</font></font></td>");

			    out.println("<tr>");
			    out.println("<td align=center>");
			    out.println("<input type=submit name=Exit value=");
			    out.println((String)resb.get("save"));
			    out.println(">");
			    out.println("<input type=submit value=");
			    out.println((String)resb.get("no"));
			    out.println(" name=Cancelsave>");
			    out.println("<input type=hidden name=gui value='html'>");
			    out.print("<input type=hidden name=maxsearchdir value="); out.print(maxsearchdir); out.println(">");
			    out.print("<input type=hidden name=helpurl value="); out.print(helpURL); out.println(">");
			    out.print("<input type=hidden name=tmpdir value="); out.print(escapeHtml(tmpdir)); out.println(">");
			    out.print("<input type=hidden name=userid value="); out.print(escapeHtml(userId)); out.println(">");
			    out.print("<input type=hidden name=bundle value="); out.print(escapeHtml(bundle)); out.println(">");
			    out.print("<input type=hidden name=localename value="); out.print(escapeHtml(locale)); out.println(">");
			    out.print("<input type=hidden name=allowdel value="); out.print(escapeHtml(allowDel)); out.println(">");
			    out.print("<input type=hidden name=allowchguid value="); out.print(escapeHtml(allowChgUid)); out.println(">");
			    out.print("<input type=hidden name=HTMLcharsetname value="); out.print(escapeHtml(HTMLcharsetname)); out.println(">");
			    out.print("<input type=hidden name=j_encoding value="); out.print(escapeHtml(HTMLcharsetname)); out.println(">");
			    out.print("<input type=hidden name=mailserver value="); out.print(escapeHtml(mailServer)); out.println(">");
			    out.print("<input type=hidden name=fromaddr value="); out.print(escapeHtml(fromAddr)); out.println(">");
			    out.print("<input type=hidden name=replytoaddr value="); out.print(escapeHtml(replyTo)); out.println(">");
			    out.print("<input type=hidden name=usersession value="); out.print(escapeHtml(userSession)); out.println(">");
			    out.print("<input type=hidden name=exithost_list value="); out.print(escapeHtml(hostList)); out.println(">");
			    out.print("<input type=hidden name=username value="); out.print(escapeHtml(userName)); out.println(">");
			    // The password is passed through in the exit form with the rest of the state.
			    out.print("<input type=hidden name=pass value="); out.print(escapeHtml(password)); out.println(">");
			    out.print("<input type=hidden name=machine value="); out.print(escapeHtml(machine)); out.println(">");
			    out.print("<input type=hidden name=type value="); out.print(escapeHtml(type)); out.println(">");
			    out.print("<input type=hidden name=machineencoding value="); out.print(escapeHtml(machineEncoding)); out.println(">");
			    out.print("<input type=hidden name=domain value="); out.print(escapeHtml(domain)); out.println(">");
			    out.print("<input type=hidden name=dir value="); out.print(escapeHtml(dir)); out.println(">");
			    // The share is percent-encoded like the host data, because the parameter loop
			    // decodes VMS.
			    out.print("<input type=hidden name=VMS value="); out.print(IPSURLEncoder.encode(share,HTMLcharsetname,'%')); out.println(">");
			    out.print("<input type=hidden name=exithost_data value="); 
			    out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%'));
			    out.println(">");
			    out.println("</td>");
			    out.println("</tr>");


			    // Second Table Row
			
			    out.print("<tr BGCOLOR='");
			    out.print((String)resb.get("righttablebackground"));
			    out.println("'>");

			    out.println("<td NOWRAP colspan=2><nobr>");
			    out.println("</td>");
			    out.println("</tr>");
			    out.println("</table>");
			    out.println("</form>");
			    out.println("</td>");
			    out.println("</tr>");
			    out.println("</table>");
			    out.println("</BODY></HTML>");
			    out.close();
			    return;
		    
			}
			else if (func.indexOf("addhost") >= 0) 
			{

			    // Encode Host Data
			    try {

				// A new host is recorded only when the request carried a machenter parameter;
				// without it the add form is simply shown again.
				if (action.equals("machenter"))
				{
	    
				    StringBuffer sb3 ;
	
				    // Checks against the printed vector, e.g. "[a, b*dom]", so machine "b" counts
				    // as a duplicate of "b*dom"; an empty machine is never counted as a duplicate.
				    if ( ((v.toString()).indexOf(machine) >= 0) && (machine.length() != 0) ) {
					duplicate = 1;
				    } else {

					// A password starting with "**" stands for the one already saved; it is
					// replaced by the text stored for the machine, from 6 chars after "|PASS",
					// which skips its 5 chars plus one more.
					if (password.startsWith("**"))
					    {
						NetFileUserInfo nfui = new NetFileUserInfo(userSession);
						String infor = nfui.get(userSession).getInfo(machine);
						if (!infor.equals(""))
						    password = infor.substring(infor.indexOf("|PASS")+6);
					    }

					// Saves user name and password for this machine under the session key, where
					// the "**" lookup above and later requests find them.
					NetFileUserInfo nfui = new NetFileUserInfo(userSession);
					nfui.get(userSession);
					nfui.setInfo(machine,userName,password);
	 
					// With a domain, the stored name becomes "machine*domain", the form that the
					// lists split at '*'.
					if (domain.equals(""))
					    v.addElement(machine);
					else {
					    machine = machine + "*" + domain;
					    v.addElement(machine); 
	 
					}

					sb1.append(machine).append("^");
					hostList = sb1.toString();

					// When type holds a '?', its first char is dropped, which removes a leading
					// '?'.
					if ((type.indexOf("?", 0)) >= 0)
					    type = type.substring(("?").length());

					// WIN entries carry an empty "password=" field before share, NT entries have
					// none, and other types store dir as the share; e.g. an FTP host gives
					// "name=a|type=FTP|machineencoding=ISO-8859-1|username=u|share=/home^".
					if(type.equals("WIN")) {
				
					    sb3 = new StringBuffer("name=");
					    sb3.append(machine);
                                            sb3.append("|");
						    
					    sb3.append(new StringBuffer("type="));
					    sb3.append(type);
                                            sb3.append("|");

					    sb3.append(new StringBuffer("machineencoding="));
					    sb3.append(machineEncoding);
                                            sb3.append("|");

					    sb3.append(new StringBuffer("username="));
					    sb3.append(userName);
					    sb3.append("|");

					    sb3.append("password=");
					    sb3.append("|");
					    sb3.append(new StringBuffer("share="));
					    sb3.append(share);
					    sb3.append("^");

					  } else if(type.equals("NT"))
					      {

						  sb3 = new StringBuffer("name=");
						  sb3.append(machine);
						  sb3.append("|");
                                                      
						  sb3.append(new StringBuffer("type="));
						  sb3.append(type);
                                                  sb3.append("|");
	
						  sb3.append(new StringBuffer("machineencoding="));
						  sb3.append(machineEncoding);
						  sb3.append("|");

						  sb3.append(new StringBuffer("username="));
						  sb3.append(userName);
						  sb3.append("|");

						  sb3.append(new StringBuffer("share="));
						  sb3.append(share); 
						  sb3.append("^");

					      } else {

						  sb3 = new StringBuffer("name=");
						  sb3.append(machine);
						  sb3.append("|");
                                                      
						  sb3.append(new StringBuffer("type="));
						  sb3.append(type);
						  sb3.append("|");

						  sb3.append(new StringBuffer("machineencoding="));
						  sb3.append(machineEncoding);
						  sb3.append("|");

						  sb3.append(new StringBuffer("username="));
						  sb3.append(userName);
						  sb3.append("|");

						  sb3.append(new StringBuffer("share="));
						  sb3.append(dir); 
						  sb3.append("^");
					      }

					// Appended to sb2 and copied back, so the new entry reaches the hidden
					// exithost_data field below.
					sb2.append(sb3.toString());
					hostData = sb2.toString();

				      }
				}
				else 
				    if ((action.equals("GoBack"))
					&& (machine.length() != 0))
				    {
					for (int i = 0; i < v.size(); i++)
					{
					    String hname = (String) v.elementAt(i);
					    sb = new StringBuffer();
					    sb.append(hname);
					    int match = hname.indexOf(machine);
					    if (match >= 0) 
					    {
						sb.delete(match,match+machine.length());
						v.setElementAt(sb.toString(),i);
					    }
					}
					hostList = sb1.toString();
					int strt = hostList.indexOf(machine,0);
					if (strt >= 0) 
					{
					    int endbd = machine.length();
					    sb1.delete(strt,strt+endbd);
					    hostList = sb1.toString();
					}
					int dm = hostData.indexOf(machine);
					if (dm >=0 ) 
					{
					    // dm-5 steps back over "name=" to the entry start; the entry's closing '^'
					    // is kept.
					    sb2.delete(dm-5,hostData.indexOf("^",dm));
					    hostData = sb2.toString();
					}
				    }
			    }
			    catch (Exception eme) {
				// Any failure while editing the host data is logged and the page is still drawn,
				// using the state reached so far.
				NetFileLiteUIServlet.debug.error("NetFileLiteUIServlet hostdata encoding exception in addhost ",eme);
			    }


			    doPrintHead(resb,userSession,locale,bundle,userName,machine,type,machineEncoding,dir,share,hostList,hostData,mailServer,fromAddr,replyTo,userId,helpURL,tmpdir,gui,winLoc,winSize,out,allowDel,domain,maxsearchdir,hostRefresh,allowChgUid,HTMLcharsetname);


			    out.println("<form name='hosts' method='post' action='/NetFileServlet' target=_top>");
			    out.println("<table>"); 
			    // Add host field 
			    if (duplicate != 0) 
			    {
				out.println("<tr>");
				out.println("<td ALIGN=right>");
				out.print(escapeHtml(machine)+"  ");
				out.println((String)resb.get("error31"));
				out.println("</td>");
				out.println("</tr>");
			    }

			    out.println("<tr>");
			    out.println("<td ALIGN=right>");
			    out.println((String)resb.get("addhostLabel1"));
			    out.println("</td>");
			    out.println("</tr>");

			    out.println("<tr valign=baseline>");
			    out.println("<td ALIGN=right>");
			    out.println("<select name = 'machine' size=5>");
			    for (int i = 0; i < v.size(); i++)
			    {
				int k,m;
				String hname = (String) v.elementAt(i);
				StringTokenizer stkcount=new StringTokenizer(hname,"^");
				int countcount=stkcount.countTokens();
				for(int j=0; j<countcount; j++) 
				{
					
				    hname = (String)stkcount.nextToken();

				    k = hname.indexOf("*");
	
				    if ( k >= 0)
				    {
					// Entries with a '*' are split into host and domain; only the host part is
					// listed.
					machine = hname;
					hname = machine.substring(0,k);
					domain = machine.substring(k+1);
				    }
				    else
					domain = "";
	
				    out.print("<option value=");
				    out.print(escapeHtml(hname));
				    out.print(">");
				    out.println(escapeHtml(hname));
				}
			    }
			    out.println("</select>");
			    out.println("</td>");
			    out.println("</tr>");

			    out.println("<tr>");
			    out.println("<td align=center>");
			    out.println((String)resb.get("addhostLabel2"));
			    out.println("</td>");
			    out.println("</tr>");

			    out.println("<tr>");
			    out.println("<td align=center>-----------------------</td>");
			    out.println("</tr>");
			    out.println("<tr>");
			    out.println("<td align=right>");
			    out.println((String)resb.get("addhostLabel3"));
			    out.println("</td>");
			    out.println("<td><input type=text size=20 name=machine></td>");
			    out.println("</tr>");
			    out.println("<tr>");
			    out.println("<td align=right>");
			    out.println((String)resb.get("addhostLabel4"));
			    out.println("</td>");

			    // The profile's NT domain, if any, prefills the domain field.
			    out.println("<td><input type=text size=20 name='domain' value=");
			    out.println(escapeHtml(ntdomain));
			    out.println("></td>");
			    out.println("</tr>");
			    out.println("<tr>");
			    out.println("<td align=right>");
			    out.print((String)resb.get("machineencoding"));
			    out.println("</td>");

			    out.println("<td>");
			    out.println("<select name = 'machineencoding'>");
			    // machineEncodings is read in triples: resource key for the label, text appended
			    // to it, and the option value; the bound length-2 keeps machcnt+2 in range, e.g. a
			    // length of 9 gives machcnt 0, 3 and 6.
			    for (int machcnt=0;
				 machcnt < NetFileUtil.machineEncodings.length - 2;
				 machcnt = machcnt + 3) {
				out.print("<option value = '" +
					  NetFileUtil.machineEncodings[machcnt+2] + "'>");
				String menc = (String)resb.get(
						NetFileUtil.machineEncodings[machcnt]);
				out.println(menc +
					    NetFileUtil.machineEncodings[machcnt+1]);
			    }

			    out.println("</select>");
			    out.println("</td>");
			    out.println("</tr>");

			    out.println("<tr>");
			    out.println("<td align=right>");
			    out.println((String)resb.get("addhostLabel5"));
			    out.println("</td>");

			    out.println("<td>");
			    out.println("<select name = 'type'>");
			    // "autodetect" is preselected; the editenter path resolves it through
			    // FileOption.getMachineType.
			    out.println("<option value = 'autodetect' SELECTED>");
			    out.print((String)resb.get("auto")); 
			    out.println("<option value = 'FTP'>");
			    out.print((String)resb.get("ftp"));
			    out.println("<option value = 'NFS'>");
			    out.print((String)resb.get("nfs"));
			    out.println("<option value = 'WIN'>");
			    out.print((String)resb.get("win"));
			    out.println("<option value = 'NETWARE'>");
			    out.print((String)resb.get("netware"));
			    out.println("</select>");
			    out.println("</td>");
			    out.println("</tr>");
			    out.println("<tr>");
			    out.println("<td><input type=hidden name=gui value='html'></td>");
			    out.println("</tr>");
			    out.println("<tr>");
			    out.print("<td><input type=hidden name=maxsearchdir value="); out.print(maxsearchdir); out.println("></td>");
			    out.println("</tr>");
			    out.print("<input type=hidden name=helpurl value="); out.print(helpURL); out.println(">");
			    out.print("<input type=hidden name=tmpdir value="); out.print(escapeHtml(tmpdir)); out.println(">");
			    out.print("<input type=hidden name=userid value="); out.print(escapeHtml(userId)); out.println(">");
			    out.print("<input type=hidden name=bundle value="); out.print(escapeHtml(bundle)); out.println(">");
			    out.print("<input type=hidden name=localename value="); out.print(escapeHtml(locale)); out.println(">");
			    out.print("<input type=hidden name=allowdel value="); out.print(escapeHtml(allowDel)); out.println(">");
			    out.print("<input type=hidden name=allowchguid value="); out.print(escapeHtml(allowChgUid)); out.println(">");
			    out.print("<input type=hidden name=HTMLcharsetname value="); out.print(escapeHtml(HTMLcharsetname)); out.println(">");
			    out.print("<input type=hidden name=j_encoding value="); out.print(escapeHtml(HTMLcharsetname)); out.println(">");
			    out.print("<input type=hidden name=mailserver value="); out.print(escapeHtml(mailServer)); out.println(">");
			    out.print("<input type=hidden name=fromaddr value="); out.print(escapeHtml(fromAddr)); out.println(">");
			    out.print("<input type=hidden name=replytoaddr value="); out.print(escapeHtml(replyTo)); out.println(">");
			    out.print("<input type=hidden name=usersession value="); out.print(escapeHtml(userSession)); out.println(">");
			    out.print("<td><input type=hidden name=exithost_list value=");
			    out.print(escapeHtml(hostList)); 
			    out.println("></td>");
			    out.print("<td><input type=hidden name=exithost_data value=");
			    out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%')); 
			    out.println("></td>");
				    
			    out.println("<tr align=center>");
			    out.println("<td align=center>");
			    out.println("<input type=submit value=");
			    out.println((String)resb.get("add"));
			    out.println(" name=Add>");
			    out.println("<input type=reset value=");
			    out.println((String)resb.get("reset"));
			    out.println(">");
			    out.println("<input type=submit value=");
			    out.println((String)resb.get("cancel"));
			    out.println(" name=Canceladd>");
			    out.println("</td>");
			    out.println("</tr>");
			    out.println("</table>");
			    out.println("</form>");
			    out.println("</td>");
			    out.println("</tr>");
			    out.println("</table>");
			    out.println("</BODY></HTML>");
			    out.close();
			    return;
				    
			}
			else {

			    // The host view is drawn for func=systemview, or for any func when the host list
			    // holds entries.
			    if (( func.equals("systemview")) || (v.size() >0))
			    {

				// Restore the stored password when editing the
				// machine again

				try {
	    
				    // editenter re-records an edited host: the "**" password is restored, user
				    // info is saved, the old entry is removed, the type is resolved, and a rebuilt
				    // entry is appended.
				    if (action.equals("editenter"))
				    {
					if (!machine.equals("")) 
					{
					    StringBuffer sb3 = new StringBuffer("");
	 
					    if (password.startsWith("**"))
					    {
						NetFileUserInfo nfui = new NetFileUserInfo(userSession);
						String infor = nfui.get(userSession).getInfo(machine);
						if (!infor.equals(""))
						    password = infor.substring(infor.indexOf("|PASS")+6);
					    }
	    
					    NetFileUserInfo nfui = new NetFileUserInfo(userSession);
					    nfui.get(userSession);
					    nfui.setInfo(machine,userName,password);

					    // Remove Duplicate
					    int vt = hostData.indexOf(machine);
					    // Removes only the first entry whose text holds the machine, using the
					    // same "name=" offset of 5; its '^' stays behind.
					    if (vt >= 0 )
					    {
						sb2.delete(vt-5,hostData.indexOf("^",vt));
						hostData = sb2.toString();
					    }
	


					    // Send machinetype to hostdata string buffer
						 
					    String arg[] = new String[2]; 
					    // For autodetect, FileOption probes the machine with the domain and
					    // encoding; a leading '?' on the reported type is dropped and the rest is
					    // trimmed.
					    if ( (type.indexOf("autodetect")) >= 0 ) {
						FileOption fo = new FileOption(logMgr);
						arg = fo.getMachineType(machine,"autodetect",domain,resb, machineEncoding);
						if (arg[0].startsWith("?")) {
						    type = arg[0].substring(("?").length()).trim();
						}
						else 
						    type = arg[0].trim();
	  
					    }

 

		
					    // Drops the first char when a '?' is present, as in the add path, so a
					    // type given with a leading '?' reaches the format choice below.
					    if ((type.indexOf("?", 0)) >= 0)
						type = type.substring(("?").length());
					    // Same entry formats as the add path: WIN with an empty password field, NT
					    // without, other types with dir as the share.
					    if(type.equals("WIN")) {
						sb3 = new StringBuffer("name=");
						sb3.append(machine);
						sb3.append("|");
                                                      
						sb3.append(new StringBuffer("type="));
						sb3.append(type);
                                                sb3.append("|");

						sb3.append(new StringBuffer("machineencoding="));
						sb3.append(machineEncoding);
						sb3.append("|");

						sb3.append(new StringBuffer("username="));
						sb3.append(userName);
						sb3.append("|");
						sb3.append("password=");
						sb3.append("|");
						sb3.append(new StringBuffer("share="));
						sb3.append(share); 
						sb3.append("^");
					    } else if(type.equals("NT"))
					    {
						sb3 = new StringBuffer("name=");
						sb3.append(machine);
						sb3.append("|");
                                                      
						sb3.append(new StringBuffer("type="));
						sb3.append(type);
                                                sb3.append("|");

						sb3.append(new StringBuffer("machineencoding="));
						sb3.append(machineEncoding);
						sb3.append("|");

						sb3.append(new StringBuffer("username="));
						sb3.append(userName);
						sb3.append("|");

						sb3.append(new StringBuffer("share="));
						sb3.append(share); 
						sb3.append("^");
					    } else {
						sb3 = new StringBuffer("name=");
						sb3.append(machine);
                                                sb3.append("|");
						    
						sb3.append(new StringBuffer("type="));
						sb3.append(type);
                                                sb3.append("|");

						sb3.append(new StringBuffer("machineencoding="));
						sb3.append(machineEncoding);
						sb3.append("|");

						sb3.append(new StringBuffer("username="));
						sb3.append(userName);
						sb3.append("|");

						sb3.append(new StringBuffer("share="));
						sb3.append(dir); 
						sb3.append("^");
					    }
					    // The rebuilt entry goes to the end of the host data, so an edited host
					    // moves to the last position.
					    sb2.append(sb3.toString());
					    hostData = sb2.toString();
					}
	    
				    }

				}
				catch (Exception eme) {
				    NetFileLiteUIServlet.debug.error("NetFileLiteUIServlet hostdata encoding exception in systemview ",eme);
				}

				doPrintHead(resb,userSession,locale,bundle,userName,machine,type,machineEncoding,dir,share,hostList,hostData,mailServer,fromAddr,replyTo,userId,helpURL,tmpdir,gui,winLoc,winSize,out,allowDel,domain,maxsearchdir,hostRefresh,allowChgUid,HTMLcharsetname);
	
				out.println("<form name='hosts' method='post' action='/NetFileServlet' target=_top>");
				out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
				out.println("<tr>&nbsp;&nbsp;</tr>");
				out.println("<tr>&nbsp;&nbsp;</tr>");
	    
				out.print("<tr BGCOLOR='");
				out.print((String)resb.get("righttablebackground"));
				out.println("'>");
	    
				out.print("<td align=center NOWRAP><font color='");
				out.print((String)resb.get("righttablefont"));
				out.println("'>");
				out.println("<font size=+2>");
				out.println((String)resb.get("host"));
				out.println("</font></font></td>");
		    


				out.println("<tr valign=baseline>");
				out.println("<td ALIGN=center>");
				out.println("<select name = 'machine' size=5>");
				for (int i = 0; i < v.size(); i++)
				{
				    int k,m;
				    String hname = (String) v.elementAt(i);

				    StringTokenizer stkcount=new StringTokenizer(hname,"^");
				    int countcount=stkcount.countTokens();
				    for(int j=0; j<countcount; j++) 
				    {
					hname = (String)stkcount.nextToken();
					k = hname.indexOf("*");


					if ( k >= 0)
					{
					    machine = hname;
					    hname = machine.substring(0,k);
					    domain = machine.substring(k+1);
					}
					else
					    domain = "";


					out.print("<option value=");
					out.print(escapeHtml(hname));
					out.print(">");
					out.println(escapeHtml(hname));
					    
				    }
				}
				out.println("</select>");

				out.println("</td>");
				out.println("</tr>");
	    

				// Hosttable row 2 = Buttons "Enter", "Edit host info"
				out.println("<tr>");
				out.println("<td align=center>");
				// Enter and Edit host info post the selected machine to /NetFileServlet; doSelect
				// blocks both while nothing is selected.
				out.println("<input type=submit name=hostenter onClick=\"return doSelect()\" value=");
				out.println((String)resb.get("enter"));
				out.println(">");
				out.println("<input type=submit name=EditHostInfo onClick=\"return doSelect()\" value=\"");
				out.println((String)resb.get("edithostinfo"));
				out.println("\">");
	    
				out.println("</td>");
				out.println("<input type=hidden name=gui value='html'>");
				out.print("<input type=hidden name=maxsearchdir value="); out.print(maxsearchdir); out.println(">");
				out.print("<input type=hidden name=helpurl value="); out.print(helpURL); out.println(">");
				out.print("<input type=hidden name=tmpdir value="); out.print(escapeHtml(tmpdir)); out.println(">");
				out.print("<input type=hidden name=userid value="); out.print(escapeHtml(userId)); out.println(">");
				out.print("<input type=hidden name=allowchguid value="); out.print(escapeHtml(allowChgUid)); out.println(">");
				out.print("<input type=hidden name=HTMLcharsetname value="); out.print(escapeHtml(HTMLcharsetname)); out.println(">");
				out.print("<input type=hidden name=j_encoding value="); out.print(escapeHtml(HTMLcharsetname)); out.println(">");
				out.print("<input type=hidden name=bundle value="); out.print(escapeHtml(bundle)); out.println(">");
				out.print("<input type=hidden name=localename value="); out.print(escapeHtml(locale)); out.println(">");
				out.print("<input type=hidden name=allowdel value="); out.print(escapeHtml(allowDel)); out.println(">");
				out.print("<input type=hidden name=mailserver value="); out.print(escapeHtml(mailServer)); out.println(">");
				out.print("<input type=hidden name=fromaddr value="); out.print(escapeHtml(fromAddr)); out.println(">");
				out.print("<input type=hidden name=replytoaddr value="); out.print(escapeHtml(replyTo)); out.println(">");
				out.print("<input type=hidden name=usersession value="); out.print(escapeHtml(userSession)); out.println(">");

				out.print("<td><input type=hidden name=exithost_list value=");
				out.print(escapeHtml(hostList)); 
				out.println("></td>");
				// The host data is sent both as exithost_data and as hostdata, percent-encoded the
				// same way.
				out.print("<td><input type=hidden name=exithost_data value=");
				out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%')); 
				out.println("></td>");
		    

				out.print("<input type=hidden name=hostlist value=");
				out.print(escapeHtml(hostList));
				out.println(">");
				out.print("<input type=hidden name=hostdata value=");
				out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%')); 
				out.println(">");
	    
				out.println("</td>");
				out.println("</tr>");

				// Second Table Row
	    
				out.print("<tr BGCOLOR='");
				out.print((String)resb.get("righttablebackground"));
				out.println("'>");
	    
				out.println("<td NOWRAP colspan=2><nobr>");
				out.println("</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</form>");
				out.println("</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</BODY></HTML>");
				out.close();
				return;
			    } else {
	    
				// no hosts to show: only the header and the left panel
				doPrintHead(resb,userSession,locale,bundle,userName,machine,type,machineEncoding,dir,share,hostList,hostData,mailServer,fromAddr,replyTo,userId,helpURL,tmpdir,gui,winLoc,winSize,out,allowDel,domain,maxsearchdir,hostRefresh,allowChgUid,HTMLcharsetname);
				out.println("</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</BODY></HTML>");
				out.close();
				return;
			    }
			}
		    }
		}

		// Reached when the session state is "INACTIVE", when execMessage is set, or when none of
		// the page branches returned.
		doEmptyHead(resb,out);
		out.println("<form name='hosts' method='post' action='/NetFileServlet' target=_top>");
		out.println("<table>");
		out.println("<tr>");
		out.print("<td><font size=+3> ");
		if (showState != 0)	
		    out.print(sessionState);
		
		out.println(notice1);
		out.println(notice2);
		out.println(notice3);
		
		// The execute-privilege message takes precedence; otherwise the generic error39 text is
		// shown.
		if (!(execMessage.equals("")))
		    out.println(execMessage);
		else
		    out.println((String)resb.get("error39"));
		
		out.println("</font></td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</form>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</BODY></HTML>");
		out.close();
		return;

	    }
	    catch (Exception eio) {
		// Any failure while writing the page is logged only; the client keeps whatever part was
		// already sent.
		NetFileLiteUIServlet.debug.error("NetFileLiteUIServlet general failed execution exception: ",eio);
		return;
	    } 

    }
    /**
     * Get: handled by doGetPost
     * 
     * @param req Request
     * @param res Response
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

        doGetPost(req,res);
    }

    /**
     * Shared body of doGet and doPost: gathers the parameters, takes func and appletonly from
     * them, and routes either to doInitOptions, alone or followed by doFunctions, or straight to
     * doFunctions.
     */
    private void doGetPost(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {

	String decodeddata = "";
	String str = "";
	String func = "";
        String appletOnly = "";

 
	Hashtable ht = new Hashtable();
	
        String requesturl = req.getQueryString();
 
        // getParameterNames covers query and form parameters alike; the query is parsed by hand
        // only when this finds none.
        ht = parsePostData(req);
         
	if (!ht.isEmpty()) 
           ht=ht;
       else  {
         if ((requesturl != null) && (requesturl.length() != 0)) {
             ht = HttpUtils.parseQueryString(requesturl);
	 }
       }


	Enumeration e = ht.keys();
	// Only func and appletonly are needed here; for a repeated name the last value wins.
	while (e.hasMoreElements()) 
	{
	    str = (String)e.nextElement();
	    Object o = ht.get(str);
	    if (o instanceof String[]) 
	    {
		String[] ss = (String[])o;
		    
		for (int i = 0;i < ss.length;i++) 
		{
		    String value = ss[i];
		    if (str.equalsIgnoreCase("func"))
			func = value;
		    if (str.equalsIgnoreCase("appletonly"))
		    	appletOnly = value;
		}
		    
	    }

	}
	if (func.equals("initOptions"))	 
	{
	    // The applet gets the init lines written by doInitOptions itself, so nothing more is sent
	    // here.
	    if (appletOnly.equals("yes")) {

		doInitOptions(req, res, appletOnly);
		return;
	    } else {
		String s = doInitOptions(req,res, appletOnly);
		String hostlist = "";
		
		BufferedReader rdr1 = new BufferedReader(new StringReader(s));
		String line;
		
		// Scans the init lines for the host list only; the same text is passed on to doFunctions
		// for everything else.
		while((line = rdr1.readLine())!=null) {
		    line = line.trim();
		    if (line.length() == 0) break;
		    if (line.startsWith("iwtNetFile-hostlist"))
			hostlist = line.substring(line.indexOf("=",0)+1,line.length());
		}		    
		rdr1.close();
		StringTokenizer stks = new StringTokenizer(hostlist,"^");
		// A user with no hosts, whether the list is empty or holds only separators such as "^^",
		// is sent to the add-host page first.
		if (stks.countTokens() == 0) {
		    func = "addhost";
		}
		if (hostlist.equals("")) {
		    func = "addhost";
		}
		doFunctions(req,ht,res,s,func); 
	    }
	    return;
	}
	else 
	{
	    // Without initOptions, no init text exists, and doFunctions rebuilds all state from the
	    // request parameters.
	    doFunctions(req,ht,res,"",func);
	    return;
	}


    }

    /**
     * Do InitOptions and take arguments from
     * servlet request to initialize parameters for html or applet netfile-lite usage
     * @param hreq HttpServletRequest servlet request
     * @param hres HttpServletResponse servlet response
     * @param appletOnly "yes" to write the result to the response for the applet
     * when initOptions succeed return the parameter lines as parameter value lines
     * other ise error string read for display of error messages
     */

    String   doInitOptions(HttpServletRequest hreq, HttpServletResponse hres, String appletOnly) {

	String mailserver = "";
	String smtp_server = "";
	String imap_server = "";
	int smtp_default = 0;
	int imap_default = 0;

	int refresh = 0;
	String domname = "";
	String fromAddr = "";

        String replyTo = "";
        String locale = "";
        String fromAddress = "";
        String iwtUserId = "";
        String bundle = ""; 
        String hostlistname = "";
        String hostdataname = "";

        String allowDel = "";
        String allowChgUid = "";
        String allowChgDom = "";
        String winsize = "";
        String winloc = "";
        String debug = "";
        Vector commHosts = new Vector();
        StringBuffer hostlistopt = new StringBuffer(100);
        StringBuffer hostdataopt = new StringBuffer(80);
        StringBuffer result = new StringBuffer(100);
        StringBuffer res5 = new StringBuffer(100);
        Session s = null;
        // this request's values; the static charset, shared by all requests, is only a default
        String HTMLcharsetname = NetFileLiteUIServlet.HTMLcharsetname;
        String ntdomain = "";
        String compName = "";
        String tmpdir = "";
        int maxsearchdir = 0;
	String allowExe = "true";

	// Its string form is written as usersession and also keys the NetFileUserInfo store of user
	// names and passwords.
	SessionID sessid = new SessionID(hreq);
        String sid = sessid.toString();

        // Every result line has the form "key=value\n"; doFunctions and the applet parse this
        // text, so new lines must keep that form.
        result.append(new StringBuffer("usersession=").append(sid)).append("\n");
	
        try  {
	    s = Session.getSession(sessid);

	    String sesid = s.getClientID();
            {
                result.append(new StringBuffer("userid=").append(s.getClientID())).append("\n");
            }

            // State 1 adds a "VALID" line, and state 2 adds "INACTIVE" and sets refresh; other
            // states add no line.
            int sz = s.getState(true);
            String x="";

	    if (sz == 1) {
		String sess = "VALID";
                x = sess + "\n";
		result.append(x); 
            } else if (sz == 2) {
		String sess = "INACTIVE";
		x=sess + "\n";
	        result.append(sess).append("\n");
		refresh = 1;
            }

	    Profile up = s.getUserProfile();
            

	    // Attributes are matched by substring of their names; for multi-valued attributes the
	    // loops keep the last value, and each is written as "<attribute name>=<value>".
	    Enumeration rs =  up.getAttributes("iwtNetFile-*").keys();
            while(rs.hasMoreElements()) {
                String at = (String)rs.nextElement();

                if ((at.indexOf("ntdomain",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        ntdomain = (String)en.nextElement();
                    }

                    result.append(at).append("=").append(ntdomain).append("\n");
                
                }

                if ((at.indexOf("companyName",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        compName = (String)en.nextElement();
                    }

                    result.append(at).append("=").append(compName).append("\n");
                
                }

                
                if ((at.indexOf("winloc",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        winloc = (String)en.nextElement();
                    }

                    result.append(at).append("=").append(winloc).append("\n");
                
                }

                if ((at.indexOf("winsize",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        winsize = (String)en.nextElement();
                    }

                    result.append(at).append("=").append(winsize).append("\n");
                
                }


                // All values are joined with '^'; a null value becomes empty and so adds a bare
                // '^'.
                if ((at.indexOf("hostlist",0)) >= 0) {

                    hostlistname = at;

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
	                String enstr = (String)en.nextElement();
			if (enstr == null) enstr = "";
                        hostlistopt.append(enstr).append("^");
                    }
                
                }
                // The exact-name test keeps "iwtNetFile-commonhostdata", which also contains
                // "hostdata", out of the user's own host data.
                if (((at.indexOf("hostdata",0)) >= 0) && (at.equals("iwtNetFile-hostdata"))) {

                    hostdataname = at;

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        hostdataopt.append((String)en.nextElement());

                    }
                
                }


		// Each common host entry is kept whole and merged into the user's host list and host data
		// below.
		if ((at.indexOf("commonhostdata", 0)) >= 0 ) {
		    Enumeration en = up.getAttribute(at);
		    while (en.hasMoreElements()) {
			String enstr = (String)en.nextElement();
			if (enstr == null) enstr = "";
			commHosts.addElement(enstr);
		    }
		}

                if ((at.indexOf("tempdir",0)) >= 0) {
                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        tmpdir = (String)en.nextElement();
                    }

                    result.append(at).append("=").append(tmpdir).append("\n");
                
                }
                if ((at.indexOf("maxsearchdir",0)) >= 0) {
                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        // A non-numeric value throws, and the generic catch at the end adds an
                        // "Exception" line and sets refresh.
                        maxsearchdir = Integer.valueOf((String)en.nextElement());
                    }

                    result.append(at).append("=").append(maxsearchdir).append("\n");
                }
                if ((at.indexOf("debug",0)) >= 0) {
                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
			debug = (String)en.nextElement();
                    }

		    result.append(at).append("=").append(debug).append("\n");
                }

            }//add attributes
	    StringBuffer sb1 = new StringBuffer ();
            
	    String hLis = hostlistopt.toString();
	    String hData = hostdataopt.toString();
	    // merge the common hosts into the user's host list and host data
	    for (int i = 0; i < commHosts.size(); i ++) {
		String name = "";
		String domain = "";
		String type = "";
		String share = "";

		String ce = (String)commHosts.elementAt(i);
		// Name, domain and type are taken from the '|' fields of the common entry; a later field
		// of the same kind replaces an earlier one.
		StringTokenizer stkx = new StringTokenizer(ce,"|");
		while(stkx.hasMoreTokens()) {
		    String tax = stkx.nextToken();
		    if ((tax == null) || ( tax.equals(""))){
			continue;
		    }
		    else {
			int fl = 0;
			if ((fl = tax.indexOf("name=")) >= 0) {
			    name = tax.substring(fl+("name=").length());
			    continue;
			} else if ((fl = tax.indexOf("domain=")) >= 0) {
			    domain = tax.substring(fl+("domain=").length());
			    continue;
			} else if((fl = tax.indexOf("type=")) >= 0) {
			    type = tax.substring(fl+("type=").length());
			}
		    }
		    
		}

                if ((name != null) && (!name.equals(""))) {
                    // A type outside the five known values becomes empty; NT names get "*domain",
                    // or a bare "*" when the domain is the literal "NULL", e.g. "srv" and "dom"
                    // give "srv*dom".
                    if ( !type.equals("FTP") && !type.equals("NFS") && !type.equals("NETWARE")
                         && !type.equals("WIN") && !type.equals("NT")) type = "";
		    if ((domain != null)  && (type.equals("NT")))  
			if (!domain.equals("NULL")) 
			    name = name + "*" + domain; 
			else name = name + "*";
		    // A common host the user already has keeps the user's own fields up to the share part,
		    // then takes the common shares merged with the user's winpasswords; other common hosts
		    // get a fresh entry.
		    if ( hLis.indexOf(name) >= 0) {
			sb1.append(name).append("^");
			StringBuffer sbn =  new StringBuffer("");
			String hshare = "";
			// nmindx points at the name inside hData, after "name=", which is why "name=" is
			// prepended again; a "|share=" found beyond the entry's '^' belongs to the next host
			// and is ignored.
			int  nmindx = hData.indexOf(name);
			int shrindx = hData.indexOf("|share=",nmindx);
			int caret = hData.indexOf("^",nmindx);
			if (shrindx > caret) shrindx = -1;
			if (shrindx >= 0) {
			    sbn.append("name=")
				.append(hData.substring(nmindx,shrindx));
			    hshare = hData.substring(shrindx,caret);
			}
			else sbn.append("name=")
				 .append(hData.substring(nmindx,caret));

			StringBuffer shslo = new StringBuffer("");
			int cshrdx = ce.indexOf("|share=");
			if (cshrdx >= 0) {
			    shslo.append(ce.substring(cshrdx));
			}

			// Makes the NULL winpassword insertion below run only once per host.
			int dwpsh = 0;
			shrindx = -1;
			StringTokenizer stks = new StringTokenizer(hshare,"|");
			String sh = "";
			String wpass = "";
			while(stks.hasMoreTokens()) {
			    int scm = 0;
			    String tai = stks.nextToken();
			    if ((tai == null) || ( tai.equals(""))){
				continue;
			    }
			    else {
				int fl = 0;
				if ((fl = tai.indexOf("winpassword=")) >= 0) {
				    scm = 1;
                                    wpass = tai.substring(("winpassword=").length());
				    if (dwpsh == 0) {

					// add a NULL winpassword after every field of the common host shares
					int inx = shslo.indexOf("|");
					// Walks the '|' positions and adds "|winpassword=NULL" (17 chars) after each
					// field, then skips the inserted text; e.g. "|share=a|share=b" becomes
					// "|share=a|winpassword=NULL|share=b|winpassword=NULL".
					while(inx >= 0) {
                                            
                                            String shsl = "";
                                            String sems = "";

                                            int k = inx;

                                            inx = shslo.indexOf("|",k+1);
                                            int endsb = shslo.length();
                                            if (inx > 0) {
                                                sems = shslo.substring(0,inx);
                                                shsl = shslo.substring(inx,endsb);
                                                inx += 17;
                                            }
                                            else {
                                                sems = shslo.substring(0,endsb);
                                            }
                                                
					    shslo = new StringBuffer(sems);
					    shslo.append(new StringBuffer("|winpassword=").append("NULL"));
					    shslo.append(shsl);

					}
					dwpsh = 1;
				    }
				} else {
				    sh = tai.substring(("share=").length());
				}
				// A winpassword applies to the share read just before it: if the common shares
				// hold that share, its NULL winpassword is replaced, and the cut at +17 skips the
				// inserted "|winpassword=NULL". A NULL winpassword is not copied. A share the
				// common host lacks is appended.
				if ((shrindx = shslo.indexOf( new StringBuffer("share=").append(sh).toString())) >= 0) {
				    if(scm != 0) {
					StringBuffer sbx = new StringBuffer("");
					StringBuffer scbx = new StringBuffer(""); 
					if(!(wpass.equals("NULL"))) {
					    int lena = ("share=").length()+sh.length();
					    sbx.append(shslo.substring(0,shrindx+lena));
					    scbx.append(shslo.substring(shrindx+lena+17));
					    shslo = new StringBuffer(sbx);
					    shslo.append(new StringBuffer("|winpassword=").append(wpass));
					    shslo.append(scbx);
					}

				    }
				} else {
				    shslo.append(new StringBuffer("|share=").append(sh));
				    if (scm != 0) {
					shslo.append(new StringBuffer("|winpassword=").append(wpass));
				    }
				}
			    }
			}
			res5.append(sbn.toString()).append(shslo.toString()).append("^");
		    } else {
			sb1.append(name).append("^");
			StringBuffer shslo = new StringBuffer("");
			// A new common host takes every share field; for WIN each share is followed by
			// "|winpassword=NULL".
			int cshrdx = ce.indexOf("|share");
			if (cshrdx >= 0) {
			    shslo.append(ce.substring(cshrdx));
			}

			StringBuffer sbs = new StringBuffer("");

			StringTokenizer stks = new StringTokenizer(shslo.toString(),"|");
			while(stks.hasMoreTokens()) {
			    String tai = stks.nextToken();
			    int fl = 0;
			    if((fl = tai.indexOf("share")) >= 0) {
				String sh = tai.substring(fl+("share=").length());
				sbs.append("|share=").append(sh); 
				if (type.equals("WIN")) sbs.append("|winpassword=NULL");
			    }
			}
			// e.g. "name=srv|type=WIN|username=NULL|password=NULL|share=a|winpassword=NULL^".
			res5.append("name=").append(name); 
			res5.append("|type=").append(type);
			res5.append("|username=NULL").append("|password=NULL"); 
                        if (sbs.length() != 0) res5.append(sbs);
			res5.append("^");

		    }

		}
	    }
	    StringTokenizer stktok = new StringTokenizer(hLis,"^");
	    while(stktok.hasMoreTokens()) {
		String tai = stktok.nextToken();
		if ((tai != null) && ( !tai.equals(""))) {
		    // User hosts whose name occurs nowhere in the merged data are appended from hData,
		    // from the name through its '^', with "name=" prepended, since the index points past
		    // it.
		    if ((res5.toString()).indexOf(tai) < 0) {
			sb1.append(tai).append("^");
			int dtst = hData.indexOf(tai);
			int dted = hData.indexOf("^",dtst);
			res5.append("name=").append(hData.substring(dtst,dted+1)); 
		    }
		}
	    }
	    // The merged list and data are written under the profile attribute names found above.
	    hLis = sb1.toString();
	    result.append(hostlistname).append("=").append(hLis).append("\n");
	    hData = res5.toString();
	    result.append(hostdataname).append("=").append(hData).append("\n");
	    Enumeration rs1 =  up.getAttributes("iwtUser-*").keys();
            while(rs1.hasMoreElements()) {
                String at = (String)rs1.nextElement();

                // Same last-value rule as above for the user attributes; only locale, charset and
                // reply address are written as lines here.
                if ((at.indexOf("iwtUser-locale",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        locale = (String)en.nextElement();
                    }

                    result.append(at).append("=").append(locale).append("\n");
                
                }

                if ((at.indexOf("iwtUser-HTMLcharset",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        HTMLcharsetname = (String)en.nextElement();
                    }

                    result.append(at).append("=").append(HTMLcharsetname).append("\n");
                
                }

                if ((at.indexOf("IMAPUserId",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        iwtUserId = (String)en.nextElement();
                    }

                
                }

                if ((at.indexOf("replyToAddress",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        replyTo = (String)en.nextElement();
                    }

                    result.append(at).append("=").append(replyTo).append("\n");
                
                }

                if ((at.indexOf("fromAddress",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        fromAddress = (String)en.nextElement();
                    }

                
                }

                if ((at.indexOf("defaultMailDomain",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                        mailserver = (String)en.nextElement();
                    }
                }
                if ((at.indexOf("SMTPServerName",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                      	smtp_server = (String)en.nextElement();
			
			smtp_default = 1;
                    }
                }
                if ((at.indexOf("IMAPServerName",0)) >= 0) {

                    Enumeration en = up.getAttribute(at);

                    while (en.hasMoreElements()) {
                     	imap_server = (String)en.nextElement();
			imap_default = 1;
                    }
                }
		// Re-checked after every attribute, so once found the SMTP server wins over the IMAP
		// server, which wins over defaultMailDomain.
		if ( imap_default == 1)
		    mailserver = imap_server;
		if ( smtp_default == 1)
		    mailserver = smtp_server;

                if ((fromAddress == null) || (fromAddress.trim().equals("")))
                    if (!(mailserver.trim().equals("")))
                        if (!(iwtUserId.trim().equals("")))
                            fromAddress = iwtUserId + "@" + mailserver;
            }

            // Always written, even when empty, along with the chosen mail server.
            result.append("iwtUser-fromAddress").append("=").append(fromAddress).append("\n");
            result.append("mailserver").append("=").append(mailserver).append("\n");

            /* allowDel etc obtained from contents of privilege */

            
            Enumeration rs2=null;
	    // If the privileges cannot be listed, refresh is set and no privilege lines are written.
	    try {
            	rs2 = up.getPrivilegeNames("iwtNetFile-*");
	    } catch (ProfileException pe_up) { 
		if (NetFileLiteUIServlet.debug.debugEnabled()) {
		    NetFileLiteUIServlet.debug.message("exception " +pe_up);
		}
		refresh = 1;
		pe_up.toString();
	    }
            while(rs2 != null && rs2.hasMoreElements()) {

                boolean allow = false;
                String p = (String)rs2.nextElement();
                if ((p.indexOf("allowdelete",0)) >= 0)  {
                    allow = up.isAllowed(p);
                    result.append(p).append("=").append(allow).append("\n");
                }

                if ((p.indexOf("allowchguserid",0)) >= 0)  {
                    allow = up.isAllowed(p);
                    result.append(p).append("=").append(allow).append("\n");
                }

                if ((p.indexOf("allowchgdomain",0)) >= 0)  {
                    allow = up.isAllowed(p);
                    result.append(p).append("=").append(allow).append("\n");
                }

                // The execute privilege adds a netfileExec line: empty when allowed, a denial text
                // otherwise, which doFunctions then shows instead of any page.
                if ((p.indexOf("execute",0)) >= 0)  {
                    allow = up.isAllowed(p);
                    Boolean boolexe = new Boolean(allow);
                    allowExe = boolexe.toString();
                    result.append(p).append("=").append(allowExe).append("\n");
		    if (allowExe.equalsIgnoreCase("true")) {
			result.append("netfileExec").append("=").append("").append("\n");
		    }
		    else {
			String deetext = "You are not allowed to access NetFile.  ";
			result.append("netfileExec").append("=").append(deetext).append("\n");
		    }
                }

                
            }
	    // Replaces the shared help object with one for this user's locale; doPrintHead reuses it.
	    nfh = new NetFileHelp(locale);
	    
	    // store user name and password of each host for this session
	    stktok = new StringTokenizer(hLis,"^");
	    int tokcnt = stktok.countTokens();

	    // Loads this session's store, then records user name and password for every host in the
	    // merged list.
	    NetFileUserInfo nfui = new NetFileUserInfo(sid);
	    nfui.get(sid);
	    for (int i =0; i < tokcnt;i++) {
		String hkey = "";
		String ent = stktok.nextToken();
		String passw = "";
		String user = "";
		int tnt = hData.indexOf(ent);
		if (tnt >= 0) {
		    int z = ent.indexOf("*");
		    if (z >= 0) {
			domname = ent.substring(z+1);
			hkey = ent.substring(0,z);
			ent = hkey;
		    }
		    else {
			hkey = ent;
		    }
		    passw = "";
		    String hdt = "";
		    // tnt-5 steps back over "name=", so hdt spans the whole entry through its '^', e.g.
		    // "name=a|type=FTP|username=u|password=p|share=s^".
		    hdt = hData.substring((tnt-5),hData.indexOf("^",tnt)+1);
		    int userct = -1;
		    int passwdt = -1;
		    if ((userct = hdt.indexOf("|username")) >= 0)	  {
			passwdt = hdt.indexOf("|password");
		    }

		    int shrt = -1;
		    if (passwdt >= 0) {
			// The user name lies between "|username=" and "|password"; the password runs to
			// "|share", or to '^' when there is no share.
			user = hdt.substring(userct+("|username=").length(), passwdt);
			shrt = hdt.indexOf("|share");
                        if (shrt < 0) shrt = hdt.indexOf("^");
                        // An entry containing "WIN" anywhere uses the first winpassword value, up
                        // to the next '|' or '^', instead of the password field.
                        if ( hdt.indexOf("WIN") >= 0 ) {
                            String wpass = "";
                            int wpstrt = 0;
                            if ((wpstrt = hdt.indexOf("winpassword")) >= 0) {
                                int wpen = hdt.indexOf("|",wpstrt);
                                if (wpen < 0)
                                    wpen = hdt.indexOf("^",wpstrt);

                                wpass = hdt.substring(wpstrt+("winpassword").length()+1,wpen);
                            }
                            passw = wpass;

                        }
                        else {
                            passw = hdt.substring( passwdt+("|password=").length(), shrt);
                        }
		    }
		}

		// A name not found in hData leaves hkey, user and passw empty, and setInfo is still called
		// with them.
		nfui.setInfo(hkey, user, passw);

	    }
        } catch(ProfileException pe){
	     result.append("Profile exception "+pe.getMessage()).append("\n");
	     refresh = 1;
	     pe.toString();
        }catch(SessionException se){
	     result.append("Session is Invalid ").append("\n");
	     refresh = 1;
	     se.getMessage();
        } catch (Exception e) {
	     result.append("Exception "+e.getMessage()).append("\n");
	     refresh = 1;
	     e.getMessage();
        }
	// Built from s even when getSession failed and s is still null.
	logMgr = new LogManager(s);
	try {
	    logMgr.create(NetFileLiteUIServlet.logFile);
	} catch (LogException le) {
	        NetFileLiteUIServlet.debug.error("NetFileLite logexception in logmanager creation ",le);
	}

	// Send result variable through printwriter
	String result1 = result.toString();
        // The applet receives the lines as UTF-8 plain text and the method returns an empty
        // string; HTML callers get the text returned instead.
        if (appletOnly.equals("yes")) {
	       try {
                PrintWriter o = null;
               hres.setContentType("text/plain; charset=UTF-8");

		    o = new PrintWriter(
					new BufferedWriter(
						new OutputStreamWriter(
							hres.getOutputStream(), "UTF8")));
               o.println(result1);
               o.close();
	    }  catch (Exception prtexe) {
	       NetFileLiteUIServlet.debug.error("NetFileLiteUI printwriter exception for applet part ", prtexe);
	    }
	    return "";

        } else {
	   return result1;
	   
        }
      
            
    }
	
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

        doGetPost(req,res);
    }
    /**
     * Generate the html page header
     * <p>
     * Display the left panel with links to view the hosts, add a host,
     * delete a host, the help page and exit.
     * 
     */
    void doPrintHead(Hashtable resb,String userSession,String locale,String bundle,String userName,String machine,String type,String machineEncoding,String dir,String share,String hostList,String hostData,String mailServer,String fromAddr,String replyTo,String userId,String helpUrl,String tmpDir,String gui,String winLoc,String winSize,PrintWriter out,String allowDel, String domain,int maxSearchDir,String hostRefresh,String allowChgUid,String charsetName)
	{
	    // Values going into the unquoted hrefs are escaped; dir, share and host data are
	    // percent-encoded instead. The browser turns the character references back into the
	    // original chars before it follows the link.
	    String HTMLcharsetname = escapeHtml(charsetName);
	    userSession = escapeHtml(userSession);
	    locale = escapeHtml(locale);
	    bundle = escapeHtml(bundle);
	    allowChgUid = escapeHtml(allowChgUid);
	    allowDel = escapeHtml(allowDel);
	    fromAddr = escapeHtml(fromAddr);
	    replyTo = escapeHtml(replyTo);
	    userName = escapeHtml(userName);
	    userId = escapeHtml(userId);
	    machine = escapeHtml(machine);
	    type = escapeHtml(type);
	    machineEncoding = escapeHtml(machineEncoding);
	    hostList = escapeHtml(hostList);
	    // Same body and panel layout as doEmptyHead, except that the view, add, delete, help and
	    // exit entries are live links.
	    new NetFileLiteUIHeader().doHeader(resb,out);
	    out.print("<body text='"); out.print((String)resb.get("bodytext"));out.print("'");
	    out.print(" bgcolor='");out.print((String)resb.get("bodybackground"));out.print("'");
	    out.print(" link='");out.print((String)resb.get("leftbodylink"));out.print("'");
	    out.print(" vlink='");out.print((String)resb.get("leftbodyvisitedlink"));out.print("'");
	    out.print(" alink='");out.print((String)resb.get("leftbodyactivatedlink"));out.print("'");
	    out.println(" topmargin='0' leftmargin='0'>");
	    out.println("<BASEFONT SIZE=0>");
	    out.println("<table BORDER=0 CELLSPACING=0 CELLPADDING=4 HEIGHT=100% WIDTH=100% >");
	    out.println("<tr VALIGN=TOP>");
	    out.print("<td ALIGN=LEFT VALIGN=TOP WIDTH='20%' NOWRAP BGCOLOR='");out.print((String)resb.get("lefttablebackground"));
	    out.println("'>");
	    // Left hand side panel
	    out.print("<br><br><br><b><font color='");out.print((String)resb.get("leftdisabledlinkfont"));out.println("'><font size=+2>");out.println((String)resb.get("leftPanel1"));
	    out.println("</font></font></b>");
	    out.print("<br><br><br>&nbsp;&nbsp;&nbsp;<b><font color='");
	    out.print((String)resb.get("leftdisabledlinkfont"));out.println("'><font size=+1>");out.println((String)resb.get("leftPanel2"));
	    out.println("</font></font></b>");
	    out.print("<p>&nbsp;&nbsp;&nbsp;<b><font color='");out.print((String)resb.get("leftdisabledlinkfont"));out.println("'><font size=+1>");out.println((String)resb.get("leftPanel3"));
	    out.println("</font></font></b>");
	    out.print("<p>&nbsp;&nbsp;&nbsp;<b><font color='");out.print((String)resb.get("leftdisabledlinkfont"));out.println("'><font size=+1>");out.println((String)resb.get("leftPanel4"));
	    out.println("</font></font></b>");
	    // Each link repeats the full state in its query string, so following it lets doFunctions
	    // rebuild the host list and host data from parameters alone.
	    out.print("<p><b><font color='");out.print((String)resb.get("leftenabledlinkfont"));out.print("'><font size=+1><a href=/NetFileLiteUIServlet?func=systemview&gui='html'&usersession=");
	    out.print(userSession);
	    out.print("&locale=");
    	    out.print(locale); 
	    out.print("&HTMLcharsetname=");
    	    out.print(HTMLcharsetname); 
	    out.print("&j_encoding=");
    	    out.print(HTMLcharsetname); 
	    out.print("&bundle=");
	    out.print(bundle);
	    out.print("&allowchguid=");
	    out.print(allowChgUid);
	    out.print("&allowdel=");
	    out.print(allowDel);
	    out.print("&fromaddr=");
	    out.print(fromAddr);
	    out.print("&replyaddr=");
	    out.print(replyTo);
	    out.print("&username=");
	    out.print(userName);
	    out.print("&userid=");
	    out.print(userId);
	    out.print("&maxsearchdir=");
	    out.print(maxSearchDir);
	    out.print("&machine=");
	    out.print(machine);
	    out.print("&domain=");
	    out.print("&type=");
	    out.print(type);
	    out.print("&machineencoding=");
	    out.print(machineEncoding);
	    out.print("&dir=");
	    out.print(IPSURLEncoder.encode(dir,HTMLcharsetname,'%'));
	    out.print("&VMS=");
	    out.print(IPSURLEncoder.encode(share,HTMLcharsetname,'%'));
	    out.print("&exithost_list=");
	    out.print(hostList);
	    out.print("&exithost_data=");
	    // Host data is percent-encoded so that its '|', '^' and '=' survive as one query value;
	    // doFunctions also cuts it from the raw query string.
	    out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%'));
			
	    out.print(" target=_top>");
	    out.println((String)resb.get("leftPanel5"));
	    out.println("</a></font></font></b>");
	    out.print("<p><b><font color='");out.print((String)resb.get("leftenabledlinkfont"));out.print("'><font size=+1><a href=/NetFileLiteUIServlet?func=addhost&gui='html'&usersession=");
	    out.print(userSession);
	    out.print("&locale=");
	    out.print(locale);
	    out.print("&HTMLcharsetname=");
    	    out.print(HTMLcharsetname); 
	    out.print("&j_encoding=");
    	    out.print(HTMLcharsetname); 
	    out.print("&bundle=");
	    out.print(bundle);
	    out.print("&allowchguid=");
	    out.print(allowChgUid);
	    out.print("&allowdel=");
	    out.print(allowDel);
	    out.print("&fromaddr=");
	    out.print(fromAddr);
	    out.print("&replyaddr=");
	    out.print(replyTo);
	    out.print("&maxsearchdir=");
	    out.print(maxSearchDir);
	    out.print("&username=");
	    out.print(userName);
	    out.print("&userid=");
	    out.print(userId);
	    out.print("&machine=");
	    out.print(machine);
	    out.print("&domain=");
	    out.print("&type=");
	    out.print(type);
	    out.print("&machineencoding=");
	    out.print(machineEncoding);
	    out.print("&dir=");
	    out.print(IPSURLEncoder.encode(dir,HTMLcharsetname,'%'));
	    out.print("&VMS=");
	    out.print(IPSURLEncoder.encode(share,HTMLcharsetname,'%'));
	    out.print("&exithost_list=");
	    out.print(hostList);
	    out.print("&exithost_data=");
	    out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%')); 
	    out.print(" target=_top>");
	    out.println((String)resb.get("leftPanel6"));
	    out.println("</a></font></font></b>");
	    out.print("<p><b><font color='");out.print((String)resb.get("leftenabledlinkfont"));out.print("'><font size=+1><a href=/NetFileLiteUIServlet?func=delhost&gui='html'&usersession=");
	    out.print(userSession);
	    out.print("&locale=");
	    out.print(locale);
	    out.print("&HTMLcharsetname=");
    	    out.print(HTMLcharsetname); 
	    out.print("&j_encoding=");
    	    out.print(HTMLcharsetname); 
	    out.print("&bundle=");
	    out.print(bundle);
	    out.print("&allowchguid=");
	    out.print(allowChgUid);
	    out.print("&allowdel=");
	    out.print(allowDel);
	    out.print("&fromaddr=");
	    out.print(fromAddr);
	    out.print("&replyaddr=");
	    out.print(replyTo);
	    out.print("&maxsearchdir=");
	    out.print(maxSearchDir);
	    out.print("&username=");
	    out.print(userName);
	    out.print("&userid=");
	    out.print(userId);
	    out.print("&machine=");
	    out.print(machine);
	    out.print("&domain=");
	    out.print("&type=");
	    out.print(type);
	    out.print("&machineencoding=");
	    out.print(machineEncoding);
	    out.print("&dir=");
	    out.print(IPSURLEncoder.encode(dir,HTMLcharsetname,'%'));
	    out.print("&VMS=");
	    out.print(IPSURLEncoder.encode(share,HTMLcharsetname,'%'));
	    out.print("&exithost_list=");
	    out.print(hostList);
	    out.print("&exithost_data=");
	    out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%'));
	    out.print(" target=_top>");
	    out.println((String)resb.get("leftPanel11"));
	    out.println("</a></font></font></b>");
	    // Help link
	    out.print("<p><b><font color='");out.print((String)resb.get("leftenabledlinkfont"));out.println("'><font size=+1><a href=");
	    // Uses the help object set by doInitOptions and builds one for this locale only if none
	    // exists yet.
	    if (nfh == null) nfh = new NetFileHelp(locale);
	    out.println(nfh.getHelpLink(helpUrl,((String)resb.get("leftPanel8"))));
	    out.println("</a></font></font></b>");
	    // Exit link
	    out.print("<p><b><font color='");out.print((String)resb.get("leftenabledlinkfont"));out.print("'><font size=+1><a href=/NetFileLiteUIServlet?func=exitsystem&gui='html'&usersession=");
	    out.print(userSession);
	    out.print("&locale=");
	    out.print(locale);
	    out.print("&HTMLcharsetname=");
    	    out.print(HTMLcharsetname); 
	    out.print("&j_encoding=");
    	    out.print(HTMLcharsetname); 
	    out.print("&bundle=");
	    out.print(bundle);
	    out.print("&allowchguid=");
	    out.print(allowChgUid);
	    out.print("&allowdel=");
	    out.print(allowDel);
	    out.print("&fromaddr=");
	    out.print(fromAddr);
	    out.print("&replyaddr=");
	    out.print(replyTo);
	    out.print("&maxsearchdir=");
	    out.print(maxSearchDir);
	    out.print("&username=");
	    out.print(userName);
	    out.print("&userid=");
	    out.print(userId);
	    out.print("&machine=");
	    out.print(machine);
	    out.print("&domain=");
	    out.print("&type=");
	    out.print(type);
	    out.print("&machineencoding=");
	    out.print(machineEncoding);
	    out.print("&dir=");
	    out.print(IPSURLEncoder.encode(dir,HTMLcharsetname,'%'));
	    out.print("&VMS=");
	    out.print(IPSURLEncoder.encode(share,HTMLcharsetname,'%'));
	    out.print("&exithost_list=");
	    out.print(hostList);
	    out.print("&exithost_data=");
	    out.print(IPSURLEncoder.encode(hostData,HTMLcharsetname,'%')); 
	    out.println(" target=_top>");
	    out.println((String)resb.get("leftPanel9"));
	    out.println("</a></font></font></b>");

	    out.println("</font>");
	    out.println("</td>");

	    // Leaves the right cell open for the caller's form, as doEmptyHead does.
	    out.println("<td>");

	}

    /**
     * Initialize the Servlet and its debug instance.
     *
     * @param config the servlet config 
     * @exception ServletException
     */

    public void init(ServletConfig config) throws ServletException
	{
	    // Lets HttpServlet keep the config before the shared debug instance is set up.
	    super.init(config);

	    // Creates the shared Debug once; doFunctions repeats this check.
	    if (NetFileLiteUIServlet.debug == null) {
		NetFileLiteUIServlet.debug =
		    new Debug("iwtNetFile");
		NetFileLiteUIServlet.debug.setDebug();
	    }
    
	} //End init() method

    /**
     * Create parameter name and values for the attributes
     * in Servlet Request to use with rest
     * of the program.
     * @param req servlet request object
     * @return Hashtable fields
     *
     */
    Hashtable parsePostData(HttpServletRequest req)
	{
	    // Maps every parameter name to its full array of values; doGetPost and doFunctions both
	    // expect String[] values.
	    Hashtable ht = new Hashtable(10);
	    Enumeration names = req.getParameterNames();
	    while (names.hasMoreElements())
	    {
		String t = (String)names.nextElement();
		String ss[] = req.getParameterValues(t);
		// getParameterValues returns every value for the name, so repeated parameters are kept
		// here and the callers let the last one win.
		ht.put(t, ss);
	    }
	    return ht;
	}


}
