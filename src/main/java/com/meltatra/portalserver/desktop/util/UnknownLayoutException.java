package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.desktop.DesktopException;

/**
 * This exception is thrown when the user profile contains an unknown
 * Desktop layout.
 *
 */


public class UnknownLayoutException extends DesktopException {
    /**
     * Default constructor.
     */
    public UnknownLayoutException ( ) {
        super();
    }

    /**
     * The constructor takes a String argument, which contains the
     * reason for the UnknownLayoutException.
     *
     * @param reason Why UnknownLayoutException was thrown
     */
    public UnknownLayoutException (String reason) {
        // The reason becomes the message. This extends DesktopException, not TemplateException, so
        // template catch blocks do not handle it.
        super(reason);
    }
}
