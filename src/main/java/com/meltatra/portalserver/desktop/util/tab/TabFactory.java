/*
 * Builds tabs either from a serialized tab string or by copying an existing tab; every variant
 * except the unordered one yields an OrderedTab, whose channel reads go through ProviderOrder.
 */
package com.meltatra.portalserver.desktop.util.tab;

import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

/**
 * Creates tab instances, ordered or unordered.
 */
public class TabFactory {

    private static final String sccsID = "@(#)TabFactory.java\t1.3 00/09/27 Acme Widgets Ltd.";

    private static Debug debug = Debug.getInstance("iwtTabProvider");
    
    public static ModifiableTab createModifiable(
        Session session, 
        UnmodifiableTab t
    ) throws TabException {
        // Copies field by field, so the new tab holds the read-only channel list returned by
        // t.getChannels(), already ordered when the source is an OrderedTab.
        return new OrderedTab(session, t.getName(), t.getDesc(), t.getChannels(), 
                          t.isRemovable(), t.isRenamable());
    }

    public static ModifiableTab createModifiable(
        Session session, 
        String createFrom
    ) throws TabException {
        return new OrderedTab(session, createFrom);
    }
    
    public static UnmodifiableTab createUnmodifiable(
        Session session, 
        String createFrom
    ) throws TabException {
        return new OrderedTab(session, createFrom);
    }

    public static UnmodifiableTab createUnorderedUnmodifiable(
        Session session, 
        String createFrom
    ) throws TabException {
        // A plain Tab ignores the ordered flag, which TabData relies on when reading tab patterns
        // and the make tab.
        return new Tab(session, createFrom);
    }
    
}
