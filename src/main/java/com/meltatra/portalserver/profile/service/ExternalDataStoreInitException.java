/*
 * Fatal profile-service exception for an external data store connector's init, optionally passing
 * a resKey string to its parent.
 */
package com.meltatra.portalserver.profile.service;

public class ExternalDataStoreInitException
    extends ProfileServiceFatalException {

    public ExternalDataStoreInitException() {
        super();
    }

    public ExternalDataStoreInitException(String resKey) {
        super(resKey);
    }

}
