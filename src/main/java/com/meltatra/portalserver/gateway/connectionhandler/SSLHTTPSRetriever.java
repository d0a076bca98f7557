package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSession;

import stubs.sun.security.AuthContext;
import stubs.sun.security.ssl.SSLSocketImpl;

/**
 * Class used for sending HTTP over SSL (a.k.a. HTTPS) requests
 * to a server and obtaining its responses.
 */
public class SSLHTTPSRetriever extends HTTPRetriever {

  private final static String DEFAULT_SSL_PORT="443";
  private static String sslPort = null;
  private SSLSession session;
  public static String currentReqHost = null;
  private static String rpSubdomain; // subdomain for the rewrites
  private static String rpDomain; // domain for the rewrites
  private static boolean doBasicAuthentication = false;
  static {
    // The full name of a requested host is built from the request host name
    // and the subdomain and domain of the gateway host.
    // Split the gateway url into its pieces: rpSubdomain, rpDomain
    String rpContentServerUrl =
                      "https://" + SystemProperties.get("ips.gateway.host", null);
    sslPort = PropertiesProfile.getPFString("serverPort",
                                            DEFAULT_SSL_PORT);
    if (rpContentServerUrl != null) {
      int fldelim;
      int len = rpContentServerUrl.length();
      fldelim = rpContentServerUrl.indexOf('.');
      int ldelim = fldelim;
      if (ldelim != -1 && ldelim+1 < len) {
        fldelim = rpContentServerUrl.indexOf('.', ldelim+1);
        if ( fldelim == -1) {
          rpSubdomain = rpContentServerUrl.substring(ldelim+1);
        } else {
          rpSubdomain = rpContentServerUrl.substring(ldelim+1,fldelim);
          rpDomain = rpContentServerUrl.substring(fldelim);
        }
      }
    }
    doBasicAuthentication = PropertiesProfile.getAppBoolean("DoBasicAuthentication", false) && PropertiesProfile.isGateway();
  }

  /*
   * Forces SSL Handshakes. Even though an SSL socket is created, the
   * handshake is not done until the first write. Forcing the handshake
   * makes the request stand or fall on the validity of the certificates
   * before any request is sent.
   *
   * @param request The request object.
   * @param socket Socket to force the SSL handshake.
   */
  public void ForceSSLHandshake(Request request, CachedSocket socket)
      throws IOException {

    synchronized(DEFAULT_SSL_PORT) {
      String reqHost = request.getHost();
      if (reqHost != null) {
        StringTokenizer st = new  StringTokenizer(reqHost,".");
        int tokenCount = st.countTokens();
        if (tokenCount == 1) {
          currentReqHost = reqHost + "." + rpSubdomain + rpDomain;
        } else if (tokenCount == 2) {
          currentReqHost = reqHost + rpDomain;
        } else {
          currentReqHost = reqHost;
        }
      } else {
          currentReqHost = null;
      }

      try {
        socket.getOutputStream().write(new byte[0]);
      } catch (Throwable t) {
        GWDebug.debug.message("SSLHTTPSRetriever: ForceSSLhandshake:", t);
        currentReqHost = null;
        throw new IOException(t.toString());  // upon a failed handshake
      }    // do not attempt any request to the server
      currentReqHost = null;
    }

  }

  /**
   * Creates an SSL socket tunnelled through the proxy.
   */
  private CachedSocket createTunnelSocket(Request request) throws IOException {
    java.net.Socket soc;
    java.io.InputStream in;

    soc = new java.net.Socket(request.getProxyHost(),
                              request.getProxyPort());
    java.io.OutputStream out = soc.getOutputStream();

    String sb = new StringBuffer("CONNECT ").
      append(request.getHost()).
      append(":").
      append(Integer.parseInt(request.getPort())).
      append(" HTTP/1.0\n").
      append("User-Agent: ").
      // the JDK's user agent (http.agent, else Java/<version>): JDK 17 has no HttpURLConnection.userAgent
      append(System.getProperty("http.agent", "Java/" + System.getProperty("java.version"))).
      append("\r\n\r\n").
      toString();
    byte b2[];
    try {
      b2 = sb.getBytes("ASCII7");
    } catch (java.io.UnsupportedEncodingException uee) {
      b2 = sb.getBytes();
    }
    out.write(b2);
    out.flush();

    /*
     * We need to store the reply so we can create a detailed
     * error message to the user.
     */
    byte buf[] = new byte[200];
    int nwhite = 0;
    int index = 0;
    boolean reachedEndOfHeader = false;
    in = soc.getInputStream();
headerloop:
    while (nwhite < 2) {
      int c = in.read();
      if (c < 0) {
        soc.close();
        throw new IOException("Unexpected EOF from proxy");
      }

      switch(c) {
        case '\r':
          break;
        case '\n':
          reachedEndOfHeader = true;
          nwhite++;
          break;
        default:
          nwhite = 0;
          if (!reachedEndOfHeader && (index < buf.length)) {
            buf[index++] = (byte) c;
          }
          break;
      }
    }

    /*
     * Convert the response to a String so we can check
     * that it was successful.
     */
    String respString;
    try {
      respString = new String (buf, 0, index, "ASCII7");
    } catch (java.io.UnsupportedEncodingException uee) {
      respString = new String (buf, 0, index);
    }

    if (respString.startsWith("HTTP/1.0 200") == false
        && respString.startsWith("HTTP/1.1 200") == false) {
      soc.close();
      throw new IOException("Unable to tunnel through " +
                            request.getProxyHost() + ":"
                            + request.getProxyPort()
                            + ".  Proxy returns \"" +
                            respString + "\"");
    }

    // we need to do SSL wrapping here
    AuthContext ctx = AuthContext.getDefault();
    SSLSocketImpl _socket= null;
    try {
      _socket = new SSLSocketImpl(soc,
                                  ctx,
                                  request.getHost(),
                                  Integer.parseInt(request.getPort()));
    } catch (IOException e) {
      soc.close();
      throw e;
    }
    return SSLCachedSSLSocketFactory.createSocket(_socket);
  }

  /**
   * Sends the request over SSL and returns the server's response,
   * or null on failure.
   */
    public Response getResponse(Request request,String desKey,
        Integer timeoutObj) {
    CachedSocket socket = null;
    Response response = null;
    String key = null;

    if(doBasicAuthentication) {
      key = request.getRequestHeader("Authorization");
      if(key == null){
	BasicAuthentication.getPassword(request,desKey);
      }
    }

    try {
      CSBufferedInputStream  in = null;
      for (int i=0;i<2;i++) {
         response = new HTTPResponse();
         GWDebug.debug.message("SSLHTTPSRetriever: AttemptRetrieve "+request);

         if (request.getUseProxy()) {
            socket = createTunnelSocket(request);
            GWDebug.debug.message("SSLHTTPSRetriever: Connecting to "+
                                    request.getProxyHost());
          } else {
             socket =
                 SSLCachedSSLSocketFactory.getCachedSocket(
                                          request.getHost(),
                                          Integer.parseInt(request.getPort()),
                                          "ssl", timeoutObj );
            GWDebug.debug.message("SSLHTTPSRetriever: Connecting to: "+
                                  request.getHost());
          }

         GWDebug.debug.message("SSLHTTPSRetriever: Connecting to: "+
                                request.getHost());

         if (socket == null) {
            GWDebug.debug.message("SSLHTTPSRetriever: Null socket returned. Probably couldn't resolve host.");
            return null;
         } else {
             // force the SSL handshake before sending the request
             ForceSSLHandshake(request, socket);
          }

           try {
             sendRequest(request, socket);
             in = socket.getInputStream();
             getResponseHeader((HTTPResponse)response, in, request);
          } catch (Throwable t) {
            GWDebug.debug.message("SSLHTTPSRetriever: getResponse:", t);
            t.printStackTrace();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
          }
          if(doBasicAuthentication && (i == 0)){
	  	if((response.getStatusCode().compareTo("401")) == 0){
	  		if(key != null){
		      	  boolean auth = BasicAuthentication.getPassword(request,desKey);
		  	  if(!auth){
		  	  	break;
		  	  }
		  	  try {
		  	  	socket.close();
		  	  } catch (IOException ignored) {
		  	  }
	  		}else{
			  	break;
			}
		}else{
		        if(key != null){
			    	BasicAuthentication.storePassword(request,desKey);
			}
			break;
		}
    	    } else {
		break;
	    }
	}

      String tmpLengthStr =
            response.getResponseHeader("content-length");
      int contentLength = 0;
      if (tmpLengthStr != null)
          contentLength =
              Integer.parseInt(tmpLengthStr.substring(
                      tmpLengthStr.indexOf(':') +1).trim());
      else
          contentLength = -1;

      tmpLengthStr = response.getResponseHeader("keep-alive");
      if (tmpLengthStr != null && tmpLengthStr.indexOf("timeout=") != -1) {
          int ka_start = tmpLengthStr.indexOf("timeout=") + 8;
          int ka_end = tmpLengthStr.indexOf(',', ka_start);
          if (ka_end == -1) {
              ka_end = tmpLengthStr.length();
          }
          int ka_time =
              Integer.parseInt(tmpLengthStr.substring(ka_start, ka_end).trim());
          if (ka_time > 0) {
              socket.setTimeout(ka_time);
          }
      }

      if (response.getResponseHeader("Connection: close") != null) {
          in.setClosed();
      } else {
          in.setKeepAlive();
      }
      in.setLength(contentLength);
      ((HTTPResponse) response).setContentStream(in);
    } catch (Throwable t) {
        GWDebug.debug.message("SSLHTTPSRetriever: ErrorRetrieve "+request);
        GWDebug.debug.message("SSLHTTPSRetriever: Exception: ", t);
        t.printStackTrace();
        response = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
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

  public byte[] getServerCertificate() {
        return null;
  }
}
