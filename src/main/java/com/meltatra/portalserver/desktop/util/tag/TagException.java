package com.meltatra.portalserver.desktop.util.tag;

import com.meltatra.portalserver.desktop.DesktopException;

/**
 * Base of all tag errors; it carries only a message and no cause.
 */
public class TagException extends DesktopException {
	/**
	 * string containing identification information used by source code management system.
	 */
	private static final String sccsID = "@(#)TagException.java	1.2 00/08/28 Acme Systems";

	public TagException(String msg) {
		super(msg);
	}
}
