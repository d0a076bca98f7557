/*
 * Defers loading a template until the element is turned into a string. It fetches the template
 * from the session's TemplateCache by type, locale, component and file name, plus an optional
 * client path. The five-argument constructor leaves clientPath null, which makes toString use the
 * lookup without it, while the six-argument one passes it through. A failed lookup is logged with
 * the component and file and yields null rather than an exception.
 */
package com.meltatra.portalserver.desktop.util.tag;

import com.meltatra.portalserver.desktop.util.TemplateCache;
import com.meltatra.portalserver.desktop.util.TemplateException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

public class TemplateElement {
	/**
	 * string containing identification information used by source code management system.
	 */
	private static final String sccsID = "@(#)TemplateElement.java	1.4 01/02/28 Acme Systems, Inc.";

	private static Debug debug = Debug.getInstance("iwtDesktop");
	private String type = null;
	private String locale = null;
	private String component = null;
	private String clientPath = null;
	private String file = null;
	private Session session = null;

	public TemplateElement(Session session, String type, String locale, String component, String file) {
		this.session = session;
		this.type = type;
		this.locale = locale;
		this.component = component;
		this.file = file;
	}

	public TemplateElement(
		Session session,
		String type,
		String locale,
		String component,
		String clientPath,
		String file) {
		this.session = session;
		this.type = type;
		this.locale = locale;
		this.component = component;
		this.clientPath = clientPath;
		this.file = file;
	}

	public String toString() {

		String str = null;
		TemplateCache cache = TemplateCache.getInstance(session);
		try {
			if (clientPath != null) {
				// The cached entry's toString gives the text; the element itself holds only the
				// lookup keys, so each call looks the template up again.
				str = cache.get(type, locale, component, clientPath, file).toString();
			} else {
				str = cache.get(type, locale, component, file).toString();
			}
		} catch (TemplateException e) {
			debug.error(
				"TemplateTag.toString(): "
					+ "failed lookup"
					+ " for component="
					+ component
					+ ", file="
					+ file);
			debug.error("TemplateTag.toString()", e);
			return null;
		}
		return str;
	}
}
