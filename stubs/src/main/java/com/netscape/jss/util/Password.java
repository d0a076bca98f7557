/*
 * Stand-in for JSS's com.netscape.jss.util.Password (the Netscape security library for Java): a
 * password, and a PasswordCallback that offers it once and gives up when it was wrong.
 */
package com.netscape.jss.util;

public class Password implements PasswordCallback {

    private final char[] chars;

    public Password(char[] chars) {
        this.chars = chars;
    }

    public char[] getChars() {
        return chars;
    }

    public Password getPasswordFirstAttempt(PasswordCallbackInfo info) {
        return new Password(chars.clone());
    }

    public Password getPasswordAgain(PasswordCallbackInfo info) throws GiveUpException {
        throw new GiveUpException();
    }
}
