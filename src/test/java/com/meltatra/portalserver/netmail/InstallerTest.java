/*
 * Serves a root holding installer properties, applet properties, an archive and a help page from a
 * NetMailServer, then runs the Installer applet in a child JVM on a virtual display against it.
 * The test checks the printed completion line and the files installed into a temporary target
 * directory. The server is stopped in every case once the child has ended or been killed.
 */
package com.meltatra.portalserver.netmail;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import netmailserver.NetMailServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Installer applet, run by the applet host on a virtual display as the README shows. */
public class InstallerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void installsNetMailAndReportsBack() throws Exception {
        assumeTrue("needs xvfb-run", new File("/usr/bin/xvfb-run").canExecute());
        File root = tmp.newFolder("root");
        Files.writeString(root.toPath().resolve("installer.properties"),
            "lang=en\ncountry=US\nvariant=\na1=a\na2=b\na3=c\na4=d\na5=e\nb=NetMail\nc=NetMail\nd=Start\n");
        Files.writeString(root.toPath().resolve("iwtNetMailApplet.properties"), "title=NetMail\n");
        Files.writeString(root.toPath().resolve("ips_nmui.jar"), "archive");
        new File(root, "help").mkdir();
        Files.writeString(root.toPath().resolve("help/netmailTOC.html"), "<html>help</html>");
        // Port 0 picks a free port, and getPort gives it back for the codebase.
        NetMailServer server = new NetMailServer(0, root, new String[0]);
        File target = new File(tmp.getRoot(), "netmail");
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        try {
            Process p = new ProcessBuilder("xvfb-run", "-a",
                System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "applethost.AppletHost", "Installer", "codebase=" + base, "sessionid=s1",
                "targetdir=" + target, "archivefile=ips_nmui.jar", "fgColor=#000000",
                "bgColor=#ffffff", "charset=UTF-8").redirectErrorStream(true).start();
            // The child gets 60 s; if it is still running it is killed, and the test fails on
            // ended.
            boolean ended = p.waitFor(60, TimeUnit.SECONDS);
            if (!ended) {
                p.destroyForcibly();
            }
            assertTrue(ended);
            // Output, merged with the error stream, is read only after the child has ended.
            String output = new String(p.getInputStream().readAllBytes());
            assertTrue(output, output.contains("NetMail install done, code 0, start page file://"
                + target + "/netmail.html"));
        } finally {
            server.stop();
        }
        // The page must point its servletURL at the server's base, and the three served files must
        // arrive unchanged.
        assertTrue(Files.readString(target.toPath().resolve("netmail.html"))
            .contains("<param name=servletURL value=" + base + "NetMailServlet>"));
        assertEquals("archive", Files.readString(target.toPath().resolve("ips_nmui.jar")));
        assertEquals("title=NetMail\n", Files.readString(target.toPath().resolve("iwtNetMailApplet.properties")));
        assertEquals("<html>help</html>", Files.readString(target.toPath().resolve("help/netmailTOC.html")));
    }
}
