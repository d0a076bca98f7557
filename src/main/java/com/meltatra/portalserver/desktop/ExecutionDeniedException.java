package com.meltatra.portalserver.desktop;

/**
 * This class represent a type of exception that should be thrown by a Provider to indicate that 
 * the desktop did not have privileges to execute the given Provider Exception 
 */
public class ExecutionDeniedException extends DesktopException {
    /**
     * This method constructs an ExecutionDeniedException with null detailString. 
     */
    public ExecutionDeniedException () {
        // The detail message is null, so only the exception type explains the failure.
        super();
    }
    /**
     * This method constructs an ExecutionDeniedException with given detailed string.
	 * @param msg the detailed string of the Exception
     */
    public ExecutionDeniedException (String msg) {
        // msg becomes the detail message reported by getMessage().
        super(msg);
    }
}
