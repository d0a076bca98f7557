package com.meltatra.portalserver.providers;

/**
 * Thrown by a provider (a desktop channel or page) that can't do what it was asked.
 */
public class ProviderException extends Exception {

    public ProviderException() {
        super();
    }

    public ProviderException(String message) {
        super(message);
    }
}
