package com.meltatra.portalserver.desktop.util.tag;

/**
 * Thrown when no loaded module is mapped to a requested tag.
 */
public class UndefinedTagException extends TagException {
    /**
	 * string containing identification information used by source code
	 * management system.
	 */
	private static final String sccsID =
	    "@(#)UndefinedTagException.java	1.2 00/08/28 Acme Systems";

	public UndefinedTagException(String msg) {
		super(msg);
	}
}
