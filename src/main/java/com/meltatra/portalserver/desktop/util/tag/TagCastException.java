package com.meltatra.portalserver.desktop.util.tag;

/**
 * Thrown when a tag's module lacks the requested read or write interface.
 */
public class TagCastException extends TagWrapperException {
	/**
	 * string containing identification information used by source code management system.
	 */
	private static final String sccsID = "@(#)TagCastException.java	1.2 00/08/28 Acme Systems";

	public TagCastException(String msg, Exception e) {
		super(msg, e);
	}
}
