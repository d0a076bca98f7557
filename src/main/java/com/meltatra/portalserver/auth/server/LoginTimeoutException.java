package com.meltatra.portalserver.auth.server;

/**
 * Checked exception. The message constructor passes its message to the Exception constructor.
 */
class LoginTimeoutException
	extends
		Exception {

	private static final String	sccsID	= "@(#)LoginTimeoutException.java	1.5 00/04/10 Example Vendor Co.";

	public LoginTimeoutException() {
		super();
	}

	public LoginTimeoutException(String s) {
		super(s);
	}

}
