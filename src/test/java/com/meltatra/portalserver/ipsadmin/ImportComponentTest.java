/*
 * Runs the admin tool in a separate JVM against the started portal, then reads the effects back
 * through the session and profile API. A class-wide temporary folder is the tool's working
 * directory. file writes inputs into it, and ipsadmin starts the tool with the test's own
 * classpath and asserts its exit status. Setup imports one component under a time-based name,
 * which the first test reads and changes. The other tests check, convert, run command files and
 * write LDIF.
 */
package com.meltatra.portalserver.ipsadmin;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** ipsadmin run as a user runs it, in its own JVM, against the started portal and its directory. */
public class ImportComponentTest {
    /**
     * Class rule: one folder for all tests, created before the setup below and removed after the
     * last test.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The nanoTime suffix keeps the name apart from any component left by an earlier run.
     */
    private static final String C = "iwtImp" + System.nanoTime();

    @BeforeClass public static void start() throws Exception {
        Portal.start();
        file("comp.xml", "<iwt:Component name=\"" + C + "\" ver=\"1.0\" desc=\"Imported\" resB=\"" + C + "\" idx=\"imp\">"
            + "<iwt:Att name=\"" + C + "-color\" type=\"string\" userConfigurable=\"true\"><Val>blue</Val>"
            + "<Rperm>ADMIN</Rperm><Rperm>OWNER</Rperm><Wperm>ADMIN</Wperm></iwt:Att>"
            + "<iwt:Priv name=\"" + C + "-run\" type=\"boolean\" val=\"true\"><Rperm>ADMIN</Rperm></iwt:Priv></iwt:Component>");
        // The tool can exit 0 and still print that the schema was not extended; the output is the
        // assertion message, so a failure shows it.
        String out = ipsadmin(0, "-import", "comp.xml");
        assertFalse(out, out.contains("not added to the directory schema"));
    }

    static String file(String name, String text) throws Exception {
        // Overwrites any earlier file of that name and returns the bare name, which works because
        // the tool's working directory is the folder.
        Files.writeString(new File(tmp.getRoot(), name).toPath(), text);
        return name;
    }

    /** Runs the tool in the temporary folder; checks its exit status and returns its output. */
    static String ipsadmin(int status, String... args) throws Exception {
        // Same java binary and classpath as the test JVM, so the tool loads the same classes and
        // configuration.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ImportComponent.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Errors are merged into standard output, so one read drains both streams.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Read to end of stream before waitFor; otherwise a tool with a lot of output could fill
        // the pipe and never exit.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // The output is the failure message, so a wrong status shows what the tool printed.
        assertEquals(out, status, p.waitFor());
        return out;
    }

    /** The application profile as the portal serves it to a new session of admin. */
    static Profile component(String name) throws Exception {
        // Each call makes and activates a new internal session for admin, so the profile is read
        // through a session that did not exist before the change.
        InternalSession s = SessionService.getSessionService().newInternalSession("portal.example");
        s.setClientID("admin");
        s.setClientDomain("portal.example");
        s.activate();
        return Session.getSession(s.getID()).getAppProfile(name);
    }

    @Test public void importedComponentIsReadThroughTheProfileApiAndChangesReachTheCache() throws Exception {
        assertEquals("blue", component(C).getAttributeString(C + "-color"));
        // The change file holds only the attribute and its new value; the following read through a
        // new session must show red.
        ipsadmin(0, "change", "component", C, file("red.xml", "<iwt:Att name=\"" + C + "-color\"><Val>red</Val></iwt:Att>"));
        assertEquals("red", component(C).getAttributeString(C + "-color"));
    }

    @Test public void chkxml() throws Exception {
        assertTrue(ipsadmin(0, "-chkxml", "comp.xml").contains("Done"));
        // The elements are left unclosed, so chkxml must exit with status 1.
        ipsadmin(1, "-chkxml", file("bad.xml", "<iwt:Component name=\"x\"><iwt:Att name=\"a\">"));
    }

    @Test public void convertWritesTheOldFormatAsAnImportableComponent() throws Exception {
        String old = "iwtOld" + System.nanoTime();
        // The old format uses Attributes/Attribute and Privileges/Privilege. -convert prints the
        // new form on standard output, which is then imported as it stands.
        String xml = ipsadmin(0, "-convert", file("old.xml", "<Component name=\"" + old + "\" desc=\"Old\">"
            + "<Attributes><Attribute name=\"" + old + "-size\" type=\"number\"><Val>10</Val><Rperm>ADMIN</Rperm></Attribute></Attributes>"
            + "<Privileges><Privilege name=\"" + old + "-run\" type=\"boolean\"><Val>true</Val></Privilege></Privileges></Component>"));
        assertTrue(xml, xml.startsWith("<iwt:Component") && xml.contains("<iwt:Att name=\"" + old + "-size\"")
            && xml.contains("<iwt:Priv name=\"" + old + "-run\""));
        ipsadmin(0, "-import", file("new.xml", xml));
        assertEquals("10", component(old).getAttributeString(old + "-size"));
        // The old privilege value true must carry over as an allowed privilege.
        assertTrue(component(old).isAllowed(old + "-run"));
    }

    @Test public void convertKeepsQuotesAndAmpersandsInDescriptions() throws Exception {
        String old = "iwtEsc" + System.nanoTime();
        // The descriptions hold entity-escaped ampersands, quotes and angle brackets; the
        // converted output must still pass chkxml.
        String xml = ipsadmin(0, "-convert", file("esc.xml", "<Component name=\"" + old + "\" desc=\"Tom &amp; Jerry\">"
            + "<Attributes><Attribute name=\"" + old + "-size\" type=\"number\" desc=\"a &quot;big&quot; &lt;size&gt;\">"
            + "<Val>10</Val></Attribute></Attributes></Component>"));
        assertTrue(ipsadmin(0, "-chkxml", file("esc-new.xml", xml)).contains("Done"));
    }

    @Test public void commandFileCreatesReadsChangesAndDeletesEachKindOfProfile() throws Exception {
        String n = "t" + System.nanoTime();
        file("a.xml", "<iwt:Att name=\"iwtDesktop-layout\"><Val>thick-thin</Val></iwt:Att>");
        file("b.xml", "<iwt:Att name=\"iwtDesktop-layout\"><Val>thin-thick</Val></iwt:Att>");
        file("user.xml", "<iwt:Att name=\"iwtUser-role\"><Val>/portal.example/R" + n + "</Val></iwt:Att>");
        StringBuilder cmds = new StringBuilder();
        // type, name, the name create takes, the body it creates
        String[][] profiles = {{"domain", "/d" + n, "d" + n, "a.xml"}, {"role", "/portal.example/R" + n, "/portal.example/R" + n, "a.xml"},
            {"user", "/portal.example/u" + n, "portal.example/u" + n, "user.xml"}, {"component", "iwtC" + n, "iwtC" + n, "a.xml"}};
        // Rows are type, the name that get/change/delete use, the name create takes (a domain and
        // a user differ in form), and the body file. Each row adds create, change to b.xml and
        // get: three commands, so twelve for the four kinds.
        for (String[] p : profiles)
            cmds.append("create " + p[0] + " " + p[2] + " " + p[3] + "\nchange " + p[0] + " " + p[1] + " b.xml\nget " + p[0] + " " + p[1] + "\n");
        // Deleted in reverse order, so the user goes before the role its iwtUser-role value names,
        // and the domain goes last.
        for (int i = profiles.length - 1; i >= 0; i--) cmds.append("delete " + profiles[i][0] + " " + profiles[i][1] + "\n");
        String out = ipsadmin(0, "-commandfile", file("cmds", cmds.toString()));
        // Splitting on the marker gives one more piece than there are markers, hence the minus
        // one; twelve Done lines are expected.
        assertEquals(out, 12, out.split("\nDone").length - 1);
        // Each of the four gets must show the changed value thin-thick.
        assertEquals(out, 4, out.split("<Val>thin-thick</Val>").length - 1);
        // After the deletes, a get on each profile must fail with exit status 1.
        for (String[] p : profiles) ipsadmin(1, "get", p[0], p[1]);
    }

    @Test public void ldifWritesTheSchemaAdditionsAndNoProfile() throws Exception {
        String n = "iwtL" + System.nanoTime();
        // With -ldif, the schema changes are written to out.ldif, and the get below shows that no
        // component was created.
        ipsadmin(0, "-ldif", "out.ldif", "create", "component", n, file("l.xml", "<iwt:Att name=\"" + n + "-x\"><Val>1</Val></iwt:Att>"));
        // The expected line names the attribute with -at and -at-oid suffixes.
        assertTrue(Files.readString(new File(tmp.getRoot(), "out.ldif").toPath()).contains("attribute " + n + "-x-at    " + n + "-x-at-oid ces"));
        ipsadmin(1, "get", "component", n);
    }
}
