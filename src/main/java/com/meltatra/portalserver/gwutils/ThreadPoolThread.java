package com.meltatra.portalserver.gwutils;

/**
 * Worker thread that runs the tasks taken from its pool.
 */
class ThreadPoolThread extends Thread {

    private ThreadPool pool;

    /**
     * Pool threads.
     */
    public ThreadPoolThread(int threadNo, ThreadPool pool) {
        this.pool = pool;
        setName("ThreadPoolThread-" + threadNo);
    }

    /**
     * Thread body.
     */
    public void run() {

        // The loop has no exit, so every pool thread lives as long as the process.
        while (true) {

            Runnable nextRunnable = pool.getNextRunnable();            

            // Exceptions from a task are logged and the loop continues, so one failing task does
            // not end the worker.
            try {
                nextRunnable.run();
            } catch (Exception e) {
                /*
                 * Just eat exceptions, but log them
                 */
                if (GWDebug.debug.messageEnabled()) {
                    // The stack trace is logged only at message level; warning level logs just the
                    // text.
                    GWDebug.debug
                            .message("ThreadPoolThread.run() : " + e, e);
                } else if (GWDebug.debug.warningEnabled()) {
                    GWDebug.debug.warning(
                            "ThreadPoolThread.run() : " + e);                    
                }
            }
        }
    }
} // End ThreadPoolThread
