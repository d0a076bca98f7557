/*
 * Stand-in for JSS's com.netscape.jss.ssl.SSLCertificateApprovalCallback (the Netscape security
 * library for Java): asked by the SSLSocket stand-in whether to accept a server certificate that
 * failed a check; the ValidityStatus lists the checks that failed, with NSS's error numbers.
 */
package com.netscape.jss.ssl;

import com.netscape.jss.crypto.X509Certificate;

import java.util.Enumeration;
import java.util.Vector;

public interface SSLCertificateApprovalCallback {

    boolean approve(X509Certificate serverCert, ValidityStatus status);

    class ValidityStatus {

        /** The certificate does not name the host connected to. */
        public static final int BAD_CERT_DOMAIN = -12276;
        /** No trusted certificate issued the chain. */
        public static final int UNTRUSTED_ISSUER = -8172;
        /** A certificate of the chain is expired or not yet valid. */
        public static final int EXPIRED_CERTIFICATE = -8181;

        private final Vector reasons = new Vector();

        public void addReason(int reason) {
            reasons.addElement(new ValidityItem(reason));
        }

        /** The failed checks, as ValidityItems. */
        public Enumeration getReasons() {
            return reasons.elements();
        }
    }

    class ValidityItem {

        private final int reason;

        ValidityItem(int reason) {
            this.reason = reason;
        }

        public int getReason() {
            return reason;
        }
    }
}
