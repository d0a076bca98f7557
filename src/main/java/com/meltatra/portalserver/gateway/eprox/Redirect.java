/*
 * Decides whether a connection on a given source port should be redirected. It looks up a session
 * property named after that port number and, if the property has a value, parses it as a host and
 * a port separated by ^.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Redirect {
    private String dstHost;
    private int dstPort = 0;
    private boolean found = false;

    /**
     * A missing session, an absent or empty value, or an exception thrown before the value is
     * found all leave found false; exceptions are swallowed and never reach the caller.
     */
    public Redirect (int srcPort, SessionRequest sreq) {
	try {
	    SessionID sid = new SessionID(sreq.getSessionID());

	    Session s = Session.getSession(sid);

	    if (s == null) 
		return;

	    String port = Integer.toString(srcPort);
	    String val = s.getProperty(port);	
	    GWDebug.debug.message("Redirect: val = " + val);

	    if (val == null || val.compareTo("") == 0) {
		found = false;
		return;
	    }
	    found = true;
	    parseRedirect (val);
	} catch (Exception e) {
	}
    }

    public boolean doRedirect () {
	return found;
    }

    public String getDstHost () {
	return dstHost;
    }

    public int getDstPort () {
	return dstPort;
    }

    /**
     * Takes the first token as the host and the second as the port: hostA^8080 gives hostA and
     * 8080, while hostA alone leaves dstPort at 0; the loop stops once both are set, so later
     * tokens are ignored.
     */
    private void parseRedirect (String val) {
	StringTokenizer st = new StringTokenizer(val, "^");

	try {
	    while (st.hasMoreTokens() && (dstHost == null || dstPort == 0)){
		if (dstHost == null)
		    dstHost = st.nextToken();
		if (dstPort == 0)
		    dstPort = Integer.parseInt(st.nextToken());
	    }
	} catch (NoSuchElementException e) {
	    // a missing port leaves dstPort at 0
	}
	GWDebug.debug.message("Redirect: parsed = " + dstHost + " " + dstPort);
    }

}
