package com.meltatra.portalserver.gateway.econnection;

import java.io.IOException;
import java.net.Socket;

/**
 * Moves data one way between two sockets, as a Runnable. When run ends,
 * for whatever reason, it calls its lock's notifyFinished once; the lock
 * closes the sockets, which also ends a read blocked in the other
 * direction.
 */
public abstract class ReaderWriter implements Runnable {
    /** the size of the chunks read */
    protected static final int BUFFER_SIZE = 8192;

    protected volatile boolean go = true;
    /** set when data has gone through since clearDataFlag */
    protected volatile boolean sent = false;
    protected ReaderWriterLock rwLock;
    protected volatile long lastActivityTime = System.currentTimeMillis();
    private Socket from;

    /**
     * @param from the socket this one reads from
     */
    protected ReaderWriter(ReaderWriterLock lock, Socket from) {
        rwLock = lock;
        this.from = from;
    }

    public boolean sentDataFlag() {
        return sent;
    }

    public void clearDataFlag() {
        sent = false;
    }

    /**
     * Ends run: closes the socket it reads from, which ends a read in
     * progress. (The groups close both sockets after stopping anyway.)
     */
    public void stop() {
        go = false;
        Socket s = from;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The applet's way to stop; the same as stop.
     */
    public void netletstop() {
        stop();
    }

    public boolean isAlive() {
        return go;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    /**
     * Ends run: stops and tells the lock, once.
     */
    protected void finish() {
        stop();
        ReaderWriterLock lock = rwLock;
        rwLock = null;
        if (lock != null) {
            lock.notifyFinished(this);
        }
    }
}
