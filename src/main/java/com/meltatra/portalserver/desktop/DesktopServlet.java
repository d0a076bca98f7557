package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.client.Client;
import com.meltatra.portalserver.client.ClientException;
import com.meltatra.portalserver.desktop.util.ParameterMap;
import com.meltatra.portalserver.desktop.util.TagSwapper;
import com.meltatra.portalserver.desktop.util.tag.TemplateElement;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.providers.DesktopURL;
import com.meltatra.portalserver.providers.InvalidEditFormDataException;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;
import com.meltatra.portalserver.util.UnicodeInputStreamReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A single servlet to handle all desktop HTTP requests.
 * <p>
 * <pre>  Request parameter:
 *
 * OPTIONS
 * [action=string]    Desktop action to take, defaults to content
 * [provider=string]  Provider on which to operate
 *
 * </pre>
 */
public class DesktopServlet extends HttpServlet {

    /**
     * The SCCS version string.
     */
    private static final String sccsID = "@(#)DesktopServlet.java" + "\t1.176 03/03/03 Example Corp";

    /**
     * Cache for providers.
     */
    private static ProviderCache providerCache = null;

    /**
     * Debugger.
     */
    private static Debug debug = Debug.getInstance("iwtDesktop");

    /**
     * Standard servlet doGet method converts request to doGetPost.
     * 
     * @param request
     *            The user request.
     * @param response
     *            The user response.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        doGetPost(request, response);
    }

    /**
     * Processes and responds to HTTP GET and POST requests.
     * 
     * @param request
     *            The user request.
     * @param response
     *            The user response.
     */
    public void doGetPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String action = null;
        String providerName = null;
        URL next = null;
        StringBuffer output = null;
        long start = 0;
        long time = System.currentTimeMillis();
        DesktopUser user = null;
        Session session = null;

        PrintWriter pw = null;

        // Default to UTF-8 charset if no charset specified.
        String charset = "UTF-8";
        try {

            start = System.currentTimeMillis();
            session = getSession(request);
            time = System.currentTimeMillis() - start;

            user = getUser(session);

            // Retrieve client specific set of parameters.
            String contentType = null;
            String clientType = null;
            try {
                clientType = session.getClientType();
                if (debug.messageEnabled()) {
                    debug.message("DesktopServlet:doGetPost(): try call to Session, clientType = " + clientType);
                }
                // if the browser doesn't tell the client type, default
                // to browser/html client
                if (clientType == null) {
                    contentType = "text/html";
                } else {
                    contentType = Client.getInstance(clientType).getProperty("contentType");

                }
            } catch (SessionException se) {
                contentType = "text/html";
            } catch (ClientException ce) {
                contentType = "text/html";
            }

            if (debug.messageEnabled()) {
                debug.message("DesktopServlet:doGetPost(): after trying call to " + "Client, contentType = " + contentType);
            }
            // Determine character set for content.

            charset = user.getCharset();
            response.setContentType(contentType + "; charset=" + charset);
            setNoCacheHeaders(response);

            if (!user.mayExecute()) {
                throw new ExecutionDeniedException("No privilige to execute desktop");
            }

            // Convert parameters to desktop parameter map.
            ParameterMap parameter = new ParameterMap(request, charset);

            // Extract desktop specific parameters.
            action = parameter.getString("action");
            providerName = parameter.getString("provider");
            parameter.getString("error");

            // Set defaults if necessary.
            if (action == null || action.length() == 0) {
                action = "content";
            }

            if (providerName == null || providerName.length() == 0) {
                providerName = "iwtFrontProvider";
            }

            Provider provider = user.getProviderManager().getProvider(providerName);

            if (provider == null) {
                throw new DesktopException("attempt to reference unknown channel=" + providerName);
            }

            DesktopURL nextURL = null;

            // Requests channels to perform action.

            DesktopRequest desktopRequest = new DesktopRequest(request, parameter);

            DesktopResponse desktopResponse = new DesktopResponse(response);

            if (action.equalsIgnoreCase("content")) {
                // Retrieves content from provider if it is presentable.
                if (provider.isPresentable()) {
                    output = provider.getContent(desktopRequest, desktopResponse);
                } else {
                    debug.warning("DesktopServlet.doGetPost(): after checking isPresentable - its not.");
                    // return 406 NOT ACCEPTABLE
                    response.sendError(406);
                    return;
                }
            } else if (action.equalsIgnoreCase("edit")) {
                // Retrieves edits from provider.
                if (provider.isEditable()) {
                    // If edit type is targeted, pass control to the
                    // iwtEditProvider for targeted editing. The target provider
                    // is stored in the parameter map and must be extracted to
                    // obtain the content of the edits.
                    if (provider.getEditType() == 3) {
                        Provider editor = user.getProviderManager().getProvider("iwtEditProvider");
                        parameter.putString("targetprovider", provider.getName());
                        output = editor.getEdit(desktopRequest, desktopResponse);
                    } else {
                        output = provider.getEdit(desktopRequest, desktopResponse);
                    }
                } else {
                    throw new DesktopException("attempt to edit non-editable channel=" + providerName);
                }
            } else if (action.equalsIgnoreCase("process")) {

                // Processes the channel if editable.
                if (provider.isEditable()) {

                    try {
                        next = provider.processEdit(desktopRequest, desktopResponse);
                        if (next == null) {
                            nextURL = new DesktopURL(user.getSession());
                        } else {
                            nextURL = new DesktopURL(next);
                        }

                    } catch (InvalidEditFormDataException e) {
                        if (debug.warningEnabled()) {
                            debug.warning("DesktopServlet.doGetPost()", e);
                        }

                        // Return to the edit page with the error, preserving
                        // the target provider name, if necessary.
                        String message = URLEncoder.encode(e.getMessage());
                        StringBuffer query = new StringBuffer(64);

                        query.append("action=edit").append("&provider=").append(providerName).append("&error=").append(message);

                        if (parameter.containsKey("targetprovider")) {
                            query.append("&targetprovider=").append(parameter.getString("targetprovider"));
                        }

                        nextURL = new DesktopURL(user.getSession(), query.toString());
                    }
                } else {
                    throw new DesktopException("attempt to process non-editable channel=" + providerName);
                }

            } else if (action.equalsIgnoreCase("popup")) {
                // Retrieves content from provider.
                output = provider.getContent(desktopRequest, desktopResponse);

            } else if (action.equalsIgnoreCase("remove")) {
                // Remove desktop channel from user's desktop configuration.
                if (provider.isRemovable()) {
                    List element = new ArrayList(user.getUserProviders());
                    element.remove(providerName);
                    user.setUserProviders(element);
                } else {
                    throw new DesktopException("attempt to remove non-removable channel=" + providerName);
                }
            } else if (action.equalsIgnoreCase("minimize")) {
                // Minimize desktop channel.
                if (provider.isMinimizable()) {
                    provider.setMinimized(true);
                } else {
                    throw new DesktopException("attempt to minimize non-minimizable channel=" + providerName);
                }
            } else if (action.equalsIgnoreCase("detach")) {
                // Detach desktop channel.
                if (provider.isDetachable()) {
                    provider.setDetached(true);
                } else {
                    throw new DesktopException("attempt to detach non-detachable channel=" + providerName);
                }
            } else if (action.equalsIgnoreCase("attach")) {
                // Re-attach desktop channel.
                if (provider.isDetachable()) {
                    provider.setDetached(false);
                } else {
                    throw new DesktopException("attempt to re-attach non-detachable channel=" + providerName);
                }
            } else if (action.equalsIgnoreCase("maximize")) {
                // Restore desktop channel from minimized state.
                if (provider.isMinimizable()) {
                    provider.setMinimized(false);
                } else {
                    throw new DesktopException("attempt to maximize non-minimizable channel=" + providerName);
                }
            } else if (action.equalsIgnoreCase("logout")) {
                user.store();
                pw = getWriter(response, charset);
                sendRedirect(request, response, pw, user, clientType, session.encodeURL("/logout"));
                return;
            } else {
                throw new UnknownActionException("unknown action=" + action + ", provider=" + providerName);
            }

            user.store();

            if (action.equalsIgnoreCase("process") && nextURL != null) {

                if (debug.messageEnabled()) {
                    debug.message("DesktopServlet.doPost(): next=" + session.encodeURL(nextURL.toString()));
                }

                pw = getWriter(response, charset);
                sendRedirect(request, response, pw, user, clientType, session.encodeURL(nextURL.toString()));

            } else {

                pw = getWriter(response, charset);

                if (output != null) {
                    pw.println(output);
                } else {

                    DesktopURL defaultNextURL = new DesktopURL(session);
                    sendRedirect(request, response, pw, user, clientType, session.encodeURL(defaultNextURL.toString()));
                }
            }

        } catch (Exception e) {
            pw = getWriter(response, charset);
            handleException(session, pw, response, request, e);

        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Standard servlet doPost method converts request to doGetPost.
     * 
     * @param request
     *            The user request.
     * @param response
     *            The user response.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        doGetPost(request, response);

    }

    /**
     * Returns the provider cache.
     * 
     * @return provider cache.
     */
    public static ProviderCache getProviderCache() {

        return providerCache;
    }

    /**
     * Returns request server for template redirects.
     * 
     * @param request
     *            The HTTP servlet request.
     * @return protocol://server:port URL with no trailing slash.
     */
    public static StringBuffer getRequestServer(HttpServletRequest request) {

        SessionID SID = new SessionID(request);
        Boolean isHostHeaderIgnored = null;
        StringBuffer url = new StringBuffer();
        String hostName = null;
        boolean ignoreHostHeader = false;

        String protocol = request.getScheme();
        url.append(protocol).append("://");
        try {

            String clientType = Session.getSession(SID).getClientType();
            Client client = Client.getInstance(clientType);
            isHostHeaderIgnored = new Boolean(client.getProperty("ignoreHostHeader"));
            ignoreHostHeader = isHostHeaderIgnored.booleanValue();
        } catch (SessionException se) {
            if (debug.warningEnabled()) {
                debug.warning("DesktopServlet.getRequestServer(): unable to " + "read clientType from session for SID = " + SID, se);
            }
        } catch (ClientException ce) {
            if (debug.warningEnabled()) {
                debug.warning("DesktopServlet.getRequestServer(): " + "ignoreHostHeader not found for client type", ce);
            }
        }

        if (debug.messageEnabled()) {
            debug.message("DesktopServlet.getRequestServer(): " + "ignoreHostHeader = " + ignoreHostHeader);
        }

        if (!ignoreHostHeader) {
            hostName = request.getHeader("host");
        }
        if (hostName == null) {
            url.append(request.getServerName());
            int port = request.getServerPort();
            if ((protocol.equals("http") && port != 80) || (protocol.equals("https") && port != 443)) {
                url.append(':');
                url.append(request.getServerPort());
            }
        } else {
            // The Host header does not always contain a port number.
            // If the port is not the default for the protocol, append
            // the request's port to the hostName string
            if (hostName.indexOf(':') <= 0) {
                int port = request.getServerPort();
                StringBuffer strBuf = new StringBuffer();
                if ((protocol.equals("http") && port != 80) || (protocol.equals("https") && port != 443)) {
                    strBuf.append(":");
                    strBuf.append(request.getServerPort());
                }
                hostName = new StringBuffer(String.valueOf(hostName)).append(strBuf.toString()).toString();
            }

            url.append(hostName);
        }
        return url;
    }

    /**
     * Gets the current session for the request.
     * 
     * @param request
     *            The servlet request object.
     * @return The existing session.
     * @exception DesktopException
     *                Thrown if no valid session exists.
     */
    private Session getSession(HttpServletRequest request) throws DesktopException {

        SessionID SID = new SessionID(request);
        Session session = null;

        try {
            session = Session.getSession(SID);

            // Ensures session is active and within time limits.
            int state = session.getState(true);

            // Reject invalid or timed out sessions.
            switch (state) {
            case 0:
                throw new SessionInvalidException("DesktopServlet.getSession(): session invalid");
            case 3:
                throw new SessionInvalidException("DesktopServlet.getSession(): session invalid");
            case 2:
                throw new SessionTimeoutException("DesktopServlet.getSession(): session timed out");
            default:
                break;
            }
        } catch (SessionException se) {
            throw new SessionAbsentException("DesktopServlet.getSession(): " + "no session for SID=" + SID.toString());
        }

        return session;
    }

    /**
     * Returns cached user object based upon session if it exists. Creates a
     * new object if the object is not cached.
     * 
     * @param session
     *            The portal server session.
     * @return DesktopUser object.
     * @throws ProfileException
     *             Thrown if session's user profile cannot be retrieved.
     * @throws DesktopException
     */
    private DesktopUser getUser(Session session) throws ProfileException, DesktopException {

        DesktopUser user = null;
        DesktopUserCache userCache = null;

        userCache = DesktopUserCache.getInstance();

        user = (DesktopUser) userCache.get(session);

        if (user == null) {
            if (debug.messageEnabled()) {
                debug.message("DesktopServlet.getUser(): not cached sid=" + session.getID().toString());
            }

            try {
                if (Boolean.valueOf(session.getUserProfile().getAttributeString("iwtUser-isGrouping")).booleanValue()) {
                    user = new GroupDesktopUser(session);
                } else {
                    user = new DesktopUser(session);
                }
            } catch (Exception e) {
                // a half-built user must not stay cached for the session
                userCache.remove(session.getID());
                throw e;
            }
        } else if (debug.messageEnabled()) {
            debug.message("DesktopServlet.getUser(): found cached sid=" + session.getID().toString());
        }

        return user;
    }

    /**
     * Creates a new PrintWriter for HTML request processing.
     * 
     * @param response
     *            The user response.
     * @param charset
     *            The output character set.
     * @return print writer
     * @throws IOException
     *             if the response output stream cannot be created.
     */
    private PrintWriter getWriter(HttpServletResponse response, String charset) throws IOException {

        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), charset)));
    }

    /**
     * Handles exceptions or renders the error content provider.
     * 
     * @param session
     *            The user session.
     * @param writer
     *            The print writer for use with the provider request.
     * @param response
     *            The HTTP servlet response.
     * @param request
     *            The HTTP servlet request.
     * @param e
     *            The exception to be handled.
     */
    private void handleException(Session session, PrintWriter writer, HttpServletResponse response, HttpServletRequest request, Exception e) {

        try {

            if (writer == null) {
                throw new NullWriterException("Writer was null");
            }

            boolean handled = false;

            // If the exception knows how to handle itself,
            // then skip the Desktop error provider!
            if (e instanceof DesktopException) {
                handled = ((DesktopException) e).handleException(writer, response, request);
            }

            if (!handled) {
                // Initialize the error provider with the session.
                Provider provider = null;
                provider = new ErrorProvider();
                provider.init("iwtErrorProvider", session);
                writer.println(provider.getContent(null, null));
            }
        } catch (Exception ee) {
            debug.error("DesktopServlet.handleException()", ee);

        } finally {
            if ((e instanceof SessionAbsentException)) {
                if (debug.warningEnabled()) {
                    debug.warning("DesktopServlet.handleException()", e);
                }
            } else {
                debug.error("DesktopServlet.handleException()", e);
            }

            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * The initialization method for the Desktop servlet.
     * 
     * @param config
     *            The servlet configuration.
     * @throws ServletException
     *             Thrown during servlet initialization.
     */
    public void init(ServletConfig config) throws ServletException {

        try {
            super.init(config);

            debug.setDebug();

            // Open provider cache for managing providers.
            providerCache = new ProviderCache();

        } catch (Exception e) {
            debug.error("DesktopServlet.init()", e);
        }
    }

    /**
     * Prints content from a local file.
     * 
     * @param writer
     *            The print writer for use with the provider request.
     * @param file
     *            The file to be printed.
     */
    private void printFile(PrintWriter writer, String file) throws IOException {

        // Read file into a buffer and output its contents.
        BufferedReader reader = new BufferedReader(new UnicodeInputStreamReader(new FileInputStream(file)));
        String line = null;

        while ((line = reader.readLine()) != null) {
            writer.println(line);
        }

        reader.close();
    }

    /**
     * Sends a redirect response to client.
     * 
     * @param request
     *            The user request.
     * @param response
     *            The user response.
     * @param writer
     *            The response content writer, if applicable.
     * @param user
     *            The desktop user.
     * @param clientType
     *            The user client type for this request.
     * @param url
     *            The location to redirect this response to.
     * @throws IOException
     *             if the redirect cannot be sent.
     */
    private static void sendRedirect(HttpServletRequest request, HttpServletResponse response, PrintWriter writer, DesktopUser user, String clientType, String url)
            throws IOException {

        Boolean isGenericHTML = Boolean.TRUE;

        // Make relative locations absolute using the request server.
        if (!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 7)) {
            StringBuffer server = getRequestServer(request);
            URL urlObj = new URL(server.toString());
            String proto = urlObj.getProtocol();

            StringBuffer buffer = new StringBuffer().append(proto).append("://").append(urlObj.getHost()).append(":");

            int port = urlObj.getPort();
            if (proto.equals("http") && (port <= 0)) {
                port = 80;
            } else if (proto.equals("https") && (port <= 0)) {
                port = 443;
            }

            buffer.append(port).append(url);
            url = buffer.toString();
        }

        try {
            Client client = Client.getInstance(clientType);
            isGenericHTML = new Boolean(client.getProperty("genericHTML"));
        } catch (ClientException ce) {
            if (debug.warningEnabled()) {
                debug.warning("DesktopServlet.sendRedirect(): " + "genericHTML not found for client type", ce);
            }
            if (clientType != null) {
                isGenericHTML = new Boolean(clientType.equals("genericHTML"));
            } else {
                isGenericHTML = Boolean.TRUE;
            }
        }
        if (!isGenericHTML.booleanValue() && !request.getMethod().equalsIgnoreCase("head")) {

            StringBuffer content = null;
            Hashtable map = new Hashtable();
            map.put("url", url);
            try {
                TemplateElement htmlTemplate = new TemplateElement(user.getSession(), user.getType(), user.getLocale(), "iwtDesktop", Client.getInstance(clientType)
                        .getProperty("filePath"), "redirect.template");

                String tmpStr = htmlTemplate.toString();

                if (tmpStr != null) {
                    StringBuffer targetBuf = new StringBuffer(tmpStr);
                    content = TagSwapper.doSwap(user.getSession(), targetBuf, map);
                    writer.println(content.toString());
                    if (debug.messageEnabled()) {
                        debug.message("DesktopServlet.sendRedirect(): NOT " + "genericHTML, redirect body is " + content);
                    }
                } else {
                    if (debug.warningEnabled()) {
                        debug.warning("DesktopServlet.sendRedirect(): " + "could not find a redirect.template");
                    }
                }
            } catch (ClientException ce) {
                if (debug.warningEnabled()) {
                    debug.warning("DesktopServlet.sendRedirect(): " + "could not find a redirect.template");
                    debug.warning("DesktopServlet.sendRedirect(): " + "error finding filePath for client = " + clientType, ce);
                }
            }
        }
        response.sendRedirect(url);
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Prevents caching of desktop content by clients unless explicitly allowed.
     * 
     * @param response
     *            The user response.
     */
    private void setNoCacheHeaders(HttpServletResponse response) {
        String propVal = SystemProperties.get("allow.desktop.caching.in.client", "false");

        if (propVal == null || propVal.equals("")) {
            propVal = "false";
        }

        if (propVal.toLowerCase().equals("false")) {
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "Mon, 01 Jan 1990 12:00:00 GMT");
            response.addHeader("Cache-control", "no-cache");
            response.addHeader("Cache-control", "must-revalidate");
            response.addHeader("Cache-control", "max-age=0");
        }
    }
}
