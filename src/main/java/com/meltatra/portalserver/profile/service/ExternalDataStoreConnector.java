package com.meltatra.portalserver.profile.service;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Connector to an external data store that holds profile attribute values, addressed by dn.
 */
public interface ExternalDataStoreConnector {

    /**
     * Init and connect failures are fatal exceptions. Read, write and reference failures are
     * ordinary ProfileServiceExceptions that callers can handle.
     */
    public void init(Hashtable initParams) throws
        ExternalDataStoreInitException;

    public void connect() throws
        ExternalDataStoreConnectException;

    public void close() throws ExternalDataStoreConnectException;

    //PS-NOTE : The 'scope' parameter will be used to set the scope
    //of a multi-valued read operation, e.g., if the AS is trying to
    //read multiple profile attributes by passing in multiple
    //attribute names.

    public void setSearchScope(int scope)
        throws ExternalDataStoreReferenceException;

    //PS-NOTE : The read operation will return an enumeration of
    //enumerations of either strings or byte arrays. The outer
    //(primary) enumeration will be at the attribute level. The
    //inner (secondary) enumeration will be the value enumeration
    //for a particular attribute.

    public Enumeration[] read(String[] attrnames, String dn,
        boolean binaryData) throws ExternalDataStoreReadException;

    public String getEscapeChar()
        throws ExternalDataStoreReferenceException;

    public boolean validReference(String dn, String attrname)
        throws ExternalDataStoreReferenceException;

    //PS-NOTE : This write requires the same arguments as the read operation
    //The enumerations can be any arrangement of Strings or bytearrays

    public void write(String[] attrnames,
        Enumeration[] values, String dn)
        throws ExternalDataStoreWriteException;

}
