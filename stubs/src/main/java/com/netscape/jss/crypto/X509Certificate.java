/*
 * Stand-in for JSS's com.netscape.jss.crypto.X509Certificate (the Netscape security library for
 * Java): a certificate of the token or of a peer, over the JDK's X.509 certificate.
 */
package com.netscape.jss.crypto;

import java.security.Principal;

public class X509Certificate {

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    public Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }
}
