/*
 * Carries out role-side profile queries: each one builds a ProfileRequest from a request type and
 * this profile's name, sends it through ProfileUtils.getProfileResponse with the inherited sess,
 * and reads the answer from the response's data list. Every call overwrites the inherited preq and
 * pres fields, so they hold only the latest request and response. An empty response becomes an
 * empty enumeration, a count of 0, or a "Not found" ProfileException for the parent.
 */
package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.profile.share.ProfileRequest;

import java.util.Enumeration;
import java.util.Vector;

public class RoleProfile extends ProfileAdmin {
    public RoleProfile() {
    }

    public Enumeration getChildren() throws ProfileException {
        preq = new ProfileRequest(ProfileRequest.GetChildRoles, getProfileName(),
            null, null, null);
        pres = ProfileUtils.getProfileResponse(sess, preq);

        // An empty result returns a fresh empty Vector's enumeration rather than null, so callers
        // can iterate without a null check.
        if (pres.data.size() != 0) {
            return pres.data.elements();
        } else {
            Vector v = new Vector();
            return v.elements();
        }

    }

    public String getParent() throws ProfileException {
        preq = new ProfileRequest(ProfileRequest.GetParent, getProfileName(),
            null, null, null);
        pres = ProfileUtils.getProfileResponse(sess, preq);

        if (pres.data.size() != 0) {
            // Only the first element is used, and it is cast to String.
            return (String) pres.data.elementAt(0);
        } else {
            throw new ProfileException("Not found");
        }

    }

    public void setParent(String path) throws ProfileException {
    }

    public int getUserCount() throws ProfileException {
        return this.getUserCount("*");
    }

    public int getUserCount(String wildchar) throws ProfileException {
        preq = new ProfileRequest(ProfileRequest.GetUsers, getProfileName(),
            null, null, null);
        preq.setWildchar(wildchar);
        // With the count flag set, the first data entry is parsed as a decimal count, so "42"
        // returns 42; a non-numeric entry throws NumberFormatException.
        preq.setUserCountFlag(true);
        pres = ProfileUtils.getProfileResponse(sess, preq);

        if (pres.data.size() != 0) {
            if (ProfileUtils.pDebug.debugEnabled()) {
                ProfileUtils.pDebug.message("RoleProfile.getUserCount:user count is "
                        + (String) pres.data.elementAt(0));
            }
            return Integer.parseInt((String) pres.data.elementAt(0));
        } else {
            return 0;
        }

    }

    public Enumeration getUsers() throws ProfileException {
        return this.getUsers("*");
    }

    public Enumeration getUsers(String wildchar) throws ProfileException {
        preq = new ProfileRequest(ProfileRequest.GetUsers, getProfileName(),
            null,null,null);

        preq.setWildchar(wildchar);
        pres = ProfileUtils.getProfileResponse(sess, preq);

        if (pres.data.size() != 0) {
            return pres.data.elements();
        } else {
            Vector v = new Vector();
            return v.elements();
        }

    }

}
