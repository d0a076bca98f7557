package com.meltatra.portalserver.desktop.util.tag;

/**
 * Tag module that can resolve a tag key to a string value.
 */
public interface ReadTag extends TagModule {
	/**
	 * Returns the value of the specified key.
	 * @param key the key to get the value of
	 * @return the value of the specified key
	 * @exception com.meltatra.portalserver.desktop.util.tag.TagException if there is a problem
	 */
	String get(String key) throws TagException;
}
