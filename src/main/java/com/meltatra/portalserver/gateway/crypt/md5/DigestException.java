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
		// The message is printed and passed to super, so getMessage() returns it.
		super(msg);
		System.out.println("MessageDigest: " + msg);
	}
}
