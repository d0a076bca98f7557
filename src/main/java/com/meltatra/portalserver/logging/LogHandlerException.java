/*
 * A LogException carrying just a message; getErrorCode yields zero for it.
 */
package com.meltatra.portalserver.logging;

public class LogHandlerException extends LogException {

    public LogHandlerException(String msg) {
        super(msg);
    }
}
