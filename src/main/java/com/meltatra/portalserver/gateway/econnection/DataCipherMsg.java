package com.meltatra.portalserver.gateway.econnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * One chunk of tunnelled data under the session's key: one frame (see
 * MsgFrame) whose plain text is the data. A chunk of no data is a
 * keep-alive, which the reader drops.
 */
public class DataCipherMsg {
    /** the most data a reader takes in one message */
    public static final int MAX_DATA = 65536;
    /** the least room the read buffer has, so a reader may rewrite a chunk longer */
    private static final int MIN_BUFFER = 8192 + RC5Cipher.OVERHEAD;

    private RC5Cipher rc5c;
    private byte[] data;
    private int length;

    public DataCipherMsg(RC5Cipher rc5c) {
        this.rc5c = rc5c;
    }

    /**
     * Sets the data to send, without copying it.
     */
    public void setDataByRef(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    /**
     * The buffer holding the data read last, from index 0; it is reused
     * by the next readMsg and has room past getLength().
     */
    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    /**
     * @return 0, or -1 if the cipher or the stream failed
     */
    public int writeMsg(DataOutputStream out) {
        if (data == null) {
            return -1;
        }
        return MsgFrame.writeEncrypted(out, rc5c, data, length);
    }

    /**
     * Reads and decrypts one message into this message's buffer.
     * @return 0; 1 if the stream timed out before a message began; -1 if
     *         the stream, the length or the cipher failed
     */
    public int readMsg(DataInputStream in) {
        if (rc5c == null) {
            return -1;
        }
        int len;
        try {
            len = MsgFrame.readLength(in, MAX_DATA + RC5Cipher.OVERHEAD);
        } catch (InterruptedIOException e) {
            return 1;
        } catch (IOException e) {
            return -1;
        }
        if (len < 0) {
            return -1;
        }
        byte[] buf = data;
        if (buf == null || buf.length < Math.max(len, MIN_BUFFER)) {
            buf = new byte[Math.max(len, MIN_BUFFER)];
        }
        try {
            MsgFrame.readFully(in, buf, len);
        } catch (IOException e) {
            return -1;
        }
        int n = rc5c.decrypt(buf, len);
        if (n < 0) {
            return -1;
        }
        data = buf;
        length = n;
        return 0;
    }
}
