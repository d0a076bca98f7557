package com.meltatra.portalserver.profile.service;

/**
 * This is an exception thrown by the ProfileService.
 */

public class ProfileServiceFatalException
extends RuntimeException {

    /**
     * Construct a <code>ProfileServiceFatalException</code> with no detailed
     * message.
     */
    public
    ProfileServiceFatalException() {
        super();
    }

    /**
     * Constructs a <code>ProfileServiceFatalException</code> with detailed
     * message.
     * 
     * @param msg
     *            the detailed message.
     */
    public
    ProfileServiceFatalException(
    String msg) {
        // This is unchecked, unlike ProfileServiceException, so it passes through methods that
        // have no throws clause.
        super(msg);
    }
}
