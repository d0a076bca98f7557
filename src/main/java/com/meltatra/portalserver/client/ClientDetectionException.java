package com.meltatra.portalserver.client;

public class ClientDetectionException extends Exception {

    /**
     *  Constructs a ClientDetectionException with the specified 
     *  detail message.
     *  @param msg the detail message.
     */
    public ClientDetectionException(String msg) {
        super(msg);
        fillInStackTrace();
    }

    /**
     *  Constructs a ClientDetectionException with the 
     *  detail message of the given Throwable.
     *  @param t the Throwable object
     */
    public ClientDetectionException(Throwable t) {
        // Keeps only the message of t; t is not attached as the cause. A null t throws
        // NullPointerException.
        super(t.getMessage());
        fillInStackTrace();
    }

}
