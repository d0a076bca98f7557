/*
 * Profile-service exception for a connector's search scope, escape character and reference checks,
 * optionally passing a resKey string on.
 */
package com.meltatra.portalserver.profile.service;

public class ExternalDataStoreReferenceException
    extends ProfileServiceException {

    public ExternalDataStoreReferenceException() {
        super();
    }

    public ExternalDataStoreReferenceException(String resKey) {
        super(resKey);
    }

}
