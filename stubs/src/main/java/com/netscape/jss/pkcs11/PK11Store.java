/*
 * Stand-in for JSS's com.netscape.jss.pkcs11.PK11Store (the Netscape security library for Java):
 * the key store of the internal token, kept by the CryptoManager stand-in in a keystore file.
 */
package com.netscape.jss.pkcs11;

import com.netscape.jss.CryptoManager;
import com.netscape.jss.crypto.PrivateKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class PK11Store {

    private final CryptoManager manager;

    PK11Store(CryptoManager manager) {
        this.manager = manager;
    }

    /** Imports a PKCS#8 private key; it is stored with its certificate when that is imported. */
    public void importPrivateKey(byte[] key, PrivateKey.Type type)
            throws GeneralSecurityException, IOException {
        manager.importPrivateKey(key, type);
    }
}
