/*
 * Copies every alias of a Java SSL keystore into a JSS database, with paths taken from the
 * user.keystore, user.jss.db and user.jss.nicknamefile system properties. The keystore is loaded
 * first. The JSS password is then read from .jsspass in the database directory, so CryptoManager
 * can be initialized and given that password before any import. For each alias the CA
 * certificates, the private key and then the host certificate are imported, and the alias is
 * written to the nickname file. The process exits with status 0 after the last alias and with
 * status 1 on any failure.
 */
package com.meltatra.portalserver.gateway.cert;

import com.netscape.jss.CryptoManager;
import com.netscape.jss.crypto.PrivateKey;
import com.netscape.jss.pkcs11.PK11Store;
import com.netscape.jss.util.Password;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.util.Enumeration;

import javax.security.cert.X509Certificate;

import stubs.sun.security.AuthContext;
import stubs.sun.security.AuthFile;
import stubs.sun.security.ssl.KeyStore;

/**
 *  Converts the keys and certificate chains of a Java SSL keystore
 *  into the JSS certificate database and writes the imported alias
 *  to the nickname file.
 */
public class CertConvert {

  public static void main(String[] args) {

    try {
      String keystoreFile = System.getProperty("user.keystore");
      String JssDBdir = System.getProperty("user.jss.db");
      String jssNickname = System.getProperty("user.jss.nicknamefile");
      AuthFile authfile = new AuthFile();
      KeyStore ks = new KeyStore(authfile,
              AuthContext.getPassphraseIndex());

      try {
        FileInputStream fis = new FileInputStream(keystoreFile);
        ks.load(fis);
        fis.close();
      } catch (FileNotFoundException ex) {
        System.err.println("Keystore file does not exist:  "+keystoreFile);
        System.exit(1);
      }

      String password = "";
      String jssPasswordFile = JssDBdir+"/.jsspass";
      try { 
        BufferedReader reader = new BufferedReader(new FileReader( jssPasswordFile ));
        // Only the first line is the password; an empty file yields null, and the later
        // toCharArray call then throws into the outer handler.
        password = reader.readLine();
        reader.close();
      } catch (FileNotFoundException fnfe) {
        System.err.println("JSS password file not found: "+jssPasswordFile);
        System.exit(1);
      } 

      CryptoManager.initialize(
        JssDBdir+"/secmod.db",
        JssDBdir+"/key3.db",
        JssDBdir+"/cert7.db"
      );
      CryptoManager cm = CryptoManager.getInstance();
      Password pwd = new Password(password.toCharArray());
      // The Password object also acts as the password callback, so token logins use the file
      // password.
      cm.setPasswordCallback(pwd);
      PK11Store jssStore = (PK11Store) cm.getInternalKeyStorageToken().getCryptoStore();

      for (Enumeration certEnum = ks.listAliases(); certEnum.hasMoreElements();) {
        String alias = (String) certEnum.nextElement();

        java.security.Key key = ks.getPrivateKey(alias);
        X509Certificate[] chain = ks.getCertificateChain(alias);

        // A missing key or chain stops the whole run with status 1, even if earlier aliases were
        // already imported.
        if ((key == null) || (chain == null)) {
          throw new Exception("Alias <"+alias+"> has no value");
        }

        System.out.println("Converting alias " + alias);
        System.out.println("Certificate chain length is " + (chain.length));

        // import CA certificates, top of the chain first
        for (int i = chain.length-1; i > 0; i--) {
          System.out.println("Importing certificate: " 
              + chain[i].getPublicKey().getAlgorithm() 
              + " key\n  for <" + chain[i].getSubjectDN() + ">"
              + "\n  by <" + chain[i].getIssuerDN() + ">");

          cm.importCertPackage(chain[i].getEncoded(), alias);

          System.out.println("Certificate import successful.");
        }

        // import private key
        byte[] privArray = key.getEncoded();
        if (privArray == null)
          throw new Exception("Java SSL private key does not support encoding.");
        // The key is always imported as RSA, whatever algorithm the keystore key uses.
        jssStore.importPrivateKey(privArray, PrivateKey.Type.RSA);

        System.out.println("Private key import successful.");

        // import host cert
        System.out.println("Importing certificate: " 
            + chain[0].getPublicKey().getAlgorithm() 
            + " key\n  for <" + chain[0].getSubjectDN() + ">"
            + "\n  by <" + chain[0].getIssuerDN() + ">");
        cm.importCertPackage((chain[0].getEncoded()), alias);

        System.out.println("Certificate import successful.");

        // Set the nickname...
        try {
          // FileWriter truncates the file, so with several aliases only the last one remains in
          // it.
          PrintWriter pw = new PrintWriter(new FileWriter(jssNickname));
          pw.println( alias );
          pw.close();
        } catch (IOException ioe) {
          System.err.println("Cannot write nickname file: "+jssNickname);
          ioe.printStackTrace();
          System.exit(1);
        }

      }// for each alias loop
      System.exit(0);
    } catch (Exception exc) {
      System.err.println("Exception in main: "+exc);
      exc.printStackTrace();
      System.exit(1);
    }

  }

}
