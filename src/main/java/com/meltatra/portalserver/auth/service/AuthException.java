/*
 * Checked exception for the auth service, created with or without a message string passed to
 * Exception.
 */
package com.meltatra.portalserver.auth.service;

/**
 * auth Exception
 */
public class AuthException extends Exception {

    private final static String sccsID = "@(#)AuthException.java\t1.2 99/03/24 Example Vendor";

    public AuthException() {
    }

    public AuthException(String s) {
        super(s);
    }
}
