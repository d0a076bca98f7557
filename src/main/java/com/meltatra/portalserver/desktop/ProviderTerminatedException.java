package com.meltatra.portalserver.desktop;

/**
 * Thrown if a provider thread has been terminated
 */
public class ProviderTerminatedException extends DesktopException {

    private static final String sccsID = "@(#)ProviderTerminatedException.java"
        + "\t1.3 00/02/02 Example Vendor";

    /**
     * Thrown by ProviderGetter.run when it starts after terminate() was called.
     */
    public ProviderTerminatedException() {
    }

    public ProviderTerminatedException(String s) {
        super(s);
    }
}
