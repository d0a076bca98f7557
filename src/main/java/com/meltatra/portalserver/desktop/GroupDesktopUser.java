package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.GroupProfileHash;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;

/**
 * This class extends {@link DesktopUser} and implements the getType and load
 * methods differently. It retrieves property values from the profile in
 * group form.
 */
public class GroupDesktopUser extends DesktopUser {

    private static final String sccsID =
	"@(#)GroupDesktopUser.java\t1.5 00/09/25 Sun Microsystems";

    /**
     * This method is called to create a new instance of user.
     * 
     * @param session
     *            The session whose profile will be accessed by the preferences.
     * @exception com.meltatra.portalserver.profile.ProfileException
     *                Thrown if the profile cannot be loaded.
     */
    public GroupDesktopUser(Session session) throws ProfileException,
	    DesktopException {
	super(session);
    }

    /**
     * Falls back to the group "default" when the profile has no iwtUser-defaultGroup.
     */
    protected String getDefaultGroup() {
	return ((GroupProfileHash) profile).getString("iwtUser-defaultGroup", "default");
    }

    /**
     * Return the type of user interface for the specified user. The type
     * controls the layout template and what providers will be available for use
     * on the desktop.
     * 
     * @return The user interface type, read from the profile for the user's
     *         default group. Returns "default" if a type was not specified
     *         for the user in the profile.
     */
    public String getType() {
	// The type is looked up inside the user's default group, not as a plain attribute.
	return ((GroupProfileHash) profile).getGroupedString(getDefaultGroup(), "iwtDesktop-type",
		"default");
    }

    /**
     * Reads the user profile and loads it into the grouped profile hash.
     */
    protected void load() throws ProfileException {
	Profile real = null;
	Session session = this.getSession();
	real = session.getUserProfile();
	_profile = real;

	// Replaces profile with a GroupProfileHash. getType and getDefaultGroup cast profile to that
	// class, so they rely on this load having run.
	profile = new GroupProfileHash(real);
	((GroupProfileHash) profile).loadGrouped("iwtDesktop*");
	((GroupProfileHash) profile).loadAllowedGrouped("iwtDesktop*");
	((GroupProfileHash) profile).load("iwtDesktop*");
	((GroupProfileHash) profile).load("iwtPlatform*");
	((GroupProfileHash) profile).load("iwtUser*");
    }
}
