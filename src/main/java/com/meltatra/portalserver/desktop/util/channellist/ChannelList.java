package com.meltatra.portalserver.desktop.util.channellist;

import com.meltatra.portalserver.session.Session;

import java.util.List;

/**
 * Interface for requesting the channel selection and available list.
 *
 */

public interface ChannelList {

    /**
     * Returns the available channels
     * @return an unordered <code>List</code> of available channel names
     */
    public List getAvailable() throws ChannelListException;

    /**
     * Returns the selected channels
     * @return an ordered <code>List</code> of selected channel names
     */
    public List getSelected() throws ChannelListException;

    /**
     * Returns the selected channels, optionally not ordered
     * @param ordered <code>false</code> to return unordered list
     * @return a <code>List</code> of selected channel names depending on
     * the ordered parameter
     */
    public List getSelected(boolean ordered) throws ChannelListException;

    /**
     * Initializes the channel list with the given session
     * @param s a <code>Session</code> object representing the user's session
     */
    public void init(Session s) throws ChannelListException;

    /**
     * Sets the available channels
     */
    public void setAvailable(List l) throws ChannelListException;

    /**
     * Sets the selected channels
     */
    public void setSelected(List l) throws ChannelListException;
}
