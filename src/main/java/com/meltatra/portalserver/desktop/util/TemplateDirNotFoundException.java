/*
 * Signals a missing template directory as a TemplateException, with either no message or the given
 * text.
 */
package com.meltatra.portalserver.desktop.util;

public class TemplateDirNotFoundException extends TemplateException {

    private static final String sccsID = "@(#)TemplateDirNotFoundException.java	1.2 00/02/22 Sun Microsystems";

    public TemplateDirNotFoundException() {
	super();
    }

    public TemplateDirNotFoundException(String s) {
	super(s);
    }

}
