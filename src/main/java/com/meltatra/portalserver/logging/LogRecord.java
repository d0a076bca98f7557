package com.meltatra.portalserver.logging;

/**
 * One log record as a client writes or reads it: its type and its message.
 */
public class LogRecord {

    private String recType;

    private String recMsg;

    public LogRecord(String recType, String recMsg) {
        this.recType = recType;
        this.recMsg = recMsg;
    }

    public String getRecType() {
        return recType;
    }

    public String getRecMsg() {
        return recMsg;
    }
}
