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
        ldapserver.DirectoryServer.start();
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

    /** The application token of the platform (/etc/opt/SUNWips/.application). */
    public static String appToken() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("/etc/opt/SUNWips/.application")) { p.load(in); }
        return p.getProperty("name");
    }
}
