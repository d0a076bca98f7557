package com.meltatra.portalserver.gateway.econnection;

/**
 * The group that owns the ReaderWriters of one connection (one for each
 * direction). A ReaderWriter calls notifyFinished when it ends.
 */
public abstract class ReaderWriterLock {

    public abstract void notifyFinished(ReaderWriter rw);

    public abstract void stopAll();

    /**
     * @return the time in milliseconds of the last data moved, 0 if the group
     *         does not keep it
     */
    public abstract long getLastActivityTime();
}
