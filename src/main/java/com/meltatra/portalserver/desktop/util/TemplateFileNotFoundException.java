/*
 * Signals a missing template file as a TemplateException, with either no message or the given
 * text.
 */
package com.meltatra.portalserver.desktop.util;

public class TemplateFileNotFoundException extends TemplateException {

    private static final String sccsID = "@(#)TemplateFileNotFoundException.java	1.2 00/02/22 Sun Microsystems";

    public TemplateFileNotFoundException() {
	super();
    }

    public TemplateFileNotFoundException(String s) {
	super(s);
    }

}
