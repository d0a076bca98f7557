/*
 * Pairs a SessionInfo with an event type and a time, and turns the three into SessionNotification
 * XML and back. The session service builds one per event. On the receiving side parseXML()
 * rebuilds it, and SessionNotificationHandler delivers it to listeners.
 */
package com.meltatra.portalserver.session.share;

import org.w3c.dom.Element;

/**
 * A session event sent to listeners:
 * <SessionNotification type="" time=""><Session .../></SessionNotification>.
 */
public class SessionNotification {

    private SessionInfo info;
    private int type;
    private long time;

    public SessionNotification(SessionInfo info, int type, long time) {
        this.info = info;
        this.type = type;
        this.time = time;
    }

    public SessionInfo getSessionInfo() {
        return info;
    }

    public int getNotificationType() {
        return type;
    }

    public long getNotificationTime() {
        return time;
    }

    /**
     * type and time are numbers and need no escaping. The Session element does its own escaping.
     */
    public String toXMLString() {
        return new StringBuffer("<SessionNotification type=\"").append(type)
            .append("\" time=\"").append(time).append("\">")
            .append(info.toXMLString()).append("</SessionNotification>").toString();
    }

    /**
     * Only the first Session element under the root is read. With none, parse() gets null and
     * throws, and a missing or non-numeric type or time throws NumberFormatException.
     */
    public static SessionNotification parseXML(String xml) throws Exception {
        Element root = SessionInfo.parseXML(xml);
        return new SessionNotification(
            SessionInfo.parse((Element) root.getElementsByTagName("Session").item(0)),
            Integer.parseInt(root.getAttribute("type")),
            Long.parseLong(root.getAttribute("time")));
    }
}
