/*
 * Built from a message alone, like its siblings; error code stays zero.
 */
package com.meltatra.portalserver.logging;

public class LogReadExceedsMaxException extends LogException {

    public LogReadExceedsMaxException(String msg) {
        super(msg);
    }
}
