/*
 * Runs SRCompressFile on files in a temporary folder. One test unzips the result and checks it
 * holds the input file once, byte for byte, and another checks that a missing input fails.
 */
package com.meltatra.portalserver.netfile;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class SRCompressFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void zipsOneFileUnderItsOwnName() throws Exception {
        File dir = tmp.getRoot();
        // Twenty-one bytes repeated 200 times gives 4,200 bytes of repetitive text.
        byte[] data = "netfile compress job\n".repeat(200).getBytes("UTF-8");
        Files.write(new File(dir, "notes.txt").toPath(), data);
        // With a null third argument, the archive is expected beside the input as notes.txt.zip.
        new SRCompressFile(dir.getPath(), "notes.txt", null).doCompress();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(new File(dir, "notes.txt.zip")))) {
            ZipEntry e = zin.getNextEntry();
            assertEquals("notes.txt", e.getName());
            assertArrayEquals(data, zin.readAllBytes());
            // A null second entry shows the archive holds exactly one entry.
            assertNull(zin.getNextEntry());
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void missingInputIsAnError() throws Exception {
        new SRCompressFile(tmp.getRoot().getPath(), "absent.txt", "out.zip").doCompress();
    }
}
