package com.meltatra.portalserver.desktop.util.channellist;

import com.meltatra.portalserver.desktop.DesktopException;

/**
 * An exception that implies a problem with accessing the user ProviderList
 * backing store.
 * 
 *
 */
public class ChannelListException extends DesktopException {

    private static final String sccsID = 
        "@(#)ChannelListException.java\t1.1 00/09/18 Sun Microsystems";

    /**
     *
     * Construct a ChannelListException with an associated message.
     * @param s message saying what went wrong
     */
    public ChannelListException(String s) {
        // Only a message is kept. To carry the underlying exception, use
        // ChannelListWrapperException, as DesktopChannelList.setSelected does.
        super(s);
    }
}
