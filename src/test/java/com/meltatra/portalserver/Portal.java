package com.meltatra.portalserver;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/** The started portal for tests: what bin/portal starts, in this JVM (started once). */
public class Portal {
    public static final String URL = "http://localhost:8080";
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        copy(Paths.get("etc/SUNWips"), Paths.get("/etc/opt/SUNWips"));
        Files.createDirectories(Paths.get("/var/opt/SUNWips/logs"));
        ldapserver.DirectoryServer.start();
        authhelpers.AuthHelpers.start();
        Server server = new Server(new InetSocketAddress("localhost", 8080));
        WebAppContext web = new WebAppContext("src/main/webapp", "/");
        web.setParentLoaderPriority(true);
        server.setHandler(web);
        server.start();
        started = true;
    }

    static void copy(Path from, Path to) throws IOException {
        try (var paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** GET or POST (form) without following redirects; returns the connection after the request. */
    public static HttpURLConnection http(String path, String cookie, String form) throws IOException {
        CookieHandler.setDefault(null); // the cookie given is the session (a client may leave a cookie store)
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        c.getResponseCode();
        return c;
    }

    public static String body(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
    }

    /** The session cookie ("name=value") that a response sets, or null. */
    public static String sessionCookie(HttpURLConnection c) {
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
                for (String v : h.getValue())
                    if (v.startsWith("iPlanetPortalServer=")) return v.split(";")[0];
        return null;
    }

    /**
     * Logs a user in through /login/<module> as a browser does: GETs the first screen, then posts
     * each screen's fields TOKEN0.. from the answers in turn, with the session cookie that the
     * first response set. Returns that cookie ("name=value") once the login redirects; an
     * IOException with the page when the login ends on another page.
     */
    public static String login(String module, String user, String password) throws IOException {
        return login(module, new String[] {user, password});
    }

    public static String login(String module, String... answers) throws IOException {
        HttpURLConnection c = http("/login/" + module, null, null);
        String cookie = sessionCookie(c);
        int next = 0;
        while (c.getResponseCode() == 200) {
            String page = body(c);
            int fields = page.split("name=\"TOKEN").length - 1;
            if (fields == 0 || next + fields > answers.length) throw new IOException("login ended on: " + page);
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields; i++)
                form.append(i == 0 ? "" : "&").append("TOKEN").append(i).append('=')
                    .append(URLEncoder.encode(answers[next++], "UTF-8"));
            c = http("/login/" + module, cookie, form.toString());
        }
        if (c.getResponseCode() != 302) throw new IOException("login ended on: " + body(c));
        return cookie;
    }

    /** The application token of the platform (/etc/opt/SUNWips/.application). */
    public static String appToken() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("/etc/opt/SUNWips/.application")) { p.load(in); }
        return p.getProperty("name");
    }
}
