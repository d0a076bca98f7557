package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.SessionID;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *BasicAuthentication implements Basic Authentication support for the
 *Rewriter Proxy.
 */
public class BasicAuthentication{

    /* if the current HTTP request needs authentication 
     * check if we have the user auth stored in the profile and
     * set it as the Authorization header of the request
     */
    public synchronized static boolean getPassword(Request rq, String realmName) {
	String passwd  = null;
	try {
	    com.meltatra.portalserver.session.Session s =
		com.meltatra.portalserver.session.Session.getSession(new SessionID(rq.getSessionID())); 
	    Profile prof = s.getUserProfile();
	    Enumeration passwdcookies = 
		prof.getAttribute("iwtUser-WWW-Authorization");
	    while( (passwdcookies !=null) && (passwdcookies.hasMoreElements()) ) {
		String authen = (String) passwdcookies.nextElement();
		StringTokenizer st = new StringTokenizer(authen, "|");
		String realmtemp = st.nextToken().trim();
		if ( realmtemp.compareTo(realmName) == 0 ) {
		    passwd = st.nextToken().trim();
		    break;
		}
	    }
	} catch ( Exception e ) {
	    return false;
	}

	if (passwd == null) return false;
	rq.setRequestHeader("Authorization", passwd+"\r\n");
	return true;
    }

    /* when response status code is "401"
     * store the pwd in request in the profile
     */
    public static void storePassword(Request rq, String realmname){
       
	String pwd = rq.getRequestHeader("Authorization");
	if (pwd == null) return; /* internal error */
	pwd = pwd.trim();
	String pwdstored = realmname + "|" + pwd;

	try {
	    com.meltatra.portalserver.session.Session s =
		com.meltatra.portalserver.session.Session.getSession(new SessionID(rq.getSessionID())); 
	    Profile prof = s.getUserProfile();
	    Enumeration passwdcookie = 
		prof.getAttribute("iwtUser-WWW-Authorization");
	    Vector vec = new Vector();
	    vec.add(pwdstored);

	    while(passwdcookie !=null && passwdcookie.hasMoreElements()) {

		String authen = (String) passwdcookie.nextElement();
		StringTokenizer st = new StringTokenizer(authen, "|");
		String realmtemp = st.nextToken().trim();
		String pwdtemp = st.nextToken().trim();

		if (realmtemp.equalsIgnoreCase(realmname)) {
		    if (pwd.equals(pwdtemp) ) { /* what was stored actually works */
			return;
		    } else{
			continue;/* record is outdated so reject */
		    }
		}
		vec.add(authen);
	    }

	    prof.setAttribute("iwtUser-WWW-Authorization", 
			      vec.elements(), 
			      6);
	    // Store the authorization information
	    prof.store(true);
	} catch (Exception e){
	  
	}
    }

}
