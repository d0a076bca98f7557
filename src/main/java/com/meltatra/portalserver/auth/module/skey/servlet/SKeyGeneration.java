/*
 * Serves the S/Key password generation page. A GET checks the session, reads the caller's profile
 * (permission, key limits, alias and HTML charset) and writes one of two HTML forms: an admin form
 * with a free userid field, or a user form whose userid is fixed to the caller's alias. A POST
 * goes through doGetPost, which repeats the session and profile reads, enforces the alias rule for
 * non-admins, validates each field in a fixed order, then runs an external create_skeys program
 * and copies its standard output into the page. Both paths redirect to /login when there is no
 * live session, and both lazily create the shared static debug logger.
 */
package com.meltatra.portalserver.auth.module.skey.servlet;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.profile.UserProfile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SKeyGeneration extends HttpServlet {

    /**
     * Shared by all requests and created on first use by whichever of doGet or doGetPost passes
     * the session check first, so it stays null until then.
     */
    private static Debug debug = null;

    /**
     * Fallback response encoding, used by doGetPost when the caller's profile cannot be fetched at
     * all.
     */
    private static final String charSet = "ISO8859_1";

    private static final String sccsID =
	"@(#)SKeyGeneration.java\t1.8 00/02/23 Example Vendor, Inc.";

    /**
     * Has an empty body, so no servlet configuration is read here.
     */
    public void init(ServletConfig config) throws ServletException {
    }

    /**
     * Returns true only when every character passes Character.isLetterOrDigit, stopping at the
     * first failure; "ab12c" gives true, "ab-12" gives false at index 2, and an empty string gives
     * true because the loop never runs.
     */
    public boolean
    chk_CharsAndDigits(String s) {
	int i, count;
	char c;
	boolean valid = true;

	count = s.length();
	for (i = 0; i < count; i++) {
	    c = s.charAt(i);
	    if (!Character.isLetterOrDigit(c)) {
		valid = false;
		break;
	    }
	}

	return valid;
    }

    // Escapes HTML special characters in text echoed back to the page
    private static String escapeHtml(String s) {
	// Each of the four listed characters becomes its entity and every other character is copied,
	// so "a<b&c" becomes "a&lt;b&amp;c".
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': buf.append("&lt;"); break;
	    case '>': buf.append("&gt;"); break;
	    case '&': buf.append("&amp;"); break;
	    case '"': buf.append("&quot;"); break;
	    default: buf.append(c);
	    }
	}
	return buf.toString();
    }

    /**
     * Builds the key generation form; nothing is written to the body until the session, profile
     * and numeric checks have all passed, and any early return before the writer is opened leaves
     * an empty response.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
	Session mySession = null;
	String sysmaxkeys = "",
	usrmaxkeys = "",
	unixalias = "";
	String HTMLcharSet;
	res.setContentType("text/html");
	boolean im_an_admin = false;
	Profile myProfile = null;
	Profile nUserProfile = null;

	// Assume we don't have access and adjust after authentication
	// checks and profile fetch are finished
	try {
	    // A session in state 0, or any exception during the lookup, sends the client to /login and
	    // ends the request before anything else runs.
	    mySession = Session.getSession(new SessionID(req)); 
	    if (mySession.getState(true) == 0) {
		res.sendRedirect("/login");
		return;
	    }
	}
	catch (SessionException se) {
	    res.sendRedirect("/login");
	    return;
	}
	catch (Exception e) {
	    res.sendRedirect("/login");
	    return;
	}

	if (debug == null) {
	    debug = new Debug("iwtAuthSKeyGeneration");
	    debug.setDebug();
	}

	// Labels come from a bundle chosen through the session, so every bundle.getString below
	// depends on this lookup.
	ResourceBundle bundle = Locale.getResourceBundle(mySession, "iwtAuthSKeyGeneration");

	try {
	    myProfile = mySession.getUserProfile();
	    String UserName = myProfile.getProfileName();
	    mySession.getClientDomain();

	    // The caller's own profile name is used to fetch the profile that holds the key attributes
	    // and charset; a ProfileException here falls to the outer catch.
	    nUserProfile = (UserProfile) ProfileManager.getProfileAdmin(mySession, UserName, Profile.USER);

	    try {
		// Holding the skeyGeneration permission selects the admin form; a failed check is treated
		// as no permission.
		im_an_admin = myProfile.isAllowed("iwtAuthSKey-skeyGeneration");
	    }
	    catch (ProfileException pe) {
		im_an_admin = false;
	    }

	    try {
		// Each attribute read has its own catch so one missing value does not stop the others; the
		// defaults are 400 for the system limit and 100 for the per-user limit.
		sysmaxkeys = nUserProfile.getAttributeString("iwtAuth-skeyMaxLimit");
	    } catch (ProfileException pe) {
		debug.message("SKeyGeneration: couldn't read skeyMaxLimit, setting to 400");
		sysmaxkeys = "400";
	    }

	    try {
		usrmaxkeys = nUserProfile.getAttributeString("iwtAuthSKey-maxKeys");
	    } catch (ProfileException pe) {
		debug.message("SKeyGeneration: couldn't read maxKeys, setting to 100");
		usrmaxkeys = "100";
	    }

	    try {
		unixalias = nUserProfile.getAttributeString("iwtAuthSKey-aliases");
	    } catch (ProfileException pe) {
		debug.message("SKeyGeneration: couldn't read aliases");
	    }

	    debug.message("SKeyGeneration:sysmaxkeys="+sysmaxkeys);
	    debug.message("SKeyGeneration:usrmaxkeys="+usrmaxkeys);
	    debug.message("SKeyGeneration:unixalias="+unixalias);

	    // With no alias in the profile, the session's client ID becomes the userid shown and
	    // posted by the regular form.
	    if (unixalias.equals("")) {
		unixalias = mySession.getClientID();
		debug.message("SKeyGeneration:unixalias now="+unixalias);
	    }

	    try {
		// The charset named here is later passed to OutputStreamWriter, so it must be a Java
		// encoding name.
		HTMLcharSet = nUserProfile.getAttributeString("iwtUser-HTMLcharset");
	    } catch (ProfileException pe) {
		debug.message("SKeyGeneration: user has no charset; setting to ISO8859_1");
		HTMLcharSet = "ISO8859_1";
	    }

	} catch (ProfileException pe) {
	    // Reached when fetching the session profile, its name or the admin profile fails; the
	    // request ends with no body written.
	    debug.message("SKeyGeneration: can't get skeyMaxLimit, maxKeys, or aliases" + pe.getMessage());
	    return;
	}

	try {
	    // Parsed only to confirm both limits are numeric (for example "40x" fails); the results
	    // are discarded and the limits are still used as strings.
	    Integer.parseInt(sysmaxkeys);
	    Integer.parseInt(usrmaxkeys);
	} catch (NumberFormatException e) {
	    debug.message("SKeyGeneration: can't convert skeyMaxLimit or maxKeys" + e.getMessage());
	    return;
	}
				
	debug.message("im_an_admin = " + im_an_admin);

        PrintWriter out;
	// An unsupported charset name makes this constructor throw an IOException, which propagates
	// out of doGet.
	out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), HTMLcharSet)));

	// Admins get an editable userid field, so they can generate keys for any user.
	if (im_an_admin) {
	    /* Administrator login key generation form */
	    out.println("<html>");
	    out.println("<body>");
	    out.println("<head>");
	    out.println("<title>");
	    out.println(bundle.getString("Generate-S/KEY-Passwords"));
	    out.println("</title>");
	    out.println("</head>");
	    out.println("<body>");
	    out.println("<form action=\"/SKeyGeneration\" method=POST>");
	    out.println("<center>");
	    out.println("<h2>");
	    out.println(bundle.getString("Generate-S/KEY-Passwords"));
	    out.println("</h2></center>");
	    out.println("<hr><table border=0>");
	    out.println("<tr><td align=right><b>");
	    out.println(bundle.getString("Generate-S/KEYs-For-Userid"));
	    out.println(":");
	    out.println("</b>");
	    out.println("</td><td align=left>");
	    out.println("<input type=text length=8 name=userid size=8 maxlen=8>");
	    out.println("</td></tr><tr><td align=right><b>");
	    out.println(bundle.getString("Number-of-Passwords-To-Generate"));
	    out.println(":");
	    out.println("</b>");
	    out.println("</td><td align=left>");
	    out.println("<input type=text size=3 name=nkeys length=3 maxlen=3>");
	    out.println("</td></tr><tr><td align=right><b>");
	    out.println(bundle.getString("Personal-Identification-Number"));
	    out.println(" (");
	    out.println(bundle.getString("PIN"));
	    out.println("):");
	    out.println("</b><br>");
	    out.println("(");
	    out.println(bundle.getString("5-Letters-digits"));
	    out.println(")");
	    out.println("</td><td align=left>");
	    out.println("<input type=password size=30 name=pin1 length=30><br>");
	    out.println("</td></tr><tr><td align=right><b>");
	    out.println(bundle.getString("Re-Enter-PIN"));
	    out.println(":");
	    out.println("</b>");
	    out.println("</td><td align=left>");
	    out.println("<input type=password size=30 name=pin2 length=30><br>");
	    out.println("</td></tr><tr><td colspan=2 align=center>");
	    // The posted limit is only checked for ASCII in doGetPost; the limit actually enforced
	    // there is read again from the profile.
	    out.println("<input type=hidden length=20 name=usrmaxkeys value=" + usrmaxkeys + "><br>");
	    out.println("<input type=submit>");
	    out.println("</td></tr></table></center></form>");
	    out.println("</body>");
	    out.println("</html>");
	} else{
	    /* Regular login key generation form */
	    out.println("<html>");
	    out.println("<body>");
	    out.println("<head>");
	    out.println("<title>");
	    debug.message("regular user, about to get 'Login' string");
	    out.println(bundle.getString("Login"));
	    debug.message("got 'Login'");
	    out.println("</title>");
	    out.println("</head>");
	    out.println("<body>");
	    out.println("<form action=\"/SKeyGeneration\" method=POST>");
	    out.println("<center>");
	    out.println("<h2>");
	    out.println(bundle.getString("Generate-S/KEY-Passwords-Login"));
	    debug.message("got 'Generate-S/KEY-Passwords-Login'");
	    out.println("</h2>");
	    out.println("<hr><table border=0>");
	    out.println("<tr><td align=right><b>");
	    out.println(bundle.getString("Userid"));
	    debug.message("got 'Userid'");
	    out.println(":");
	    out.println("</b></td><td align=left>" + unixalias);
	    out.println("</td></tr><tr><td align=right><b>");
	    out.println(bundle.getString("Number-of-Passwords-To-Generate"));
	    debug.message("got 'Number-of-Passwords-To-Generate'");
	    out.println(":");
	    out.println("</b>");
	    out.println("</td><td align=left>");
	    out.println("<input type=text size=3 name=nkeys length=3 maxlen=3>");
	    out.println("</td></tr><tr><td align=right><b>");
	    out.println(bundle.getString("Personal-Identification-Number"));
	    debug.message("got 'Personal-Identification-Number'");
	    out.println(" (");
	    out.println(bundle.getString("PIN"));
	    debug.message("got 'PIN'");
	    out.println(")");
	    out.println(":");
	    out.println("</b><br>");
	    out.println("(");
	    out.println(bundle.getString("5-Letters-digits"));
	    debug.message("got '5-Letters-digits'");
	    out.println(")");
	    out.println("</td><td align=left>");
	    out.println("<input type=password size=30 name=pin1 length=30><br>");
	    out.println("</td></tr><tr><td align=right><b>");
	    out.println(bundle.getString("Re-Enter-PIN"));
	    debug.message("got 'Re-Enter-PIN'");
	    out.println(":");
	    out.println("</b>");
	    out.println("</td><td align=left>");
	    out.println("<input type=password size=30 name=pin2 length=30><br>");
	    out.println("</td></tr><tr><td colspan=2 align=center>");
	    out.println("<input type=submit>");
	    out.println("</td></tr></table></center>");
	    out.println("<input type=hidden length=20 name=userid value=" + unixalias + "><br>");
	    out.println("<input type=hidden length=20 name=usrmaxkeys value=" + usrmaxkeys + "><br>");
	    out.println("</form>");
	    out.println("</body>");
	    out.println("</html>");
	}
	// Closing flushes the buffered writer; without it the form could stay in the buffer and never
	// reach the client.
	out.close();
    }

    /**
     * Handles the submitted form: the session is checked first, then the profile is read, then
     * authorization, then each field in turn, and the first failed check writes a message and
     * closes the page.
     */
    private void doGetPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
	Session mySession = null;
	String HTMLcharSet = "";
	res.setContentType("text/html");

	try {
	    mySession = Session.getSession(new SessionID(req)); 
	    if (mySession.getState(true) == 0) {
		res.sendRedirect("/login");
		return;
	    }
	}
	catch (SessionException se) {
	    res.sendRedirect("/login");
	    return;
	}
	catch (Exception e) {
	    res.sendRedirect("/login");
	    return;
	}

	// a post may come before any get of this servlet
	if (debug == null) {
	    debug = new Debug("iwtAuthSKeyGeneration");
	    debug.setDebug();
	}
	ResourceBundle bundle = Locale.getResourceBundle(mySession, "iwtAuthSKeyGeneration");

	boolean im_an_admin = false;
	String myalias = "";
	String mymaxkeys = "";
	try {
	    // A single profile fetch supplies charset, limit and alias; if it fails, the catch sets
	    // the fallback charset and leaves im_an_admin false and myalias empty.
	    Profile profile = (UserProfile) ProfileManager.getProfileAdmin(mySession, mySession.getUserProfile().getProfileName(), Profile.USER);
	    try {
		HTMLcharSet = profile.getAttributeString("iwtUser-HTMLcharset");
	    } catch (ProfileException pe) {
		debug.message("SKeyGeneration: user has no charset; setting to ISO8859_1");
		HTMLcharSet = "ISO8859_1";
	    }
	    try {
		// Read from the session's own profile, the same way doGet decides which form to show.
		im_an_admin = mySession.getUserProfile().isAllowed("iwtAuthSKey-skeyGeneration");
	    } catch (ProfileException pe) {
		im_an_admin = false;
	    }
	    try {
		// This profile value, not the posted usrmaxkeys field, is the limit applied to nkeys
		// below.
		mymaxkeys = profile.getAttributeString("iwtAuthSKey-maxKeys");
	    } catch (ProfileException pe) {
		debug.message("SKeyGeneration: couldn't read maxKeys, setting to 100");
		mymaxkeys = "100";
	    }
	    try {
		myalias = profile.getAttributeString("iwtAuthSKey-aliases");
	    } catch (ProfileException pe) {
		debug.message("SKeyGeneration: couldn't read aliases");
	    }
	    if (myalias.equals("")) {
		myalias = mySession.getClientID();
	    }
	} catch (ProfileException pe) {
	    debug.message("SKeyGeneration:post: can't get UserProfile");
	    HTMLcharSet = charSet;
	}

	// Non-admins may only act for their own alias; a mismatch returns 403 before the writer is
	// opened. If the profile fetch failed, myalias is "", so only an empty userid passes and leads
	// to the no-username message.
	if (!im_an_admin && !myalias.equals(req.getParameter("userid"))) {
	    res.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
	}

        PrintWriter out;
	// The writer is opened only after authorization, so a 403 response carries no page body from
	// here.
	out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), HTMLcharSet)));

	out.println("<html>");
	out.println("<body>");
	out.println("<head>");
	out.println("<title>");
	out.println(bundle.getString("Generate-S/KEY-Passwords"));
	out.println("</title>");
	out.println("</head>");
	out.println("<body>");
	out.println("<center><h2>");
	out.println(bundle.getString("Generate-S/KEY-Passwords"));
	out.println("</h2></center>");
	out.println("<hr><P>");

	req.getMethod();
	String userid = req.getParameter("userid");
	if (!userid.equals(new String(userid.getBytes("ASCII"), "ASCII"))) {
	    out.println("<P>" + bundle.getString("UserID-not-ASCII"));
	    out.close();
	    return;
	}

	String usrmaxkeys = req.getParameter("usrmaxkeys");
	// Each remaining field goes through the same ASCII round trip in this order: usrmaxkeys,
	// nkeys, pin1, pin2.
	if (!usrmaxkeys.equals(new String(usrmaxkeys.getBytes("ASCII"), "ASCII"))) {
	    out.println("<P>" + bundle.getString("MaxKeysAttr-not-ASCII"));
	    out.close();
	    return;
	}
	String nkeys = req.getParameter("nkeys");
	if (!nkeys.equals(new String(nkeys.getBytes("ASCII"), "ASCII"))) {
	    out.println("<P>" + bundle.getString("Number-Keys-not-ASCII"));
	    out.close();
	    return;
	}
	String pin1 = req.getParameter("pin1");
	if (!pin1.equals(new String(pin1.getBytes("ASCII"), "ASCII"))) {
	    out.println("<P>" + bundle.getString("Pin1-not-ASCII"));
	    out.close();
	    return;
	}
	String pin2 = req.getParameter("pin2");
	if (!pin2.equals(new String(pin2.getBytes("ASCII"), "ASCII"))) {
	    out.println("<P>" + bundle.getString("Pin2-not-ASCII"));
	    out.close();
	    return;
	}

	// An empty userid skips every PIN and count check and only writes the no-username message.
	if (userid.length() != 0) {
	    if (pin1 == null || pin2 == null) {
		out.println("<p>" + bundle.getString("PINs-null") + ".");
		out.close();
		return;
	    } else if (pin1.length() <= 0) {
		out.println("<p>" + bundle.getString("No-PIN") + ".");
		out.close();
		return;
	    } else if (pin1.length() < 5) {
		out.println("<p>" + bundle.getString("PIN-is-short") + ".");
		out.close();
		return;
	    } else if (!chk_CharsAndDigits(pin1)) {
		out.println("<p>" +
		    bundle.getString("PIN") + " (" +
		    escapeHtml(pin1) + ") " +
		    bundle.getString("non-ad-char") + ".");
		out.close();
		return;
	    } else if (!pin1.equals(pin2)) {
		out.println("<p>" + bundle.getString("PIN1") + " (" + pin1 + ") " +
		    bundle.getString("not-match-PIN2") + " (" + escapeHtml(pin2) + ").");
		out.close();
		return;
	    } else if (nkeys.length() != 0) {

		Integer nkeysInt;
		try {
		    // A count such as "12a" fails to parse and writes the non-numeric message.
		    nkeysInt = new Integer(nkeys);
		} catch (NumberFormatException e) {
		    out.println("<p>" + bundle.getString("Non-numeric-keys-qty") + ".");
		    out.close();
		    return;
		}

		Integer usrmaxkeysInt;
		try {
		    // A non-numeric profile limit ends the page silently, logging only to debug.
		    usrmaxkeysInt = new Integer(mymaxkeys);
		} catch (NumberFormatException e) {
		    debug.message("SKeyGeneration: usrmaxkeys number format" + e.getMessage());
		    out.close();
		    return;
		}

		// Only counts from 1 up to the profile limit are accepted; with a limit of 100, "150"
		// exceeds it and "0" is too small.
		if (nkeysInt.intValue() > usrmaxkeysInt.intValue()) {
		    out.println("<P>" + bundle.getString("nkeys") + " (" + nkeys + ") " +
			bundle.getString("exceeds-max") + " (" + usrmaxkeysInt + ")");
		    debug.message("nkeys (" + nkeys + ") exceeds max (" + usrmaxkeysInt + ")");
		    out.close();
		    return;
		} else if (nkeysInt.intValue() <= 0) {
		    out.println("<P>" + bundle.getString("nkeys") + " (" + nkeys + ") " +
			bundle.getString("too-small") + ".");
		    out.close();
		    return;
		} else {	
		    out.println("<P>");
		    out.println(bundle.getString("Create-user-skeys"));
		    out.println("<b>" + escapeHtml(userid) + "</b>");
		    out.println("<P><pre>");
		    // The program path is built from the ips.basedir system property plus a fixed bin
		    // subdirectory.
		    String ips_binpath =
			SystemProperties.get("ips.basedir");
		    ips_binpath = ips_binpath + "/SUNWips/bin/";
		    // exec with an array runs the program directly, without a shell, so the count, PIN and
		    // userid each reach it as a single argument.
		    String[] cmd = { ips_binpath + "create_skeys",
			nkeys,
			pin1,
			userid };

		    InputStream instrm;
		    Process p = null;
		    try {
			int C2;
			p = Runtime.getRuntime().exec(cmd);
			// Closing the child's input tells it no input will come, so it cannot block waiting
			// for stdin.
			p.getOutputStream().close();
			instrm = p.getInputStream();
			// Standard output is copied byte by byte, and each byte is cast straight to a char in
			// the range 0 to 255.
			while ((C2=instrm.read()) != -1) {
			    out.print((char )C2);
			}
			instrm.close();
			// Standard error is read to its end and discarded, after standard output is finished.
			InputStream errstrm = p.getErrorStream();
			while (errstrm.read() != -1) {
			}
			errstrm.close();
			// Waiting for exit here means the destroy in finally only acts on a process that is
			// still running after an error or interrupt.
			p.waitFor();
		    }catch(IOException ioe) {
			debug.message("caught Exception = " + ioe +
			    " from Process");
		    } catch (InterruptedException ie) {
			// Restores the interrupt flag so code further up the thread can still see the
			// interruption.
			Thread.currentThread().interrupt();
		    } finally {
			if (p != null) {
			    p.destroy();
			}
		    }

		    out.println("</pre>");
		}
	    } else {
		out.println("<p>" + bundle.getString("No-key-qty") + ".");
	    }
	} else {
	    out.println("<P>" + bundle.getString("no-username"));
	}

	out.close();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
	// POST requests go through doGetPost; the GET form posts its fields back to this servlet.
	doGetPost(req, res);
    }

    public String getServletInfo()
    {
	return "S/Key PassPhrase Generation";
    }

}
