/*
 * LogException subtype with a message only; its error code remains zero.
 */
package com.meltatra.portalserver.logging;

public class LogNotFoundException extends LogException {

    public LogNotFoundException(String msg) {
        super(msg);
    }
}
