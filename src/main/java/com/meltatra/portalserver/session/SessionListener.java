package com.meltatra.portalserver.session;

/**
 * Told of the changes of a session: creation (0), idle time-out (1), maximum
 * time-out (2), logout (3), reactivation (4), destruction (5), property change (6).
 */
public interface SessionListener {

    public void sessionChanged(SessionEvent event);
}
