/*
 * A JSS certificate approval callback that decides whether a TLS server certificate is accepted. A
 * static flag read once at class load accepts every certificate. Otherwise the no-host instance
 * that getInstance hands out accepts only when the status lists no reasons. An instance built with
 * a hostname also tolerates BAD_CERT_DOMAIN, but only when the first CN in the subject DN equals
 * that host. Every other reason rejects the certificate. Login2 passes getInstance() when it opens
 * its TLS socket.
 */
package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.util.SystemProperties;
import com.netscape.jss.crypto.X509Certificate;
import com.netscape.jss.ssl.SSLCertificateApprovalCallback;
import com.netscape.jss.ssl.SSLCertificateApprovalCallback.ValidityItem;
import com.netscape.jss.ssl.SSLCertificateApprovalCallback.ValidityStatus;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Callback class to validate server certificate when https connection is
 * available.
 */
public class ServerCertApprovalCallback
implements SSLCertificateApprovalCallback {
    private String reqHost = null;

    public static boolean trustAllServerCerts = false;

    static {
        String temp = SystemProperties.get(
                "ips.gateway.trust_all_server_certs");
        // The match is exact and case-sensitive; "TRUE" or an unset property leaves the flag
        // false.
        if (temp != null && temp.equals("true")) {
            trustAllServerCerts = true;
        } else {
            trustAllServerCerts = false;
        }
    }

    private ServerCertApprovalCallback() {
    }

    public ServerCertApprovalCallback(String hostname) {
        if (hostname != null) {
            // Lowercased so it can be compared with the lowercased CN below.
            reqHost = hostname.toLowerCase();
        }
    }    

    public boolean approve(X509Certificate serverCert, ValidityStatus status) {
        int count = 0;
        // The subject is logged before any decision, even when the flag accepts everything.
        GWDebug.debug.message("ServerCertApprovalCallback: " +
            "SubjectDN = " + serverCert.getSubjectDN().getName());
        if (trustAllServerCerts) {
            return true;
        }
        Enumeration enum1 = status.getReasons();
        if (reqHost == null) { 
            // Each reason is logged, so the count stays at zero only when the status has none.
            while (enum1.hasMoreElements()) {
                int reason = ((ValidityItem)enum1.nextElement()).getReason();
                GWDebug.debug.message("ServerCertApprovalCallback: " +
                    "reason " + reason);
                count++;
            }
            return ((count == 0) ? true : false);
        } else {
            boolean retVal = true;
            while (enum1.hasMoreElements()) {
                int reason = ((ValidityItem)enum1.nextElement()).getReason();
                GWDebug.debug.message("ServerCertApprovalCallback: " +
                    "reason " + reason);
                // Example: with host "gw.example" and DN "CN=GW.Example,O=x", the token
                // "cn=gw.example" matches, so this reason alone is accepted. Any other reason in
                // the same status still sets retVal to false.
                if (reason == ValidityStatus.BAD_CERT_DOMAIN) {
                    String subjectDN = serverCert.getSubjectDN().getName();
                    StringTokenizer st = new StringTokenizer(subjectDN, ",");
                    String currToken = null;
                    boolean foundCN = false;
                    while (st.hasMoreTokens()) {
                        currToken = st.nextToken().trim().toLowerCase();
                        if (currToken.startsWith("cn=")) {
                            String cn = currToken.substring(3);                  
                            foundCN = true;
                            if (!cn.equals(reqHost)) {
                                retVal = false;
                            }
                            break; // only the first CN is checked
                        }
                    }
                    // A subject with no CN cannot match the host, so it is rejected.
                    if (!foundCN) {
                        retVal = false;
                    }
                } else {
                    retVal = false;
                }
            }
            return retVal;
        }
    }
    
    private static ServerCertApprovalCallback theInstance = null; 
    
    /**
     * Creates the no-host instance on the first call and returns that same object afterwards.
     */
    public static ServerCertApprovalCallback getInstance() {
        if (theInstance == null) {
            theInstance = new ServerCertApprovalCallback();
        }
        return theInstance;
    }
}
