/*
 * Contract for a profile store addressed by dn strings: it opens a PrivateProfileEntity for a dn,
 * creates a profile from an attribute Hashtable plus principal and owner names, searches below a
 * base dn with a filter, removes a profile with a recursive flag, and returns parent and children.
 */
package com.meltatra.portalserver.profile.service;

import java.util.Enumeration;
import java.util.Hashtable;

public interface PrivateProfileService {

    public PrivateProfileEntity getProfileInstance(String dn)
        throws ProfileServiceException;

    public String newProfile(String dn, String objectType,
        Hashtable attribs, String principalName,  String ownerName)
        throws ProfileServiceException;

    public Enumeration search(String baseDN, String filter, String[]
        attrsNameArr) throws ProfileServiceException;

    public void removeProfile(String dn, boolean isRecursive)
        throws ProfileServiceException;

    public String getParent(String dn)
        throws ProfileServiceException;

    public Enumeration getChildren(String dn)
        throws ProfileServiceException;

    public void close() throws ProfileServiceException;

}
