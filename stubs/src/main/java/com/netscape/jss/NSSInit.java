/*
 * Stand-in for JSS's com.netscape.jss.NSSInit (the Netscape security library for Java): the older
 * entry point, which sets up the CryptoManager stand-in.
 */
package com.netscape.jss;

import com.netscape.jss.crypto.AlreadyInitializedException;
import com.netscape.jss.util.PasswordCallback;

public final class NSSInit {

    private NSSInit() {
    }

    public static boolean isInitialized() {
        return CryptoManager.isInitialized();
    }

    public static void initialize(String secmodName, String keyDBName, String certDBName)
            throws KeyDatabaseException, CertDatabaseException, AlreadyInitializedException {
        CryptoManager.initialize(secmodName, keyDBName, certDBName);
    }

    public static void setPasswordCallback(PasswordCallback callback) {
        CryptoManager.getInstance().setPasswordCallback(callback);
    }
}
