/*
 * A notification URL paired with the session ID it belongs to; both are set once by the
 * package-private constructor and only read afterwards.
 */
package com.meltatra.portalserver.profile.service;

public class Destination {

    private static final String sccsID =
        "@(#)Destination.java\t1.2" + "  00/02/02 02/02/00 " +
        " Acme Software Corp.";
            

    private String notificationURL;
    private String sessionID;

    Destination(String notificationURL, String sessionID) {
        this.notificationURL = notificationURL;
        this.sessionID = sessionID;
    }

    /**
     * Equal only to another Destination whose URL and session ID both match as strings, which is
     * what Vector.remove uses to find an entry.
     */
    public boolean equals(Object o) {

        if (o == null || !(o instanceof Destination))
            return false;

        Destination destination = (Destination) o;
            
        if (notificationURL.equals(destination.getNotificationURL()) &&
            sessionID.equals(destination.getSessionID()))
            return true;

        return false;
    }

    public String getNotificationURL() {
        return notificationURL;
    }

    public String getSessionID() {
        return sessionID;
    }

}
