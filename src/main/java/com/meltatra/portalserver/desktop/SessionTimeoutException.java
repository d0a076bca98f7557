/*
 * Subclass of DesktopException holding nothing beyond the message given to super.
 */
package com.meltatra.portalserver.desktop;

public class SessionTimeoutException extends DesktopException {
    
    public SessionTimeoutException() {
	super();
    }
    
    public SessionTimeoutException(String s) {
	super(s);
    }
}
