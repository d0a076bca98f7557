package com.meltatra.portalserver.debug.servlet;

import com.meltatra.portalserver.debug.service.AdminCheck;
import com.meltatra.portalserver.debug.service.DebugDataSet;
import com.meltatra.portalserver.desktop.DesktopException;
import com.meltatra.portalserver.desktop.SessionAbsentException;
import com.meltatra.portalserver.desktop.SessionInvalidException;
import com.meltatra.portalserver.desktop.SessionTimeoutException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DebugServlet is a registered Servlet, which handles GET requests for debug
 * administration.  The request URI and query string are passed to a
 * DebugDataSet, whose message is returned to the client as plain text.
 */

public class DebugServlet extends HttpServlet
{

	private static Debug debug = Debug.getInstance("iwtDebugServlet");
    
	/** 
	 * The doGet() method validates the session and the user's privileges and
	 * returns the debug data for the request.
	 *
	 * @param request The request object, as sent by the server.
	 * @param response The response object to be filled for return to the server.
	 */
    
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// validate the session and that the user is superadmin
		Session s = null;
		try {
			s = getSession(request);
		} catch (DesktopException de) {
			debug.warning("DebugServlet.doGet(): Could not get a valid session.", de);
			handleException(response, request, de);
			return;
		}

		// This runs only after getSession has returned a session, because the check inspects it.
		AdminCheck adminCheck = new AdminCheck(debug);
		if (!adminCheck.isSuperAdmin(s)) {
			debug.warning("DebugServlet.doGet(): Insufficient privileges.", null);
			respond(response, "Access Denied.");
			return;
		}

		try {
			// The request URI and query string are passed through unchanged. Whatever message
			// DebugDataSet builds is sent back as plain text.
			respond(response, new DebugDataSet(request.getRequestURI(), request.getQueryString()).getMessage());
		} catch (MalformedURLException e) {
			// The exception text is logged and also returned to the client.
			debug.error("DebugServlet.doGet(): " + e.getMessage());
			respond(response, e.getMessage());
			return;
		}
	}
	
    /**
     * Returns a string representation of this servlet
     *
     * @return A string representation of this servlet
     */
    public String getServletInfo() {
        return "iPS Debug servlet";
    }
    
    /** 
     * getSession obtains Session using SessionID from SID
     * 
     * @param request HTTP Request object
     * @return Session if exists, otherwise throws DesktopException
     */
    private Session getSession(HttpServletRequest request) 
			throws DesktopException
    {
        SessionID sid = new SessionID(request);
        Session s = null;
		try {
			s = Session.getSession(sid);
			int state = s.getState(true);   // verify session
			// State 0 or 3 means invalid and state 2 means timed out. Every other state is
			// accepted.
			if (state == 0 || state == 3) {
				throw new SessionInvalidException("DebugServlet.getSession(): session invalid");
			}
			if (state == 2) {
				throw new SessionTimeoutException("DebugServlet.getSession(): session timed out");
			}
		} catch (SessionException se) {
			// Any SessionException from the lookup or the state query is reported as an absent
			// session.
			throw new SessionAbsentException("DebugServlet.getSession(): no session for SID=" + sid.toString());
		}
        return s;
    }
    
    /** 
     * Handle excaption dervied from DesktopException.
     *
     * @param response HttpServletResponse
     * @param request HttpServletRequest
     * @param e DesktopException derived.
     */
    private void handleException(HttpServletResponse response, 
        HttpServletRequest request, DesktopException e)
    {
        PrintWriter pout = null;
    	try {
            pout = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(response.getOutputStream(),
                                       "UTF-8")));
            // The exception writes its own response when it returns true. Otherwise a plain-text
            // "Invalid session." is sent.
            if (!e.handleException(pout, response, request))
    	        respond(response, "Invalid session.");
    	}
        catch (Exception ex) {
            debug.error("DebugServlet.handleException()", ex);
        }
    	finally {
            // This always logs the original exception. Closing pout flushes the buffered output.
            debug.error("DebugServlet.handleException()", e);
            if (pout != null) {
                pout.close();
            }
        }
    }

	/**
	 * Init parent servlet and set debug level according to the Portal configuration.
	 *
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException
	{
		try {
			super.init(config);
			// Exceptions are logged, not rethrown, so the servlet still initialises.
			debug.setDebug();
		}
		catch (Exception e) {
			debug.error("DebugServlet.init()", e);
		}
	}

    /**
     * Generic method for responding to the client.  It writes the message
     * to the client as plain text.
     * 
     * @param response The HTTP response object addressed to the client.
     * @param message   The text that will be streamed to the client.
     */
    public void respond(HttpServletResponse response, String message) {
		// Any failure here is caught, so callers never see an exception from writing the reply.
		// Closing the stream ends the response.
		try {
			ServletOutputStream op = response.getOutputStream();
		
			response.setContentType("text/plain");
			op.println(message);
			op.close();
		}
		catch(Exception e) {
    		debug.error("DebugServlet.respond(): could not write the reply", e);
		}
    }
}
