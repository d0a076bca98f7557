package com.meltatra.portalserver.desktop.util.tab;

import java.util.List;

/**
 * Interface that must be implemented by any class that wants
 * to be a tab in the desktop package.  It also insulates any
 * implementation from changes that are to the tab.
 *
 */
public interface UnmodifiableTab {
    
    /**
     * Returns the channels <code>List</code> representing the 
     * <code>Channel</code>s 
     * to configure.
     *
     * @return <code>List</code> of <code>Channel</code>s to configure.
     */
    List getChannels();
    
    /**
     * Returns the channels provider list.
     * 
     * @param evaluate whether or not to order the channel list.
     * @return <code>List</code> of <code>Channel</code>s to configure.
     */
    List getChannels(boolean evaluate);

    /**
     * Returns the description of this tab. This give
     * implementations to describe their tabs. It can (and probably
     * should) be localized.
     *
     * @return String containing description
     */
    String getDesc();

    /**
     * Encodes the name so that it can't contain any characters not 
     * friendly to a URL.
     *
     * @return String containing encoded name of this tab.
     */
     String getEncodedName();

    /**
     * Returns the name of this tab. The name of the tab is how the 
     * user can know what this tab represents, say "MyTab". 
     * It generally speaking should not be localized.  This has 
     * implications when it's used for internally managing tab state.
     *
     * @return String containing name of tab
     */
    String getName();

    /**
     * Returns whether or not the tab is removable.
     *
     * @return <code>boolean</code> of whether or not the tab is removable.
     */
    boolean isRemovable();

    /**
     * Returns whether or not the tab is renamable.
     *
     * @return <code>boolean</code> of whether or not the tab is renamable.
     */
    boolean isRenamable();

    /**
     * Returns a serialized String representation of this tab.  It is a 
     * pipe delimited sub-attribute-key=sub-attribute-value.
     */
    String toString();

}
