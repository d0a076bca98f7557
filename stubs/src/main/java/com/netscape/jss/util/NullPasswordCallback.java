/*
 * Stand-in for JSS's com.netscape.jss.util.NullPasswordCallback (the Netscape security library for
 * Java): a PasswordCallback that never gives a password.
 */
package com.netscape.jss.util;

public class NullPasswordCallback implements PasswordCallback {

    public Password getPasswordFirstAttempt(PasswordCallbackInfo info) throws GiveUpException {
        throw new GiveUpException();
    }

    public Password getPasswordAgain(PasswordCallbackInfo info) throws GiveUpException {
        throw new GiveUpException();
    }
}
