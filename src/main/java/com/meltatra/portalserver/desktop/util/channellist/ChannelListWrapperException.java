package com.meltatra.portalserver.desktop.util.channellist;

import com.meltatra.portalserver.desktop.util.WrapperException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception implementing the WrapperException interface.
 * This interface makes explicit that the
 * exception underneath it will be wrapped in it.
 *
 */
public class ChannelListWrapperException extends ChannelListException
                                         implements WrapperException {

    /**
     * Set once, by the constructor. The print and toString methods below call into it directly, so
     * a null wrapped exception makes them throw NullPointerException.
     */
    Exception wrapped = null;

    /**
     *
     * Construct a ChannelListWrapperException with an associated message
     * and an underlying exception
     * @param message message saying what went wrong
     * @param throwable underlying exception
     */
    public ChannelListWrapperException(String message, Exception throwable) {
        super(message);
        setWrappedException(throwable);
    }

    /**
     * Get the wrapped exception.
     */
    public Exception getWrappedException() {
        return wrapped;
    }

   /**
     * Prints this throwable and its backtrace, followed by the wrapped
     * exception's backtrace, to the standard error stream.
     */
    public void printStackTrace() {
        super.printStackTrace(System.err);
        // The wrapped trace is printed after this one, so the output shows the channel-list
        // failure first and its cause second.
        getWrappedException().printStackTrace();
    }

    /**
     * Prints this throwable and its backtrace to the specified
     * print stream.
     */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        getWrappedException().printStackTrace(s); 
    }

    /**
     * Prints this throwable and its backtrace to the specified
     * print writer.
     */
    public void printStackTrace(PrintWriter s)  {
        super.printStackTrace(s);
        getWrappedException().printStackTrace(s);
    }


    /**
     * Set the wrapped exception
     */
    private void setWrappedException(Exception throwable) {
        wrapped = throwable;
    }

    /**
     * Returns a short description of this throwable followed by
     * the description of the wrapped exception.
     */
    public String toString() {
        // The result spans two lines: this exception's class and message, a newline, then the
        // wrapped exception's own toString().
        return super.toString() + "\n" + getWrappedException().toString();
    }
}
