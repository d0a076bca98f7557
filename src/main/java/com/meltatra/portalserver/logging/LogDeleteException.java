/*
 * Subtype of LogException built from a message, leaving the error code zero.
 */
package com.meltatra.portalserver.logging;

public class LogDeleteException extends LogException {

    public LogDeleteException(String msg) {
        super(msg);
    }
}
