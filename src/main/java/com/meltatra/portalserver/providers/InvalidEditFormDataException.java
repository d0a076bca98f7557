package com.meltatra.portalserver.providers;

/**
 * Thrown by processEdit when the submitted edit form holds a bad value. The message is shown to
 * the user on the edit page again.
 */
public class InvalidEditFormDataException extends ProviderException {

    public InvalidEditFormDataException(String message) {
        super(message);
    }
}
