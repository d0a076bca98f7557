package com.ms.lang;

/**
 * Stand-in for the Microsoft VM's com.ms.lang.RegKeyException: a registry
 * key or value that can't be opened, read or written (see RegKey).
 */
public class RegKeyException extends Exception {
    public RegKeyException(String message) {
        super(message);
    }
}
