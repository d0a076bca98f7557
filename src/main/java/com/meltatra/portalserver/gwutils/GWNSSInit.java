/*
 * Sets up NSS security for the gateway once per process. It reads the server certificate nickname
 * and the database password from files named by system properties, opens the module, key and
 * certificate databases under a key directory, installs a password callback, then sets global SSL
 * cipher preferences. initialize returns false on fatal failures and true otherwise, including
 * when NSS was already initialized, in which case it changes nothing. HTTPSConnectionManager later
 * reads nickname and calls disableCipher with these arrays to narrow the enabled suites.
 */
package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.gateway.cert.CertAdminPasswordCallback;
import com.netscape.jss.CertDatabaseException;
import com.netscape.jss.KeyDatabaseException;
import com.netscape.jss.NSSInit;
import com.netscape.jss.crypto.AlreadyInitializedException;
import com.netscape.jss.ssl.SSLSocket;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Security initialization routines.
 */
public class GWNSSInit { 
    
    /**
     * Replaced by the first line of the nickname file when initialize reads it; this default
     * remains if the read fails.
     */
    public static String nickname = "server-cert";

    /**
     * Cipher suites that are disabled during initialization.
     */
    public static final int cipherSuitesNotSupported[] = {
        65287, 28, 29, 30, 65504, 65505, 98, 100, 99, 101, 102, 0
    };

    /**
     * Cipher suites supported.
     */

    public static final int cipherSuites128BitSSL2[] = {
	65283,
	65281
    };

    public static final int cipherSuites128BitSSL3[] = {
	10,
	4,
	5
    };


    public static final int cipherSuites40BitSSL2[] = {
	65284,
	65282
    };

    public static final int cipherSuites40BitSSL3[] = {
	3,
	6
    };

    public static final int cipherSuitesOthersSSL2[] = {
	65286
    };

    public static final int cipherSuitesOthersSSL3[] = {
	9,
	1
    };




    /**
     * Both helpers pass every suite in the array to setCipherState with a single state.
     */
    public static void disableCipher(int[] cipherSuites) {
	setCipherState(cipherSuites, false);
    }

    public static void enableCipher(int[] cipherSuites) {
	setCipherState(cipherSuites, true);
    }



    /**
     * Initialize the security components: reads the certificate nickname
     * and the database password from their files, initializes NSS from the
     * certificate database directory and sets the cipher preferences.
     *
     * @return false if there is a fatal error initializing security
     */
    public static boolean initialize() 
    {
	// Everything below, including cipher setup, is skipped when NSS is already initialized.
	if (!NSSInit.isInitialized()) {
	    String certdbDir = System.getProperty("ips.keybase", "/etc/opt/SUNWips");
	    GWDebug.debug.message("GWNSSInit: certdbDir = " + certdbDir);

	    String nicknamefile = System.getProperty("ips.nickname", "/etc/opt/SUNWips/cert/.nickname");
	    GWDebug.debug.message("GWNSSInit: nicknamefile = " + nicknamefile);

	    if (nicknamefile != null) {
		try {
		    BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(
			nicknamefile)));
		    try {
			// Only the first line of the file is used.
			nickname = reader.readLine();
		    } finally {
			reader.close();
		    }
		} catch (Exception ex) {
		    // A missing or unreadable nickname file is not fatal; the existing nickname is kept.
		    GWDebug.debug.message("GWNSSInit: Unable to read jss nickname from file " + nicknamefile);
		}
	    } else {
		GWDebug.debug.message("GWNSSInit: Unable to get nickname file name");
	    }


	    String pwfile = System.getProperty("ips.pass", "/etc/opt/SUNWips/cert/.jsspass");
	    GWDebug.debug.message("GWNSSInit: pwfile = " + pwfile);

	    if (pwfile != null) {
		try {
		    BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(
			pwfile)));
		    String pw;
		    try {
			pw = reader.readLine();
		    } finally {
			reader.close();
		    }
		    // Each database path is the key directory plus a fixed file name, so a directory D
		    // gives D/secmod.db, D/key3.db and D/cert7.db.
		    String certdbName = certdbDir + "/secmod.db";
		    String keydbName = certdbDir + "/key3.db";
		    String certdbCAName = certdbDir + "/cert7.db";

		    try {
			NSSInit.initialize(certdbName, keydbName, certdbCAName);

			// The callback is built from the password read from the password file above.
			NSSInit.setPasswordCallback(new 
			    CertAdminPasswordCallback(pw));
               

			GWDebug.debug.message("GWNSSInit: NSSInit initialization done successfully");
		    } catch (KeyDatabaseException ex) {
			GWDebug.debug.error("GWNSSInit: Couldn't open the key database." + ex);
			return false;
		    } catch (CertDatabaseException cex) {
			GWDebug.debug.error("GWNSSInit: Couldn't open the certificate database." + cex);
			return false;
		    } catch (AlreadyInitializedException ex) {
			// An already initialized crypto manager is logged but treated as success, so cipher
			// setup still runs.
			GWDebug.debug.message("GWNSSInit: CryptoManager already initialized." + ex);
		    } catch (Exception ex) {
			GWDebug.debug.error("GWNSSInit: Exception occurred: " + ex.getMessage());
			return false;
		    }

		} catch (Exception ex) {
		    // Any failure reading the password file is fatal and returns false before cipher
		    // setup.
		    GWDebug.debug.error("GWNSSInit: Unable to read jss password from file " + pwfile);
		    return false;
		}

	    } else {
		GWDebug.debug.error("GWNSSInit: Unable to get password file name");
		return false;
	    }

	    // Order matters: the unsupported list is disabled first, then each group is enabled or
	    // disabled, and a later call for the same suite overrides an earlier one.
	    disableCipher(cipherSuitesNotSupported);

	    /* enable the supported cipher suites, except SSL3 DES and null */

	    enableCipher(cipherSuites40BitSSL2);
	    enableCipher(cipherSuites40BitSSL3);
	    enableCipher(cipherSuitesOthersSSL2);
	    // This is the only group switched off here; every other listed group is switched on.
	    disableCipher(cipherSuitesOthersSSL3);

	    enableCipher(cipherSuites128BitSSL2);
	    enableCipher(cipherSuites128BitSSL3);

	}

        return true;

    }
    /**
     * Applies the state to each suite in order; an empty array changes nothing.
     */
    private static void setCipherState(int[] cipherSuites, boolean state) {
	int cipher;

	for (int i = 0; i < cipherSuites.length; i++) {
	    cipher = cipherSuites[i];
	    SSLSocket.setCipherPreference(cipher, state);
	}
    }

}
