package com.meltatra.portalserver.profile.service;

/**
 * This is an exception thrown by the ProfileService.
 */

public class ProfileServiceException
extends Exception {

    /**
     * Construct a <code>ProfileServiceException</code> with no detailed
     * message.
     */
    public
    ProfileServiceException() {
        super();
    }

    /**
     * Constructs a <code>ProfileServiceException</code> with detailed
     * message.
     * 
     * @param msg
     *            the detailed message.
     */
    public
    ProfileServiceException(
    String msg) {
        // Messages raised in this package use "^"-separated fields, as in "330^" + name + "^" +
        // profile.
        super(msg);
    }
}
