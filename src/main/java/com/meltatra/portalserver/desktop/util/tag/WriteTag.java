package com.meltatra.portalserver.desktop.util.tag;

/**
 * Tag module that can also store a value for a tag key.
 */
public interface WriteTag extends TagModule {
	/**
	 * Sets the value for the specified key.
	 * @param key the key for which to set the value
	 * @param value the value for the specified key
	 * @exception com.meltatra.portalserver.desktop.util.tag.TagException if there is a problem
	 */
	void set(String key, String value) throws TagException;
}
