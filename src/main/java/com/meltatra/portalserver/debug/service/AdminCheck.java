package com.meltatra.portalserver.debug.service;

import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.Enumeration;

/**
 * Tells whether the user of a session is a super administrator: his role (iwtUser-role) is one
 * of the roles of iwtPlatform-adminRoles, with or without the leading "/".
 */
public class AdminCheck {

    private Debug debug;

    public AdminCheck(Debug debug) {
        this.debug = debug;
    }

    public boolean isSuperAdmin(Session s) {
        try {
            String role = s.getUserProfile().getAttributeString("iwtUser-role");
            if (role == null) {
                return false;
            }
            Enumeration roles = s.getAppProfile("iwtPlatform").getAttribute("iwtPlatform-adminRoles");
            while (roles != null && roles.hasMoreElements()) {
                if (strip(role).equalsIgnoreCase(strip((String) roles.nextElement()))) {
                    return true;
                }
            }
        } catch (ProfileException e) {
            debug.warning("AdminCheck.isSuperAdmin(): cannot read the roles", e);
        }
        return false;
    }

    private static String strip(String role) {
        return role.startsWith("/") ? role.substring(1) : role;
    }
}
