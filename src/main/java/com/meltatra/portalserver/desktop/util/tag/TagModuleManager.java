/*
 * Builds a set of tag modules, and a map from tag names to module names, from two multi-valued
 * attributes of the session user's profile. It then hands out the module for a tag as a reader or
 * a writer. Construction runs init, which reads "<component>-tagModules" and "<component>-tags",
 * and Target splits each entry into a name and a value. Modules are created by reflection from a
 * class name and initialised with the session before they are kept. getTable wraps every readable
 * tag in an element whose value is read only when printed.
 */
package com.meltatra.portalserver.desktop.util.tag;

import com.meltatra.portalserver.desktop.util.Target;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TagModuleManager {
	/**
	 * string containing identification information used by source code management system.
	 */
	private static final String sccsID = "@(#)TagModuleManager.java	1.2 00/08/28 Acme Systems";

	private static Debug debug = Debug.getInstance("iwtDesktop");
	private Session session = null;
	/**
	 * Module name to initialised module; it holds only modules whose loading, creation and init
	 * all succeeded.
	 */
	private Map modules = null;
	/**
	 * Tag name to the name of the module that serves it.
	 */
	private Map tags = null;
	private String component = null;

	/**
	 * Initializes the module.
	 * @exception com.meltatra.portalserver.desktop.util.tag.TagException if there is a problem.
	 */
	public TagModuleManager(Session session) throws TagException {
		// With the default component the attributes read are "iwtTag-tagModules" and
		// "iwtTag-tags".
		init(session, "iwtTag");
	}

	/**
	 * Initializes the module.
	 * @param component the component use for module initialization.
	 * @exception com.meltatra.portalserver.desktop.util.tag.TagException if there is a problem.
	 */
	public TagModuleManager(Session session, String component) throws TagException {
		init(session, component);
	}

	private void getModules(Enumeration e) {
		modules = new HashMap();

		while (e.hasMoreElements()) {
			String tmp = (String) e.nextElement();
			Target t = new Target(tmp);
			if (debug.messageEnabled()) {
				debug.message("TagModuleManager.getModules(): module=" + t);
			}
			try {
				// The entry's value is a class name, loaded and created through a no-argument
				// constructor; a failure to load, create or cast it is logged and the entry
				// skipped.
				TagModule tm = (TagModule) Class.forName(t.getValue()).newInstance();
				try {
					tm.init(session);
				} catch (TagException te) {
					debug.error("TagModuleManager.getModules()", te);
					// A module whose init fails is left out, so a tag that names it later raises
					// UndefinedTagException.
					continue;
				}
				modules.put(t.getName(), tm);
				if (debug.messageEnabled()) {
					debug.message("TagModuleManager.getModules(): success");
				}
			} catch (ClassNotFoundException se) {
				debug.error("TagModuleManager.getModules()", se);
			} catch (IllegalAccessException ae) {
				debug.error("TagModuleManager.getModules()", ae);
			} catch (InstantiationException ie) {
				debug.error("TagModuleManager.getModules()", ie);
			} catch (ClassCastException ce) {
				debug.error("TagModuleManager.getModules()", ce);
			}
		}
	}

	public ReadTag getReadTag(String key) throws TagException {
		// An unknown tag gives a null module name, and get(null) on a HashMap without that key
		// returns null, so it also ends in UndefinedTagException.
		String moduleName = (String) tags.get(key);
		ReadTag tag = null;

		try {
			// A module that is not a ReadTag fails this cast and is reported as TagCastException,
			// which getTable treats as a warning rather than an error.
			tag = (ReadTag) modules.get(moduleName);
		} catch (ClassCastException e) {
			throw new TagCastException("error casting to read tag", e);
		}

		if (tag == null) {
			throw new UndefinedTagException("no module defined for tag=" + key);
		} else {
			return tag;
		}
	}

	public Hashtable getTable() {
		Hashtable h = new Hashtable();
		Set tagSet = tags.keySet();
		Iterator e = tagSet.iterator();

		while (e.hasNext()) {
			ReadTag rt = null;
			String key = (String) e.next();
			try {
				rt = getReadTag(key);
			} catch (TagCastException ce) {
				if (debug.warningEnabled()) {
					debug.warning("TagModuleManager.getTable(): was not read module for tag=" + key);
				}
				continue;
			} catch (TagException te) {
				debug.error("TagModuleManager.getTable()", te);
				continue;
			}
			if (rt == null) {
				debug.error("TagModuleManager.getTable(): couldn't get read module for tag=" + key);
			} else {
				// The table holds wrappers rather than values, so each value is read through the
				// module when the element is printed.
				h.put(key, new TagModuleElement(rt, key));
			}
		}
		return h;
	}

	private void getTags(Enumeration e) {

		tags = new HashMap();

		while (e.hasMoreElements()) {
			String tmp = (String) e.nextElement();
			Target t = new Target(tmp);
			if (debug.messageEnabled()) {
				debug.message("TagModuleManager.getTags(): got tag=" + t);
			}
			// A repeated tag name keeps the module name from its last entry.
			tags.put(t.getName(), t.getValue());
		}
	}

	public WriteTag getWriteTag(String key) throws TagException {
		String moduleName = (String) tags.get(key);
		WriteTag tag = null;

		try {
			tag = (WriteTag) modules.get(moduleName);
		} catch (ClassCastException e) {
			throw new TagCastException("error casting to write tag", e);
		}

		if (tag == null) {
			throw new UndefinedTagException("undefined tag=" + key);
		} else {
			return tag;
		}
	}

	private void init(Session session, String component) throws TagException {

		this.component = component;
		this.session = session;
		modules = new HashMap();
		tags = new HashMap();

		Enumeration modulesList = null;
		Enumeration tagsList = null;
		try {
			Profile p = session.getUserProfile();
			modulesList = p.getAttribute(component + "-tagModules");
			tagsList = p.getAttribute(component + "-tags");
		} catch (ProfileException e) {
			throw new TagWrapperException("couldn't read tag module list", e);
		}
		// Modules load before tags, but the lists are independent, so a tag may name a module that
		// never loaded.
		getModules(modulesList);
		getTags(tagsList);
	}
}
