package com.meltatra.portalserver.gateway.econnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The session id of a netlet connection, sent after the version message,
 * encrypted under the fixed key KeyConstants.SESSION_ID_KEY: one frame
 * (see MsgFrame) whose plain text is the id's bytes.
 */
public class SessionCipherMsg {
    /** the longest session id a reader takes (before encryption) */
    private static final int MAX_ID = 4096;

    protected byte[] sessId;
    private RC5Cipher rc5c;

    public SessionCipherMsg() {
    }

    /**
     * An empty message, to be filled by readMsg.
     */
    public SessionCipherMsg(RC5Cipher rc5c) {
        this.rc5c = rc5c;
    }

    public SessionCipherMsg(byte[] id, int len, RC5Cipher rc5c) {
        this.rc5c = rc5c;
        setSessionId(id, len);
    }

    public byte[] getSessionId() {
        return sessId;
    }

    public void setSessionId(byte[] id, int len) {
        sessId = new byte[len];
        System.arraycopy(id, 0, sessId, 0, len);
    }

    /**
     * @return 0, or -1 if the stream, the length or the cipher failed
     */
    public int readMsg(DataInputStream in) {
        byte[] id = MsgFrame.readEncrypted(in, rc5c, MAX_ID + RC5Cipher.OVERHEAD);
        if (id == null) {
            return -1;
        }
        sessId = id;
        return 0;
    }

    /**
     * @return 0, or -1 if there is no id or the cipher or the stream failed
     */
    public int writeMsg(DataOutputStream out) {
        if (sessId == null) {
            return -1;
        }
        return MsgFrame.writeEncrypted(out, rc5c, sessId, sessId.length);
    }
}
