/*
 * Exercises the profile service through ProfileManager and Profile against a portal started once
 * before the tests. Helpers create roles and users under DOMAIN with System.nanoTime suffixes, so
 * each test works on fresh names. They also open profiles as a given session and check that
 * refusals carry an exact ProfileException message. Some tests read the LDAP entries directly to
 * check how values are stored. Others start child JVMs running RemoteProfileMain and read their
 * printed lines, or start a second portal on port 8081, to check listeners and rereads across
 * processes.
 */
package com.meltatra.portalserver.profile;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.client.AuthClient;
import com.meltatra.portalserver.client.Client;
import com.meltatra.portalserver.client.ClientException;
import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import com.meltatra.portalserver.util.Password;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

/** The profile service's jobs, through ProfileManager and Profile, against the started portal. */
public class ProfileJobsTest {
    /**
     * The domain's profile name; every profile name built here is a slash path beneath it, and its
     * last segment serves as the uid.
     */
    static final String DOMAIN = "/portal.example";

    /**
     * Runs once before any test; every test below relies on the started portal.
     */
    @BeforeClass public static void start() throws Exception { Portal.start(); }

    static Session login(String user) throws Exception {
        // The password is the user name plus "-secret", so "admin" logs in with "admin-secret".
        String cookie = Portal.login("Unix", user, user + "-secret");
        // The cookie has the form name=value, so everything after the first '=' is the session ID.
        return Session.getSession(new SessionID(cookie.substring(cookie.indexOf('=') + 1)));
    }

    /** A session of a user made here (no password), as the login driver makes it. */
    static Session session(String profileName) throws Exception {
        InternalSession is = SessionService.getSessionService().newInternalSession(DOMAIN);
        // The client ID is the last path segment, so "/portal.example/u123" gives "u123".
        is.setClientID(profileName.substring(profileName.lastIndexOf('/') + 1));
        is.setClientDomain(DOMAIN);
        // The session is activated before Session.getSession looks it up by ID.
        is.activate();
        return Session.getSession(is.getID());
    }

    /**
     * For example, prefix "C" gives "/portal.example/C" followed by the nanoTime digits, so
     * repeated calls yield distinct names.
     */
    static String unique(String prefix) { return DOMAIN + "/" + prefix + System.nanoTime(); }

    static String newRole(Session admin, String prefix) throws Exception {
        String role = unique(prefix);
        // createProfile only builds the profile; store(false) is what writes it.
        ProfileManager.createProfile(admin, role, Profile.ROLE).store(false);
        return role;
    }

    static String newUser(Session admin, String role) throws Exception {
        String name = unique("u");
        // The cast holds because the type requested is Profile.USER, and setRole exists only on
        // UserProfile.
        UserProfile u = (UserProfile) ProfileManager.createProfile(admin, name, Profile.USER);
        // The role is set before the first store, so the stored user already belongs to it.
        u.setRole(role);
        u.store(false);
        return name;
    }

    static ProfileAdmin open(Session s, String name, int type) throws Exception {
        // The profile is opened as session s, so every later read or write on it is checked
        // against that session's rights.
        return ProfileManager.getProfileAdmin(s, name, type);
    }

    static void write(Profile p, String name, String value) throws Exception {
        // Profile.NEW replaces all existing values with this single one.
        p.setAttributeString(name, value, Profile.NEW);
        p.store(false);
    }

    /**
     * Passes only if job throws a ProfileException whose message equals message exactly; fail's
     * AssertionError and any other exception escape the catch and fail the test.
     */
    static void refused(String message, Callable<?> job) throws Exception {
        try {
            job.call();
            fail("done: " + message);
        } catch (ProfileException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * The unchecked cast lets Collections.list copy a raw Enumeration into a list, keeping its
     * order.
     */
    static List<Object> list(Enumeration<?> e) { return Collections.list((Enumeration<Object>) e); }

    @Test public void createReadAndDeleteAUserAndARole() throws Exception {
        Session admin = login("admin");
        String role = newRole(admin, "C"), user = newUser(admin, role);

        assertEquals(role, ((UserProfile) open(admin, user, Profile.USER)).getRole());
        assertEquals(role, open(admin, role, Profile.ROLE).getProfileName());
        // The lambda wraps both createProfile and store, so the refusal may come from either call.
        refused("A profile of that name already exists",
            () -> { ProfileManager.createProfile(admin, role, Profile.ROLE).store(false); return null; });
        // A role that still has users cannot be removed, which is why the user is removed first
        // below.
        refused("The role still has users", () -> { ProfileManager.removeProfile(admin, role, Profile.ROLE); return null; });

        ProfileManager.removeProfile(admin, user, Profile.USER);
        ProfileManager.removeProfile(admin, role, Profile.ROLE);
        refused("Profile does not exist", () -> open(admin, user, Profile.USER));
        refused("Profile does not exist", () -> open(admin, role, Profile.ROLE));
    }

    @Test public void attributesAreSetInheritedAndProtected() throws Exception {
        Session admin = login("admin");
        String role = newRole(admin, "A");
        write(open(admin, role, Profile.ROLE), "iwtUser-defaultURL", "/fromRole");
        String user = newUser(admin, role);

        Profile u = open(admin, user, Profile.USER);
        // The user sets none of these three attributes itself: the URL comes from its role, and
        // the other two values are the defaults the test expects.
        assertEquals("/fromRole", u.getAttributeString("iwtUser-defaultURL"));
        assertEquals(DOMAIN, u.getAttributeString("iwtAuth-defaultRole"));
        assertEquals("en_US", u.getAttributeString("iwtUser-locale"));
        // Worked example of the modes: NEW gives [a, b, c], APPEND of "d" gives [a, b, c, d], and
        // DELETE of "b" leaves [a, c, d], as checked below.
        u.setAttribute("iwtNetFile-hostlist", Collections.enumeration(List.of("a", "b", "c")), Profile.NEW);
        u.setAttributeString("iwtUser-locale", "de_DE", Profile.NEW);
        u.store(false);
        u.setAttributeString("iwtNetFile-hostlist", "d", Profile.APPEND);
        u.store(false);
        u.setAttribute("iwtNetFile-hostlist", Collections.enumeration(List.of("b")), Profile.DELETE);
        u.setAttributeString("iwtExtLdap-bindPasswd", "s3cret", Profile.NEW);
        u.store(false);

        Profile back = open(admin, user, Profile.USER);
        assertEquals(List.of("a", "c", "d"), list(back.getAttribute("iwtNetFile-hostlist")));
        assertEquals("de_DE", back.getAttributeString("iwtUser-locale"));
        assertEquals("s3cret", back.getAttributeString("iwtExtLdap-bindPasswd"));
        // The entry DN is built from the uid and the domain label "portal.example".
        String dn = "cn=" + user.substring(user.lastIndexOf('/') + 1) + ",cn=portal.example,cn=iplanetwebtop,o=portal.example";
        // Reads the raw directory entry, where the attribute is stored under its name with "-at"
        // appended.
        String[] stored = ldapserver.DirectoryServer.start().getEntry(dn).getAttributeValues("iwtExtLdap-bindPasswd-at");
        // The first stored value is a fixed marker string; the second holds the encrypted
        // password, which decrypts back to "s3cret".
        assertEquals("0---iwt-Profile-Reversed---0", stored[0]);
        assertEquals("s3cret", Password.decrypt(stored[1]));
        assertNotEquals(Password.encrypt("s3cret"), stored[1]); // each value has its own IV
        back.delAttribute("iwtUser-locale");
        back.store(false);
        // Deleting the user's own locale makes the inherited default "en_US" show again.
        assertEquals("en_US", open(admin, user, Profile.USER).getAttributeString("iwtUser-locale"));
        // getAttributeString refuses an attribute with several values; getAttribute must be used
        // for those.
        refused("The attribute has more than one value", () -> back.getAttributeString("iwtNetFile-hostlist"));
    }

    @Test public void privilegesOfAUserThatHasThemAndOfOneThatLacks() throws Exception {
        Session admin = login("admin");
        assertTrue(ProfileManager.getUserProfile(admin).isAllowed("iwtLogging-logRead"));
        Profile plain = ProfileManager.getUserProfile(login("user1"));
        // user1 lacks the privilege, yet the wildcard lookup below still lists its name.
        assertFalse(plain.isAllowed("iwtLogging-logRead"));
        assertTrue(list(plain.getPrivilegeNames("iwtLogging-*")).contains("iwtLogging-logRead"));
        // The three-argument form with a value and a match mode works only for list privileges.
        refused("The privilege is not a list privilege", () -> plain.isAllowed("iwtLogging-logRead", "x", Profile.REGULAR));

        // the role FileUsers of the seed: allowed *.example.com and files, denied secret.example.com
        Profile u = open(admin, newUser(admin, DOMAIN + "/FileUsers"), Profile.USER);
        String p = "iwtNetFile-chghostlist";
        assertTrue(u.isAllowed(p, "www.example.com", Profile.REGULAR));
        assertFalse(u.isAllowed(p, "www.example.com.evil", Profile.REGULAR));
        assertTrue(u.isAllowed(p, "www.example.com.evil", Profile.PREFIX));
        assertFalse(u.isAllowed(p, "secret.example.com", Profile.REGULAR));
        // "filesrv" begins with "files", so PREFIX allows it; as a SUFFIX test it fails, while
        // "old-files" ends with "files" and passes.
        assertTrue(u.isAllowed(p, "filesrv", Profile.PREFIX));
        assertFalse(u.isAllowed(p, "filesrv", Profile.SUFFIX));
        assertTrue(u.isAllowed(p, "old-files", Profile.SUFFIX));
        assertTrue(u.isAllowed(p, "files.old-files", Profile.SUFFIX));
        // Matching is case sensitive, and isAllowedIgnoreCase lifts that. The denied
        // secret.example.com is still refused in any case.
        assertFalse(u.isAllowed(p, "WWW.EXAMPLE.COM", Profile.REGULAR));
        assertTrue(u.isAllowedIgnoreCase(p, "WWW.EXAMPLE.COM", Profile.REGULAR));
        assertFalse(u.isAllowedIgnoreCase(p, "SECRET.example.com", Profile.REGULAR));
    }

    @Test public void searchDomainsRolesParentAndUsers() throws Exception {
        Session admin = login("admin");
        // The second role's name extends the first, so one prefix search below finds both.
        String role = newRole(admin, "R"), other = role + "b";
        ProfileManager.createProfile(admin, other, Profile.ROLE).store(false);
        String u1 = newUser(admin, role), u2 = newUser(admin, role);

        assertTrue(list(ProfileManager.getDomains(admin)).contains(DOMAIN));
        RoleProfile domain = (RoleProfile) open(admin, DOMAIN, Profile.ROLE);
        // The domain's children include the new roles and the existing Admins role.
        assertTrue(list(domain.getChildren()).containsAll(List.of(role, other, DOMAIN + "/Admins")));
        RoleProfile r = (RoleProfile) open(admin, role, Profile.ROLE);
        assertEquals(DOMAIN, r.getParent());
        assertEquals(Set.of(u1, u2), new HashSet<>(list(r.getUsers())));
        assertEquals(2, r.getUserCount());
        // The pattern is the role name relative to DOMAIN plus "*"; for example, "R123*" matches
        // both "R123" and "R123b".
        assertEquals(Set.of(role, other), ProfileManager.searchProfileNames(admin, DOMAIN,
            role.substring(DOMAIN.length() + 1) + "*", Profile.ROLE).keySet());

        UserProfile up = (UserProfile) open(admin, u2, Profile.USER);
        up.setRole(other);
        up.store(false);
        assertEquals(other, ((UserProfile) open(admin, u2, Profile.USER)).getRole());
        // The role object r was opened before the move, yet getUsers now lists only u1.
        assertEquals(List.of(u1), list(r.getUsers()));
        // A plain user's own session may open the role but may not list its users.
        refused("Not allowed to list the profiles", () -> ((RoleProfile) open(session(u1), role, Profile.ROLE)).getUsers());
    }

    @Test public void accessLevelsDecideWhoMayReadAndWrite() throws Exception {
        Session admin = login("admin"), guest = login("user1");
        String victim = newUser(admin, DOMAIN), owner = newUser(admin, DOMAIN);
        // a domain administrator: a role named in the domain's iwtPlatform-adminRoles
        String domAdmins = newRole(admin, "DomAdmins");
        Profile domain = open(admin, DOMAIN, Profile.DOMAIN);
        // APPEND keeps the domain's other admin roles and adds the new one, which makes members of
        // domAdmins domain administrators.
        domain.setAttributeString("iwtPlatform-adminRoles", domAdmins, Profile.APPEND);
        domain.store(false);
        Session domainAdmin = session(newUser(admin, domAdmins));

        // Both the top administrator and the domain administrator may change another user's role.
        write(open(admin, victim, Profile.USER), "iwtUser-role", DOMAIN + "/FileUsers");
        write(open(domainAdmin, victim, Profile.USER), "iwtUser-role", DOMAIN);
        refused("Not allowed to create the profile", () -> {
            // A domain administrator is refused when creating a new domain profile.
            ProfileManager.createProfile(domainAdmin, "/d" + System.nanoTime(), Profile.DOMAIN).store(false);
            return null;
        });
        Profile own = ProfileManager.getUserProfile(session(owner));
        // A user may change its own locale but not its own role, as the next line checks.
        write(own, "iwtUser-locale", "fr_FR");
        refused("Not allowed to write the attribute", () -> { write(own, "iwtUser-role", DOMAIN + "/Admins"); return null; });
        // Opening another user's profile succeeds; the refusal comes only on the read or write.
        Profile others = open(guest, victim, Profile.USER);
        refused("Not allowed to write the attribute", () -> { write(others, "iwtUser-locale", "fr_FR"); return null; });
        refused("Not allowed to read the profile", () -> others.getAttributeString("iwtUser-locale"));
    }

    static String flush(String query) throws Exception {
        // Sends the query with no session cookie and returns the trimmed reply body.
        return Portal.body(Portal.http("/UpdateProfileCache", null, query)).trim();
    }

    @Test public void updateProfileCacheFlushesWithThePasswordAndDeleteNotifies() throws Exception {
        Session admin = login("admin");
        String user = newUser(admin, DOMAIN), uid = user.substring(user.lastIndexOf('/') + 1);
        write(open(admin, user, Profile.USER), "iwtUser-fromAddress", "old@example.com");
        // Changes the directory entry directly, bypassing the profile service, so the profile
        // still shows the old value until the cache is flushed.
        ldapserver.DirectoryServer.start().modify("cn=" + uid + ",cn=portal.example,cn=iplanetwebtop,o=portal.example",
            new Modification(ModificationType.REPLACE, "iwtUser-fromAddress-at", "0---iwt-Profile-Reversed---0", "new@example.com"));
        String q = "iwtProfileName=" + user + "&password=";

        // A wrong password gets "Invalid request", and the old value stays visible.
        assertEquals("Invalid request", flush(q + "wrong"));
        assertEquals("old@example.com", open(admin, user, Profile.USER).getAttributeString("iwtUser-fromAddress"));
        assertEquals("cache updated", flush(q + "secret"));
        assertEquals("new@example.com", open(admin, user, Profile.USER).getAttributeString("iwtUser-fromAddress"));

        BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        // The listener records only each event's type, so the queue shows whether a delete notice
        // arrives.
        ProfileManager.getUserProfile(session(user)).addProfileListener(e -> events.add(e.getType()));
        assertEquals("cache updated", flush(q + "secret&operation=DELETE"));
        // poll returns null after 10 s with no event, which fails the comparison.
        assertEquals(Integer.valueOf(ProfileEvent.PROFILE_DELETE), events.poll(10, TimeUnit.SECONDS));
    }

    /** A role with iwtUser-defaultURL "/before", and a second JVM running RemoteProfileMain on it. */
    static Process child(Session admin, String role, String... args) throws Exception {
        // Writes "/before" first, so the child's first line should read "listening /before".
        write(open(admin, role, Profile.ROLE), "iwtUser-defaultURL", "/before");
        return child("src/main/resources/platform.conf", args);
    }

    /** A second JVM running RemoteProfileMain with the settings file (the service it asks). */
    static Process child(String settings, String... args) throws Exception {
        int port;
        // Binding port 0 finds a free port, which is released for the child's notification
        // receiver.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The child runs with the same Java binary and classpath and gets its own notification
        // URL, so it can receive events over PLL.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Dips.config=" + settings,
            "-Dips.notification.url=http://localhost:" + port + "/notification", RemoteProfileMain.class.getName()));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** The next line of the child's output that starts with prefix, waiting at most 20 s. */
    static String line(Process p, String prefix) throws Exception {
        // The read runs on another thread so that get can bound the wait at 20 s. Lines without
        // the prefix are skipped, end of stream gives null, and a timeout throws TimeoutException.
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        return Executors.newSingleThreadExecutor().submit(() -> {
            for (String l; (l = in.readLine()) != null; ) if (l.startsWith(prefix)) return l;
            return null;
        }).get(20, TimeUnit.SECONDS);
    }

    @Test public void aListenerInAnotherJvmIsToldOfAChange() throws Exception {
        Session admin = login("admin");
        String role = newRole(admin, "L");
        // The type argument is left out, so the child opens the profile as a role.
        Process p = child(admin, role, "listen", role, "iwtUser-defaultURL");
        try {
            assertEquals("listening /before", line(p, "listening"));
            write(open(admin, role, Profile.ROLE), "iwtUser-defaultURL", "/after");
            // After the write, the child's listener must print event type 0 together with the new
            // value.
            assertEquals("event 0 /after", line(p, "event"));
        } finally {
            // The child would otherwise sleep 30 s before exiting, so it is killed at once.
            p.destroyForcibly();
        }
    }

    /**
     * The seed lists http://localhost:8081 in iwtPlatform-servers: a second portal listens there, started
     * as bin/portal starts one, with the settings' 8080 made 8081 (README). A change made here is read
     * anew there: of a role, and of a user with sync.user.profiles.
     */
    @Test public void aChangeIsReadAnewOnTheSecondServer() throws Exception {
        File conf = File.createTempFile("platform", ".conf");
        // Every occurrence of 8080 in the settings is replaced, not only the port setting.
        java.nio.file.Files.writeString(conf.toPath(), java.nio.file.Files.readString(
            new File("src/main/resources/platform.conf").toPath()).replace("8080", "8081"));
        // Starts the second portal from jetty-runner on port 8081, writing its output to
        // target/portal-8081.log.
        Process portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dportal.profileservice.local=true",
            "-Dips.config=" + conf, "-jar", "target/jetty-runner.jar", "--port", "8081", "--classes", "target/classes",
            "--lib", "target/lib", "src/main/webapp").redirectErrorStream(true).redirectOutput(new File("target/portal-8081.log")).start();
        // This is a static flag, so the finally block clears it again to keep other tests
        // unaffected.
        ProfileService.syncUserProfiles = true;
        try {
            // Waits up to 301 attempts about 100 ms apart for the second portal's login page;
            // after the last failure the IOException is rethrown.
            for (int i = 0; ; i++)
                try { new URL("http://localhost:8081/login/Unix").openStream().close(); break; }
                catch (IOException e) { if (i == 300) throw e; Thread.sleep(100); }
            Session admin = login("admin");
            String role = newRole(admin, "S");
            // Each pair is a profile name and its type as a string, because the type is passed on
            // the child's command line.
            String[][] profiles = {{role, "" + Profile.ROLE}, {newUser(admin, role), "" + Profile.USER}};
            for (String[] n : profiles)
                for (String value : new String[] {"/before", "/after"}) {
                    write(open(admin, n[0], Integer.parseInt(n[1])), "iwtUser-defaultURL", value);
                    // A fresh child is started against the second server for each value, so
                    // "/after" is seen only if that server rereads the changed profile.
                    Process p = child(conf.getPath(), "listen", n[0], "iwtUser-defaultURL", n[1]);
                    try {
                        // The profile name is the assertion message, so a failure shows which of
                        // the role or the user went stale.
                        assertEquals(n[0], "listening " + value, line(p, "listening"));
                    } finally {
                        p.destroyForcibly();
                    }
                }
        } finally {
            ProfileService.syncUserProfiles = false;
            portal.destroyForcibly();
        }
    }

    @Test public void aRemoteAttributeLivesInTheExternalDirectory() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=ext");
        cfg.addAdditionalBindCredentials("cn=ext", "extpw");
        // Listens on the loopback address at port 0, and getListenPort below reports the port
        // actually chosen.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ext", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ext = new InMemoryDirectoryServer(cfg);
        ext.add("dn: dc=ext", "objectClass: domain", "dc: ext");
        ext.startListening();
        try {
            Session admin = login("admin");
            String role = newRole(admin, "X");
            Profile r = open(admin, role, Profile.ROLE);
            r.setAttributeString("iwtExtLdap-server", "localhost:" + ext.getListenPort(), Profile.NEW);
            r.setAttributeString("iwtExtLdap-baseDN", "dc=ext", Profile.NEW);
            r.setAttributeString("iwtExtLdap-bindDN", "cn=ext", Profile.NEW);
            r.setAttributeString("iwtExtLdap-bindPasswd", "extpw", Profile.NEW);
            // Maps the profile attribute iwtUser-fromAddress to the external entry's mail
            // attribute.
            r.setAttributeString("iwtExtLdap-attribsMap", "iwtUser-fromAddress=mail", Profile.NEW);
            r.store(false);
            String user = newUser(admin, role), uid = user.substring(user.lastIndexOf('/') + 1);
            // The external entry's uid equals the profile's last path segment, which links the
            // two.
            ext.add("dn: uid=" + uid + ",dc=ext", "objectClass: inetOrgPerson", "uid: " + uid, "cn: U", "sn: U",
                "mail: " + uid + "@ext.example");

            // The read returns the external mail value, and the write below lands in the external
            // entry.
            assertEquals(uid + "@ext.example", open(admin, user, Profile.USER).getAttributeString("iwtUser-fromAddress"));
            write(open(admin, user, Profile.USER), "iwtUser-fromAddress", "new@ext.example");
            assertEquals("new@ext.example", ext.getEntry("uid=" + uid + ",dc=ext").getAttributeValue("mail"));
        } finally {
            // Shuts the in-memory server down, closing its connections, even when an assertion
            // failed.
            ext.shutDown(true);
        }
    }

    @Test public void clientTypesComeFromTheIwtClientProfile() throws Exception {
        assertEquals("html", AuthClient.getDefaultInstance(login("user1")).getClientType());
        assertEquals("text/html", Client.getInstance("html").getProperty("contentType"));
        assertEquals("html", Client.getDefaultInstance().getClientType());
        try {
            // The "wml" client type is not configured, so getInstance must throw ClientException.
            Client.getInstance("wml");
            fail("an unknown client type");
        } catch (ClientException expected) {
        }
    }

    /** Client's session forms, reached as a subclass such as AuthClient reaches them. */
    static class SessionClient extends Client {
        /**
         * Gives the test access to the getInstance form that takes a session, through a subclass
         * as the outer comment describes.
         */
        static Client of(String clientType, Session s) throws ClientException { return getInstance(clientType, s); }
    }

    static int clientListeners() {
        int n = 0;
        // Holds the table's lock while walking it. Each value is a Vector of Profiles, and only
        // listeners that are Client instances are counted.
        synchronized (Profile.profileTable) {
            for (Object profiles : Profile.profileTable.values())
                for (Object p : (Vector) profiles)
                    for (Object l : ((Profile) p).getListeners())
                        if (l instanceof Client) n++;
        }
        return n;
    }

    @Test public void anUnknownClientTypeLeavesNoListener() throws Exception {
        Session s = login("user1");
        // The "html" type resolves, so the later failure comes from the "wml" type alone.
        assertEquals("html", Client.getInstance("html").getClientType());
        int before = clientListeners();
        try {
            SessionClient.of("wml", s);
            fail("an unknown client type");
        } catch (ClientException expected) {
        }
        // A failed client creation must leave the number of Client listeners on cached profiles
        // unchanged.
        assertEquals(before, clientListeners());
    }
}
