/*
 * LogException whose message is always NULL_LOCATION; its error code stays zero.
 */
package com.meltatra.portalserver.logging;

public class NullLocationException extends LogException {

    public NullLocationException() {
        super("NULL_LOCATION");
    }
}
