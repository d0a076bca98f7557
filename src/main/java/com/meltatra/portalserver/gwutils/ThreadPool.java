package com.meltatra.portalserver.gwutils;

/**
 * A very simple pool implementation. Tasks are queued and picked up by a
 * fixed set of threads; the pool can grow up to a maximum size on demand.
 */
class ThreadPool {

    /**
     * Holds tasks waiting for a pool thread; run() puts them here and the pool threads take them
     * via getNextRunnable().
     */
    private Que tasks = new Que();

    // Number of threads to start with
    private int size;

    // Number of max threads that can be started on demand.
    private int maxSize;

    // Maintenance time increment
    private int MAINTAIN_PERIOD = 10000; // millisecs

    // Time to run maintenance task
    private volatile long maintainTime;

    ThreadPoolThread[] allThreads;

    /**
     * Constructs a ThreadPool. Creates and starts the specified number of
     * threads ready to perform tasks passed in via the run method.
     */
    public ThreadPool(final int size, final int maxSize) {
        this.size = size;
        this.maxSize = maxSize;
        // The first maintenance check falls one period after construction, e.g. construction at T
        // gives T + 10000 ms.
        maintainTime = System.currentTimeMillis() + MAINTAIN_PERIOD;

        // Sized to maxSize so threads added later have a slot; slots from size upward stay null
        // until incrementPool fills them. size must not exceed maxSize or the loop below overruns
        // the array.
        allThreads = new ThreadPoolThread[maxSize];
        for (int ii = 0; ii < size; ii++) {
            allThreads[ii] = new ThreadPoolThread(ii, this);
            allThreads[ii].start();
        }
    }

    /**
     * Count of the number of free threads ready to run. Obviously a number that
     * is immediately out of date with the current system state.
     */
    public int getFreeThreads() {
        return tasks.getFreeThreads();
    }

    /**
     * Count of the number of tasks waiting for a Thread from the pool. This and
     * the free threads count are interesting as extreme values for either can
     * indicate the need for more threads.
     */
    public int getItemCount() {
        return tasks.getSize();
    }

    /**
     * Takes the next task from the task queue. Called by the pool threads.
     */
    public Runnable getNextRunnable() {
        return (Runnable) tasks.get();
    }

    /**
     * Returns the total number of allocated threads.
     * 
     * @return Total number of allocated threads.
     */
    public int getSize() {
        return size;
    }

    /**
     * Increase the number of threads in the pool.
     */
    private void incrementPool(final int increment) {
        if (!needToIncrement())
            return;

        if (GWDebug.debug.messageEnabled()) {
            GWDebug.debug.message("ThreadPool - increasing from " + size
                    + " to " + (size + increment) + " as Free Threads="
                    + getFreeThreads() + ", Tasks in Q=" + getItemCount());
        }

        // Start more threads, but never beyond maxSize
        int numIncOrig = increment;
        // Stops at maxSize even when increment asks for more threads.
        for (int ii = size; ii < maxSize && numIncOrig > 0; ii++) {
            allThreads[ii] = new ThreadPoolThread(ii, this);
            allThreads[ii].start();
            numIncOrig--;
        }
        size += increment;
    }

    /**
     * Once every maintenance period, grows the pool by one thread if there
     * are no free threads, the queue is above GWThreadPool.Q_SIZE_THRESHOLD
     * and the pool has not reached its maximum size.
     */
    void maintainPool() {
        long curTime = System.currentTimeMillis();

        // No need to synchronize as it is just a check.
        if (curTime > maintainTime) { // maintain when due
            // The check is repeated inside the lock so that, of the callers that saw the deadline
            // pass, only the first advances it.
            synchronized (this) {
                if ((curTime > maintainTime)) {
                    // Advances from the previous deadline, not from now; after a long gap without
                    // calls, maintenance can run on several calls in a row until maintainTime
                    // catches up with the clock.
                    maintainTime += MAINTAIN_PERIOD;
                    // Increase the pool size if Q is increasing.
                    if (needToIncrement())
                        incrementPool(1);
                }
            }
        }
    } // end maintainPool

    private boolean needToIncrement() {
        if (GWDebug.debug.messageEnabled()) {
            GWDebug.debug.message("Free Threads=" + getFreeThreads()
                    + ", Tasks in Q=" + getItemCount());
        }

        // Grows only when all three hold: no free thread, the queue is above the threshold, and
        // size is below maxSize.
        return (getFreeThreads() < 1 && getItemCount() > GWThreadPool.Q_SIZE_THRESHOLD && size < maxSize);
    }

    /**
     * Add a task to the thread pool. The process method of the passed in task
     * will be executed as soon as a thread is available.
     */
    public void run(final Runnable runnable) {
        tasks.put(runnable);
    }

}
