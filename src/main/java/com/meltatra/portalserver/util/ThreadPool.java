/*
 * Starts size worker threads in the constructor, all sharing one Vector as a FIFO queue. run()
 * appends a task and wakes one waiting worker; each worker takes the oldest task and runs it
 * outside the lock. Tasks run concurrently across workers, so only the order in which they are
 * taken follows submission.
 */
package com.meltatra.portalserver.util;

import java.util.Vector;

/**
 * A fixed set of named threads that run the tasks handed to run(), in order.
 */
public class ThreadPool {

    private Vector tasks = new Vector();
    private Debug debug;

    public ThreadPool(String name, int size, boolean daemon, Debug debug) {
        this.debug = debug;
        for (int i = 0; i < size; i++) {
            Thread t = new Thread(new Worker(), name + "-" + i);
            t.setDaemon(daemon);
            t.start();
        }
    }

    public void run(Runnable task) throws InterruptedException {
        synchronized (tasks) {
            tasks.addElement(task);
            tasks.notify();
        }
    }

    private class Worker implements Runnable {
        public void run() {
            while (true) {
                Runnable task;
                synchronized (tasks) {
                    while (tasks.isEmpty()) {
                        try {
                            tasks.wait();
                        } catch (InterruptedException e) {
                            // Interrupting a worker while it waits ends that thread, and nothing
                            // replaces it.
                            return;
                        }
                    }
                    task = (Runnable) tasks.remove(0);
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    if (debug != null) {
                        debug.error("ThreadPool: task failed", t);
                    }
                }
            }
        }
    }
}
