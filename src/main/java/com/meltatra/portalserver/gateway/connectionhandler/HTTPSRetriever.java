package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.gwutils.ServerCertApprovalCallback;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.StringTokenizer;

/**
 *
 * A Retriever for HTTPS, uses the JSS proxy and CachedSSLSocketFactory.
 * 
 */

public class HTTPSRetriever extends HTTPRetriever {
    /**
     * Serves only as the shared lock object in ForceSSLHandshake; the value is never used as a
     * port here.
     */
    private static final String defaultSSLPort = "443";

    // Host name of the request currently doing its SSL handshake,
    // qualified with the gateway's subdomain.domain if needed.
    public static String currentReqHost = null;

    private static String rpSubdomain = null;

    private static String rpDomain = null;

    public static int jssProxyPort = -1;

    private static boolean doBasicAuthentication = false;

    static {
        // get the subdomain and domain names to
        // append to any future server names we
        // connect to.
        String servicePath = SystemProperties.get(
                "ips.gateway.host", null);
        String servicePathURL = "https://" + servicePath;

        if (servicePathURL != null) {
            int domainLen = servicePathURL.length();
            int hostStart = servicePathURL.indexOf('.');
            if (hostStart != -1) {
                // The text between the first and second dot is the
                // subdomain; everything from the second dot on is the
                // domain. Without a second dot only the subdomain is set.
                if (hostStart + 1 < domainLen) {
                    int endHost = servicePathURL.indexOf('.', hostStart + 1);
                    if (endHost == -1)
                        rpSubdomain = servicePathURL.substring(hostStart + 1);
                    else {
                        rpSubdomain = servicePathURL.substring(hostStart + 1,
                                endHost);
                        rpDomain = servicePathURL.substring(endHost);
                    }
                }
            }
        }

        ServerSocket socket = null;
        // Automatically assign an available port
        try {
            // Port 0 lets the system pick any free port; 50 is the accept backlog. The proxy
            // thread listens on this socket for the whole life of the class.
            socket = new ServerSocket(0, 50);
        } catch (IOException e) {
            GWDebug.debug.message("HTTPSRetriever: Unable to create "
                    + "server socket", e);
        }

        // If the port assigned succeeded, go with it
        if (socket != null) {
            jssProxyPort = socket.getLocalPort();
            JSSProxyRunnable httpsProxy = new JSSProxyRunnable(socket);
            new Thread(httpsProxy).start();
        }
        // Basic authentication is handled only when the property is set and this process runs as
        // the gateway.
        doBasicAuthentication = PropertiesProfile.getAppBoolean(
                "DoBasicAuthentication", false)
                && PropertiesProfile.isGateway();
    }

    /**
     * Force JSSSocketFactory to do the SSL handshake.
     */
    public void ForceSSLHandshake(Request request, CachedSocket cachedSocket)
            throws IOException {
        // A string literal is interned, so this lock is shared by every instance in the JVM. That
        // serializes all handshakes, which the single static currentReqHost needs.
        synchronized (HTTPSRetriever.defaultSSLPort) {
            // writing zero bytes initiates the SSL handshake; the
            // requested host is kept in currentReqHost while it runs.
            String reqHost = request.getHost();
            if (reqHost != null) {

                // Hosts are qualified by how many dot-separated parts they have. With rpSubdomain
                // "sub" and rpDomain ".example.com", "web" becomes "web.sub.example.com",
                // "web.sub" becomes "web.sub.example.com", and "web.sub.example.com" stays as is.
                StringTokenizer st = new StringTokenizer(reqHost, ".");
                int numTokens = st.countTokens();
                if (numTokens == 1) {
                    currentReqHost = reqHost + "." + rpSubdomain + rpDomain;

                } else if (numTokens == 2) {
                    currentReqHost = reqHost + rpDomain;

                } else {
                    currentReqHost = reqHost;
                }
            } else {
                currentReqHost = null;
            }

            try {
                // The handshake runs while currentReqHost is set. It is cleared afterwards on both
                // the success and the failure path, so a later handshake never sees a stale host.
                cachedSocket.getOutputStream().write(new byte[0]);
            } catch (IOException e) {
                currentReqHost = null;
                throw e;
            }
            currentReqHost = null;
        }
    }

    /*
     * Gets a Response to the given Request. If HTTP Basic Authentication fails,
     * will ask the client for a userid and password.
     * 
     * @param request the Request to be sent
     * 
     * @param session the user's session
     * 
     * @param connectionTimeout the connectionTimeout from the input url
     * 
     * @return The Response from the URL host server.
     */
    public Response getResponse(Request request, String session,
            Integer connectionTimeout) {
        HTTPResponse response = null;
        CachedSocket socket = null;
        CSBufferedInputStream responseStream = null;
        String userid = null;

        // With no Authorization header from the client, credentials are looked up before the first
        // attempt. The result is ignored here.
        if (doBasicAuthentication) {
            userid = request.getRequestHeader("Authorization");
            if (userid == null)
                BasicAuthentication.getPassword(request, session);
        }

        try {
            // There are at most two attempts. A second one runs only if basic authentication is
            // on, the first reply was 401, the client sent an Authorization header and getPassword
            // returns true.
            for (int retry = 0; retry < 2; retry++) {
                response = new HTTPResponse();
                if (GWDebug.debug.debugEnabled()) {
                    GWDebug.debug
                            .message("HTTPSRetriever: AttemptRetrieve " + request);
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                    }
                }

                if (request.getUseProxy()) {
                    // first connect to the jss proxy
                    ServerCertApprovalCallback approvalCallback = new ServerCertApprovalCallback(
                            request.getHost());
                    // initialize a connection with the proxy
                    socket = CachedSSLSocketFactory.createSocket("localhost",
                            jssProxyPort, "ssl", connectionTimeout,
                            approvalCallback);
                    // put the requested host name into the hashmap to be used
                    Integer connectedPort = new Integer(socket.getLocalPort());
                    // The key is this socket's local port. The in-process proxy sees that same
                    // number as the remote port of the connection it accepts, so it can find the
                    // request.
                    JSSProxyRunnable.connectHashMap.put(connectedPort, request);

                    GWDebug.debug.message("HTTPSRetriever: Connecting to "
                            + request.getProxyHost());
                } else {
                    // connect to host anyway (local goes thru this segment)
                    Object approveObject = null;
                    ServerCertApprovalCallback approvalCallback = ServerCertApprovalCallback
                            .getInstance();
                    socket = CachedSSLSocketFactory.createSocket(
                            request.getHost(),
                            Integer.parseInt(request.getPort()), "ssl",
                            connectionTimeout, approvalCallback);
                    GWDebug.debug.message("HTTPSRetriever: Connecting to: "
                            + request.getHost());
                }
                if (socket == null) {
                    GWDebug.debug.message("HTTPSRetriever: Null socket "
                            + "returned. Probably couldn't " + "resolve host.");
                    return null;
                }

                // The handshake must come before sendRequest so that the qualified host is known
                // while it runs.
                ForceSSLHandshake(request, socket);

                try {
                    sendRequest(request, socket);
                    responseStream = socket.getInputStream();
                    getResponseHeader(response, responseStream, request);

                } catch (Exception e1) {
                    e1.printStackTrace();
                    if (request.getUseProxy())
                        JSSProxyRunnable.connectHashMap.remove(new Integer(socket.getLocalPort()));
                    throw e1;
                }

                if (doBasicAuthentication && retry == 0) {
                    String statusCode = response.getStatusCode();
                    // Any status other than "401" ends the loop. If the client had sent its own
                    // Authorization header, the credentials are stored first.
                    if (statusCode.compareTo("401") != 0) {
                        if (userid != null)
                            BasicAuthentication.storePassword(request, session);
                        break;
                    } else {
                        // Without a client Authorization header, the 401 is passed back to the
                        // client as it is.
                        if (userid == null)
                            break;
                        if (!BasicAuthentication.getPassword(request, session))
                            break;
                    }
                } else
                    break;
            }

            // generate other stuff for the response stream
            String cl = response.getResponseHeader("content-length");

            int contentLength = -1;
            if (cl != null) {
                // The stored value is the whole header line, e.g. "Content-Length: 1234" gives
                // "1234". A non-numeric value throws, and the outer catch then returns null and
                // closes the socket.
                cl = cl.substring(cl.indexOf(':') + 1).trim();
                contentLength = Integer.parseInt(cl);
            }

            String keepAlive = response.getResponseHeader("keep-alive");
            if (keepAlive != null && keepAlive.indexOf("timeout=") != -1) {
                // Just ignore maxRequest for now.
                int comma = keepAlive.indexOf(',', keepAlive.indexOf("timeout="));
                String timeoutStr = keepAlive.substring(keepAlive
                        .indexOf("timeout=") + 8, comma == -1 ? keepAlive.length() : comma).trim();
                int timeout = Integer.parseInt(timeoutStr);
                if (timeout > 0) {
                    socket.setTimeout(timeout);
                }
            }
            if (response.getResponseHeader("Connection: close") != null) {
                responseStream.setClosed();
            } else {
                responseStream.setKeepAlive();
            }

            // -1 means no Content-Length was given.
            responseStream.setLength(contentLength);
            response.setContentStream(responseStream);
        } catch (Exception e) {
            GWDebug.debug.message("HTTPSRetriever: ErrorRetrieve "
                    + request);
            e.printStackTrace();

            response = null;

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                } finally {
                    socket = null;
                }
            }
        }
        // The socket is attached only to a successful response. On failure it has already been
        // closed and set to null.
        if (response != null) {
            response.setSocket(socket);
        }
        return response;
    }

    /*
     * Gets a Response to the given Request. If HTTP Basic Authentication fails,
     * will ask the client for a userid and password.
     * 
     * @param request the Request to be sent
     * 
     * @param session the user's session
     * 
     * @param connectionTimeout the connectionTimeout from the input url
     * 
     * @returns the Response to the request, or null if the request failed.
     */
    public Response getResponse2(Request request, String session,
            Integer connectionTimeout, byte[] initMessage) {
        HTTPResponse response = null;
        CachedSocket socket = null;
        CSBufferedInputStream responseStream = null;
        String userid = null;

        if (doBasicAuthentication) {
            userid = request.getRequestHeader("Authorization");
            if (userid == null)
                BasicAuthentication.getPassword(request, session);
        }

        try {
            for (int retry = 0; retry < 2; retry++) {
                response = new HTTPResponse();
                if (GWDebug.debug.debugEnabled()) {
                    GWDebug.debug.message("HTTPSRetriever retrieving " + request);
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                    }
                }

                if (request.getUseProxy()) {
                    // first connect to the jss proxy
                    ServerCertApprovalCallback approvalCallback = new ServerCertApprovalCallback(
                            request.getHost());
                    // initialize a connection with the proxy
                    socket = CachedSSLSocketFactory.createSocket("localhost",
                            jssProxyPort, "ssl", connectionTimeout,
                            approvalCallback);
                    // put the requested host name into the hashmap to be used
                    Integer connectedPort = new Integer(socket.getLocalPort());
                    JSSProxyRunnable.connectHashMap.put(connectedPort, request);

                    GWDebug.debug.message("HTTPSRetriever: Connecting to "
                            + request.getProxyHost());
                } else {
                    // connect to host anyway (local goes thru this segment)
                    Object approveObject = null;
                    ServerCertApprovalCallback approvalCallback = ServerCertApprovalCallback
                            .getInstance();
                    socket = CachedSSLSocketFactory.createSocket(
                            request.getHost(),
                            Integer.parseInt(request.getPort()), "ssl",
                            connectionTimeout, approvalCallback);
                    GWDebug.debug.message("HTTPSRetriever: Connecting to: "
                            + request.getHost());
                }
                if (socket == null) {
                    GWDebug.debug.message("HTTPRetriever: Null socket "
                            + "returned. Probably couldn't " + "resolve host.");
                    return null;
                }

                ForceSSLHandshake(request, socket);

                // Unlike getResponse, a failed send or header read reconnects once and sends
                // initMessage again. An exception on that second try goes to the outer catch, so
                // the method returns null.
                try {
                    sendRequest2(request, socket, initMessage);
                    responseStream = socket.getInputStream();
                    getResponseHeader(response, responseStream, request);

                } catch (Exception e1) {
                    // reconnect once and send the request again
                    if (request.getUseProxy())
                        JSSProxyRunnable.connectHashMap.remove(new Integer(socket.getLocalPort()));
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                    }
                    if (request.getUseProxy()) {
                        // first connect to the jss proxy
                        ServerCertApprovalCallback approvalCallback = new ServerCertApprovalCallback(
                                request.getHost());
                        // initialize a connection with the proxy
                        socket = CachedSSLSocketFactory.createSocket(
                                "localhost", jssProxyPort, "ssl",
                                connectionTimeout, approvalCallback);
                        // put the requested host name into the hashmap to be
                        // used
                        Integer connectedPort = new Integer(socket
                                .getLocalPort());
                        // The new connection has a new local port, so the request is registered
                        // again under that key.
                        JSSProxyRunnable.connectHashMap.put(connectedPort,
                                request);
                        
                        GWDebug.debug.message("HTTPSRetriever: Connecting to "
                                + request.getProxyHost());
                    } else {
                        // connect to host anyway (local goes thru this segment)
                        Object approveObject = null;
                        ServerCertApprovalCallback approvalCallback = ServerCertApprovalCallback
                                .getInstance();
                        socket = CachedSSLSocketFactory.createSocket(request
                                .getHost(), Integer.parseInt(request.getPort()),
                                "ssl", connectionTimeout, approvalCallback);
                        GWDebug.debug.message("HTTPSRetriever: Connecting to: "
                                + request.getHost());
                    }

                    ForceSSLHandshake(request, socket);
                    sendRequest2(request, socket, initMessage);
                    responseStream = socket.getInputStream();
                    getResponseHeader(response, responseStream, request);
                }

                if (doBasicAuthentication && retry == 0) {
                    String statusCode = response.getStatusCode();
                    if (statusCode.compareTo("401") != 0) {
                        if (userid != null)
                            BasicAuthentication.storePassword(request, session);
                        break;
                    } else {
                        if (userid == null)
                            break;
                        if (!BasicAuthentication.getPassword(request, session))
                            break;
                    }
                } else
                    break;
            }
            // generate other stuff for the response stream
            String cl = response.getResponseHeader("content-length");

            int contentLength = -1;
            if (cl != null) {
                cl = cl.substring(cl.indexOf(':') + 1).trim();
                contentLength = Integer.parseInt(cl);
            }

            String keepAlive = response.getResponseHeader("keep-alive");
            if (keepAlive != null && keepAlive.indexOf("timeout=") != -1) {
                // Just ignore maxRequest for now.
                int comma = keepAlive.indexOf(',', keepAlive.indexOf("timeout="));
                String timeoutStr = keepAlive.substring(keepAlive
                        .indexOf("timeout=") + 8, comma == -1 ? keepAlive.length() : comma).trim();
                int timeout = Integer.parseInt(timeoutStr);
                if (timeout > 0) {
                    socket.setTimeout(timeout);
                }
            }
            if (response.getResponseHeader("Connection: close") != null) {
                responseStream.setClosed();
            } else {
                responseStream.setKeepAlive();
            }

            responseStream.setLength(contentLength);
            response.setContentStream(responseStream);
        } catch (Exception e) {
            GWDebug.debug.message("HTTPRetriever failed", e);

            response = null;

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                } finally {
                    socket = null;
                }
            }
        }
        if (response != null) {
            response.setSocket(socket);
        }
        return response;
    }
    /*
     * No server certificate is available; always returns null.
     */
    public byte[] getServerCertificate() {
        return null;
    }

}
