/*
 * Checks that PdeCode undoes PenCode by capturing what each constructor prints to standard output
 * and comparing that text with the original input.
 */
package com.meltatra.portalserver.netfile;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

public class PenCodeTest {
    private static String printed(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        // Restoring System.out in finally keeps it usable for later tests even if a constructor
        // throws.
        try { r.run(); } finally { System.setOut(old); }
        // NUL characters and surrounding whitespace are removed so the captured text compares
        // exactly with the plain string.
        return buf.toString().replace("\0", "").trim();
    }

    @Test public void pdeCodeReversesPenCode() {
        for (String plain : new String[] {"hello", "9Secret42"}) {
            String coded = printed(() -> new PenCode(plain));
            assertNotEquals(plain, coded);
            assertTrue(coded.length() > plain.length());
            assertEquals(plain, printed(() -> new PdeCode(coded)));
        }
    }
}
