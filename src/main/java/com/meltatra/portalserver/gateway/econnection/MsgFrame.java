package com.meltatra.portalserver.gateway.econnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The framing that every netlet message shares: a 4-byte big-endian length,
 * then that many bytes. An encrypted message's bytes are what
 * RC5Cipher.encrypt made of its plain text (IV, then cipher text).
 */
final class MsgFrame {
    /** the largest frame a reader takes */
    static final int MAX_FRAME = 1 << 20;

    private MsgFrame() {
    }

    /**
     * Writes one frame of len bytes in one write.
     * @return 0, or -1 if the stream failed
     */
    static int write(DataOutputStream out, byte[] data, int len) {
        byte[] frame = new byte[4 + len];
        frame[0] = (byte) (len >>> 24);
        frame[1] = (byte) (len >>> 16);
        frame[2] = (byte) (len >>> 8);
        frame[3] = (byte) len;
        System.arraycopy(data, 0, frame, 4, len);
        try {
            out.write(frame, 0, frame.length);
            out.flush();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    /**
     * Encrypts data[0..len) (the array is left as it was) and writes it as one frame.
     * @return 0, or -1 if the cipher or the stream failed
     */
    static int writeEncrypted(DataOutputStream out, RC5Cipher rc5c, byte[] data, int len) {
        if (rc5c == null) {
            return -1;
        }
        byte[] buf = new byte[len + RC5Cipher.OVERHEAD];
        System.arraycopy(data, 0, buf, 0, len);
        int n = rc5c.encrypt(buf, len);
        if (n < 0) {
            return -1;
        }
        return write(out, buf, n);
    }

    /**
     * Reads a frame's length. A read time-out (a socket with SO_TIMEOUT) before
     * the first byte is thrown as it came; once the frame has begun the rest is
     * waited for.
     * @return the length, or -1 if it is negative or above max
     */
    static int readLength(DataInputStream in, int max) throws IOException {
        int b0 = in.read();
        if (b0 < 0) {
            throw new EOFException();
        }
        byte[] b = new byte[3];
        readFully(in, b, 3);
        int len = (b0 << 24) | ((b[0] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[2] & 0xff);
        if (len < 0 || len > max) {
            return -1;
        }
        return len;
    }

    /**
     * Reads exactly len bytes, waiting on through read time-outs.
     */
    static void readFully(InputStream in, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n;
            try {
                n = in.read(b, off, len - off);
            } catch (InterruptedIOException e) {
                continue;
            }
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    /**
     * Reads one encrypted frame of at most max bytes and decrypts it.
     * @return the plain text, or null if the stream, the length or the
     *         cipher failed
     */
    static byte[] readEncrypted(DataInputStream in, RC5Cipher rc5c, int max) {
        if (rc5c == null) {
            return null;
        }
        try {
            int len = readLength(in, max);
            if (len < 0) {
                return null;
            }
            byte[] buf = new byte[len];
            readFully(in, buf, len);
            int n = rc5c.decrypt(buf, len);
            if (n < 0) {
                return null;
            }
            byte[] plain = new byte[n];
            System.arraycopy(buf, 0, plain, 0, n);
            return plain;
        } catch (IOException e) {
            return null;
        }
    }
}
