/*
 * Contract for one profile entry: reading an attribute's values, setting values or a single
 * qualifier, removing an attribute, listing all attributes as a Hashtable and reporting the
 * profile type, with close ending its use; every method may throw ProfileServiceException.
 */
package com.meltatra.portalserver.profile.service;

import java.util.Enumeration;
import java.util.Hashtable;

public interface PrivateProfileEntity {

    public Enumeration getAttrib(String attribname)
        throws ProfileServiceException;

    public void setAttrib(String attribName, Object attribValues,
        boolean flag)	throws ProfileServiceException;

    public void setAttribQualifier(String attribname, String qualifier,
        Object qualifierval, boolean binaryData)
	throws ProfileServiceException;

    public void removeAttrib(String attribName, boolean binaryData)
        throws ProfileServiceException;

    public Hashtable listAttribs()
	throws ProfileServiceException;

    public String getProfileType()
	throws ProfileServiceException;

    public void close()
	throws ProfileServiceException;
}
