/*
 * Stand-in for JSS's com.netscape.jss.util.PasswordCallback (the Netscape security library for
 * Java): asked for a token password; asked again after a wrong one, until it gives up.
 */
package com.netscape.jss.util;

public interface PasswordCallback {

    Password getPasswordFirstAttempt(PasswordCallbackInfo info) throws GiveUpException;

    Password getPasswordAgain(PasswordCallbackInfo info) throws GiveUpException;

    class GiveUpException extends Exception {
    }
}
