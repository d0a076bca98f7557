/*
 * Subclass of DesktopException that only passes an optional message to its superclass.
 */
package com.meltatra.portalserver.desktop;

public class SessionAbsentException extends DesktopException {
    
    public SessionAbsentException() {
	super();
    }
    
    public SessionAbsentException(String s) {
	super(s);
    }
}
