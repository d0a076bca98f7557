package com.meltatra.portalserver.profile;

/**
 * A domain profile (type 8), opened through ProfileManager.
 */
public class DomainProfile extends ProfileAdmin {
}
