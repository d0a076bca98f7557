package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * Gives the time in seconds and microseconds, as the access log's duration
 * field takes it.
 */
public class MicroTimer {

    // the wall clock at the first reading, against which nanoTime counts on
    private final long baseMillis = System.currentTimeMillis();
    private final long baseNanos = System.nanoTime();

    /**
     * @return { seconds, microseconds within that second }
     */
    public long[] currentTimeMicros() {
        long micros = baseMillis * 1000L + (System.nanoTime() - baseNanos) / 1000L;
        return new long[] { micros / 1000000L, micros % 1000000L };
    }
}
