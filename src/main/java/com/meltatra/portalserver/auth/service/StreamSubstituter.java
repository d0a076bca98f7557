/*
 * Holds token-to-value pairs set by define and copies a template file line by line to a writer,
 * replacing every occurrence of each token. Tokens are applied in Hashtable order, which is
 * unspecified, so a value that contains another token may or may not be replaced again. Line ends
 * come from println, not from the file.
 */
package com.meltatra.portalserver.auth.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Copies a template file, each defined token replaced by its value.
 */
class StreamSubstituter {

    private Hashtable values = new Hashtable();

    StreamSubstituter() {
    }

    void define(String token, String value) {
        // Defining a token again replaces its earlier value.
        values.put(token, value);
    }

    void filter(File file, PrintWriter out) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                for (Enumeration e = values.keys(); e.hasMoreElements();) {
                    String token = (String) e.nextElement();
                    line = line.replace(token, (String) values.get(token));
                }
                out.println(line);
            }
        } finally {
            // The reader is closed even when copying fails; the writer is left open for the
            // caller.
            in.close();
        }
    }
}
