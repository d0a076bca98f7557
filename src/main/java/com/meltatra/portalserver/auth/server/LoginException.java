/*
 * Checked exception carrying the message of a failed login step.
 */
package com.meltatra.portalserver.auth.server;

public class LoginException extends Exception {

    public LoginException(String msg) {
        super(msg);
    }
}
