package com.meltatra.portalserver.profile;

import java.util.Vector;

/**
 * A <code>ProfileEvent</code> instance is notified via all registered.
 * <code>ProfileListener</code>s of adds, deletions, and changes to the set 
 * of attributes and/or privileges of a profile.
 * The type of a profile event can be {@link #PROFILE_CHANGE},
 * {@link #PROFILE_CREATE}, or {@link #PROFILE_DELETE}.  
 *
 */
public class ProfileEvent 
{ 
  
    /** 
     * An attribute or privilege was changed or added.
     */
    public static final int PROFILE_CHANGE = 0;
    
    /** 
     * An attribute or privilege was deleted.
     */
    public static final int PROFILE_DELETE = 1;

    /**
      * A new profile was created.
     */
    public static final int PROFILE_CREATE = 2;
    

    // A list of attributes that have changed.
    // Each element of the vector is a <code>ProfileAttribute</code> 
    // instance.
    private Vector attributes = new Vector();

    // A list of privileges that have changed.
    // Each element of the vector is a <code>ProfilePrivilege</code> 
    // instance.
    private Vector privileges = new Vector();

    // The profile object that has changed.
    private Profile notifProfile;

    // The type of profile event.
    private int notifType;

    /**
     * This comes from the server response's getTime, not from the local clock.
     */
    private long notifTime;
    
    // package-level constructor
    ProfileEvent() {}
    
    // package-level getter functions
    
    Vector getAttributes()
    {
	// This returns the stored vector itself, and the notification handler merges its elements into
	// the ProfileData cache.
	return attributes;
    }
    
    Vector getPrivileges()
    {
	return privileges;
    }

    // public getter functions
    
    /**
      * Returns the profile corresponding to this event.
     */
    public Profile getProfile()
    {
	return notifProfile;
    }
    
    /**
      * Returns the time of this event.
     */
    public long getTime()
    {
	return notifTime;
    }

    /**
      * Returns an int representing the type of this event. The possible 
      * values are PROFILE_CHANGE, PROFILE_DELETE, and PROFILE_CREATE. 
     */
    public int getType()
    {
	return notifType;
    }
    
    // package-level setter functions
    
    void setAttributes(Vector attributes)
    {
	// The vector is stored by reference. It replaces the empty vector created with the event.
	this.attributes = attributes;
    }
    
    void setPrivileges(Vector privileges)
    {
	this.privileges = privileges;
    }
    
    void setProfile(Profile prof)
    {
	// ProfileNotificationHandler reuses one event for every matching Profile and calls setProfile
	// again before each delivery. Listeners should read getProfile only during their callback.
	notifProfile = prof;
    }
    
    void setTime(long time)
    {
	notifTime = time;
    }
    
    void setType(int type)
    {
	notifType = type;
    }

}
