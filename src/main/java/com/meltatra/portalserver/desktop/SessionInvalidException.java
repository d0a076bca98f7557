/*
 * Subclass of DesktopException with no state, forwarding an optional message to super.
 */
package com.meltatra.portalserver.desktop;

public class SessionInvalidException extends DesktopException {
    
    public SessionInvalidException() {
	super();
    }
    
    public SessionInvalidException(String s) {
	super(s);
    }
}
