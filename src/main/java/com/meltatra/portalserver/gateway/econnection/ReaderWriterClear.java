/*
 * Copies a socket's bytes unchanged to another socket, up to BUFFER_SIZE per read, flushing each
 * chunk. It stops on end of stream, an I/O error or stop, and then finish tells the lock.
 */
package com.meltatra.portalserver.gateway.econnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Copies what it reads from one socket to the other, as it is.
 */
public class ReaderWriterClear extends ReaderWriter {
    protected InputStream in;
    protected OutputStream out;

    public ReaderWriterClear(ReaderWriterLock lock, Socket from, Socket to) {
        super(lock, from);
        try {
            in = from.getInputStream();
            out = to.getOutputStream();
        } catch (Exception e) {
            // With no streams, go is false, so run skips its loop and goes straight to finish.
            go = false;
        }
    }

    public void run() {
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            while (go) {
                int size;
                try {
                    size = in.read(buf, 0, buf.length);
                } catch (InterruptedIOException e) {
                    // A read time-out only retries while go holds, so an idle connection stays
                    // open.
                    continue;
                }
                if (size < 0) {
                    break;
                }
                if (size > 0) {
                    out.write(buf, 0, size);
                    out.flush();
                    sent = true;
                    lastActivityTime = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
        } finally {
            // This runs on every exit, write failures included, so the lock always hears of the
            // end.
            finish();
        }
    }
}
