package com.meltatra.portalserver.providers;

/**
 * The provider has no edit type the desktop knows.
 */
public class UnknownEditTypeException extends ProviderException {

    public UnknownEditTypeException() {
        super();
    }

    public UnknownEditTypeException(String message) {
        super(message);
    }
}
