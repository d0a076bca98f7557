package com.meltatra.portalserver.desktop.util;

/**
  * This Exception is thrown by the classes in this package if the template cannot be found.
  * The constructor takes a String data field as an argument that contains information
  * about the Exception.
  *
  */

public class TemplateNotFoundException extends TemplateException {

    private static final String sccsID = "@(#)TemplateNotFoundException.java\t1.5 00/02/22 Sun Microsystems";

   /**
     * Constructor.
     */
    public TemplateNotFoundException ( ) {
        super();
    }

   /**
     * Constructor that takes one argument.
     * @param message argument refers to the String data field.
     */
    public TemplateNotFoundException ( String message ) {
        // A subclass of TemplateException, so catch blocks for TemplateException also catch it.
        // TemplateManager.getTemplate rethrows it without converting it.
        super(message);
    }
}
