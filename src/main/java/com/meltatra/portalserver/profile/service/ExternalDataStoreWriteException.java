/*
 * Profile-service exception for an external data store connector's write, optionally passing a
 * resKey string to its parent.
 */
package com.meltatra.portalserver.profile.service;

public class ExternalDataStoreWriteException
    extends ProfileServiceException {

    public ExternalDataStoreWriteException() {
        super();
    }

    public ExternalDataStoreWriteException(String resKey) {
        super(resKey);
    }

}
