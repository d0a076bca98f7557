package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.util.Debug;

import java.util.HashMap;
import java.util.Set;

/**
 * This class implements the <code>Monitor</code> class which has calling
 * object wait for all tasks to complete.
 *
 */

public class Monitor {

    private static final String sccsID =
        "@(#)Monitor.java\t1.12 01/05/16 Example Vendor";

    private static Debug debug = Debug.getInstance("iwtDesktop");

    private HashMap completedData = null;
    /**
     * Completion compares the number of distinct completed keys with this count, so a key put
     * twice counts once.
     */
    private int totalNumberOfTasks = 0;
    /**
     * Until start() runs, isComplete() stays false even if every task counted so far has finished.
     * This keeps waiters from being released before all tasks are added.
     */
    private boolean started = false;


    /**
     * Default constructor
     */
    public Monitor() {
        completedData = new HashMap();
    }


    /**
     * Increment the number of tasks to be completed.
     */
    public synchronized void addTask() {
        totalNumberOfTasks++;
    }


    /**
     * Checks if a specific task is completed
     * @param req an Object that represents a specific request
     * @return true if a task is completed; otherwise false
     */
    public synchronized boolean contains(Object req) {
        return completedData.containsKey(req);
    }


    /**
     * Gets the Object from the collection of complete requests.
     * @param req an Object that represents a specific request
     * @return the response from the request or null if the request was not
     *         completed
     */
    public synchronized Object get(Object req) {
        return completedData.get(req);
    }


    /**
     * Gets the entire collection of complete object requests.
     * @return a Set of all the object requests that are complete
     */
    public synchronized Set getCompleted() {
        // Returns the map's live key view, so later puts show through it.
        return completedData.keySet();
    }


    /**
     * Checks to see if all of the tasks are completed.
     * @return true if all the tasks are complete; otherwise false
     */
    public synchronized boolean isComplete() {
        // Uses >= so that puts beyond the task count still report complete.
        if ( started && (completedData.size() >= totalNumberOfTasks) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tell the calling object to wait for tasks to complete.
     * @param timeout the maximum number of seconds to wait for a complete
     * notification
     * @return true if all tasks are complete after waiting
     */
    public boolean isDoneWaiting(int timeout) {

        if (debug.messageEnabled()) {
            debug.message("Monitor.isDoneWaiting(): attempting to "
                          + "wait "  + timeout + " seconds");
        }

        try {
            synchronized (this) {
                // Checking and waiting under the same lock means a notifyAll from put or start
                // cannot slip in between the check and the wait.
                if ( !isComplete() ) { // check in an atomic operation
                    if (debug.messageEnabled()) {
                        debug.message("Monitor.isDoneWaiting(): waiting "
                                      + "timeout = " + timeout);
                    }
                    // A timeout of 5 waits 5000 ms. A timeout of 0 waits until notified, with no
                    // limit.
                    wait(timeout*1000); // ms not secs
                    debug.message("Monitor.isDoneWaiting(): passed wait");
                } else {
                    debug.message("Monitor.isDoneWaiting(): didn't have"
                                  + " to wait, already complete.");
                }
            }
        } catch (InterruptedException e) {
            debug.error("Monitor.isDoneWaiting()", e);
            // An interrupted wait reports false without rechecking completion.
            return false;
        }

        // Re-read after waking or timing out; it is still false if tasks remain.
        return isComplete();

    }


    /**
     * Tell the calling object that all of the tasks are complete.
     */
    public synchronized void notifyIfComplete() {
        if ( isComplete() ) {
            if (debug.messageEnabled()) {
                debug.message("Monitor.notifyIfComplete(): " +
                              "notifying ..." +
                              "completed " + getCompleted());
            }
            notifyAll();
        }
    }


    /**
     * Place the request into the collection of completed tasks.
     * @param req the object that needs to be keyed in the collection
     * @param response the completed value to be associated with request
     */
    public synchronized void put(Object req, Object response) {
        completedData.put(req, response);
        if (debug.messageEnabled()) {
            debug.message("Monitor.put(): " + req + " is complete.");
        }
        // Any put may be the last task, so waiters are woken as soon as the count is reached.
        notifyIfComplete();
    }


    /**
     * Notify the Monitor object that all tasks have been started.
     */
    public synchronized void start() {
        started = true;
        // Tasks may finish before start() is called; this wake-up covers that case.
        notifyIfComplete();
    }

}
