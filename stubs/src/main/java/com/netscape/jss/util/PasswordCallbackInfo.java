/*
 * Stand-in for JSS's com.netscape.jss.util.PasswordCallbackInfo (the Netscape security library for
 * Java): names the token whose password a PasswordCallback is asked for.
 */
package com.netscape.jss.util;

public class PasswordCallbackInfo {

    private final String name;

    public PasswordCallbackInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
