/*
 * Specializes Tab so that channel lists are, by default, reordered through ProviderOrder for the
 * owning session, while an unordered read stays available and all construction is left to Tab.
 */
package com.meltatra.portalserver.desktop.util.tab;

import com.meltatra.portalserver.desktop.util.ProviderOrder;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.Collections;
import java.util.List;

class OrderedTab extends Tab {

    private static final String sccsID = "@(#)OrderedTab.java\t1.6 03/03/04 Acme Widgets Ltd.";

    private static Debug debug = Debug.getInstance("iwtTab");

    OrderedTab (Session session, String name) throws TabException {
        super(session, name);

    }

    OrderedTab(Session session, 
               String name, 
               String desc, 
               List channels,
               boolean removable,
               boolean renamable) throws TabException {
        super(session, name, desc, 
              channels, 
              removable,
              renamable);
    }
    
    public List getChannels() {
        // Defaults to ordered, so callers using the plain interface method receive the
        // ProviderOrder sequence.
        return getChannels(true);
    }

    /**
     * Returns channels provider list
     * 
     * @param ordered If set, will return the channel list
     * ordered through ProviderOrder.
     */
    public List getChannels(boolean ordered) {
        
        // Both branches first reread the stored tab list through Tab and then overwrite the cached
        // channels field with that result.
        if (ordered) {
             channels = ProviderOrder.order(session, 
                                            super.getChannels());
        } else {
            channels = super.getChannels();
        }
        
        return Collections.unmodifiableList(channels);
    }
    
} // end OrderedTab
