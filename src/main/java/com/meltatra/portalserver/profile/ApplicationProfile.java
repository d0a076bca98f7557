package com.meltatra.portalserver.profile;

/**
 * An application profile (type 7, under /component), opened through ProfileManager.
 */
public class ApplicationProfile extends ProfileAdmin {
}
