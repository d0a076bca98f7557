/*
 * Template failure type extending DesktopException; TemplateCache.get throws it for null arguments
 * or templates that cannot be found.
 */
package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.desktop.DesktopException;

public class TemplateException extends DesktopException {

    private static final String sccsID = "@(#)TemplateException.java	1.4 00/09/25 Sun Microsystems";

    public TemplateException() {
	super();
    }

    public TemplateException(String s) {
	super(s);
    }
}
