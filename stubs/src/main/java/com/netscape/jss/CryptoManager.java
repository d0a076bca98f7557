/*
 * Stand-in for JSS's com.netscape.jss.CryptoManager (the Netscape security library for Java), over
 * the JDK's KeyStore. The internal key storage token is one PKCS12 keystore file, certdb.p12, in
 * the directory of the certificate database named to initialize (secmod.db and key3.db are not
 * used). The token password is the keystore password, and a certificate's nickname is its alias.
 */
package com.netscape.jss;

import com.netscape.jss.crypto.AlreadyInitializedException;
import com.netscape.jss.crypto.PrivateKey;
import com.netscape.jss.crypto.X509Certificate;
import com.netscape.jss.pkcs11.PK11Token;
import com.netscape.jss.util.Password;
import com.netscape.jss.util.PasswordCallback;
import com.netscape.jss.util.PasswordCallbackInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class CryptoManager {

    /** The keystore file of the token, in the certificate database directory. */
    public static final String KEYSTORE_FILE = "certdb.p12";

    private static final String TOKEN_NAME = "Internal Key Storage Token";

    private static CryptoManager instance = null;

    public static class InitializationValues {

        final String certDBName;

        public InitializationValues(String secmodName, String keyDBName, String certDBName) {
            this.certDBName = certDBName;
        }
    }

    private final File file;
    private final PK11Token token = new PK11Token(this);
    private PasswordCallback passwordCallback = null;
    private char[] password = null;
    private KeyStore keyStore = null;
    private TrustManager[] trustManagers = null;
    // private keys imported and waiting for their certificate
    private final Vector pendingKeys = new Vector();

    private CryptoManager(File file) {
        this.file = file;
    }

    public static void initialize(String secmodName, String keyDBName, String certDBName)
            throws KeyDatabaseException, CertDatabaseException, AlreadyInitializedException {
        initialize(new InitializationValues(secmodName, keyDBName, certDBName));
    }

    public static synchronized void initialize(InitializationValues values)
            throws KeyDatabaseException, CertDatabaseException, AlreadyInitializedException {
        if (instance != null) {
            throw new AlreadyInitializedException("CryptoManager is initialized already");
        }
        File dir = new File(values.certDBName).getAbsoluteFile().getParentFile();
        if (!dir.isDirectory()) {
            throw new CertDatabaseException("No certificate database directory " + dir);
        }
        File file = new File(dir, KEYSTORE_FILE);
        if (file.exists() && !file.canRead()) {
            throw new KeyDatabaseException("Cannot read " + file);
        }
        instance = new CryptoManager(file);
    }

    static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized CryptoManager getInstance() {
        // Before initialization this stub throws an unchecked IllegalStateException, unlike JSS,
        // whose getInstance throws the checked NotInitializedException.
        if (instance == null) {
            throw new IllegalStateException("CryptoManager is not initialized");
        }
        return instance;
    }

    public synchronized void setPasswordCallback(PasswordCallback callback) {
        passwordCallback = callback;
    }

    public PK11Token getInternalKeyStorageToken() {
        return token;
    }

    /**
     * Imports a certificate, or a PKCS#7 package of them. A certificate whose public key matches a
     * private key imported before is stored with that key and its chain under the nickname;
     * any other certificate is stored as a trusted certificate named by its subject.
     */
    public synchronized X509Certificate importCertPackage(byte[] certPackage, String nickname)
            throws GeneralSecurityException, IOException {
        KeyStore ks = keyStore();
        Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(
                new ByteArrayInputStream(certPackage));
        if (certs.isEmpty()) {
            throw new CertificateException("No certificate in the package");
        }
        Vector users = new Vector();
        for (Iterator i = certs.iterator(); i.hasNext(); ) {
            java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) i.next();
            if (pendingKeyFor(cert) != null) {
                users.addElement(cert);
            } else {
                ks.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
            }
        }
        for (int i = 0; i < users.size(); i++) {
            java.security.cert.X509Certificate cert =
                    (java.security.cert.X509Certificate) users.elementAt(i);
            Key key = pendingKeyFor(cert);
            ks.setKeyEntry(nickname, key, password, chainOf(cert, ks));
            pendingKeys.removeElement(key);
        }
        save();
        return new X509Certificate((java.security.cert.X509Certificate)
                (users.isEmpty() ? certs.iterator().next() : users.elementAt(0)));
    }

    // ---- used by the token, store and SSL stand-ins of this library ----

    /** Sets the token password; the keystore file must not exist yet. */
    public synchronized void initPassword(PasswordCallback userPW)
            throws AlreadyInitializedException, GeneralSecurityException, IOException {
        if (file.exists()) {
            throw new AlreadyInitializedException("The password of " + TOKEN_NAME
                    + " is set already: " + file);
        }
        Password pw;
        try {
            pw = userPW.getPasswordFirstAttempt(new PasswordCallbackInfo(TOKEN_NAME));
        } catch (PasswordCallback.GiveUpException e) {
            throw new GeneralSecurityException("No password given for " + TOKEN_NAME);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        password = pw.getChars();
        keyStore = ks;
        save();
    }

    /** Reads a PKCS#8 private key; it is stored when its certificate is imported. */
    public synchronized void importPrivateKey(byte[] key, PrivateKey.Type type)
            throws GeneralSecurityException, IOException {
        keyStore(); // the token must be logged in
        pendingKeys.addElement(KeyFactory.getInstance(type.toString()).generatePrivate(
                new PKCS8EncodedKeySpec(key)));
    }

    /** Key managers that offer only the key and chain stored under the nickname. */
    public synchronized KeyManager[] getKeyManagers(String nickname)
            throws GeneralSecurityException, IOException {
        KeyStore ks = keyStore();
        if (!ks.isKeyEntry(nickname)) {
            throw new KeyStoreException("No certificate with a private key has the nickname "
                    + nickname + " in " + file);
        }
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry(nickname, ks.getKey(nickname, password), password,
                ks.getCertificateChain(nickname));
        KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(one, password);
        return kmf.getKeyManagers();
    }

    /** Trust managers whose anchors are all the certificates of the token. */
    public synchronized TrustManager[] getTrustManagers()
            throws GeneralSecurityException, IOException {
        if (trustManagers == null) {
            KeyStore ks = keyStore();
            KeyStore anchors = KeyStore.getInstance("PKCS12");
            anchors.load(null, null);
            int n = 0;
            for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = (String) e.nextElement();
                Certificate[] chain = ks.isKeyEntry(alias) ? ks.getCertificateChain(alias)
                        : new Certificate[] { ks.getCertificate(alias) };
                for (int i = 0; i < chain.length; i++) {
                    anchors.setCertificateEntry("anchor" + (n++), chain[i]);
                }
            }
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(anchors);
            trustManagers = tmf.getTrustManagers();
        }
        return trustManagers;
    }

    // ---- the keystore file ----

    /** The token's keystore, read with the password the callback gives. */
    private KeyStore keyStore() throws GeneralSecurityException, IOException {
        if (keyStore != null) {
            return keyStore;
        }
        if (!file.exists()) {
            throw new FileNotFoundException(file + " (the token has no password yet)");
        }
        if (passwordCallback == null) {
            throw new GeneralSecurityException("No password callback for " + TOKEN_NAME);
        }
        PasswordCallbackInfo info = new PasswordCallbackInfo(TOKEN_NAME);
        try {
            char[] tried = null;
            Password pw = passwordCallback.getPasswordFirstAttempt(info);
            // a callback that offers the same wrong password again has given up
            while (tried == null || !Arrays.equals(tried, pw.getChars())) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(file);
                try {
                    ks.load(in, pw.getChars());
                    password = pw.getChars();
                    keyStore = ks;
                    return ks;
                } catch (IOException e) {
                    if (!(e.getCause() instanceof UnrecoverableKeyException)) {
                        throw e;
                    }
                } finally {
                    in.close();
                }
                tried = pw.getChars();
                pw = passwordCallback.getPasswordAgain(info);
            }
        } catch (PasswordCallback.GiveUpException e) {
            // wrong password
        }
        throw new UnrecoverableKeyException("Incorrect password for " + TOKEN_NAME);
    }

    private void save() throws GeneralSecurityException, IOException {
        trustManagers = null;
        File tmp = new File(file.getPath() + ".new");
        OutputStream out = new FileOutputStream(tmp);
        try {
            keyStore.store(out, password);
        } finally {
            out.close();
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private Key pendingKeyFor(java.security.cert.X509Certificate cert) {
        java.security.PublicKey pub = cert.getPublicKey();
        for (int i = 0; i < pendingKeys.size(); i++) {
            Key key = (Key) pendingKeys.elementAt(i);
            if (pub instanceof RSAKey && key instanceof RSAKey
                    && ((RSAKey) pub).getModulus().equals(((RSAKey) key).getModulus())) {
                return key;
            }
        }
        return null;
    }

    /** The certificate followed by its issuers found in the keystore, by name. */
    private static Certificate[] chainOf(java.security.cert.X509Certificate cert, KeyStore ks)
            throws KeyStoreException {
        Vector chain = new Vector();
        chain.addElement(cert);
        java.security.cert.X509Certificate c = cert;
        while (!c.getIssuerX500Principal().equals(c.getSubjectX500Principal())) {
            java.security.cert.X509Certificate issuer = null;
            for (Enumeration e = ks.aliases(); e.hasMoreElements() && issuer == null; ) {
                Certificate x = ks.getCertificate((String) e.nextElement());
                if (x instanceof java.security.cert.X509Certificate && !chain.contains(x)
                        && ((java.security.cert.X509Certificate) x).getSubjectX500Principal()
                                .equals(c.getIssuerX500Principal())) {
                    issuer = (java.security.cert.X509Certificate) x;
                }
            }
            if (issuer == null) {
                break;
            }
            chain.addElement(issuer);
            c = issuer;
        }
        return (Certificate[]) chain.toArray(new Certificate[chain.size()]);
    }
}
