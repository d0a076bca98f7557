package com.meltatra.portalserver.desktop.util.tab;

/**
 * Thrown by Tab.create for any key outside the five known fields.
 */
class UnknownTabSubAttributeException extends TabException {

    /**
     *
     * Sole constructor.
     *
     * @param message <code>String</code> with some message to put to user.
     */
    public UnknownTabSubAttributeException(String message) {
        super(message);
    }

} // end UnknownTabSubAttributeException
