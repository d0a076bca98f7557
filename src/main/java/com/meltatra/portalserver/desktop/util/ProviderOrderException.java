/*
 * A DesktopException subtype with no state of its own; the message, when given, is passed to the
 * superclass.
 */
package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.desktop.DesktopException;

public class ProviderOrderException extends DesktopException {
    
    private final static String sccsID = 
    "@(#)ProviderOrderException.java	1.2 00/09/25 Example Vendor";
    
    public ProviderOrderException() { }
    public ProviderOrderException(String e) { super(e); }    
}
