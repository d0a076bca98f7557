package com.meltatra.portalserver.profile.service;

import static org.junit.Assert.*;

import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import org.junit.BeforeClass;
import org.junit.Test;

/** The seeded directory, read through the profile service's walk user, role, domain, application. */
public class DirectorySeedTest {

    @BeforeClass
    public static void directory() throws Exception {
        System.setProperty("portal.profileservice.local", "true"); // as the portal runs it
        ldapserver.DirectoryServer.start();
    }

    private static ProfilePrivilege privilege(String profile, String name) throws Exception {
        return (ProfilePrivilege) ProfileService.walkTree(profile, name + "-pv").nextElement();
    }

    @Test
    public void theAdministratorsRoleGivesTheSessionPrivilegesThatAPlainUserLacks() throws Exception {
        assertEquals("*", privilege("/portal.example/admin", "iwtSession-destroySession")
            .getAllowList().nextElement());
        assertTrue(privilege("/portal.example/admin", "iwtSession-addSessionListenerOnAllSessions")
            .getAccessRight());
        assertNull(privilege("/portal.example/user1", "iwtSession-destroySession").getAllowList());
        assertFalse(privilege("/portal.example/user1", "iwtSession-addSessionListenerOnAllSessions")
            .getAccessRight());
    }
}
