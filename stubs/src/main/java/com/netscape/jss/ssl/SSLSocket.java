/*
 * Stand-in for JSS's com.netscape.jss.ssl.SSLSocket (the Netscape security library for Java): a
 * client TLS socket over the JDK's JSSE, usable wherever a java.net.Socket is. The handshake
 * starts with the first read or write; a write of zero bytes starts it at once. The server's
 * chain must be issued by a certificate of the token (CryptoManager stand-in) or by one of the
 * JDK's trusted roots, be in its validity dates and name the host; a failed check goes to the
 * approval callback, or fails the handshake when there is none. No client certificate is offered.
 * Cipher preferences are kept by JSS number; the numbers that have a JSSE name add or remove that
 * suite (the JDK's security settings still apply), the others (SSL2, Fortezza, FIPS, export1024)
 * have no effect.
 */
package com.netscape.jss.ssl;

import com.netscape.jss.CryptoManager;
import com.netscape.jss.NSSInit;
import com.netscape.jss.crypto.X509Certificate;
import com.netscape.jss.ssl.SSLCertificateApprovalCallback.ValidityStatus;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocket extends Socket {

    // JSS cipher number -> Boolean, as set by setCipherPreference
    private static final Hashtable cipherPrefs = new Hashtable();
    // JSS cipher number -> JSSE suite name, for the numbers JSSE has a name for
    private static final Hashtable cipherNames = new Hashtable();

    static {
        cipherNames.put(Integer.valueOf(0x0001), "SSL_RSA_WITH_NULL_MD5");
        cipherNames.put(Integer.valueOf(0x0003), "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        cipherNames.put(Integer.valueOf(0x0004), "SSL_RSA_WITH_RC4_128_MD5");
        cipherNames.put(Integer.valueOf(0x0005), "SSL_RSA_WITH_RC4_128_SHA");
        cipherNames.put(Integer.valueOf(0x0006), "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
        cipherNames.put(Integer.valueOf(0x0009), "SSL_RSA_WITH_DES_CBC_SHA");
        cipherNames.put(Integer.valueOf(0x000a), "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
    }

    private final javax.net.ssl.SSLSocket ssl;
    private OutputStream output = null;
    private boolean handshaken = false;

    public SSLSocket(String host, int port) throws UnknownHostException, IOException {
        this(new Socket(host, port), host, null);
    }

    /**
     * stream must be true (only stream sockets exist); clientCertSelectionCallback is not used
     * (callers pass null): no client certificate is offered.
     */
    public SSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort,
            boolean stream, SSLCertificateApprovalCallback certApprovalCallback,
            Object clientCertSelectionCallback) throws IOException {
        this(new Socket(address, port, localAddr, localPort), address.getHostName(),
                certApprovalCallback);
    }

    private SSLSocket(Socket raw, String host, SSLCertificateApprovalCallback callback)
            throws IOException {
        this(layer(raw, host, callback));
    }

    /** Wraps a JSSE client socket (also used by the stand-in of the old SSLSocketImpl). */
    protected SSLSocket(javax.net.ssl.SSLSocket ssl) throws SocketException {
        super((SocketImpl) null);
        this.ssl = ssl;
        ssl.setEnabledCipherSuites(enabledSuites(ssl.getEnabledCipherSuites(),
                ssl.getSupportedCipherSuites()));
    }

    private static javax.net.ssl.SSLSocket layer(Socket raw, String host,
            SSLCertificateApprovalCallback callback) throws IOException {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new Approver(host, callback) }, null);
            javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)
                    ctx.getSocketFactory().createSocket(raw, host, raw.getPort(), true);
            s.setUseClientMode(true);
            return s;
        } catch (GeneralSecurityException e) {
            raw.close();
            throw new SSLException(e);
        }
    }

    public static void setCipherPreference(int cipher, boolean enable) {
        cipherPrefs.put(Integer.valueOf(cipher), Boolean.valueOf(enable));
    }

    /** The JSSE suites to enable: the defaults, changed by the cipher preferences. */
    static String[] enabledSuites(String[] enabled, String[] supported) {
        Vector suites = new Vector(Arrays.asList(enabled));
        List known = Arrays.asList(supported);
        for (Enumeration e = cipherPrefs.keys(); e.hasMoreElements(); ) {
            Object cipher = e.nextElement();
            String name = (String) cipherNames.get(cipher);
            if (name != null && known.contains(name)) {
                suites.removeElement(name);
                if (((Boolean) cipherPrefs.get(cipher)).booleanValue()) {
                    suites.addElement(name);
                }
            }
        }
        return (String[]) suites.toArray(new String[suites.size()]);
    }

    public void setUseClientMode(boolean mode) {
        ssl.setUseClientMode(mode);
    }

    public InputStream getInputStream() throws IOException {
        return ssl.getInputStream();
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (output == null) {
            output = new FilterOutputStream(ssl.getOutputStream()) {
                public void write(byte[] b, int off, int len) throws IOException {
                    if (len == 0) {
                        if (!handshaken) {
                            ssl.startHandshake();
                            handshaken = true;
                        }
                        return;
                    }
                    out.write(b, off, len);
                }
            };
        }
        return output;
    }

    public void close() throws IOException {
        ssl.close();
    }

    public boolean isClosed() {
        return ssl.isClosed();
    }

    public boolean isConnected() {
        return ssl.isConnected();
    }

    public InetAddress getInetAddress() {
        return ssl.getInetAddress();
    }

    public int getPort() {
        return ssl.getPort();
    }

    public InetAddress getLocalAddress() {
        return ssl.getLocalAddress();
    }

    public int getLocalPort() {
        return ssl.getLocalPort();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        ssl.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return ssl.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        ssl.setTcpNoDelay(on);
    }

    public String toString() {
        return "SSLSocket[" + ssl + "]";
    }

    /** Checks a server chain as NSS does and asks the callback about the failed checks. */
    private static class Approver implements X509TrustManager {

        private static X509TrustManager jdkRoots = null;

        private final String host;
        private final SSLCertificateApprovalCallback callback;

        Approver(String host, SSLCertificateApprovalCallback callback) {
            this.host = host;
            this.callback = callback;
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            ValidityStatus status = new ValidityStatus();
            for (int i = 0; i < chain.length; i++) {
                try {
                    chain[i].checkValidity();
                } catch (CertificateException e) {
                    status.addReason(ValidityStatus.EXPIRED_CERTIFICATE);
                }
            }
            if (!trusted(chain, authType)) {
                status.addReason(ValidityStatus.UNTRUSTED_ISSUER);
            }
            if (!namesHost(chain[0])) {
                status.addReason(ValidityStatus.BAD_CERT_DOMAIN);
            }
            if (status.getReasons().hasMoreElements() && (callback == null
                    || !callback.approve(new X509Certificate(chain[0]), status))) {
                throw new CertificateException("Server certificate of " + host
                        + " not approved: " + chain[0].getSubjectX500Principal());
            }
        }

        private boolean trusted(java.security.cert.X509Certificate[] chain, String authType) {
            Vector managers = new Vector();
            try {
                if (NSSInit.isInitialized()) {
                    managers.addAll(Arrays.asList(CryptoManager.getInstance().getTrustManagers()));
                }
            } catch (Exception e) {
                // the token can't be read: only the JDK's roots are trusted
            }
            try {
                managers.addElement(jdkRoots());
            } catch (GeneralSecurityException e) {
                // no JDK roots
            }
            for (int i = 0; i < managers.size(); i++) {
                try {
                    ((X509TrustManager) managers.elementAt(i)).checkServerTrusted(chain, authType);
                    return true;
                } catch (CertificateException e) {
                    // not this one
                } catch (RuntimeException e) {
                    // a trust manager without anchors
                }
            }
            return false;
        }

        private static synchronized X509TrustManager jdkRoots() throws GeneralSecurityException {
            if (jdkRoots == null) {
                TrustManagerFactory tmf =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                jdkRoots = (X509TrustManager) tmf.getTrustManagers()[0];
            }
            return jdkRoots;
        }

        /** Whether a DNS or IP alternative name, or else the common name, names the host. */
        private boolean namesHost(java.security.cert.X509Certificate cert)
                throws CertificateException {
            Vector names = new Vector();
            Collection alt = cert.getSubjectAlternativeNames();
            if (alt != null) {
                for (Iterator i = alt.iterator(); i.hasNext(); ) {
                    List item = (List) i.next();
                    int type = ((Integer) item.get(0)).intValue();
                    if (type == 2 || type == 7) {
                        names.addElement(item.get(1));
                    }
                }
            }
            if (names.isEmpty()) {
                try {
                    List rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
                    for (int i = 0; i < rdns.size(); i++) {
                        Rdn rdn = (Rdn) rdns.get(i);
                        if (rdn.getType().equalsIgnoreCase("CN")) {
                            names.addElement(rdn.getValue().toString());
                        }
                    }
                } catch (InvalidNameException e) {
                    throw new CertificateException(e);
                }
            }
            int dot = host.indexOf('.');
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.elementAt(i);
                if (name.equalsIgnoreCase(host) || (name.startsWith("*.") && dot > 0
                        && host.substring(dot).equalsIgnoreCase(name.substring(1)))) {
                    return true;
                }
            }
            return false;
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            throw new CertificateException("Client sockets don't check client certificates");
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[0];
        }
    }
}
