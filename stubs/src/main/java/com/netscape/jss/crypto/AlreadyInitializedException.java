/*
 * Stand-in for JSS's com.netscape.jss.crypto.AlreadyInitializedException (the Netscape security
 * library for Java): the CryptoManager, or the token's password, is set up already.
 */
package com.netscape.jss.crypto;

public class AlreadyInitializedException extends Exception {

    public AlreadyInitializedException(String message) {
        super(message);
    }
}
