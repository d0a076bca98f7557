/*
 * Subclass of DesktopException whose constructors only forward an optional message to super.
 */
package com.meltatra.portalserver.desktop;

public class UnknownActionException extends DesktopException {
    
    public UnknownActionException() {
	super();
    }
    
    public UnknownActionException(String s) {
	super(s);
    }
}
