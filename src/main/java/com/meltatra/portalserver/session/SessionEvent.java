package com.meltatra.portalserver.session;

/**
 * A change of a session; the types are those of SessionListener.
 */
public class SessionEvent {

    private Session session;
    private int type;
    private long time;

    public SessionEvent(Session session, int type, long time) {
        this.session = session;
        this.type = type;
        this.time = time;
    }

    public Session getSession() {
        return session;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}
