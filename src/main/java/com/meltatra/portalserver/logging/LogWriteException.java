/*
 * Message-only LogException; the no-argument form uses WRITE_ERROR. Error code zero.
 */
package com.meltatra.portalserver.logging;

public class LogWriteException extends LogException {

    public LogWriteException() {
        super("WRITE_ERROR");
    }

    public LogWriteException(String msg) {
        super(msg);
    }
}
