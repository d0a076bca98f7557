/*
 * Stores a user's role as the sole value of the iwtUser-role attribute and reads it back through
 * the inherited attribute accessors.
 */
package com.meltatra.portalserver.profile;

import java.util.Vector;

public class UserProfile extends ProfileAdmin {

    public UserProfile() {
    }

    public String getRole() throws ProfileException {
        return getAttributeString("iwtUser-role");
    }

    public void setRole(String role) throws ProfileException {
        Vector values = new Vector();
        values.add(role);
        setAttribute("iwtUser-role", values.elements(), 6);
    }

}
