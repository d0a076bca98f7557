package com.meltatra.portalserver.gwutils;

/**
 * The class <code>SystemMonitorThread</code> runs in background and calls
 * <code>Runtime.gc()</code> and <code>Runtime.runFinalization()</code> if
 * free memory goes under a predefined threshold.
 */
public class SystemMonitorThread
        extends Thread {

    private final long _sleep;
    private final short _thresholdPercentage;

    /**
     * Constructor for <code>SystemMonitorThread</code> class. The default thread priority
     * is <code>Thread.MAX_PRIORITY</code>.
     */
    public SystemMonitorThread() {
        super();
        this._sleep = 30000; //30 secondes default
        this._thresholdPercentage = 70; //by default, gc at 70% of free memory
        this.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Constructor for <code>SystemMonitorThread</code> class.
     * 
     * @param sleep
     *            the number of milliseconds the thread will wait before
     *            checking free memory
     * @param thresholdPercentage
     *            the percentage of free memory under which <code>Runtime.gc()</code>
     *            and <code>Runtime.runFinalization()</code> will be called
     */
    public SystemMonitorThread(long sleep, short thresholdPercentage) {
        this._sleep = sleep;
        this._thresholdPercentage = thresholdPercentage;
        this.setPriority(Thread.MAX_PRIORITY);
    }

    public void run() {
        long threshold =
                Runtime.getRuntime().freeMemory() * _thresholdPercentage / 100L;

        while (true) {
            try {
                Thread.sleep(_sleep);
                if (Runtime.getRuntime().freeMemory() < threshold) {
                    System.runFinalization();
                    System.gc();
                }
            } catch (Exception e) {
                System.runFinalization();
                System.gc();
            }
        }
    }
}
