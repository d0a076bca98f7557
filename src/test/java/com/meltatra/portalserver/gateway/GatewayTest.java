/*
 * Starts the portal in this JVM, builds a certificate database with keytool, CertAdmin and
 * CertConvert, then launches the gateway as a child JVM and drives it over TLS on port 8443 with
 * HttpsURLConnection requests that carry session cookies. The plain and TLS back ends and a
 * socket-level web proxy record what reaches them in the shared list seen, which the tests check
 * afterwards. Gateway profile attributes are changed through an admin session before launch, and
 * their prior values are kept in saved so that stop can write them back. The gateway's own
 * application session is found by comparing the session table before and after launch, so one test
 * can destroy it and watch the gateway process exit.
 */
package com.meltatra.portalserver.gateway;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.net.ssl.*;
import org.junit.*;

/**
 * The gateway as the README starts it (its certificate database from CertAdmin and CertConvert, then GW
 * in its own JVM on iwtGateway-EProxyPort 8443) in front of back ends on 127.0.0.2 (loopback: the
 * gateway leaves URLs of "localhost" and "127.0.0.1" alone) and a web proxy on loopback.
 */
public class GatewayTest {
    /**
     * Class path handed to every child JVM: surefire's test class path when that property is set,
     * otherwise this JVM's own, so the children can load the gateway and cert classes.
     */
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * A system property unique to this run, put on the gateway's command line; stop kills every
     * process whose command line carries it, which includes a gateway not held in the gateway
     * field.
     */
    static final String MARKER = "-Dgatewaytest=" + System.nanoTime();
    static Path dir;
    static Process gateway;
    static HttpServer web;
    static HttpsServer secure;
    static ServerSocket proxy;
    /**
     * gatewaySid is the ID of the session that appeared in the session table when the gateway
     * started.
     */
    static String http, https, gatewaySid;
    /**
     * Synchronized because the back-end and proxy handlers add to it from their own threads while
     * the tests read it.
     */
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Profile attribute name, without its iwtGateway- prefix, mapped to the values it had before
     * gatewayProfile changed it; an attribute that had none maps to an empty list.
     */
    static Map<String, List<Object>> saved = new HashMap<>();

    @BeforeClass public static void start() throws Exception {
        // The sessions and profiles used below go through this JVM's SessionService, so the portal
        // has to be running first.
        Portal.start();
        dir = Files.createTempDirectory("gateway");
        Path db = Files.createDirectory(dir.resolve("certdb"));
        Files.writeString(db.resolve(".jsspass"), "dbpass\n");
        // One PKCS12 store serves three uses: CertConvert imports its key, the TLS back end
        // presents it, and the certificate test compares the gateway's certificate with it.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gw",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-storepass", "kspass", "-keystore", dir + "/server.p12").start().waitFor());
        assertEquals(0, jvm("-Dips.pass=" + db + "/.jsspass", "com.meltatra.portalserver.gateway.cert.CertAdmin", db.toString()).waitFor());
        // CertConvert needs the database that CertAdmin created; it writes the nickname file that
        // the gateway later reads through ips.nickname.
        assertEquals(0, jvm("-Duser.keystore=" + dir + "/server.p12 -Duser.keystore.pass=kspass -Duser.jss.db=" + db
            + " -Duser.jss.nicknamefile=" + db + "/.nickname", "com.meltatra.portalserver.gateway.cert.CertConvert").waitFor());

        // Port 0 gives each server its own free port on the same address.
        InetSocketAddress back = new InetSocketAddress("127.0.0.2", 0);
        web = HttpServer.create(back, 0);
        web.createContext("/", GatewayTest::backEnd);
        web.start();
        http = "http://127.0.0.2:" + web.getAddress().getPort();
        secure = HttpsServer.create(back, 0);
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) { ks.load(in, "kspass".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "kspass".toCharArray());
        // The back end's TLS context holds only the keytool key; it has no trust managers of its
        // own and does not ask for client certificates.
        tls.init(kmf.getKeyManagers(), null, null);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", GatewayTest::backEnd);
        secure.start();
        https = "https://127.0.0.2:" + secure.getAddress().getPort();
        // The proxy's accept loop runs on a daemon thread, so it never keeps the test JVM from
        // exiting.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(GatewayTest::webProxy);

        // the domain portal.example's subdomain intra goes through the web proxy
        gatewayProfile("DomainsAndSubdomains", "portal.example|intra localhost:" + proxy.getLocalPort());
        gatewayProfile("UseProxy", "true");
        Path conf = dir.resolve("platform.conf");
        // The shipped platform.conf with extra ips.gateway keys appended; one of them sends the
        // access log to dir/access.log, which the first test reads back.
        Files.writeString(conf, Files.readString(Paths.get("src/main/resources/platform.conf"))
            + "\nips.gateway.trust_all_server_certs=true\nips.gateway.sockretries=0\n"
            + "ips.gateway.logging.access.logfile=" + dir + "/access.log\nips.gateway.logging.access.buffered=false\n");
        // Snapshot taken before launch; after the gateway answers, the set difference holds the
        // session it opened for itself.
        Set<Object> before = applicationSessions();
        // Nothing in this class listens on the notification port; freePort only picks one that was
        // free when it was checked.
        gateway = jvm("-Dips.config=" + conf + " -Dips.keybase=" + db + " -Dips.nickname=" + db + "/.nickname -Dips.pass=" + db
            + "/.jsspass -Dips.notification.url=http://localhost:" + freePort() + "/notification " + MARKER,
            "com.meltatra.portalserver.gateway.eprox.GW");
        awaitGateway();
        Set<Object> mine = applicationSessions();
        mine.removeAll(before);
        // Takes the first new application session; if none appeared, next() throws and the whole
        // class fails in setup.
        gatewaySid = mine.iterator().next().toString();
    }

    @AfterClass public static void stop() throws Exception {
        // Waiting after destroyForcibly makes sure the process has ended before the profile is
        // restored.
        if (gateway != null) gateway.destroyForcibly().waitFor();
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(MARKER)).forEach(ProcessHandle::destroyForcibly);
        Thread.sleep(500);
        if (web != null) web.stop(0);
        if (secure != null) secure.stop(0);
        // Each saved attribute is written back with its old values, through a fresh admin session.
        // RProxyPortTimeout is absent here once its test has restored and removed it.
        for (Map.Entry<String, List<Object>> e : saved.entrySet()) {
            Profile p = admin().getAppProfile("iwtGateway");
            p.setAttribute("iwtGateway-" + e.getKey(), Collections.enumeration(e.getValue()), Profile.NEW);
            p.store(false);
        }
    }

    @Test public void pagesComeBackRewrittenToGoThroughTheGateway() throws Exception {
        // Each test opens a fresh, active user session; its ID is the cookie's value.
        String cookie = "iPlanetPortalServer=" + userSession();
        String gw = "https://localhost:8443/";
        // The same page is fetched from both back ends. Links that name http absolutely keep
        // pointing at http, while root-relative and relative links take the base of the server
        // that served the page.
        for (String server : new String[] { http, https }) {
            HttpsURLConnection c = get(gw + server + "/page.html", cookie, null);
            assertEquals(200, c.getResponseCode());
            // ISO-8859-1 maps each byte to one char, so page.length() is the byte count and can be
            // compared with Content-Length after rewriting.
            String page = new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
            assertEquals(page.length(), c.getContentLength());
            for (String url : new String[] { "href=\"" + gw + http + "/a.html\"", "href=\"" + gw + server + "/dir/rel.html\"",
                    "src=\"" + gw + server + "/img/i.gif\"", "action=\"" + gw + server + "/cgi/post\"",
                    "url(" + gw + server + "/bg.gif)", "<script src=\"" + gw + server + "/js/lib.js\"",
                    "value=\"" + gw + http + "/data\"", "location.href = \"" + gw + server + "/moved.html\"",
                    "var p = iplanet_pathname(location.pathname)" })
                assertTrue(url + " in\n" + page, page.contains(url));
        }
        // the server's redirect goes through the gateway too
        HttpsURLConnection moved = get(gw + http + "/moved", cookie, null);
        // The back end answers 302 with Location set to its own base + "/dir/page.html"; the
        // gateway must return that URL with its own prefix added.
        assertEquals(gw + http + "/dir/page.html", moved.getHeaderField("Location"));

        // no session: to the portal's login page through the gateway
        HttpsURLConnection anon = get(gw + http + "/page.html", "iPlanetPortalServer=nosuchsession", null);
        assertEquals(302, anon.getResponseCode());
        // An unknown session ID makes the gateway redirect to a login URL on localhost, itself
        // prefixed with the gateway base.
        assertTrue(anon.getHeaderField("Location"), anon.getHeaderField("Location").matches(gw + "http://localhost:\\d+/login"));

        // a server that is down: the error page
        int down = freePort();
        HttpsURLConnection err = get(gw + "http://127.0.0.2:" + down + "/x.html", cookie, null);
        assertEquals(502, err.getResponseCode());
        assertTrue(new String(err.getErrorStream().readAllBytes()).contains("http://127.0.0.2:" + down + "/x.html"));

        String log = Files.readString(dir.resolve("access.log"));
        // The request line logged is the path after the gateway host, so it begins with the https
        // back end's URL.
        assertTrue(log, log.contains("localhost - - [") && log.contains("\"GET /" + https + "/page.html HTTP/1.0\" 200 "));
        // and the gateway's own log has its connections
        assertTrue(Files.readString(Paths.get("/var/opt/SUNWips/logs/iwtGateway")).contains("TYPE=EProxy&&DATA=Connection "));
    }

    @Test public void cookiesAndBasicAuthCredentialsAreKeptAcrossRequests() throws Exception {
        String cookie = "iPlanetPortalServer=" + userSession();
        String gw = "https://localhost:8443/" + http;
        // the server's cookie comes back encoded for the gateway, and goes to the server as it set it
        String set = get(gw + "/setcookie", cookie, null).getHeaderField("Set-Cookie");
        // The Set-Cookie reaching the client must differ from the back end's plain "flavour=oat;
        // path=/" and carry these marker strings around the name and value.
        assertTrue(set, set.contains("^^flavour=oat|") && set.contains("|iplanet"));
        get(gw + "/echo", cookie + "; " + set.substring(set.indexOf(':') + 1, set.indexOf(';')).trim(), null).getResponseCode();
        assertTrue(seen.toString(), seen.contains("/echo cookie flavour=oat"));

        // credentials the browser gave once are stored in the user's profile and given again
        assertEquals(401, get(gw + "/secret", cookie, null).getResponseCode());
        String basic = "Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes());
        assertEquals(200, get(gw + "/secret", cookie, basic).getResponseCode());
        // No Authorization header here, yet a 200 is expected, so the gateway must supply the
        // credentials sent on the previous request.
        assertEquals(200, get(gw + "/secret", cookie, null).getResponseCode());
    }

    @Test public void aDomainsWebProxyCarriesItsRequests() throws Exception {
        String cookie = "iPlanetPortalServer=" + userSession();
        // The test never resolves this host; its name puts it in the intra subdomain that was
        // mapped to the proxy, and the proxy's fixed body "proxied" proves the route.
        HttpsURLConnection c = get("https://localhost:8443/http://www.intra.portal.example/p.html", cookie, null);
        assertEquals("proxied", new String(c.getInputStream().readAllBytes()));
        assertTrue(seen.toString(), seen.contains("proxy GET http://www.intra.portal.example/p.html HTTP/1.0"));
        // https: a tunnel through the proxy (CONNECT), to the server behind it
        c = get("https://localhost:8443/https://vault.intra.portal.example/page.html", cookie, null);
        assertEquals(200, c.getResponseCode());
        assertTrue(seen.toString(), seen.contains("proxy CONNECT vault.intra.portal.example:443 HTTP/1.0"));
    }

    @Test public void theGatewayServesTheConvertedCertificate() throws Exception {
        try (SSLSocket s = (SSLSocket) trustAll().getSocketFactory().createSocket("localhost", 8443)) {
            s.startHandshake();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) { ks.load(in, "kspass".toCharArray()); }
            // The leaf certificate presented on 8443 must equal the one keytool put in the PKCS12
            // store.
            assertEquals(ks.getCertificate("gw"), s.getSession().getPeerCertificates()[0]);
        }
    }

    @Test public void aHeaderLineWithoutItsEndEndsTheConnection() throws Exception {
        try (SSLSocket s = (SSLSocket) trustAll().getSocketFactory().createSocket("localhost", 8443)) {
            s.setSoTimeout(30000);
            OutputStream out = s.getOutputStream();
            daemon(() -> {
                // One MiB of cookie with no line end; it is written on a daemon thread because the
                // write can block once the gateway stops reading.
                out.write(("GET / HTTP/1.0\r\nCookie: " + "a".repeat(1 << 20)).getBytes());
                out.flush();
            });
            assertClosed(s);
        }
    }

    @Test public void httpProxyRelaysAnHttpsRequest() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("native"));
        // Compiles the C stub into the native library that HTTPProxy loads from java.library.path.
        assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib + "/libHTTPProxyUID.so",
            "stubs/src/main/c/HTTPProxyUID.c").inheritIO().start().waitFor());
        Path db = dir.resolve("certdb");
        // Set before HTTPProxy starts, and restored in the finally block below.
        gatewayProfile("RProxyPortTimeout", "3000");
        // This process carries no MARKER, so stop would not kill it; the finally block below does.
        Process p = jvm("-Dips.config=" + dir + "/platform.conf -Djava.library.path=" + lib + " -Dips.keybase=" + db
            + " -Dips.nickname=" + db + "/.nickname -Dips.pass=" + db + "/.jsspass -Dips.notification.url=http://localhost:"
            + freePort() + "/notification", "com.meltatra.portalserver.httpproxy.HTTPProxy");
        try {
            String body = null;
            // Up to 100 tries, 200 ms apart (about 20 s), while HTTPProxy starts on 10443; if none
            // succeeds, body stays null and the contains call below throws.
            for (int i = 0; i < 100 && body == null; i++) {
                try {
                    body = new String(get("https://localhost:10443/" + https + "/page.html", null, null).getInputStream().readAllBytes());
                } catch (IOException notYet) { Thread.sleep(200); }
            }
            // The back end's absolute link is left as it is: this path does not add the gateway
            // prefix.
            assertTrue(body, body.contains("<a href=\"" + http + "/a.html\">"));
            // a connection left idle is closed after RProxyPortTimeout
            try (SSLSocket idle = (SSLSocket) trustAll().getSocketFactory().createSocket("localhost", 10443)) {
                idle.setSoTimeout(30000);
                idle.startHandshake();
                assertClosed(idle);
            }
        } finally {
            p.destroyForcibly().waitFor();
            Profile pr = admin().getAppProfile("iwtGateway");
            // Removing the entry from saved keeps stop from restoring the attribute a second time.
            pr.setAttribute("iwtGateway-RProxyPortTimeout", Collections.enumeration(saved.remove("RProxyPortTimeout")), Profile.NEW);
            pr.store(false);
        }
    }

    @Test public void theGatewayRestartsWhenItsSessionIsGone() throws Exception {
        SessionService.getSessionService().destroyInternalSession(new SessionID(gatewaySid));
        // The request's failure is ignored, since the connection may be dropped as the gateway
        // shuts down.
        try { get("https://localhost:8443/", null, null).getResponseCode(); } catch (IOException dropped) { }
        assertTrue(gateway.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(1, gateway.exitValue());
        // Cleared so that stop does not wait on the exited process; any process still carrying
        // MARKER is killed there.
        gateway = null;
        awaitGateway();
        assertTrue(ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(MARKER)));
    }

    static void backEnd(HttpExchange x) throws IOException {
        // self is the base URL of the server that took the request, so the redirect stays on the
        // same scheme; unknown paths get an empty 200.
        String path = x.getRequestURI().getPath(), self = (x instanceof HttpsExchange ? https : http), body = "";
        int code = 200;
        if (path.equals("/page.html")) {
            body = "<html><head><style>body { background: url(/bg.gif) }</style><script src=\"/js/lib.js\"></script>\n"
                + "<script>\nlocation.href = \"/moved.html\";\nvar p = location.pathname;\n</script></head><body>\n"
                + "<a href=\"" + http + "/a.html\">a</a> <a href=\"dir/rel.html\">r</a> <img src=\"/img/i.gif\">\n"
                + "<form action=\"/cgi/post\"><input name=q></form>\n<applet code=\"A.class\"><param name=\"url\" value=\""
                + http + "/data\"></applet></body></html>";
            x.getResponseHeaders().add("Content-Type", "text/html");
        } else if (path.equals("/moved")) {
            code = 302;
            x.getResponseHeaders().add("Location", self + "/dir/page.html");
        } else if (path.equals("/setcookie")) {
            x.getResponseHeaders().add("Set-Cookie", "flavour=oat; path=/");
        } else if (path.equals("/echo")) {
            seen.add("/echo cookie " + x.getRequestHeaders().getFirst("Cookie"));
        } else if (path.equals("/secret")) {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (!("Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes())).equals(auth)) {
                code = 401;
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
            }
        }
        byte[] b = body.getBytes();
        // For HttpExchange a length of -1 means no body, while 0 would mean a chunked body.
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** A web proxy: answers GET itself, tunnels CONNECT to the HTTPS back end. */
    static void webProxy() throws IOException {
        while (true) {
            // Each connection is handled on its own daemon thread, so a tunnel never blocks
            // accept.
            Socket s = proxy.accept();
            daemon(() -> {
                InputStream in = s.getInputStream();
                String line = readLine(in);
                // Skips the header lines up to the blank line; readLine returns an empty string at
                // end of stream, so a client that closes early also ends this loop.
                while (readLine(in).length() > 0) { }
                seen.add("proxy " + line);
                OutputStream out = s.getOutputStream();
                if (line.startsWith("CONNECT")) {
                    // The host in the CONNECT line is ignored: every tunnel ends at the HTTPS back
                    // end.
                    Socket t = new Socket("127.0.0.2", secure.getAddress().getPort());
                    out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    daemon(() -> t.getInputStream().transferTo(out));
                    // Client-to-server copying runs on this thread and the other direction on a
                    // daemon thread; this returns when the client closes, and then the socket is
                    // closed.
                    in.transferTo(t.getOutputStream());
                } else {
                    // Content-Length 7 is the length of "proxied".
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 7\r\n\r\nproxied".getBytes());
                }
                s.close();
            });
        }
    }

    /** The other end closes the connection (before its 30 s read timeout). */
    static void assertClosed(Socket s) throws IOException {
        try {
            // Either end of stream or an IOException counts as closed; only the read timeout means
            // the connection is still open.
            assertEquals(-1, s.getInputStream().read());
        } catch (SocketTimeoutException open) {
            fail("the connection is still open");
        } catch (IOException closed) { }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Stops at '\n' or end of stream and drops every '\r', so CRLF and LF lines read alike.
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    /** A request to the gateway as a browser makes it (trusting the gateway's own certificate). */
    static HttpsURLConnection get(String url, String cookie, String authorization) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(trustAll().getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        // Redirects are not followed, so tests see the 302 and its Location.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (authorization != null) c.setRequestProperty("Authorization", authorization);
        // Forces the request to be sent, so callers can read headers or error streams at once; an
        // error status on getResponseCode does not throw here.
        c.getResponseCode();
        return c;
    }

    static SSLContext trustAll() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // Accepts any certificate chain and checks no host, since the gateway presents its
        // self-signed keytool certificate.
        tls.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        return tls;
    }

    static void awaitGateway() throws Exception {
        // 150 tries at 200 ms, about 30 s. The gateway counts as ready only when a sessionless
        // request to its root answers 302.
        for (int i = 0; i < 150; i++) {
            try { if (get("https://localhost:8443/", null, null).getResponseCode() == 302) return; } catch (IOException notYet) { }
            Thread.sleep(200);
        }
        fail("the gateway did not start");
    }

    static Set<Object> applicationSessions() {
        Set<Object> ids = new HashSet<>();
        for (Object is : SessionService.getSessionService().getSessionTable().values())
            if ("application".equals(((InternalSession) is).getClientID())) ids.add(((InternalSession) is).getID());
        return ids;
    }

    static String userSession() {
        // A new session in the /portal.example domain for user1, activated so the gateway accepts
        // its ID.
        InternalSession is = SessionService.getSessionService().newInternalSession("/portal.example");
        is.setClientID("user1");
        is.setClientDomain("/portal.example");
        is.activate();
        return is.getID().toString();
    }

    static Session admin() throws Exception {
        InternalSession is = SessionService.getSessionService().newInternalSession("/portal.example");
        is.setClientID("admin");
        is.setClientDomain("/portal.example");
        is.activate();
        // Returns the public Session wrapper, whose getAppProfile is used to edit gateway
        // attributes.
        return Session.getSession(is.getID());
    }

    static void gatewayProfile(String name, String value) throws Exception {
        Profile p = admin().getAppProfile("iwtGateway");
        Enumeration<?> old = p.getAttribute("iwtGateway-" + name);
        // Copies the old values before they are replaced, so repeated calls for one name keep only
        // the values seen last.
        saved.put(name, old == null ? new ArrayList<>() : Collections.list((Enumeration<Object>) old));
        // Replaces the attribute with this one value and stores it at once.
        p.setAttribute("iwtGateway-" + name, Collections.enumeration(List.of(value)), Profile.NEW);
        p.store(false);
    }

    static Process jvm(String props, String main, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", CP));
        // Properties are split on single spaces, so no property value may contain a space.
        cmd.addAll(Arrays.asList(props.split(" ")));
        cmd.add(main);
        cmd.addAll(Arrays.asList(args));
        // Output from every child JVM is appended to dir/jvm.log, with stderr merged in.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("jvm.log").toFile())).start();
    }

    static int freePort() throws IOException {
        // The port is free only when the socket closes; nothing here binds it afterwards.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    interface Body { void run() throws Exception; }

    static void daemon(Body b) {
        // Exceptions are swallowed, and the thread is a daemon so endless loops such as the proxy
        // never keep the JVM alive.
        Thread t = new Thread(() -> { try { b.run(); } catch (Exception e) { } });
        t.setDaemon(true);
        t.start();
    }
}
