/*
 * A LogException made from a message alone, so its error code stays zero.
 */
package com.meltatra.portalserver.logging;

public class ConnectionException extends LogException {

    public ConnectionException(String msg) {
        super(msg);
    }
}
