/*
 * Sets the password of the internal key storage token in a JSS certificate database. The password
 * is read from the file named by the ips.pass system property, which has a fixed default path. JSS
 * is then initialized on the database files in the directory given as the first argument, and the
 * token password is set from the file. Any failure prints a message and a stack trace and exits
 * with status 1.
 */
package com.meltatra.portalserver.gateway.cert;

import com.netscape.jss.CryptoManager;
import com.netscape.jss.util.NullPasswordCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CertAdmin {

  public static void main(String args[]) {

    String certDBDir = args[0];
    String jssPassword = new String("");;
    String jssPassFile = System.getProperty("ips.pass",
        "/etc/opt/SUNWips/cert/.jsspass");

    // Get password from file
    if ( jssPassFile != null ) {
      try {
	FileInputStream fis = new FileInputStream(jssPassFile);
	InputStreamReader r = new InputStreamReader(fis);
	BufferedReader br = new BufferedReader(r);
	// Only the first line of the file is used as the password.
	jssPassword = br.readLine();
	br.close();
      } catch ( Exception ex ) {
	System.out.println("CertAdmin: Unable to read jss password from file "+
	    jssPassFile);
	ex.printStackTrace();
	System.exit(1);
      }
    } else {
	System.out.println("CertAdmin: Unable to find password file.");
	System.exit(1);
    }

    // Init jss
    try {
      CryptoManager.InitializationValues iv =
          new CryptoManager.InitializationValues(certDBDir + "/secmod.db",
                                               certDBDir + "/key3.db",
                                               certDBDir + "/cert7.db");
      CryptoManager.initialize(iv);
      CryptoManager cm = CryptoManager.getInstance();
      NullPasswordCallback nullcb = new NullPasswordCallback();
      CertAdminPasswordCallback ourcb = 
                      new CertAdminPasswordCallback(jssPassword);
      cm.getInternalKeyStorageToken().initPassword(nullcb, ourcb);
    } catch ( Exception ex ) {
	System.out.println("CertAdmin: Unable to initialize CryptoManager");
	ex.printStackTrace();
	System.exit(1);
    }

  }

}
