/*
 * Message-only LogException subtype; its error code keeps the int default, zero.
 */
package com.meltatra.portalserver.logging;

public class LogCreateException extends LogException {

    public LogCreateException(String msg) {
        super(msg);
    }
}
