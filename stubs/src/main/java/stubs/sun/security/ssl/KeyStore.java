/*
 * Stand-in for the old JSSE's sun.security.ssl.KeyStore (JDK 17 can't hold that name): a
 * keystore read from a PKCS12 or JKS file with the AuthFile's passphrase, which also opens its
 * private keys.
 */
package stubs.sun.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.security.cert.X509Certificate;

import stubs.sun.security.AuthFile;

public class KeyStore {

    private final AuthFile authFile;
    private final int passphraseIndex;
    private char[] passphrase = null;
    private java.security.KeyStore keyStore = null;

    public KeyStore(AuthFile authFile, int passphraseIndex) {
        this.authFile = authFile;
        this.passphraseIndex = passphraseIndex;
    }

    public void load(InputStream in) throws IOException {
        passphrase = authFile.getPassphrase(passphraseIndex);
        try {
            // a PKCS12 keystore of the JDK reads JKS files too
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            ks.load(in, passphrase);
            keyStore = ks;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public Enumeration listAliases() throws KeyStoreException {
        return keyStore.aliases();
    }

    /** The private key under the alias, or null when it has none. */
    public Key getPrivateKey(String alias) throws GeneralSecurityException {
        return keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, passphrase) : null;
    }

    /** The certificate chain of the alias's private key, or null when it has none. */
    public X509Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (chain == null) {
            return null;
        }
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certs[i] = new OldCertificate((java.security.cert.X509Certificate) chain[i]);
        }
        return certs;
    }

    /** The old certificate type over the JDK's (which no longer reads it from bytes). */
    private static class OldCertificate extends X509Certificate {

        private final java.security.cert.X509Certificate cert;

        OldCertificate(java.security.cert.X509Certificate cert) {
            this.cert = cert;
        }

        public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException {
            try {
                return cert.getEncoded();
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new javax.security.cert.CertificateEncodingException(e.toString());
            }
        }

        public void verify(PublicKey key) throws javax.security.cert.CertificateException,
                NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
                SignatureException {
            try {
                cert.verify(key);
            } catch (java.security.cert.CertificateException e) {
                throw new javax.security.cert.CertificateException(e.toString());
            }
        }

        public void verify(PublicKey key, String sigProvider)
                throws javax.security.cert.CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, NoSuchProviderException, SignatureException {
            try {
                cert.verify(key, sigProvider);
            } catch (java.security.cert.CertificateException e) {
                throw new javax.security.cert.CertificateException(e.toString());
            }
        }

        public String toString() {
            return cert.toString();
        }

        public PublicKey getPublicKey() {
            return cert.getPublicKey();
        }

        public void checkValidity() throws javax.security.cert.CertificateExpiredException,
                javax.security.cert.CertificateNotYetValidException {
            checkValidity(new Date());
        }

        public void checkValidity(Date date) throws javax.security.cert.CertificateExpiredException,
                javax.security.cert.CertificateNotYetValidException {
            try {
                cert.checkValidity(date);
            } catch (java.security.cert.CertificateExpiredException e) {
                throw new javax.security.cert.CertificateExpiredException(e.getMessage());
            } catch (java.security.cert.CertificateNotYetValidException e) {
                throw new javax.security.cert.CertificateNotYetValidException(e.getMessage());
            }
        }

        public int getVersion() {
            return cert.getVersion() - 1; // the old type counts from 0
        }

        public BigInteger getSerialNumber() {
            return cert.getSerialNumber();
        }

        public Principal getIssuerDN() {
            return cert.getIssuerX500Principal();
        }

        public Principal getSubjectDN() {
            return cert.getSubjectX500Principal();
        }

        public Date getNotBefore() {
            return cert.getNotBefore();
        }

        public Date getNotAfter() {
            return cert.getNotAfter();
        }

        public String getSigAlgName() {
            return cert.getSigAlgName();
        }

        public String getSigAlgOID() {
            return cert.getSigAlgOID();
        }

        public byte[] getSigAlgParams() {
            return cert.getSigAlgParams();
        }
    }
}
