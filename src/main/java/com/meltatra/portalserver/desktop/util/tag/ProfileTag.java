/*
 * Reads and writes single string attributes of the session user's profile as a tag module. init
 * must run first to fetch the profile that get and set use. get returns the first value of an
 * attribute, and set writes and stores a new value only when it differs from the current one.
 */
package com.meltatra.portalserver.desktop.util.tag;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;

import java.util.Enumeration;

public class ProfileTag implements ReadTag, WriteTag {

	private static final String sccsID = "@(#)ProfileTag.java	1.4 01/09/17 Acme Systems";
	
	private Session session = null;
	private Profile profile = null;
	
	public ProfileTag() {
	}
	
	public String get(String key) throws TagException {
		
		try {
			Enumeration e = this.profile.getAttribute(key);
			// An attribute with no values reads as an empty string, and one with several values
			// yields only the first.
			return !e.hasMoreElements() ? "" : (String) e.nextElement();
			}
		catch (ProfileException e) {
			throw new TagWrapperException("couldn't get attr for key=" + key, e);
			}
	}
	
	public void init(Session session) throws TagException {
		this.session = session;
		
		try {
			profile = session.getUserProfile();
			}
		catch (ProfileException e) {
			throw new TagWrapperException("couldn't get user profile", e);
			}
	}
	
	public void set(String key, String value) throws TagException {
		
		// Going through get means an unchanged value skips the write and the store; for example,
		// setting "blue" over "blue" returns at once.
		if (value.equals(get(key))) {
			return;
			}
		
		try {
			profile.setAttributeString(key, value, 6);
			profile.store(true);
			}
		catch (ProfileException e) {
			throw new TagWrapperException("couldn'tset attr for key=" + key, e);
			}
		}
}
