/*
 * A provider exception that also holds the exception beneath it. Its stack traces and its toString
 * give this exception first and then the wrapped one.
 */
package com.meltatra.portalserver.providers;

import com.meltatra.portalserver.desktop.util.WrapperException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A ProviderException that carries the exception underneath it.
 */
public class ProviderWrapperException extends ProviderException implements WrapperException {

    Exception wrapped = null;

    public ProviderWrapperException(String message, Exception e) {
        super(message);
        wrapped = e;
    }

    public Exception getWrappedException() {
        return wrapped;
    }

    public void printStackTrace() {
        // The no-argument form writes both traces to the standard error stream, the wrapped one
        // through its own printStackTrace().
        super.printStackTrace(System.err);
        if (wrapped != null) {
            wrapped.printStackTrace();
        }
    }

    public void printStackTrace(PrintStream p) {
        super.printStackTrace(p);
        if (wrapped != null) {
            wrapped.printStackTrace(p);
        }
    }

    public void printStackTrace(PrintWriter p) {
        super.printStackTrace(p);
        if (wrapped != null) {
            wrapped.printStackTrace(p);
        }
    }

    public String toString() {
        // With a wrapped exception, the two descriptions are joined by a newline.
        return wrapped == null ? super.toString() : super.toString() + "\n" + wrapped.toString();
    }
}
