package com.meltatra.portalserver.desktop.util.tab;

import com.meltatra.portalserver.desktop.util.WrapperException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Keeps the underlying exception so that its trace prints after this one.
 */
public class TabWrapperException extends TabException 
implements WrapperException {

    Exception wrapped = null;
    
    /**
     *
     * Sets both message and wrapped exception.
     *
     * @param message <code>String</code> message to set.
     * @param wrapped <code>Exception</code> to wrap.
     */
    public TabWrapperException(
        String message,
        Exception wrapped
    ) {
        // wrapped must not be null, because toString and every printStackTrace variant call
        // methods on it.
        super(message);
        setWrappedException(wrapped);
    }

    /**
     *
     * See <code>WrapperException</code>.
     *
     * @return <code>Exception</code> that is wrapped.
     */
    public Exception getWrappedException() {
        return wrapped;
    }
    
    public void printStackTrace() {
        super.printStackTrace(System.err);
        getWrappedException().printStackTrace();
    }

    public void printStackTrace(PrintStream out) {
        super.printStackTrace(out);
        getWrappedException().printStackTrace(out);
    }

    public void printStackTrace(PrintWriter writer) {
        super.printStackTrace(writer);
        getWrappedException().printStackTrace(writer);
    }

    /**
     * Set the wrapped exception for this class.
     *
     * @param e <code>Exception</code> to wrap.
     */
    private void setWrappedException(
        Exception e
    ) {
        wrapped = e;
    }
    

    
    public String toString() {
        return super.toString() + "\n" +
               getWrappedException().toString();
    }
    


} // end TabWrapperException
