/*
 * Stand-in for JSS's com.netscape.jss.KeyDatabaseException (the Netscape security library for
 * Java): the key database can't be opened.
 */
package com.netscape.jss;

public class KeyDatabaseException extends Exception {

    public KeyDatabaseException(String message) {
        super(message);
    }
}
