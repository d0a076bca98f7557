package com.meltatra.portalserver.desktop;

/**
 * Thrown when a writer cannot be acquired.
 */
public class NullWriterException extends DesktopException {

   private static final String sccsID = 
	"@(#)NullWriterException.java\t1.2 00/02/11 Example Vendor";

    /**
     * Leaves the detail message unset; the other constructor passes its message to
     * DesktopException.
     */
    public NullWriterException() {
    }

    public NullWriterException(String message) {
        super(message);
    }
}
