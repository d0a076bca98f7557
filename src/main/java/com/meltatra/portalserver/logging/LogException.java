package com.meltatra.portalserver.logging;

/**
 * A failed logging operation. The message is the reply token or the text for the user; the
 * optional number is the error code that LogManager gives it.
 */
public class LogException extends Exception {

    private int errorCode;

    public LogException(String msg) {
        super(msg);
    }

    public LogException(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
