/*
 * Declares a desktop exception for a null provider, with an optional message.
 */
package com.meltatra.portalserver.desktop;

public class NullProviderException extends DesktopException {

   private static final String sccsID = 
	"@(#)NullProviderException.java\t1.3 00/02/02 Example Vendor";

    public NullProviderException() {
    }

    public NullProviderException(String message) {
        super(message);
    }
}
