package com.meltatra.portalserver.netlet;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.*;

/**
 * Netlet as the README starts it: the netlet proxy (its own JVM, on the profile's port 10555) and
 * the applet SServer in the applet host under Xvfb, after a login, to servers on loopback.
 */
public class NetletTest {
    /**
     * Child JVMs get the test run's class path when the build tool provides it, else this JVM's
     * own.
     */
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Child processes that stop() kills; only the gateway test sets gateway.
     */
    static Process proxy, gateway;
    static ServerSocket echo;
    /**
     * The applet started once in start(): rule 0 goes through the tap, rule 1 is redirected and
     * rule 2 carries FTP.
     */
    static Applet shared;
    static String sharedSid;
    /**
     * tapped and redirected are the shared applet's listen ports for rules 0 and 1; tapPort is the
     * tap that rule 0 uses as its remote in place of 10555.
     */
    static int tapped, redirected, tapPort;
    /**
     * Everything that crossed the tap on rule 0's way to the proxy; writers and readers both
     * synchronize on this stream.
     */
    static ByteArrayOutputStream wire = new ByteArrayOutputStream();
    static FtpServer ftp;

    @BeforeClass public static void start() throws Exception {
        // A missing tool skips the whole class instead of failing it.
        assumeTrue("needs xvfb-run and gcc", new File("/usr/bin/xvfb-run").canExecute() && new File("/usr/bin/gcc").canExecute());
        Portal.start();
        Path lib = Files.createTempDirectory("netlet-native");
        // The stub is built into a fresh directory that the proxy gets as java.library.path; a
        // non-zero compiler exit fails setup.
        assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib + "/libNetletProxyUID.so",
            "stubs/src/main/c/NetletProxyUID.c").inheritIO().start().waitFor());
        // The notification URL names a port that was free when picked and that nothing here
        // listens on.
        proxy = jvm(new String[] { "-Djava.library.path=" + lib,
            "-Dips.notification.url=http://localhost:" + freePort() + "/notification" },
            "com.meltatra.portalserver.netlet.proxy.NetletProxy");
        // Waits at most 100 times 200 ms, 20 s, for the proxy; setup goes on without failing if
        // the port never answers.
        for (int i = 0; i < 100 && !listens(10555); i++) Thread.sleep(200);

        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each accepted connection gets its own daemon thread that copies its input back to its
        // output until the client closes.
        daemon(() -> { while (true) { Socket s = echo.accept(); daemon(() -> s.getInputStream().transferTo(s.getOutputStream())); } });
        // Rule 0 reaches the proxy through this tap, so wire holds that traffic.
        tapPort = tap(10555, wire);

        Path ftpRoot = Files.createTempDirectory("netlet-ftp");
        Files.writeString(ftpRoot.resolve("f.txt"), "file through netlet\n");
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.2");   // its passive ports stay free on 127.0.0.1 for the applet
        lf.setPort(0);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress("127.0.0.2");
        // A single passive data port, picked free beforehand.
        dc.setPassivePorts(String.valueOf(freePort()));
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("u");
        u.setPassword("p");
        u.setHomeDirectory(ftpRoot.toString());
        sf.getUserManager().save(u);
        ftp = sf.createServer();
        ftp.start();
        // Port 0 lets the library choose, and the listener reports the real port only after
        // start().
        int ftpPort = ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();

        tapped = freePort();
        redirected = freePort();
        sharedSid = userSession();
        // The session property named by the redirect rule's listen port points at the echo server;
        // the redirect test expects traffic there rather than at the rule's serverHost in the
        // reserved .invalid domain.
        Session.getSession(new com.meltatra.portalserver.session.SessionID(sharedSid))
            .setProperty(String.valueOf(redirected), "127.0.0.1^" + echo.getLocalPort());
        // Rule 2 listens on the fixed port 30021 and targets the FTP listener on 127.0.0.2.
        shared = new Applet(sharedSid, "direct", null, "doPortWarning=false", "numParms=3",
            "listenPort_0=" + tapped, "remoteHost_0=localhost", "remotePort_0=" + tapPort,
            "serverHost_0=127.0.0.1", "serverPort_0=" + echo.getLocalPort(),
            "listenPort_1=" + redirected, "remoteHost_1=localhost", "remotePort_1=10555",
            "serverHost_1=nowhere.invalid", "serverPort_1=9",
            "listenPort_2=30021", "remoteHost_2=localhost", "remotePort_2=10555",
            "serverHost_2=127.0.0.2", "serverPort_2=" + ftpPort);
        // await consumes output lines in order until one names rule 2, allowing up to 30 s for
        // each line.
        shared.await("Netlet rule 2");
    }

    @AfterClass public static void stop() throws Exception {
        // Each resource is checked for null because start() may have been skipped by the
        // assumption or stopped part way.
        if (shared != null) shared.close();
        if (ftp != null) ftp.stop();
        if (proxy != null) proxy.destroyForcibly().waitFor();
        if (gateway != null) gateway.destroyForcibly().waitFor();
    }

    @Test public void forwardsAPortEncryptedBothWays() throws Exception {
        try (Socket s = local(tapped)) {
            assertEquals("secret payload 42\n", roundTrip(s, "secret payload 42\n"));
        }
        String seen;
        synchronized (wire) { seen = wire.toString("ISO-8859-1"); }
        // The tap's copy must hold the RP1.0 marker, but not the payload, the session id or the
        // server host as plain text.
        assertTrue(seen.contains("RP1.0"));
        assertFalse(seen.contains("secret payload"));
        assertFalse(seen.contains(sharedSid));
        assertFalse(seen.contains("127.0.0.1"));
    }

    @Test public void throughTheGatewayAndOnToTheNetletProxy() throws Exception {
        // the gateway as the README starts it: its certificate database, then GW on iwtGateway-EProxyPort
        Path db = Files.createTempDirectory("netlet-gw");
        // The certificate tools below read this password file through ips.pass.
        Files.writeString(db.resolve(".jsspass"), "dbpass\n");
        String[] props = { "-Dips.keybase=" + db, "-Dips.nickname=" + db + "/.nickname", "-Dips.pass=" + db + "/.jsspass",
            "-Duser.keystore=" + db + "/gw.p12", "-Duser.keystore.pass=kspass", "-Duser.jss.db=" + db,
            "-Duser.jss.nicknamefile=" + db + "/.nickname", "-Dips.notification.url=http://localhost:" + freePort() + "/notification" };
        // keytool makes an RSA key pair in a PKCS12 store; it and the two certificate tools must
        // each exit with 0 before GW starts.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gw",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-storepass", "kspass", "-keystore", db + "/gw.p12").start().waitFor());
        assertEquals(0, jvm(props, "com.meltatra.portalserver.gateway.cert.CertAdmin", db.toString()).waitFor());
        assertEquals(0, jvm(props, "com.meltatra.portalserver.gateway.cert.CertConvert").waitFor());
        // Kept in the static field so stop() ends it even if this test fails.
        gateway = jvm(props, "com.meltatra.portalserver.gateway.eprox.GW");
        // Waits up to 20 s for port 8443, without failing if it never opens.
        for (int i = 0; i < 100 && !listens(8443); i++) Thread.sleep(200);

        int port = freePort();
        try (Applet a = new Applet(userSession(), "direct", null, "doPortWarning=false", "numParms=1",
                "listenPort_0=" + port, "remoteHost_0=localhost", "remotePort_0=8443",
                "serverHost_0=127.0.0.1", "serverPort_0=" + echo.getLocalPort())) {
            a.await("Netlet rule 0");
            try (Socket s = local(port)) {
                assertEquals("via the gateway\n", roundTrip(s, "via the gateway\n"));
            }
            // the gateway hands netlet on to the netlet proxy (here through a tap on its way)
            ByteArrayOutputStream forwarded = new ByteArrayOutputStream();
            // The login result starts with the 20-character cookie name iPlanetPortalServer=,
            // which substring(20) strips to leave the session id.
            Session admin = Session.getSession(new com.meltatra.portalserver.session.SessionID(
                Portal.login("Unix", "admin", "admin-secret").substring(20)));
            Profile gw = ProfileManager.getProfileAdmin(admin, "/component/iwtGateway", Profile.APPLICATION);
            // The gateway is pointed at a new tap in front of 10555 so that what it hands on can
            // be recorded.
            gw.setAttributeString("iwtGateway-netletproxy-port", String.valueOf(tap(10555, forwarded)), Profile.NEW);
            gw.setAttributeString("iwtGateway-netletproxy-enabled", "true", Profile.NEW);
            gw.store(true);
            try {
                for (int i = 0; i < 50 && forwarded.size() == 0; i++) {   // till the gateway is told
                    // Each round trip must still echo; the loop runs at most 50 times with 200 ms
                    // pauses, about 10 s, and stops once the tap has seen bytes.
                    try (Socket s = local(port)) {
                        assertEquals("on to the proxy\n", roundTrip(s, "on to the proxy\n"));
                    }
                    Thread.sleep(200);
                }
                String seen;
                synchronized (forwarded) { seen = forwarded.toString("ISO-8859-1"); }
                // Even after the gateway, traffic to the proxy carries RP1.0 and not the plain
                // text.
                assertTrue(seen.contains("RP1.0"));
                assertFalse(seen.contains("on to the proxy"));
            } finally {
                // Runs even when an assertion fails, setting the attributes to disabled and 10555
                // for the tests that follow.
                gw.setAttributeString("iwtGateway-netletproxy-enabled", "false", Profile.NEW);
                gw.setAttributeString("iwtGateway-netletproxy-port", "10555", Profile.NEW);
                gw.store(true);
            }
        }
    }

    @Test public void aTunnelTakesConnectionAfterConnection() throws Exception {
        byte[] page = new byte[20000], got = new byte[page.length];
        // Seed 1 gives the same 20000 bytes on every run.
        new Random(1).nextBytes(page);
        ServerSocket web = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());   // answers, then closes
        // The server reads one request line, writes the page and closes, so every pass through the
        // tunnel is a new connection that ends at the server's close.
        daemon(() -> { while (true) { Socket s = web.accept(); daemon(() -> { try (s) { line(s.getInputStream()); s.getOutputStream().write(page); } }); } });
        int port = freePort();
        try (Applet a = new Applet(userSession(), "direct", null, "doPortWarning=false", "numParms=1",
                "listenPort_0=" + port, "remoteHost_0=localhost", "remotePort_0=10555",
                "serverHost_0=127.0.0.1", "serverPort_0=" + web.getLocalPort())) {
            a.await("Netlet rule 0");
            // 200 connections in sequence through one rule; readFully needs all 20000 bytes of
            // each, so a short or cut reply throws.
            for (int i = 0; i < 200; i++)
                try (Socket s = local(port)) {
                    s.getOutputStream().write(("GET /" + i + "\n").getBytes());
                    new DataInputStream(s.getInputStream()).readFully(got);
                    assertArrayEquals("connection " + i, page, got);
                }
            assertTrue("the applet's JVM is gone", a.p.isAlive());
        }
    }

    @Test public void redirectSendsThePortElsewhere() throws Exception {
        // Rule 1's serverHost cannot resolve, so an echo here shows that the session property
        // redirected it.
        try (Socket s = local(redirected)) {
            assertEquals("to the echo\n", roundTrip(s, "to the echo\n"));
        }
    }

    @Test public void ftpActiveAndPassiveDataGoThrough() throws Exception {
        try (Socket c = local(30021)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            Writer out = new OutputStreamWriter(c.getOutputStream());
            // reply skips continuation lines, so each check sees the code on the final line.
            assertTrue(reply(in).startsWith("220"));
            assertTrue(command(out, in, "USER u").startsWith("331"));
            assertTrue(command(out, in, "PASS p").startsWith("230"));
            assertTrue(command(out, in, "TYPE I").startsWith("200"));
            // passive: the applet rewrites the 227 answer to a local port of its own
            String pasv = command(out, in, "PASV");
            assertTrue(pasv, pasv.startsWith("227 Entering Passive Mode (127,0,0,1,"));
            String[] n = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
            // The port is the last two numbers taken as high and low byte: 117,48 gives 117 * 256
            // + 48 = 30000. The data socket is opened before RETR is sent.
            try (Socket data = local(Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]))) {
                assertTrue(command(out, in, "RETR f.txt").startsWith("150"));
                // readAllBytes returns at end of stream, which is when the data connection closes
                // after the transfer.
                assertEquals("file through netlet\n", new String(data.getInputStream().readAllBytes()));
            }
            // The 226 completion reply arrives on the control connection after the data.
            assertTrue(reply(in).startsWith("226"));
            // active: the applet turns PORT into the server side's data port (six ints)
            try (ServerSocket mine = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
                int p = mine.getLocalPort();
                // The port is split into two bytes: 40000 is sent as 156,64, since 156 * 256 + 64
                // = 40000.
                assertTrue(command(out, in, "PORT 127,0,0,1," + p / 256 + "," + p % 256).startsWith("200"));
                assertTrue(command(out, in, "RETR f.txt").startsWith("150"));
                // accept waits at most 20 s for the data connection, then throws.
                mine.setSoTimeout(20000);
                try (Socket data = mine.accept()) {
                    assertEquals("file through netlet\n", new String(data.getInputStream().readAllBytes()));
                }
            }
            assertTrue(reply(in).startsWith("226"));
        }
    }

    @Test public void throughAnAuthenticatingProxyWithPortWarnings() throws Exception {
        ServerSocket httpProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The proxy's threads append while the test reads, so the list is copy-on-write.
        List<String> connects = new CopyOnWriteArrayList<>();
        daemon(() -> { while (true) { Socket s = httpProxy.accept(); daemon(() -> proxyConnect(s, connects)); } });
        int port = freePort();
        // Manual proxy type with the proxy's host:port as the list, and no doPortWarning=false, so
        // each new connection raises the port warning.
        try (Applet a = new Applet(userSession(), "manual", "127.0.0.1:" + httpProxy.getLocalPort(),
                "numParms=1", "listenPort_0=" + port, "remoteHost_0=localhost", "remotePort_0=10555",
                "serverHost_0=127.0.0.1", "serverPort_0=" + echo.getLocalPort())) {
            a.await("Netlet rule 0");
            try (Socket s = local(port)) {
                // These bytes are written before the dialogs are answered and must come back once
                // the tunnel is up.
                s.getOutputStream().write("via proxy\n".getBytes());
                a.await("dialog Netlet Port Warning");
                a.say("press OK");
                // The first CONNECT carries no credentials and gets a 407, which makes the applet
                // ask for them.
                a.await("dialog Proxy Authentication");
                // DialogDriver counts fields from 0, so the user name goes into the first text
                // field and the password into the second.
                a.say("type 0 puser");
                a.say("type 1 ppass");
                a.say("press OK");
                assertEquals("via proxy\n", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine() + "\n");
            }
            // Exactly one refusal and one authenticated CONNECT reached the proxy.
            assertEquals(List.of("refused", "CONNECT localhost:10555 as puser:ppass"), connects);
            try (Socket s = local(port)) {
                // A second connection shows the warning again, which DialogDriver reports because
                // the earlier dialog had been hidden.
                a.await("dialog Netlet Port Warning");
                a.say("press Cancel");
                // Cancel closes the local connection without data, and the count staying at 2
                // shows that no proxy connection was made.
                assertEquals(-1, s.getInputStream().read());
            }
            assertEquals(2, connects.size());
        }
    }

    @Test public void anEndedSessionStopsItsTunnels() throws Exception {
        String sid = userSession();
        int port = freePort();
        // awaitThen runs await inside the resource list, so local() opens the socket only after
        // the rule is up.
        try (Applet a = new Applet(sid, "direct", null, "doPortWarning=false", "numParms=1",
                "listenPort_0=" + port, "remoteHost_0=localhost", "remotePort_0=10555",
                "serverHost_0=127.0.0.1", "serverPort_0=" + echo.getLocalPort());
             Socket s = local(a.awaitThen("Netlet rule 0", port))) {
            assertEquals("before\n", roundTrip(s, "before\n"));
            // Logging out with this cookie ends the session the tunnel was opened under.
            assertEquals(200, Portal.http("/logout", "iPlanetPortalServer=" + sid, null).getResponseCode());
                        try {
                for (int i = 0; i < 90; i++) {   // in use, so the keep-alive (every maxIdleTime/100) asks
                    // Up to 90 rounds of 500 ms, 45 s, each writing a byte and draining the echo.
                    // An IOException from the closed tunnel ends the test as passed, while fail()
                    // throws an AssertionError that the catch does not take.
                    s.getOutputStream().write('x');
                    Thread.sleep(500);
                    while (s.getInputStream().available() > 0) s.getInputStream().read();
                }
                fail("the tunnel outlived its session");
            } catch (IOException closed) {
            }
        }
    }

    @Test public void configServletAnswersOnlyASession() throws Exception {
        String cookie = "iPlanetPortalServer=" + userSession();
        // Without a cookie the servlet answers 403.
        assertEquals(403, Portal.http("/NetletConfig?func=loadResources", null, null).getResponseCode());
        String res = Portal.body(Portal.http("/NetletConfig?func=loadResources", cookie, null));
        assertTrue(res.contains("pwd.5=Cancel"));
        // The resources include a session key of 32 lowercase hex digits.
        assertTrue(res.matches("(?s).*_sessionKey=[0-9a-f]{32}.*"));
        String pac = "function FindProxyForURL(url, host) { return isPlainHostName(host) ? 'DIRECT'"
            + " : shExpMatch(host, '*.example.com') ? 'PROXY p.example.com:3128; DIRECT' : 'DIRECT'; }";
        // gw.example.com is not a plain host name and matches *.example.com, so the script's
        // middle branch comes back, followed by a newline.
        assertEquals("PROXY p.example.com:3128; DIRECT\n", Portal.body(Portal.http("/NetletConfig?func=parsePacFile"
            + "&ServerURL=https://gw.example.com/&ClientIPAddr=10.0.0.1", cookie,
            "PacFileBody=" + URLEncoder.encode(pac, "UTF-8"))));
        // A body that is not a FindProxyForURL script yields FAILED.
        assertEquals("FAILED\n", Portal.body(Portal.http("/NetletConfig?func=parsePacFile&ServerURL=https://gw/",
            cookie, "PacFileBody=" + URLEncoder.encode("java.lang.System.exit(1)", "UTF-8"))));
        // The body starts with &; the stored settings are then read back from the session's user
        // profile.
        assertEquals(200, Portal.http("/NetletConfig?func=storeProxySettings", cookie,
            "&proxytype=MANUAL&proxyhost=p.example.com&proxyport=3128&proxyoverride=a.com, b").getResponseCode());
        // The same cookie-name strip as for the admin login.
        Profile p = Session.getSession(new com.meltatra.portalserver.session.SessionID(cookie.substring(20))).getUserProfile();
        assertEquals("p.example.com", p.getAttributeString("iwtNetlet-proxyHost"));
        assertEquals("a.com, b", p.getAttributeString("iwtNetlet-proxyOverride"));
    }

    // ---- helpers

    /** the session of a login as user1: its cookie's value, as the browser holds it */
    static String userSession() throws IOException {
        String cookie = Portal.login("Unix", "user1", "user1-secret");
        return cookie.substring(cookie.indexOf('=') + 1);
    }

    /** the applet in the applet host under Xvfb, as the README runs it, with DialogDriver for a user */
    static class Applet implements AutoCloseable {
        /**
         * The xvfb-run process; the applet JVM runs beneath it.
         */
        Process p;
        /**
         * Every line the child prints, with stdout and stderr merged, filled by a daemon reader
         * thread.
         */
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Autoflushing writer to the child's standard input, which DialogDriver reads as commands.
         */
        PrintStream in;

        Applet(String sid, String proxyType, String proxyList, String... params) throws IOException {
            // -a lets the virtual display take a free server number, so several applets can run
            // side by side.
            List<String> cmd = new ArrayList<>(List.of("xvfb-run", "-a", JAVA, "-cp", CP,
                "-Djavaplugin.proxy.config.type=" + proxyType, "-Dapplethost.cookie=iPlanetPortalServer=" + sid));
            if (proxyList != null) cmd.add("-Djavaplugin.proxy.config.list=" + proxyList);
            // DialogDriver is the main class and passes SServer and the name=value parameters on
            // to the applet host.
            cmd.addAll(List.of(DialogDriver.class.getName(), "SServer", "documentbase=" + Portal.URL + "/",
                "configURL=" + Portal.URL + "/NetletConfig", "sessionId=" + sid));
            cmd.addAll(List.of(params));
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            in = new PrintStream(p.getOutputStream(), true);
            daemon(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(lines::add));
        }

        /**
         * Lines that do not match are taken off the queue and lost, so awaits must follow the
         * order in which the applet prints; 30 s without any line fails the test.
         */
        void await(String part) throws InterruptedException {
            for (String l; (l = lines.poll(30, TimeUnit.SECONDS)) != null; )
                if (l.contains(part)) return;
            fail("the applet never printed " + part);
        }

        int awaitThen(String part, int port) throws InterruptedException { await(part); return port; }

        void say(String command) { in.println(command); }

        public void close() throws InterruptedException {
            // Descendants are killed first, while p still lives to list them; destroying p alone
            // would not reach the JVM beneath it.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
    }

    /** an HTTP proxy asking for Basic auth; a CONNECT with it is tunnelled */
    static void proxyConnect(Socket s, List<String> connects) throws IOException {
        InputStream in = s.getInputStream();
        String request = line(in), auth = null;
        if (request.isEmpty()) return;   // opened while the user was asked, then dropped
        // Headers are read up to the blank line or end of stream; 27 is the length of
        // "Proxy-Authorization: Basic ", and the rest decodes to user:password.
        for (String h; !(h = line(in)).isEmpty(); )
            if (h.startsWith("Proxy-Authorization: Basic "))
                auth = new String(Base64.getDecoder().decode(h.substring(27)));
        if (auth == null) {
            connects.add("refused");
            // A refusal records "refused", asks for Basic credentials and closes, so the client
            // must reconnect to retry.
            s.getOutputStream().write("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"t\"\r\n\r\n".getBytes());
            s.close();
            return;
        }
        // The request target, such as localhost:10555, is split at the colon into host and port.
        String target = request.split(" ")[1];
        connects.add("CONNECT " + target + " as " + auth);
        Socket to = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1]));
        s.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
        // Two unrecorded pipes relay both directions, and each closes both sockets when its side
        // ends.
        pipe(s, to, null);
        pipe(to, s, null);
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        // Reads bytes up to a newline or end of stream, dropping carriage returns and mapping each
        // byte to one char; at end of stream it returns the text so far, which is empty if there
        // was none.
        for (int c; (c = in.read()) != '\n' && c >= 0; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    /** a port that passes connections on to the port to, keeping what goes by */
    static int tap(int to, ByteArrayOutputStream seen) throws IOException {
        ServerSocket t = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each accepted client gets a new connection to the target and two recording pipes; a
        // failed accept or connect ends the loop silently.
        daemon(() -> { while (true) { Socket a = t.accept(), b = new Socket("localhost", to); pipe(a, b, seen); pipe(b, a, seen); } });
        return t.getLocalPort();
    }

    static void pipe(Socket from, Socket to, ByteArrayOutputStream seen) {
        daemon(() -> {
            byte[] b = new byte[4096];
            try {
                // Stops at end of stream; closing both sockets then also ends the pipe running the
                // other way.
                for (int n; (n = from.getInputStream().read(b)) > 0; ) {
                    // Writes under the stream's lock, the same lock the tests take to read it.
                    if (seen != null) synchronized (seen) { seen.write(b, 0, n); }
                    to.getOutputStream().write(b, 0, n);
                }
            } finally { from.close(); to.close(); }
        });
    }

    /**
     * Lets lambdas throw checked exceptions.
     */
    interface Task { void run() throws Exception; }

    static void daemon(Task t) {
        // Exceptions are swallowed, and the thread just ends.
        Thread th = new Thread(() -> { try { t.run(); } catch (Exception e) { } });
        th.setDaemon(true);
        th.start();
    }

    static Socket local(int port) throws IOException {
        // Retries refused connections 52 times, 200 ms apart, about 10 s, while a listener is
        // still starting; the last refusal is thrown, and other IO errors are thrown at once.
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("localhost", port);
                                return s;
            } catch (ConnectException e) {
                if (i > 50) throw e;
                try { Thread.sleep(200); } catch (InterruptedException x) { }
            }
        }
    }

    static String roundTrip(Socket s, String text) throws IOException {
        s.getOutputStream().write(text.getBytes());
        // Expects as many bytes as characters, which holds for the ASCII texts used here.
        byte[] b = new byte[text.length()];
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b);
    }

    static String command(Writer out, BufferedReader in, String cmd) throws IOException {
        // FTP commands end in CR LF.
        out.write(cmd + "\r\n");
        out.flush();
        return reply(in);
    }

    static String reply(BufferedReader in) throws IOException {
        // A '-' as the fourth character marks a continuation line: 230-Hello is skipped and 230 OK
        // is returned.
        String l = in.readLine();
        while (l.length() > 3 && l.charAt(3) == '-') l = in.readLine();
        return l;
    }

    static Process jvm(String[] props, String main, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", CP));
        cmd.addAll(List.of(props));
        cmd.add(main);
        cmd.addAll(List.of(args));
        // Output is discarded so that an unread pipe can never fill up and stall the child.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    static boolean listens(int port) {
        // A successful connect is the only readiness check.
        try (Socket s = new Socket("localhost", port)) { return true; } catch (IOException e) { return false; }
    }

    static int freePort() throws IOException {
        // Binds an ephemeral port and releases it; nothing reserves the port afterwards.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }
}
