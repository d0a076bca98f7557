/*
 * Declares a desktop exception for a missing page identifier, optionally carrying a message.
 */
package com.meltatra.portalserver.desktop;

public class MissingPageIDException extends DesktopException {

   private static final String sccsID =
        "@(#)MissingPageIDException.java\t1.2 00/03/27 Example Vendor";

    public MissingPageIDException() {
    }

    public MissingPageIDException(String message) {
        super(message);
    }
}
