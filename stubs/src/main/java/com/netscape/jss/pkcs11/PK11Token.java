/*
 * Stand-in for JSS's com.netscape.jss.pkcs11.PK11Token (the Netscape security library for Java):
 * the internal key storage token, kept by the CryptoManager stand-in in a keystore file.
 */
package com.netscape.jss.pkcs11;

import com.netscape.jss.CryptoManager;
import com.netscape.jss.crypto.AlreadyInitializedException;
import com.netscape.jss.util.PasswordCallback;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class PK11Token {

    private final PK11Store store;
    private final CryptoManager manager;

    public PK11Token(CryptoManager manager) {
        this.manager = manager;
        this.store = new PK11Store(manager);
    }

    /**
     * Sets the token's password from userPW; the internal token has no security officer, so
     * securityOfficerPW is not asked.
     */
    public void initPassword(PasswordCallback securityOfficerPW, PasswordCallback userPW)
            throws AlreadyInitializedException, GeneralSecurityException, IOException {
        manager.initPassword(userPW);
    }

    public PK11Store getCryptoStore() {
        return store;
    }
}
