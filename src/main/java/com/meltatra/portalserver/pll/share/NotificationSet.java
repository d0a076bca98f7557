/*
 * Builds and reads the XML for a batch of notifications to one service. Notifications are added in
 * order, and toXMLString writes each one's content as CDATA under a root element that carries the
 * version and service id. parse turns such a string back into a set, keeping the document's order.
 */
package com.meltatra.portalserver.pll.share;

import java.io.IOException;
import java.util.Vector;
import org.w3c.dom.Element;

/**
 * Notifications a service pushes to a listener in one HTTP POST. On the wire:
 * <pre>
 * &lt;NotificationSet vers="1.0" svcid="session"&gt;
 * &lt;Notification&gt;&lt;![CDATA[content]]&gt;&lt;/Notification&gt;...&lt;/NotificationSet&gt;
 * </pre>
 */
public class NotificationSet
{
    private String serviceID;
    /**
     * Grows with each addNotification; getNotifications returns this same Vector, so changes made
     * through it show in toXMLString.
     */
    private Vector notifications = new Vector();

    public NotificationSet(String service)
    {
        this.serviceID = service;
    }

    public void addNotification(Notification notification)
    {
        notifications.addElement(notification);
    }

    public String getServiceID()
    {
        return serviceID;
    }

    /** The Notifications in the order they were added. */
    public Vector getNotifications()
    {
        return notifications;
    }

    public String toXMLString()
    {
        StringBuffer buf = new StringBuffer(PLLXML.HEADER);
        buf.append("<NotificationSet");
        PLLXML.attr(buf, "vers", PLLXML.VERSION);
        PLLXML.attr(buf, "svcid", serviceID).append('>');
        for (int i = 0; i < notifications.size(); i++) {
            buf.append("<Notification>");
            // A null content writes an empty element, because cdata appends nothing for null;
            // parse then reads it back as an empty string, not null.
            PLLXML.cdata(buf, ((Notification) notifications.elementAt(i)).getContent());
            buf.append("</Notification>");
        }
        return buf.append("</NotificationSet>").toString();
    }

    public static NotificationSet parse(String xml) throws IOException
    {
        Element root = PLLXML.parse(xml, "NotificationSet");
        NotificationSet set = new NotificationSet(root.getAttribute("svcid"));
        // Only direct Notification children count; any other element, and the text between
        // elements, is skipped.
        Vector v = PLLXML.children(root, "Notification");
        for (int i = 0; i < v.size(); i++)
            set.addNotification(new Notification(((Element) v.elementAt(i)).getTextContent()));
        return set;
    }
}
