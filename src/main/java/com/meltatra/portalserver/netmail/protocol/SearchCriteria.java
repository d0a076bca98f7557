/*
 * Plain data holder of message search filters. Each int selector takes the constants declared
 * before it: searchIn takes the search values, sizeRelation the size values, status the status
 * values and dateRelation the date values.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Date;

public class SearchCriteria implements Serializable {

    // searchIn
    public static final int searchSubjectAndBody = 0;
    public static final int searchSubjectOnly = 1;
    public static final int searchBodyOnly = 2;

    public String cc;
    public String bcc;
    public String from;
    public String to;
    public int size;
    // sizeRelation
    public static final int sizeNone = 0;
    public static final int sizeLarger = 1;
    public static final int sizeSmaller = 2;
    public int sizeRelation;
    public String text;
    // status
    public static final int statusAny = 0;
    public static final int statusNew = 1;
    public static final int statusSeen = 2;
    public static final int statusAnswered = 3;
    public static final int statusUnread = 4;
    public static final int statusDeleted = 5;
    public int status;

    // searchIn
    public int searchIn;
    
    // dateRelation 
    public static final int dateReceived = 0;
    public static final int dateSent = 1;
    /**
     * A new object leaves every int at 0, which makes the selectors start as searchSubjectAndBody,
     * sizeNone, statusAny and dateReceived.
     */
    public int dateRelation;
    public Date on;
    public Date after;
    public Date before;
}
