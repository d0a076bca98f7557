package com.meltatra.portalserver.gwutils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The class <code>Que</code> implements Thread Queue. This class also keeps
 * statistics like BiggestSize, JobLeftItems, FreeThreads and Total number of
 * Jobs processed.
 */

class Que implements Serializable {

    private List list = new ArrayList();
    private int size = 0;
    private int biggestSize = 0;
    private int freeThreads = 0;
    private long total = 0;

    /**
     * @return an object that this Queue is used for
     */
    public synchronized Object get() {
        freeThreads++;

        while (list.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
        freeThreads--;
        size--;
        return list.remove(0);
    }

    /**
     * @return an int representing the number of items in the que at it's
     *         biggest point
     */
    public int getBiggestSize() {
        return biggestSize;
    }

    /**
     * @return an int representing the number of threads waiting for jobs to be
     *         put into the que
     */
    public int getFreeThreads() {
        return freeThreads;
    }

    /**
     * @return an int representing the number of items in the que
     */
    public int getItemCount() {
        return list.size();
    }

    /**
     * @return an int representing the number of items in the que at the moment
     */
    public int getSize() {
        return size;
    }

    /**
     * @return a long representing the total number of thread items that have
     *         been put in the que since it was created
     */
    public long getTotal() {
        return total;
    }

    /**
     * Adds the object to the queue
     * 
     * @param object
     *            is an object that you want to put in the que
     */
    public synchronized void put(Object object) {
        list.add(object);
        ++total;
        size++;

        if (biggestSize < size) {
            biggestSize = size;
        }
        notify();
    }
}
