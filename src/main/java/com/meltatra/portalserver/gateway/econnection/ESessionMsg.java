package com.meltatra.portalserver.gateway.econnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The version message that opens a netlet connection, in the clear:
 * a 4-byte length, then the version bytes ("RP1.0", so the stream
 * starts 00 00 00 05 'R' 'P').
 */
public class ESessionMsg {
    /** the longest version a reader takes */
    private static final int MAX_VERSION = 64;

    private byte[] data;

    /**
     * An empty message, to be filled by readMsg.
     */
    public ESessionMsg() {
    }

    public ESessionMsg(byte[] version) {
        data = version.clone();
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @return 0, or -1 if the stream failed
     */
    public int writeMsg(DataOutputStream out) {
        return MsgFrame.write(out, data, data.length);
    }

    /**
     * @return 0, or -1 if the stream failed or the length is out of range
     */
    public int readMsg(DataInputStream in) {
        try {
            int len = MsgFrame.readLength(in, MAX_VERSION);
            if (len < 0) {
                return -1;
            }
            byte[] b = new byte[len];
            MsgFrame.readFully(in, b, len);
            data = b;
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
