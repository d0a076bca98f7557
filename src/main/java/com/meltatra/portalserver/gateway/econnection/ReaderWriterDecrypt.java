package com.meltatra.portalserver.gateway.econnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Reads DataCipherMsgs from one socket and writes their plain data to the
 * other. Each chunk goes through FindDynamicPort first, which a subclass
 * overrides to look into (or rewrite) a protocol's data. A message that
 * does not decrypt ends the tunnel.
 */
public class ReaderWriterDecrypt extends ReaderWriter {
    protected DataInputStream in;
    protected OutputStream out;
    protected RC5Cipher rc5c;

    public ReaderWriterDecrypt(ReaderWriterLock lock, RC5Cipher rc5c,
            Socket from, Socket to) {
        super(lock, from);
        this.rc5c = rc5c;
        try {
            in = new DataInputStream(from.getInputStream());
            out = to.getOutputStream();
        } catch (Exception e) {
            go = false;
        }
    }

    /**
     * Sees each decrypted chunk before it is written; the buffer has room
     * past size for a longer rewrite.
     * @return the chunk's new length if it was rewritten, else 0 or less
     */
    public int FindDynamicPort(byte[] buf, int size) {
        return 0;
    }

    public void run() {
        DataCipherMsg msg = new DataCipherMsg(rc5c);
        try {
            while (go) {
                int rc = msg.readMsg(in);
                if (rc == 1) {
                    continue;	// timed out between messages
                }
                if (rc != 0) {
                    break;
                }
                int size = msg.getLength();
                if (size == 0) {
                    continue;	// keep-alive
                }
                byte[] buf = msg.getData();
                int newSize = FindDynamicPort(buf, size);
                if (newSize > 0) {
                    size = newSize;
                }
                out.write(buf, 0, size);
                out.flush();
                sent = true;
                lastActivityTime = System.currentTimeMillis();
            }
        } catch (IOException e) {
        } finally {
            finish();
        }
    }
}
