/*
 * Fatal profile-service exception for an external data store connector's connect or close,
 * optionally passing a resKey string to its parent.
 */
package com.meltatra.portalserver.profile.service;

public class ExternalDataStoreConnectException
    extends ProfileServiceFatalException {

    public ExternalDataStoreConnectException() {
        super();
    }

    public ExternalDataStoreConnectException(String resKey) {
        super(resKey);
    }

}
