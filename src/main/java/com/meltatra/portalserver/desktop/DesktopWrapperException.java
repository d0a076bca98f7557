package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.WrapperException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 *
 * A wrapper Exception fot the existing Exception
 *
 * @see com.meltatra.portalserver.desktop.DesktopException
 *
 */

public class DesktopWrapperException extends DesktopException implements WrapperException {

    Exception wrapped=null;

    /**
     * Constructor method of this Class, this is used to construct new Exceptions with both
     * a description-message and a bad Exception.
     * @param e the original/wrapped Exception
     * @param msg the description-message of the new Exception
     */
    public DesktopWrapperException(String msg,Exception e) {
        super(msg);
        // A null e is stored as given.
        setWrappedException(e);
    }

    /**
     * @return the original/wrapped Exception that caused this Exception
     */
    public Exception getWrappedException() {
        return wrapped;
    }

    public void printStackTrace() {
        super.printStackTrace(System.err);
        // Assumes a non-null wrapped exception. Both traces are printed, this exception's first.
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
        this.wrapped=e;
    }

    public String toString() {
        StringBuffer buf=new StringBuffer();
        buf.append(super.toString());
        // Produces this exception's text, a newline, then the wrapped exception's text.
        buf.append("\n").append(getWrappedException().toString());
        return buf.toString();
    }

}
