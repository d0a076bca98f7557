/*
 * Stand-in for JSS's com.netscape.jss.CertDatabaseException (the Netscape security library for
 * Java): the certificate database can't be opened.
 */
package com.netscape.jss;

public class CertDatabaseException extends Exception {

    public CertDatabaseException(String message) {
        super(message);
    }
}
