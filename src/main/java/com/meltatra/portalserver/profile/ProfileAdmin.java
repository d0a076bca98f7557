package com.meltatra.portalserver.profile;

/**
 * A profile opened for administration through ProfileManager (createProfile, getProfileAdmin);
 * the kinds of profile extend it.
 */
public class ProfileAdmin extends Profile {
}
