package com.meltatra.portalserver.desktop.util.tag;

/**
 * Tag error that carries only a message, with no wrapped cause.
 */
public class UnhandledTagException extends TagException {
    /**
	 * string containing identification information used by source code
	 * management system.
	 */
	private static final String sccsID =
	    "@(#)UnhandledTagException.java	1.2 00/08/28 Acme Systems";

		public UnhandledTagException(String msg) {
		super(msg);
		}
}
