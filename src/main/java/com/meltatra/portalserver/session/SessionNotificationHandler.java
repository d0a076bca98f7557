/*
 * Turns session notifications into SessionEvents and hands each event first to the session's own
 * listeners, then to the listeners of all sessions. process() parses the content of each PLL
 * notification as SessionNotification XML and passes the result to processNotification().
 */
package com.meltatra.portalserver.session;

import com.meltatra.portalserver.pll.client.NotificationHandler;
import com.meltatra.portalserver.pll.share.Notification;
import com.meltatra.portalserver.session.share.SessionNotification;
import java.util.Vector;

/**
 * Hands session notifications, from the session service in this JVM or over
 * PLL, to the listeners of the session and of all sessions.
 */
public class SessionNotificationHandler implements NotificationHandler {

    public static SessionNotificationHandler handler = new SessionNotificationHandler();

    /**
     * Each notification is handled on its own. One that fails to parse, or whose delivery throws,
     * is skipped, and the rest still go through.
     */
    public void process(Vector notifications) {
        for (int i = 0; i < notifications.size(); i++) {
            try {
                processNotification(SessionNotification.parseXML(
                    ((Notification) notifications.elementAt(i)).getContent()));
            } catch (Exception e) {
            }
        }
    }

    public void processNotification(SessionNotification notification) {
        Session sess = Session.getSession(notification.getSessionInfo());
        SessionEvent event = new SessionEvent(sess, notification.getNotificationType(),
            notification.getNotificationTime());
        // The Vector copy is a snapshot, so the loop runs over a fixed list. A listener registered
        // both on the session and on all sessions is told twice.
        Vector all = new Vector(sess.listeners);
        all.addAll(Session.allSessionListeners);
        for (int i = 0; i < all.size(); i++) {
            // A listener that throws does not stop the later ones from being told.
            try {
                ((SessionListener) all.elementAt(i)).sessionChanged(event);
            } catch (Exception e) {
            }
        }
    }
}
