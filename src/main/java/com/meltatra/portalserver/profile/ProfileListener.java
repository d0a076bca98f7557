package com.meltatra.portalserver.profile;

/**
 * An object implementing the <code>ProfileListener</code> interface should 
 * be registered to listen for profile events. 
 *
 */
public interface ProfileListener
{
    /**
     * Method invoked when a particular profile is modified. 
     *
     * @param	event	the event representing change in profile attributes.
     */
    void profileChanged(ProfileEvent event);
}
