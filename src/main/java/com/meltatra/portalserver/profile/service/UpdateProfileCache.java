package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.profile.impl.CacheHash;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that drops cached profile data on request. The caller must send the directory credential
 * loaded in init as the "password" parameter.
 */
public class UpdateProfileCache extends HttpServlet {
    /**
     * Services GET request 
     * @param req object that encapsulates the 
     *        requset to the servlet
     * @param resp object that encapsulates the 
     *        responses from servlet
     * @throws ServletException, IOException
     */
    public void doGet (HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
    {
        handleRequest(req, resp);
    }
    
    /**
     * Services POST request 
     * @param req object that encapsulates the 
     *        requset to the servlet
     * @param resp object that encapsulates the 
     *        responses from servlet
     * @throws ServletException, IOException
     */
    public void doPost (HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
    {
        handleRequest(req, resp);
    }

    /**
     * Handle flush caches request 
     * @param req object that encapsulates the 
     *        requset to the servlet
     * @param resp object that encapsulates the 
     *        responses from servlet
     * @throws ServletException, IOException
     */
    
    private void handleRequest (HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
    {
        String password = req.getParameter("password");
        String profileName = req.getParameter("iwtProfileName");
        String op = req.getParameter("operation");
        
        try {
	    if (ProfileService.psDebug.debugEnabled()) {
		ProfileService.psDebug.message(new StringBuffer ("UpdateProfileCache : pid=")
			       .append(profileName).append(" op=").append(op).toString());
	    }

	    // A missing or wrong password, or a missing or empty profile name, gets a plain-text reply
	    // rather than an HTTP error status.
	    if (!matchesAuthPass(password) || (profileName == null) || (profileName.equals(""))) {
		resp.getOutputStream().println("Invalid request");
		return;
	    }
	    
	    // Normalise before the prefix test below, so that the cache keys compared against later
	    // use the same form.
	    profileName = PSUtils.convertToStandard(profileName);
	    if (profileName.startsWith("/component/")) {
		if ((op != null) && (op.equals("DELETE"))) {
		    // The application name is the last path segment. For "/component/Foo", entries keyed
		    // "Foo-..." are removed. The trailing "-" keeps "Foobar-x" from matching.
		    int index = profileName.lastIndexOf("/");
		    if (index != -1) {
			String appName = profileName.substring(index + 1);
			Enumeration em = ProfileService.appsHash.keys();			
			while (em.hasMoreElements()) {
			    String key = (String) em.nextElement();
			    if (key.startsWith(appName + "-")) {    
				ProfileService.appsHash.remove(key);
			    }
			}
		    }
		} else {
		
		    // Update appsHash entry
		    ProfileService.updateOneAppsHash(profileName);
		}
	    } else {
		CacheHash.remove(profileName);
	    }
             
	    // A DELETE also hands the cleanup to the thread pool after the cache entries are dropped.
	    // The reply below does not wait for it.
	    if ((op != null) && (op.equals("DELETE"))) {
		ProfileDeleteHandler pdh = new ProfileDeleteHandler(profileName);
		ProfileService.threadPool.run(pdh);
	    }

	    resp.getOutputStream().print("cache updated");
	    ProfileService.psDebug.message("UpdateProfileCache : succeed");
	} catch (Exception ppe) {
	    // The caller only sees "Update failed". The exception itself goes to the debug log.
	    resp.getOutputStream().print("Update failed");
	    ProfileService.psDebug.message("UpdateProfileCache : failed", ppe);
   	}       
    }
    
    private static String authPass;

    /**
     * Returns false whenever either value is null, including when init found no credential.
     */
    private static boolean matchesAuthPass(String password) {
        if ((password == null) || (authPass == null)) {
            return false;
        }
        // Encode explicitly as UTF-8 so the comparison does not depend on the platform default
        // charset. isEqual compares the byte arrays without stopping at the first differing byte.
        Charset utf8 = Charset.forName("UTF-8");
        return MessageDigest.isEqual(password.getBytes(utf8), authPass.getBytes(utf8));
    }

    /**
     * Initialize the servlet
     * @exception ServletException
     */
    public void init () throws ServletException {
        try {
            // If reading the credential throws, init fails with ServletException and the servlet
            // is not put into service.
            authPass = (String)
                       SystemProperties.getLdap().get("java.naming.security.credentials");
        } catch (Exception ae) {
            throw new ServletException (ae.getMessage());
        }    
    }

}
