/*
 * Checked exception of the session service; it carries only a message.
 */
package com.meltatra.portalserver.session;

public class SessionException extends Exception {

    public SessionException(String msg) {
        super(msg);
    }
}
