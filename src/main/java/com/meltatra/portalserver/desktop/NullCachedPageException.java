/*
 * Declares a desktop exception for a null cached page, optionally carrying a message.
 */
package com.meltatra.portalserver.desktop;

public class NullCachedPageException extends DesktopException {

   private static final String sccsID =
        "@(#)NullCachedPageException.java\t1.2 00/03/27 Example Vendor";

    public NullCachedPageException() {
    }

    public NullCachedPageException(String message) {
        super(message);
    }
}
