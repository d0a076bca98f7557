/*
 * Defers a tag lookup until the element is turned into a string, so a table of these can be built
 * without reading any values.
 */
package com.meltatra.portalserver.desktop.util.tag;

import com.meltatra.portalserver.util.Debug;

public class TagModuleElement {
	/**
	 * string containing identification information used by source code management system.
	 */
	private static final String sccsID = "@(#)TagModuleElement.java	1.2 00/08/28 Acme Systems";

	protected static Debug debug = Debug.getInstance("iwtDesktop");
	private ReadTag tagModule = null;
	private String key = null;

	public TagModuleElement(ReadTag tagModule, String key) {
		this.tagModule = tagModule;
		this.key = key;
	}

	public String toString() {
		try {
			// Each call asks the module again; a failed lookup is logged and gives null instead of
			// an exception.
			return tagModule.get(key);
		} catch (TagException e) {
			debug.error("TagModuleElement.toString()", e);
			return null;
		}
	}

}
