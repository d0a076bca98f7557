/*
 * LogException subtype taking only a message; getErrorCode returns zero for it.
 */
package com.meltatra.portalserver.logging;

public class DriverLoadException extends LogException {

    public DriverLoadException(String msg) {
        super(msg);
    }
}
