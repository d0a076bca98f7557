package com.meltatra.portalserver.gateway.econnection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * Reads plain data from one socket and writes it to the other as
 * DataCipherMsgs. A read that times out sends a keep-alive message instead.
 */
public class ReaderWriterEncrypt extends ReaderWriter {
    protected InputStream in;
    protected DataOutputStream out;
    protected RC5Cipher rc5c;

    public ReaderWriterEncrypt(ReaderWriterLock lock, RC5Cipher rc5c,
            Socket from, Socket to) {
        super(lock, from);
        this.rc5c = rc5c;
        try {
            in = from.getInputStream();
            out = new DataOutputStream(to.getOutputStream());
        } catch (Exception e) {
            go = false;
        }
    }

    /**
     * Writes a message with no data, which keeps an idle tunnel alive.
     * @return 0, or -1 if it could not be written
     */
    protected int writeDummyMsg(DataOutputStream out) {
        DataCipherMsg msg = new DataCipherMsg(rc5c);
        msg.setDataByRef(new byte[0], 0);
        return msg.writeMsg(out);
    }

    public void run() {
        byte[] buf = new byte[BUFFER_SIZE];
        DataCipherMsg msg = new DataCipherMsg(rc5c);
        try {
            while (go) {
                int size;
                try {
                    size = in.read(buf, 0, buf.length);
                } catch (InterruptedIOException e) {
                    if (writeDummyMsg(out) == -1) {
                        break;
                    }
                    continue;
                }
                if (size < 0) {
                    break;
                }
                if (size > 0) {
                    msg.setDataByRef(buf, size);
                    if (msg.writeMsg(out) != 0) {
                        break;
                    }
                    sent = true;
                    lastActivityTime = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
        } finally {
            finish();
        }
    }
}
