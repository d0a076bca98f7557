/*
 * Exercises the logging service's jobs through LogManager under an admin session, with
 * LogService.localFlag cleared for the class and put back afterwards. Setup starts the portal and
 * logs in once, so the service is running before the shared admin LogManager is made. jobs runs
 * one sequence of create, write, read, query, list and delete against a file log and a database
 * log; a Check tells whether the store holds the log. settings changes service attributes through
 * admin and polls until the service reports the new value. Tests that change settings put them
 * back in finally.
 */
package com.meltatra.portalserver.logging;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.logging.service.LogService;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.*;
import org.junit.*;

/**
 * The logging service's jobs through LogManager, over PLL as the platform's processes reach it
 * (in the portal's own JVM LogManager calls the service in-process once it runs).
 */
public class LoggingJobsTest {
    /**
     * File logs lie under this directory, one file per log name; rotation adds history files with
     * -1, -2 suffixes, as the rotation test checks.
     */
    static final String DIR = "/var/opt/SUNWips/logs/";
    static final String DB = "jdbc:postgresql://localhost:5432/portallog"; // bin/logdb makes it
    /**
     * The flag's value before the class, restored in restore.
     */
    private static boolean localFlag;
    /**
     * Shared by all tests; created only after the flag is cleared.
     */
    private static LogManager admin;

    /**
     * A condition that may throw, so checks can query files, the service or the database.
     */
    interface Check { boolean ok() throws Exception; }

    @BeforeClass public static void start() throws Exception {
        Portal.start();
        // a login: AuthD writes it to iwtAuthentication (and the logging service runs from then on)
        assertEquals(302, Portal.http("/login/Application?TOKEN0=" + Portal.appToken(), null, null).getResponseCode());
        localFlag = LogService.localFlag;
        // Cleared so LogManager does not call the service in-process.
        LogService.localFlag = false;
        admin = new LogManager(session("admin"));
    }

    @AfterClass public static void restore() { LogService.localFlag = localFlag; }

    /** A session of a user, made as the login driver makes it. */
    static Session session(String user) throws Exception {
        InternalSession s = SessionService.getSessionService().newInternalSession("portal.example");
        s.setClientID(user);
        s.setClientDomain("portal.example");
        s.activate();
        return Session.getSession(s.getID());
    }

    /** Changes in the logging profile reach the service by notification: wait for them. */
    static void waitFor(Check check) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !check.ok(); i++) Thread.sleep(50);
        assertTrue(check.ok());
    }

    /** Sets the service's settings as an administrator does, and waits until the service has them. */
    static void settings(String... nameValues) throws Exception {
        // The arguments come as name, value pairs; for example NUMHISTORYFILE, 2, MAXFILESIZE, 300
        // gives two entries.
        Hashtable a = new Hashtable();
        for (int i = 0; i < nameValues.length; i += 2) a.put(nameValues[i], nameValues[i + 1]);
        admin.setLogAttrs("", a);
        // Only the last pair's value is polled for.
        int last = nameValues.length - 2;
        waitFor(() -> nameValues[last + 1].equals(LogService.getAttr(nameValues[last])));
    }

    static List<String> data(List records) {
        List<String> l = new ArrayList<>();
        // Each record becomes type:message and the list is sorted, so comparisons do not depend on
        // the order the store returns.
        for (Object r : records) l.add(((LogRecord) r).getRecType() + ":" + ((LogRecord) r).getRecMsg());
        Collections.sort(l);
        return l;
    }

    /** Create, write, read whole and by query, list, list one, delete; stored tells that the log is kept. */
    static void jobs(String name, String query, Check stored) throws Exception {
        // stored must hold right after create with no wait, and must be false right after delete.
        admin.create(name);
        assertTrue(stored.ok());
        admin.write(new LogRecord("login", "alice"), name);
        admin.write(new LogRecord("logout", "bob o'neil"), name);
        // The apostrophe in the second message checks that a quote in the text is stored and read
        // back intact.
        assertEquals(Arrays.asList("login:alice", "logout:bob o'neil"), data(admin.readLogRecord(name)));
        // The query syntax depends on the store, so the caller passes one that selects only the
        // logout record.
        assertEquals(Arrays.asList("logout:bob o'neil"), data(admin.readLogRecord(name, query)));
        // list sees changes by notification, so it is polled rather than checked once.
        waitFor(() -> admin.list(name).equals(Arrays.asList(name)));
        assertTrue(admin.list().contains(name));
        admin.delete(name);
        assertFalse(stored.ok());
        waitFor(() -> admin.list(name).isEmpty());
        try {
            admin.read(name);
            fail();
        } catch (LogException e) {
            // Reading a deleted log must fail with exactly this message.
            assertEquals("Log not found", e.getMessage());
        }
    }

    @Test public void fileLogs() throws Exception {
        String name = "file" + System.nanoTime();
        // For a file log, stored means the file exists under DIR.
        jobs(name, "TYPE=logout", () -> new File(DIR + name).exists());
    }

    @Test public void listByANameThatAnotherLogContains() throws Exception {
        String name = "lst" + System.nanoTime();
        List<String> logs = Arrays.asList(name, "my" + name, "your" + name);
        for (String log : logs) admin.create(log);
        try {
            // list(name) also returns logs whose names contain name; the exact name must come
            // first and all three must be present.
            waitFor(() -> admin.list(name).indexOf(name) == 0 && admin.list(name).containsAll(logs));
        } finally {
            // Deleted in finally, so a failed wait leaves no logs behind.
            for (String log : logs) admin.delete(log);
        }
    }

    @Test public void writingWithoutTheWritePrivilegeIsRefused() throws Exception {
        String name = "priv" + System.nanoTime();
        admin.create(name);
        try {
            // The same log refuses the user nolog and accepts user1, so the refusal depends on the
            // writer, not on the log.
            new LogManager(session("nolog")).write(new LogRecord("t", "x"), name);
            fail();
        } catch (LogException e) {
            assertEquals("No privilege to write logs", e.getMessage());
        }
        new LogManager(session("user1")).write(new LogRecord("t", "x"), name);
        admin.delete(name);
    }

    @Test public void fileLogRotatesIntoHistoryFiles() throws Exception {
        String name = "rot" + System.nanoTime();
        admin.create(name);
        // Small limits make the twelve writes rotate; with two history files allowed, -2 must
        // exist and -3 must not.
        settings(LogManager.NUMHISTORYFILE, "2", LogManager.MAXFILESIZE, "300");
        try {
            for (int i = 0; i < 12; i++) admin.write(new LogRecord("t", "record " + i), name);
        } finally {
            // Put back in finally, so a failed write still restores the settings for later tests.
            settings(LogManager.NUMHISTORYFILE, "3", LogManager.MAXFILESIZE, "1000000");
        }
        assertTrue(new File(DIR + name + "-2").exists());
        assertFalse(new File(DIR + name + "-3").exists());
        // Listing by the base name gives the current file, then both history files, in that order.
        waitFor(() -> admin.list(name).equals(Arrays.asList(name, name + "-1", name + "-2")));
        assertTrue(admin.read(name + "-1").toString().contains("record "));
        // The newest record stays in the current file.
        assertTrue(admin.read(name).toString().contains("record 11"));
        // Deletes each listed file, history files included; the check after shows that delete
        // removes the file from disk.
        for (Object log : admin.list(name)) admin.delete((String) log);
        assertFalse(new File(DIR + name + "-1").exists());
    }

    @Test public void fileLogReadPastTheReadSizeGivesTheNewestRecords() throws Exception {
        String name = "tail" + System.nanoTime();
        admin.create(name);
        for (int i = 0; i < 5; i++) admin.write(new LogRecord("t", "record " + i), name);
        // The read size is set below the file's length; the first record returned must be the last
        // one written.
        settings(LogManager.READSIZE, "200");
        try {
            assertTrue(admin.read(name).get(0).toString().endsWith("record 4"));
        } finally {
            settings(LogManager.READSIZE, "100000");
            admin.delete(name);
        }
    }

    @Test public void jdbcLogs() throws Exception {
        Connection db;
        try {
            // The database is optional: without it the test is skipped through Assume rather than
            // failed.
            db = DriverManager.getConnection(DB, "portallog", "portallog");
        } catch (Exception e) {
            Assume.assumeNoException("PostgreSQL (bin/logdb) is not running", e);
            // Not reached after assumeNoException throws; it keeps db definitely assigned for the
            // code below.
            return;
        }
        // Switches the service to JDBC; TYPE is last, so settings waits until the switch itself is
        // visible.
        settings(LogManager.DBDRIVER, "org.postgresql.Driver", LogManager.DBUSER, "portallog", LogManager.DBPASS,
            "portallog", LogManager.LOCATION, DB, LogManager.TYPE, "JDBC");
        // The stored check expects exactly one row for the log name in ips_logs.
        try (Connection c = db; PreparedStatement logs = c.prepareStatement("select count(*) from ips_logs where log_name = ?")) {
            String name = "jdbc" + System.nanoTime();
            logs.setString(1, name);
            // The database query is an SQL-style condition rather than the file form TYPE=logout.
            jobs(name, "type='logout'", () -> {
                try (ResultSet r = logs.executeQuery()) { return r.next() && r.getInt(1) == 1; }
            });
            // a query the database refuses is an error, not an empty log
            admin.create(name);
            admin.write(new LogRecord("login", "alice"), name);
            try {
                // A condition naming a column that does not exist must raise Database error, not
                // return an empty list.
                admin.read(name, "typo='login'");
                fail();
            } catch (LogException e) {
                assertEquals("Database error", e.getMessage());
            } finally {
                admin.delete(name);
            }
        } finally {
            // Back to file logs in finally, with TYPE last so the wait confirms the switch.
            settings(LogManager.LOCATION, "/var/opt/SUNWips/logs", LogManager.TYPE, "File");
        }
    }

    @Test public void loginsGoToTheAuthenticationLog() throws Exception {
        // The login made in setup must reach the authentication log; polled because the write may
        // lag.
        waitFor(() -> admin.read("iwtAuthentication", "DATA=Application login: application").size() > 0);
    }
}
