/*
 * Profile-service exception for an external data store connector's read, optionally passing a
 * resKey string to its parent.
 */
package com.meltatra.portalserver.profile.service;

public class ExternalDataStoreReadException
    extends ProfileServiceException {

    public ExternalDataStoreReadException() {
        super();
    }

    public ExternalDataStoreReadException(String resKey) {
        super(resKey);
    }

}
