/*
 * Each test starts with a fresh temporary folder holding a database directory, its password file
 * and a PKCS12 store made by keytool, then runs CertAdmin on that database. The tests then run
 * CertConvert in a separate JVM and judge it by its exit code and the nickname file. Child output
 * is discarded, so exit codes and files are all that is observed.
 */
package com.meltatra.portalserver.gateway.cert;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** CertAdmin and CertConvert run as a user runs them, each in its own JVM (they exit). */
public class CertToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File db, pass, nick, keystore;

    @Before public void setUp() throws Exception {
        db = tmp.newFolder("db");
        pass = new File(db, ".jsspass");
        nick = new File(db, ".nickname");
        keystore = new File(tmp.getRoot(), "server.p12");
        Files.writeString(pass.toPath(), "dbpass\n");
        // A 2048-bit RSA key under alias gw, which CertConvert must import.
        assertEquals(0, run(tool("keytool"), "-genkeypair", "-alias", "gw", "-keyalg", "RSA", "-keysize",
                "2048", "-dname", "CN=localhost", "-storepass", "kspass", "-keystore", keystore.getPath()));
        assertEquals(0, java(CertAdmin.class, new String[] {"-Dips.pass=" + pass}, db.getPath()));
    }

    @Test public void convertImportsTheKeyAndWritesItsNickname() throws Exception {
        assertEquals(0, convert());
        // The nickname file's first line must be the keystore alias.
        assertEquals("gw", Files.readAllLines(nick.toPath()).get(0));
    }

    @Test public void wrongDatabasePasswordIsRefused() throws Exception {
        // The database was created with "dbpass", so this mismatch must make CertConvert exit with
        // 1 before writing the nickname file.
        Files.writeString(pass.toPath(), "wrong\n");
        assertEquals(1, convert());
        assertFalse(nick.exists());
    }

    private int convert() throws Exception {
        return java(CertConvert.class, new String[] {"-Duser.keystore=" + keystore, "-Duser.keystore.pass=kspass",
                "-Duser.jss.db=" + db, "-Duser.jss.nicknamefile=" + nick});
    }

    private static String tool(String name) {
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    private static int java(Class<?> main, String[] props, String... args) throws Exception {
        // Children use this JVM's class path to find the cert tool classes.
        List<String> cmd = new ArrayList<>(Arrays.asList(tool("java"), "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(props));
        cmd.add(main.getName());
        cmd.addAll(Arrays.asList(args));
        return run(cmd.toArray(new String[0]));
    }

    private static int run(String... cmd) throws Exception {
        // waitFor returns the child's exit code, which is the only result the tests see.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }
}
