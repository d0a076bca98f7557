package com.meltatra.portalserver.desktop.util.channellist;

import com.meltatra.portalserver.desktop.util.EnumUtils;
import com.meltatra.portalserver.desktop.util.ProviderOrder;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.Collections;
import java.util.List;

/**
 * ChannelList implementation using Desktop's look and feel.
 * Available and user selected channels are read from the user
 * profile.
 *
 */


public class DesktopChannelList implements ChannelList {

    private static final String sccsID = "@(#)DesktopChannelList.java\t1.5 03/03/04 Sun Microsystems, Inc.";
    private static Debug debug = Debug.getInstance("iwtChannelList");
    static {
        debug.setDebug();
    }

    private static final String SELECTED = "iwtDesktop-userSelectedProviders";
    private static final String AVAILABLE = "iwtDesktop-allProviders";
    private static final String LAYOUT = "iwtDesktop-layout";

    /** session to associate this channel list */
    protected Session session = null;

    /** profile for user's layout data */
    protected Profile profile = null;


    /** Returns the available channels
     * @return an unordered <code>List</code> of available channel names
     */
    public List getAvailable() throws ChannelListException {
        List returnValue = null;
        // This lock shares the object's monitor with setSelected, so a read of the available list
        // does not run during a store.
        synchronized ( this ) {
            try {
                returnValue =
                    EnumUtils.enumToList(profile.getAttribute(AVAILABLE));
            } catch (ProfileException pe) {
                // The ProfileException is dropped; only this message reaches the caller.
                throw new ChannelListException("couldn't read available channels");
            }
        }
        return Collections.unmodifiableList(returnValue);
    }

    /** Returns the selected channels
     * @return an ordered <code>List</code> of selected channel names
     */
    public List getSelected() throws ChannelListException {
        return getSelected(true);
    }

    /** Returns the selected channels, optionally not ordered
     * @param keepOrder <code>false</code> to return unordered list
     * @return a <code>List</code> of selected channel names depending on
     * the ordered parameter
     */
    public List getSelected(boolean keepOrder) throws ChannelListException {

        List returnValue = null;

        // Unlike getAvailable, this read takes no lock.
        try {
            returnValue =
                EnumUtils.enumToList(profile.getAttribute(SELECTED));
        } catch (ProfileException pe) {
            throw new ChannelListException("couldn't read selected channels");
        }

        if ( keepOrder )
            return Collections.unmodifiableList(ProviderOrder.order(session, returnValue));

        // The unordered result is returned without the unmodifiable wrapper. TabChannelList copies
        // it before adding entries.
        return returnValue;
    }

    /**
     * Initializes the channel list with the given session
     * @param s a <code>Session</code> object representing the user's session
     */
    public void init(Session s) throws ChannelListException {
        session = s;
        try {
            // Every other method reads profile or session, so init must run first; until then they
            // throw NullPointerException.
            profile = session.getUserProfile();
        } catch (ProfileException pe) {
            throw new ChannelListException("couldn't get user profile");
        }
    }

    /** Sets the available channels.
     * Not supported by this implementation; always throws
     * <code>UnsupportedOperationException</code>.
     * @param l a <code>List</code> of <code>Strings</code>
     * corresponding to channel names
     */
    public void setAvailable(List l) throws ChannelListException {
        throw new UnsupportedOperationException("set available not supported here");
    }

    /**
     * Sets the user's channel selection. The channel list is ordered according
     *  to the System channel configuration.
     * @param l a <code>List</code> of <code>Strings</code>
     * corresponding to channel names
     */
    public void setSelected(List l) throws ChannelListException {
        // A null list is logged and ignored, leaving the stored selection unchanged.
        if (l == null) {
            debug.error("DesktopChannelList.setSelected(): attempt to set null");
            return;
        }
        synchronized ( this ) {
            // Ordering is applied before storing, so this method writes the selection in
            // ProviderOrder's order whatever order the caller passed.
            List newList = ProviderOrder.order(session, l);
            try {
                profile.setAttribute(SELECTED, Collections.enumeration(newList),
                                     6);
                // store runs only after setAttribute succeeds. A ProfileException from either call
                // is wrapped with its cause kept.
                profile.store(true);
            } catch (ProfileException pe) {
                throw new ChannelListWrapperException("couldn't set selected channels", pe);
            }
        }

    }

}
