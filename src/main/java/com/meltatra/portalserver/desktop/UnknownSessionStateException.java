/*
 * Subclass of DesktopException with two constructors that only pass an optional message upward.
 */
package com.meltatra.portalserver.desktop;

public class UnknownSessionStateException extends DesktopException {
    
    public UnknownSessionStateException() {
	super();
    }
    
    public UnknownSessionStateException(String s) {
	super(s);
    }
}
