/*
 * Carries a causing exception alongside a tag error message and reports both. Each stack-trace
 * overload and toString emit this exception's own output first and then the wrapped exception's,
 * to the same destination.
 */
package com.meltatra.portalserver.desktop.util.tag;

import com.meltatra.portalserver.desktop.util.WrapperException;

import java.io.PrintStream;
import java.io.PrintWriter;

public class TagWrapperException extends TagException implements WrapperException {
	/**
	 * string containing identification information used by source code management system.
	 */
	private static final String sccsID = "@(#)TagWrapperException.java	1.3 00/09/27 Acme Systems";

	Exception wrapped = null;

	public TagWrapperException(String msg, Exception e) {
		super(msg);
		setWrappedException(e);
	}

	public Exception getWrappedException() {
		return this.wrapped;
	}

	public void printStackTrace() {
		// The wrapped exception's printStackTrace() with no arguments also writes to System.err,
		// so both traces land together.
		super.printStackTrace(System.err);
		getWrappedException().printStackTrace();
	}

	public void printStackTrace(PrintStream p) {
		super.printStackTrace(p);
		getWrappedException().printStackTrace(p);
	}

	public void printStackTrace(PrintWriter p) {
		super.printStackTrace(p);
		getWrappedException().printStackTrace(p);
	}

	private void setWrappedException(Exception e) {
		this.wrapped = e;
	}

	public String toString() {
		// The two texts are joined by a newline: this exception's message line first, then the
		// cause's own line.
		return super.toString() + "\n" + getWrappedException().toString();
	}
}
