package com.meltatra.portalserver.debug.servlet;

import com.meltatra.portalserver.debug.service.AdminCheck;
import com.meltatra.portalserver.desktop.DesktopException;
import com.meltatra.portalserver.desktop.SessionAbsentException;
import com.meltatra.portalserver.desktop.SessionInvalidException;
import com.meltatra.portalserver.desktop.SessionTimeoutException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DebugApplet is a registered Servlet, which handles requests for debug
 * administration.  A user must be logged into the Portal Server in order to
 * have access to the DebugApplet.  To schedule the launch of the DebugApplet
 * servlet, open a browser, and go to the URL of the servlet.
 */

public class DebugApplet extends HttpServlet {

    private static Debug debug = Debug.getInstance("iwtDebugApplet");
    private static ResourceBundle rb;
    private static Locale userLocale = Locale.getDefault();
    
    /**
     * Builds a commma-delimited string of the Service Gateways for the user to
     * connect with their debug interface.
     *
     * @param  s  the Session object
     * @return a commma-delimited string of the Service Gateways
     */
    private String buildGatewayList(Session s) throws ProfileException {
        Profile platform = s.getAppProfile("iwtPlatform");
        Profile gateway = s.getAppProfile("iwtGateway");
        Enumeration names = (Enumeration)platform.getAttribute("iwtPlatform-gateways");
        String sPort = gateway.getAttributeString("iwtGateway-EProxyPort");
        String sProto = gateway.getAttributeString("iwtGateway-EProxyProtocol");
        StringBuffer out = new StringBuffer();
        while (names.hasMoreElements()) {
            out.append(sProto);
            out.append("://");
            out.append((String)names.nextElement());
            out.append(":");
            out.append(sPort);
            // The comma goes in only when another name follows, so the list never ends in a comma.
            if (names.hasMoreElements()) {
                out.append(",");
            }
        }
        return out.toString();
    }
    
    /**
     * Builds a comma-delimited string of the servers running the portal, so that
     * the debug interface can display them as the top level.
     *
     * @param  s  the Session object
     * @return a commma-delimited string of servers running the portal
     */
    private String buildServerList(Session s) throws ProfileException {
        Profile platform = s.getAppProfile("iwtPlatform");
        Enumeration names = (Enumeration)platform.getAttribute("iwtPlatform-servers");
        StringBuffer out = new StringBuffer();
        // The server names are joined with commas and have no trailing comma. For example, a and b
        // give "a,b", and no servers gives an empty string.
        while (names.hasMoreElements()) {
            out.append((String)names.nextElement());
            if (names.hasMoreElements()) {
                out.append(",");
            }
        }
        return out.toString();
    }
    
    /**
     * Method is called when the user chooses to exit.  It sends a page to the
     * client that closes the browser window.
     * 
     * @param  response  HTTP response object
     */
    public void closeWindow(HttpServletResponse response) throws IOException {
        PrintWriter out = response.getWriter();
        response.setContentType("text/html");
        out.println("<HTML><HEAD>");
        // The page has no visible content. It only closes the browser window.
        out.println("<SCRIPT LANGUAGE=\"Javascript\">window.close();</SCRIPT>");
        out.println("</HEAD></HTML>");
        out.close();
    }
    
    /** 
     * The doGet method is called to launch the applet.  It assembles the
     * gateway(s) and server(s) for inclusion in the applet tag sent to the
     * client.
     * 
     * @param  request   HTTP request object
     * @param  response  HTTP response object
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
                      throws ServletException, IOException {
        // establish the I18N locale
        rb = ResourceBundle.getBundle("iwtDebugApplet", userLocale);

        // validate the session and that the user is superadmin
        Session s = null;
        // The session is needed before the admin check, because isSuperAdmin inspects it. On
        // failure handleException sends the exception's own page or the noSession page.
        try {
            s = getSession(request);
        } catch (DesktopException de) {
            debug.warning("DebugApplet.doGet(): Could not get a valid session.", de);
            handleException(response, request, de);
            return;
        }

        AdminCheck adminCheck = new AdminCheck(debug);
        if (!adminCheck.isSuperAdmin(s)) {
            debug.warning("DebugApplet.doGet(): Insufficient privileges.", null);
            respond(response, "error", rb.getString("accDenied"));
            return;
        }

        String query = request.getQueryString();
        // This is a substring match, so any query containing "exit" closes the window. The
        // applet's exitURL parameter, "/DebugApplet?exit", relies on this. Exit still passes the
        // session and superadmin checks first.
        if ((query != null) && (query.indexOf("exit") != -1)) {
            closeWindow(response);
        } else
            launchApplet(response, s);
    }
    
    /**
     * Returns a string representation of this servlet
     *
     * @return A string representation of this servlet
     */
    public String getServletInfo() {
        return "iPS Debug applet launcher";
    }
    
    /** 
     * getSession obtains Session using SessionID from SID
     * 
     * @param  request   HTTP Request object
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
            // States 0 and 3 are rejected as invalid and state 2 as timed out. Every other state
            // is accepted.
            if (state == 0 || state == 3) {
                throw new SessionInvalidException("DebugApplet.getSession(): "
                                                 + "session invalid");
            }
            if (state == 2) {
                throw new SessionTimeoutException("DebugApplet.getSession(): "
                                                 + "session timed out");
            }
        } catch (SessionException se) {
            // A SessionException from the lookup or the state query is reported as an absent
            // session, with the SID in the message.
            throw new SessionAbsentException("DebugApplet.getSession(): "
                                             + "no session for SID="
                                             + sid.toString());
        }
        return s;
    }
    
    /** 
     * Handle excaption dervied from DesktopException.
     *
     * @param response HttpServletResponse
     * @param request HttpServletRequest
     * @param e DesktopException derived
     */
    private void handleException(HttpServletResponse response, 
        HttpServletRequest request, DesktopException e)
    {
        PrintWriter pout = null;
    	try {
            pout = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(response.getOutputStream(), "UTF-8")));
            // The exception writes its own page when it returns true. Otherwise the generic
            // noSession error page is sent.
            if (!e.handleException(pout, response, request)) {
                response.setContentType("text/html; charset=UTF-8");
                pout.println("<html><head><title>" + rb.getString("error") +
                             "</title></head>");
                pout.println("<body text='" + rb.getString("textcolorS") + "'" +
                             " bgcolor='" + rb.getString("bgcolorS") + "'>");
                pout.println(rb.getString("noSession"));
                pout.println("</html>");
            }
    	}
        catch (Exception ex) {
            debug.error("DebugApplet.handleException()", ex);
        }
    	finally {
            // This runs on every path, so the original exception is always logged. Closing pout
            // flushes whatever the exception buffered.
            debug.error("DebugApplet.handleException()", e);
            if (pout != null) {
                pout.close();
            }
        }
    }

    /**
     * Init parent servlet and set debug level according to the Portal
     * configuration. 
     *
     * @throws ServletException
     */
    public void init(ServletConfig config) throws ServletException {
    	try {
            super.init(config);
            // Exceptions are logged rather than rethrown, so init never fails with a
            // ServletException.
            debug.setDebug();
    	}
    	catch (Exception e) {
            debug.error("DebugApplet.init()", e);
    	}
    }
    
    /**
     * Launches the applet.
     *
     * @param  response  HTTP response object
     */
    public void launchApplet(HttpServletResponse response, Session s) 
            throws IOException {
        try {
            // The whole page is built in a buffer before anything is written. If either list
            // builder throws ProfileException, the response is still untouched and the noProfile
            // page can be sent in its place.
            StringBuffer out = new StringBuffer();
            
            out.append("<h2>").append(rb.getString("appName")).append("</h2>\n");
            out.append("<p><b>").append(rb.getString("popupText"));
            out.append("</b></p>\n");
            out.append("<applet code=\"com/meltatra/portalserver/debug/applet/DebugManager.class\" ");
            out.append("codebase=\"/debugmgr\" archive=\"ips_debugmgr.jar\" height=\"2\" width=\"1\" MAYSCRIPT>\n");
            out.append("<param name=\"resourcesURL\" value=\"/locale/iwtDebugApplet.properties\">\n");
            // doGet treats this query as a request to close the window.
            out.append("<param name=\"exitURL\" value=\"/DebugApplet?exit\">\n");

            out.append("<param name=\"gateways\" value=\"");
            out.append(buildGatewayList(s));
            out.append("\">\n");

            out.append("<param name=\"servers\" value=\"");
            out.append(buildServerList(s));
            out.append("\">\n");

            out.append("<param name=\"jvmWarning\" value=\"");
            out.append(rb.getString("jvmWarning"));
            out.append("\">\n");

            out.append("</applet>");
            respond(response, "appName", out.toString());
        } catch (ProfileException e) {
            debug.warning("DebugApplet.launchApplet(): Could not retrieve profile", e);
            respond(response, "error", rb.getString("noProfile"));
        }
    }
    
    /**
     * Generic method for responding to the client.  It creates a basic HTML
     * page, and stuffs a message into the text of the page.
     * 
     * @param response  HTTP response object
     * @param title     resource key of the page title
     * @param message   the fragment of HTML
     */
    public void respond(HttpServletResponse response, String title, String message) 
            throws IOException {
        PrintWriter out = response.getWriter();
            
        response.setContentType("text/html");
        String bgc = rb.getString("bgcolorS");
        String txt = rb.getString("textcolorS");
        
        // title is a resource key and is looked up in rb. message is inserted into the body as
        // HTML, unchanged.
        out.println("<html><head><title>" + rb.getString(title) + 
                    "</title></head>");
        out.print("<body text='");
        out.print(txt);
        out.print("'");
        out.print(" bgcolor='");
        out.print(bgc);
        out.println("'>");
        out.println(message);
        out.println("</html>");
        out.close();
        return;
    }
}
