package com.meltatra.portalserver.desktop.util.channellist;

import com.meltatra.portalserver.desktop.util.tab.ModifiableTab;
import com.meltatra.portalserver.desktop.util.tab.TabData;
import com.meltatra.portalserver.desktop.util.tab.TabException;
import com.meltatra.portalserver.desktop.util.tab.UnmodifiableTab;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ChannelList implementation using Desktop's column layout
 * and associates available channels to tabs.<br>
 *
 */


public class TabChannelList extends DesktopChannelList {

    private static final String sccsID = "@(#)TabChannelList.java\t1.5 01/05/16 Sun Microsystems, Inc.";
    private static Debug debug = Debug.getInstance("iwtChannelList");

    private Map tabs = null;
    private TabData tabData = null;

    /** Returns the selected channels
     * @return an ordered <code>List</code> of selected channel names
     */
    public List getSelected() throws ChannelListException {
        return getSelected(true);
    }

    /** Returns the selected channels, optionally not ordered
     * @param keepOrder <code>false</code> to return unordered list
     * @return a <code>List</code> of selected channel names based on
     * the ordered parameter
     */
    public List getSelected(boolean keepOrder) throws ChannelListException {
        List returnValue = null;

        UnmodifiableTab t = null;
        try {
            t = tabData.getSelectedTab();
        } catch (TabException te) {
            debug.error("TabChannelList.getSelectedTab()", te);
            throw new ChannelListException("couldn't get selected tab");
        }

        // The ordered read also checks the profile's master selection and may write to it. A call
        // with true can therefore store the profile.
        if ( keepOrder ) {
            returnValue = Collections.unmodifiableList(t.getChannels());
            verifyAgainstSelectedMaster(returnValue);
        } else
            returnValue = Collections.unmodifiableList(t.getChannels(false));

        return returnValue;
    }

    /**
     * Initializes the channel list with the given session
     * @param s a <code>Session</code> object representing the user's session
     */
    public void init(Session s) throws ChannelListException {
        super.init(s);
        try {
            // Every other override here uses tabData, so init must succeed before any of them is
            // called.
            tabData = TabData.getInstance(s);
        } catch (TabException ts) {
            debug.error("TabChannelList.init()", ts);
            throw new ChannelListException("couldn't create tab data");
        }
    }

    /**
     * Sets the selected channels
     * @param l a <code>List</code> of <code>Strings</code>
     * corresponding to channel names
     */
    public void setSelected(List l) throws ChannelListException {
        // this one needs to update the currently selected tab,
        // and the selected list in the profile
        synchronized (tabData) {
            // Holding tabData's lock keeps the read, change and store of the selected tab
            // together, relative to other code that locks the same object.
            try {
                // The selected tab must be a ModifiableTab, otherwise this cast throws
                // ClassCastException.
                ModifiableTab t = (ModifiableTab) tabData.getSelectedTab();
                t.setChannels(l);
                tabData.setTab(t);
            } catch (TabException te) {
                debug.error("TabChannelList.setSelected()", te);
                throw new ChannelListException("couldn't set selected channels");
            }
        }
        // Runs after the lock is released. It rebuilds the master list from every tab, not just
        // the one changed.
        writeSelectedMaster();
    }

    /**
     * Verifies that the 'l' parameter is okay with the superclass
     * selected list. If it is (it should be!), no work is done.
     * If there are any elements in 'l' that are not present in
     * SUPER.getSelected(), then the superclass setSelected()
     * is called with the union of the two lists.
     */
    private void verifyAgainstSelectedMaster(List l) throws ChannelListException {
        if ( l == null ) {
            return;
        }
        // The unordered read is enough because only membership is checked, and super.setSelected
        // reorders before storing.
        List master = super.getSelected(false);
        String s = null;
        ArrayList newMaster = null;

        for ( Iterator i = l.iterator(); i.hasNext(); ) {
            s = (String) i.next();
            if ( !master.contains(s) ) {
                // The copy is made only on the first missing channel, so a tab already covered
                // causes no write. Master [a, b] with tab [b, c] gives [a, b, c].
                if (newMaster == null) newMaster = new ArrayList(master);
                newMaster.add(s);
            }
        }

        if ( newMaster != null ) super.setSelected(newMaster);
    }

    /**
     * Updates the master selected list with the tab data
     */
    private void writeSelectedMaster() throws ChannelListException {
        // The set drops channels that appear on several tabs. Its iteration order does not matter
        // because super.setSelected applies ProviderOrder.
        Set newList = new HashSet();
        UnmodifiableTab t = null;
        for ( Iterator i = tabData.getTabs().iterator(); i.hasNext(); ) {
            t = (UnmodifiableTab) i.next();
            for ( Iterator j = t.getChannels().iterator(); j.hasNext(); ) {
                newList.add(j.next());
            }
        }
        super.setSelected(new ArrayList(newList));
    }
}
