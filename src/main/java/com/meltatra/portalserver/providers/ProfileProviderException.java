package com.meltatra.portalserver.providers;

/**
 * A provider could not read or store the user's profile.
 */
public class ProfileProviderException extends ProviderWrapperException {

    public ProfileProviderException(String message, Exception e) {
        super(message, e);
    }
}
