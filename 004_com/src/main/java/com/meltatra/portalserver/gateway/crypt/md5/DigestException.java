package com.meltatra.portalserver.gateway.crypt.md5;

public class DigestException extends Throwable
{
	/**
	 * Constructs a DigestException and prints the given detail message to
	 * standard output.
	 * 
	 * @param msg
	 *            the detail message.
	 */
	public DigestException(String msg) {
		// The message is only printed and is not passed to super, so getMessage() returns null.
		super();
		System.out.println("MessageDigest: " + msg);
	}
}
