/*
 * Serves the reverse proxy over SSL. It builds a JSS SSLServerSocket with cipher restrictions and
 * optional client-certificate checks, then accepts connections and reuses the inherited
 * processConnection to run an HTTPSession for each. Configuration flags are read once in the
 * static initializer. In gateway mode the socket binds to a free port and publishes it in
 * rProxyPort; otherwise it binds the httpproxy-port property. The cipher preferences it disables
 * are global settings managed through GWNSSInit, so GWNSSInit.initialize must already have run, or
 * its enabling pass would undo these choices.
 */
package com.meltatra.portalserver.gateway.server;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWNSSInit;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.util.SystemProperties;
import com.netscape.jss.ssl.SSLServerSocket;

import java.io.IOException;
import java.net.Socket;

/**
 * Implementation for HTTPS sockets.
 */

public class HTTPSConnectionManager extends HTTPConnectionManager {
    
    static final String PORT = "RProxyPort";
    static final String TIMEOUT = "RProxyPortTimeout";
    static final String HTTPPROXY_PORT = "httpproxy-port";
    /**
     * Set only in gateway mode, to the port the system picked; it stays 0 otherwise or if binding
     * failed.
     */
    public static int rProxyPort = 0;
    static final int DEFAULT_TIMEOUT = 1000;
    static final int HTTPPROXY_DEFAULT_PORT = 10443;
    /**
     * Holds the SSL listener; it is a separate field from the inherited ServerSocket _ss, which
     * this class does not set.
     */
    private SSLServerSocket _ss;
    
    private static boolean allow40bitBrowser;
    private static boolean allowSSLv2Ciphers;
    private static int _httpproxyport = HTTPPROXY_DEFAULT_PORT;

    static {
        // Only the exact string "true" enables each option; any other value, including "TRUE",
        // disables it.
        allow40bitBrowser = true;
        String allow40bitVal = PropertiesProfile.getAppString("Allow40bitBrowser",
		"false");
        if (allow40bitVal.equals("true")) {
            allow40bitBrowser = true;
        } else {
            allow40bitBrowser = false;
        }

        allowSSLv2Ciphers = true;
        String allowV2CiphersVal = PropertiesProfile.getAppString("AllowSSLv2Ciphers",
		"false");
        if (allowV2CiphersVal.equals("true")) {
            allowSSLv2Ciphers = true;
        } else {
            allowSSLv2Ciphers = false;
        }	

        // Outside gateway mode the fixed listening port comes from httpproxy-port; in gateway mode
        // an ephemeral port is used instead.
        if (!PropertiesProfile.isGateway()) {
            _httpproxyport = PropertiesProfile.getAppInt(HTTPPROXY_PORT, HTTPPROXY_DEFAULT_PORT);
        }
    }
    
    public void listen() {
        _timeout = PropertiesProfile.getAppInt(TIMEOUT, DEFAULT_TIMEOUT);
        _ss = makeServerSocket();
        if (_ss == null) {
            GWDebug.debug.message(new StringBuffer().append(getName()).append(":").append(
            "Service Network Error ").append(PORT).toString());
            return;
        }
        // IDs start at 0 and advance only after processConnection returns, so the first connection
        // is 0 and the second is 1.
        Integer connectionID = new Integer(0);
        while(true) {
            try {
                Socket s = _ss.accept();
                // No client IP is passed for these connections.
                processConnection(s, connectionID, null);
                connectionID = new Integer(connectionID.intValue() + 1);
            } catch(Throwable t) {
                GWDebug.debug.message(new StringBuffer().append(getName()).append("ERROR: HTTPSConnectionManager caught unexpected exception").toString(), t);
            }
        }
    }
    
    private SSLServerSocket makeServerSocket() {
        SSLServerSocket.configServerSessionIDCache(15000, 86400, 86400, null);
        
        // These calls switch off groups of cipher suites through GWNSSInit before the socket is
        // created; the 40-bit SSL2 group is disabled by either flag.
        if (!allow40bitBrowser)
        {
                GWNSSInit.disableCipher(GWNSSInit.cipherSuites40BitSSL2);
                GWNSSInit.disableCipher(GWNSSInit.cipherSuites40BitSSL3);
        }
        
        if (!allowSSLv2Ciphers)
        {
                GWNSSInit.disableCipher(GWNSSInit.cipherSuites128BitSSL2);
                GWNSSInit.disableCipher(GWNSSInit.cipherSuites40BitSSL2);
                GWNSSInit.disableCipher(GWNSSInit.cipherSuitesOthersSSL2);
        }

        SSLServerSocket sss = null;
        int myConnQueue =
            PropertiesProfile.getAppInt("EproxyConnQueue", 50);

        try {
            if(PropertiesProfile.isGateway()) {
                // Port 0 lets the system choose a free port, which is read back and published in
                // rProxyPort.
                sss = new SSLServerSocket(0, myConnQueue);
                rProxyPort = sss.getLocalPort();
            } else {
                sss = new SSLServerSocket(_httpproxyport, myConnQueue);
            }
            GWDebug.debug.message("HTTPSConnectionManager: nickname = " + GWNSSInit.nickname);
            sss.setServerCertNickname(GWNSSInit.nickname);
        } catch (IOException ioe) {
            // On failure sss stays null, so listen logs a network error and stops.
            GWDebug.debug.error("HTTSConnectionManager cannot create server socket", ioe);
            sss = null;
        } // end catch
	
	String gatewayHost = SystemProperties.get("ips.gateway.host", null);
        // Client certificates are required only in gateway mode, and only when this gateway's
        // host, taken from the ips.gateway.host system property, is in the certificateEnabledList
        // set.
        if(PropertiesProfile.getAppHashSet("certificateEnabledList", false).contains(gatewayHost)
	    && PropertiesProfile.isGateway()) {
	    if (GWDebug.debug.debugEnabled()) {
            	GWDebug.debug.message("Doing PDC");
	    }
            if (sss != null) {
                sss.setNeedClientAuth(true);
            }
        }
        return sss;
    }

    public void setName(String name) {
        super.setName(name);
        // Reloads the timeout so it is set even before listen runs.
        _timeout = PropertiesProfile.getAppInt(TIMEOUT, DEFAULT_TIMEOUT);
    }
}
