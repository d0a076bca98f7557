package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/**
 * Abstract base class of all address books.
 */
public abstract class AddressBook implements Serializable {
    /**
     * Options for specifying the match type for an address book
     * lookup.
     */
    public static final int CONTAINING = 0;
    /**
     * A subclass sees only this int in matchMode_, so the values must stay distinct.
     */
    public static final int EQUALTO = 1;
    public static final int BEGINNINGWITH = 2;
    public static final int ENDINGWITH = 3;
    public static final int SOUNDINGLIKE = 4;

    public abstract String getName();

    /**
     * Search the address book for entries whose field_ matches query_
     * using one of the match modes above.
     */
    public abstract Request search(Controller client_, String query_, int field_, int matchMode_);
}
