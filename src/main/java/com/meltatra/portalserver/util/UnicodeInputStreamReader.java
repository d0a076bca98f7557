/*
 * Peeks at up to three leading bytes to pick the charset from a byte-order mark, then pushes back
 * every byte that is not part of the mark. All reading goes to an InputStreamReader over the
 * pushback stream.
 */
package com.meltatra.portalserver.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reads a text file in the encoding its byte-order mark names (UTF-8,
 * UTF-16BE or UTF-16LE), UTF-8 where it has none.
 */
public class UnicodeInputStreamReader extends Reader {

    private InputStreamReader reader;

    public UnicodeInputStreamReader(InputStream in) throws UnsupportedEncodingException {
        PushbackInputStream pin = new PushbackInputStream(in, 3);
        String enc = "UTF-8";
        try {
            byte[] bom = new byte[3];
            // A single read may return fewer than three bytes, or -1 on an empty stream, so every
            // test checks n first.
            int n = pin.read(bom, 0, 3);
            int skip = 0;
            if (n >= 2 && (bom[0] & 0xff) == 0xfe && (bom[1] & 0xff) == 0xff) {
                enc = "UTF-16BE";
                skip = 2;
            } else if (n >= 2 && (bom[0] & 0xff) == 0xff && (bom[1] & 0xff) == 0xfe) {
                enc = "UTF-16LE";
                skip = 2;
            } else if (n == 3 && (bom[0] & 0xff) == 0xef && (bom[1] & 0xff) == 0xbb
                    && (bom[2] & 0xff) == 0xbf) {
                skip = 3;
            }
            if (n > skip) {
                // For FF FE 41 the encoding is UTF-16LE and skip is 2, so the single 0x41 byte is
                // pushed back for the reader.
                pin.unread(bom, skip, n - skip);
            }
        } catch (IOException e) {
            throw new UnsupportedEncodingException(e.toString());
        }
        reader = new InputStreamReader(pin, enc);
    }

    public int read(char[] buf, int off, int len) throws IOException {
        return reader.read(buf, off, len);
    }

    public void close() throws IOException {
        reader.close();
    }
}
