package com.meltatra.portalserver.gateway.econnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What a netlet connection asks for, sent after the session id under the
 * session's key: one frame (see MsgFrame) whose plain text is the client's
 * listen port, the server port and the server host's length as 4-byte
 * ints, then the host's bytes. A server port of -1 asks for an FTP data
 * connection, which the server answers with six ints in the clear.
 */
public class ProxyCipherMsg {
    /** the longest host name a reader takes */
    private static final int MAX_HOST = 1024;

    private int srcPort;
    private int serverPort;
    private byte[] host;
    private RC5Cipher rc5c;

    /**
     * An empty message, to be filled by readMsg.
     */
    public ProxyCipherMsg(RC5Cipher rc5c) {
        this.rc5c = rc5c;
    }

    public ProxyCipherMsg(int srcPort, int serverPort, byte[] host, int len,
            RC5Cipher rc5c) {
        this.srcPort = srcPort;
        this.serverPort = serverPort;
        this.host = new byte[len];
        System.arraycopy(host, 0, this.host, 0, len);
        this.rc5c = rc5c;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerHost() {
        return new String(host);
    }

    /**
     * @return 0, or -1 if the stream, the cipher or the message's layout failed
     */
    public int readMsg(DataInputStream in) {
        byte[] plain = MsgFrame.readEncrypted(in, rc5c,
                12 + MAX_HOST + RC5Cipher.OVERHEAD);
        if (plain == null) {
            return -1;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(plain));
            int sp = dis.readInt();
            int dp = dis.readInt();
            int len = dis.readInt();
            if (len < 0 || len != plain.length - 12) {
                return -1;
            }
            byte[] h = new byte[len];
            dis.readFully(h);
            srcPort = sp;
            serverPort = dp;
            host = h;
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    /**
     * @return 0, or -1 if the cipher or the stream failed
     */
    public int writeMsg(DataOutputStream out) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(srcPort);
            dos.writeInt(serverPort);
            dos.writeInt(host.length);
            dos.write(host);
        } catch (IOException e) {
            return -1;
        }
        byte[] plain = bos.toByteArray();
        return MsgFrame.writeEncrypted(out, rc5c, plain, plain.length);
    }
}
