/*
 * Caches template file contents in memory as one shared instance, keyed by the resolved File. get
 * resolves the first existing file for the type, locale, component, client path and name under the
 * template base directory. It then returns the cached text, or reads the file and caches it,
 * checking again under the instance lock so that a file is read once. A daemon scanner thread
 * attaches to a session to learn the scan interval from the desktop application profile, and each
 * interval it re-reads cached files whose modification time is newer. getInstance creates the
 * cache and retries attaching the scanner on each call.
 */
package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileEvent;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.FileLookup;
import com.meltatra.portalserver.util.FileLookupException;
import com.meltatra.portalserver.util.UnicodeInputStreamReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TemplateCache {

    private static final String sccsID = "@(#)TemplateCache.java	1.13 01/03/23 Sun Microsystems, Inc.";

    private static Debug debug = Debug.getInstance("iwtDesktop");

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built cache.
     */
    private static volatile TemplateCache cache = null;

    /**
     * Synchronized map from resolved File to TemplateCacheElement; entries are added under the
     * instance lock in getTemplate, replaced by the scanner and never removed.
     */
    private Map templates = null;

    private TemplateCacheScanner scanner = null;
    
    /**
     * Root directory passed to FileLookup for every lookup.
     */
    private final String TEMPLATE_BASE = "/etc/opt/SUNWips/desktop";

    /**
     * Class object loaded on first use and used as the lock for creating the single instance.
     */
    static Class templateCacheClass;

    /**
     * run waits one full interval before its first scan and skips scanning while cache is null, so
     * no scan runs before getInstance assigns cache.
     */
    private TemplateCache(Session session) {
	templates = Collections.synchronizedMap(new HashMap());
	scanner = new TemplateCacheScanner(this, session);
	scanner.start();
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so callers need not handle a checked
     * exception.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (java.lang.ClassNotFoundException e) {
	    throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
    }

    private String errorString(File f, String prefix) {
	StringBuffer buf = new StringBuffer(64);
	buf.append(prefix).append(f.toString());
	return buf.toString();
    }

    /**
     * Same as the five-argument get with a null client path.
     */
    public StringBuffer get(String type, String locale, String component,
	    String filename) throws TemplateException {
	return get(type, locale, component, null, filename);
    }

    /**
     * Throws TemplateException for a null component or filename, a lookup failure or no existing
     * file, and TemplateNotFoundException when the file cannot be read. The buffer returned is the
     * cached one itself, so changes to it show up in later calls until the scanner re-reads the
     * file.
     */
    public StringBuffer get(String type, String locale, String component,
	    String clientPath, String filename) throws TemplateException {
	// check args
	if (component == null) {
	    debug.error("TemplateCache.get(): component was null");
	    throw new TemplateException("template component was null");
	}
	if (filename == null) {
	    debug.error("TemplateCache.get(): file was null");
	    throw new TemplateException("template file was null");
	}

	// decide which file to pick using utility methods
	File templateFile = null;

	try {
	    templateFile = FileLookup.getFirstExisting(type, locale, component,
		    clientPath, filename, TEMPLATE_BASE);
	} catch (FileLookupException ex) {
	    debug.error(new StringBuffer().append("filename is null").append(ex)
		    .toString());
	    throw new TemplateException(new StringBuffer().append(
		    "TemplateCache.get():couldn't get the template").append(ex)
		    .toString());
	}
	if (templateFile == null) {
	    debug.error("TemplateCache.get(): requested template doesn't exist");
	    throw new TemplateException(new StringBuffer().append(
		    "TemplateCache.get():couldn't get the template for type=")
		    .append(type).append(" component=").append(component)
		    .append(" clientPath=").append(clientPath)
		    .append(" filename=").append(filename).toString());
	}

	// return the template
	TemplateCacheElement elem = getElement(templateFile);
	return elem.getData();
    }

    private TemplateCacheElement getCachedTemplate(File templateFile) {
	if (debug.messageEnabled())
	    debug.message(new StringBuffer().append(
		    "TemplateCache().getCachedTemplate(): tk=").append(
		    templateFile).toString());
	// Unlocked lookup; the synchronized map covers a single get.
	return (TemplateCacheElement) templates.get(templateFile);
    }

    private TemplateCacheElement getElement(File templateFile)
	    throws TemplateException {
	// get the template
	TemplateCacheElement elem = getTemplate(templateFile);

	// done, return template
	if (elem == null) {
	    debug.error(errorString(templateFile, "TemplateCache.get(): "
		    + "failed get"));
	    throw new TemplateNotFoundException(errorString(templateFile,
		    "TemplateCache.get(): template not found"));
	} else
	    return elem;
    }

    /**
     * The first session passed creates the cache and its scanner. init runs on every call because
     * the scanner drops its session on most session events, and a later valid session then
     * reattaches it.
     */
    public static TemplateCache getInstance(Session session) {
	if (cache == null) {
	    synchronized (templateCacheClass != null ? templateCacheClass
		    : (templateCacheClass = classForName("com.meltatra.portalserver.desktop.util.TemplateCache"))) {
		if (cache == null) {
		    cache = new TemplateCache(session);
		    if (debug.messageEnabled())
			debug
				.message("TemplateCache.getInstance(): created new cache instance");
		}
	    }
	}
	cache.getScanner().init(session);
	return cache;
    }

    private TemplateCacheScanner getScanner() {
	return scanner;
    }

    private int getSize() {
	return templates.size();
    }

    /**
     * Hits are served by an unlocked lookup; on a miss the lookup repeats under the instance lock,
     * so two threads missing the same file read it once. A failed read caches nothing, and the
     * next request tries the file again. The scanner holds the same lock, since it locks cache,
     * which is this instance.
     */
    private TemplateCacheElement getTemplate(File templateFile)
	    throws TemplateException {
	TemplateCacheElement elem = null;

	elem = getCachedTemplate(templateFile);
	if (elem == null) {
	    if (debug.messageEnabled())
		debug.message(errorString(templateFile, "TemplateCache.get(): "
			+ "failed un-synced cache lookup, trying sync'd lookup"));

	    synchronized (this) {
		elem = getCachedTemplate(templateFile);
		if (elem == null) {
		    if (debug.messageEnabled())
			debug.message(errorString(templateFile,
				"TemplateCache.get(): "
					+ "failed synced cache lookup, doing read"));

		    elem = readTemplate(templateFile);
		    if (elem != null)
			templates.put(templateFile, elem);
		}
	    }
	}
	return elem;
    }

    /**
     * Reads the file line by line and ends each line with "\n", so "a\r\nb" becomes "a\nb\n".
     * Returns null when the file is missing, its encoding is unsupported or reading fails.
     */
    private TemplateCacheElement readTemplate(File templateFile) {
	BufferedReader in = null;
	FileInputStream fis = null;
	// get an inputstream from the file
	try {
	    fis = new FileInputStream(templateFile);
	    in = new BufferedReader(new UnicodeInputStreamReader(fis));
	} catch (FileNotFoundException ex) {
	    if (debug.warningEnabled()) {
		debug.warning(new StringBuffer().append(
			"TemplateCache.readTemplate(): not found templateFile=")
			.append(templateFile.toString()).toString(), ex);
	    }
	    return null;
	} catch (UnsupportedEncodingException ex) {
	    debug.error(new StringBuffer().append(
		    "TemplateCache.readTemplate(): encoding" + " not supported"
			    + " for locale").append(templateFile.toString())
		    .toString());
	    debug.error("TemplateCache.readTemplate()", ex);
	    try {
		if (fis != null)
		    fis.close();
	    } catch (IOException ioe) {
		debug.error(
			"TemplateCache.readTemplate(): error closing input stream",
			ioe);
	    }
	    return null;
	}

	// Taken before reading, so a change written during the read leaves a newer file time and the
	// scanner reads the file again.
	long lastmodified = templateFile.lastModified();

	// read the file in
	StringBuffer data = new StringBuffer(256);
	TemplateCacheElement elem = null;

	try {
	    String line = null;
	    while ((line = in.readLine()) != null)
		data.append(line).append("\n");
	    elem = new TemplateCacheElement(data, lastmodified);
	} catch (IOException ex) {
	    debug.error(new StringBuffer().append(
		    "TemplateCache.readTemplate(): error reading" + " templateFile=")
		    .append(templateFile.toString()).toString(), ex);
	    elem = null;
	} finally {
	    try {
		if (in != null)
		    in.close();
	    } catch (IOException ex) {
		debug.error(
			"TemplateCache.readTemplate(): error closing input stream",
			ex);
	    }
	}
	return elem;
    }

    /**
     * Its monitor guards session, profile and interval and is also what run waits on, so the
     * notify in readInterval wakes the loop early.
     */
    private static class TemplateCacheScanner extends Thread implements
	    com.meltatra.portalserver.profile.ProfileListener,
	    com.meltatra.portalserver.session.SessionListener {

	private final TemplateCache templateCache;

	/**
	 * 900000 ms, which is 15 minutes; used until the profile yields a valid interval.
	 */
	private final long DEFAULT_INTERVAL = 900000L;

	private long interval = DEFAULT_INTERVAL;

	private Session session = null;

	private Profile profile = null;

	/**
	 * Last session this scanner registered with, so re-attaching to the same session does not add
	 * the listener twice.
	 */
	private Session listenedSession = null;

	TemplateCacheScanner(TemplateCache templateCache, Session session) {
	    this.templateCache = templateCache;
	    setDaemon(true);
	    init(session);
	}

	/**
	 * Returns at once while a session is attached. Otherwise it attaches under the monitor, unless
	 * the session is null, its state cannot be read, or the state is 0, 2 or 3. Any registration
	 * failure leaves session null, so a later call retries.
	 */
	void init(Session session) {
	    if (this.session != null)
		return;
	    synchronized (this) {
		if (this.session == null) {
		    if (debug.warningEnabled())
			debug.warning("TemplateCacheScanner.init():"
				+ " (re-)initing scanner");

		    if (session == null) {
			if (debug.warningEnabled())
			    debug.warning("TemplateCacheScanner.init():"
				    + " null session");
			return;
		    }

		    int state = 0;
		    try {
			state = session.getState(false);
		    } catch (com.meltatra.portalserver.session.SessionException e) {
			debug.error("TemplateCache.init()", e);
			return;
		    }

		    // session states the scanner can't attach to
		    if (state == 3 || state == 2 || state == 0) {
			if (debug.warningEnabled())
			    debug.warning("TemplateCacheScanner.init():"
				    + " invalid session state");
			return;
		    }

		    this.session = session;

		    try {
			if (listenedSession != session) {
			    this.session.addSessionListener(this);
			    listenedSession = session;
			}
		    } catch (com.meltatra.portalserver.session.SessionException e) {
			this.session = null;
			debug.error("TemplateCacheScanner.init():"
				+ " failed to add listener");
			debug.error("TemplateCache.TemplateCache()", e);
			return;
		    }
		    // The interval is read here while the monitor is held, which the notify in
		    // readInterval requires.
		    try {
			this.profile = this.session
				.getAppProfile("iwtDesktop");
			this.profile.addProfileListener(this);
			readInterval();
		    } catch (com.meltatra.portalserver.profile.ProfileException e) {
			this.session = null;
			this.profile = null;
			debug.error("TemplateCacheScanner.init():"
				+ " failed to add profile listenver");
			debug.error("TemplateCache.TemplateCache()", e);
			return;
		    }

		    if (debug.warningEnabled())
			debug.warning("TemplateCacheScanner.init():" + " success");
		} else {
		    if (debug.messageEnabled())
			debug.message("TemplateCacheScanner.init():"
				+ " already inited");
		}
	    }
	}

	public void profileChanged(ProfileEvent event) {
	    if (debug.warningEnabled())
		debug.warning("TemplateCacheScanner().profileChanged():"
			+ " got event");

	    synchronized (this) {
		if (debug.messageEnabled())
		    debug.message("TemplateCacheScanner().profileChanged():"
			    + " handling event");
		// Only events of type 0 replace the profile and re-read the interval.
		if (event.getType() == 0) {
		    profile = event.getProfile();
		    readInterval();
		    if (debug.messageEnabled())
			debug.message("TemplateCacheScanner().profileChanged():"
				+ " done handling event");
		}
	    }
	}

	/**
	 * The profile value is in seconds, so "600" gives 600000 ms. notify is reached only after a
	 * successful parse, and the caller must hold this monitor. On any error the interval returns
	 * to the default.
	 */
	private void readInterval() {
	    try {
		interval = Long.parseLong(profile
			.getAttributeString("iwtDesktop-templateScanInterval")) * 1000l;
		if (debug.messageEnabled())
		    debug
			    .message(new StringBuffer()
				    .append(
					    "TemplateCacheScanner.readInterval():"
						    + " read interval=")
				    .append(interval).toString());
		notify();
	    } catch (com.meltatra.portalserver.profile.ProfileException e) {
		interval = DEFAULT_INTERVAL;
		debug.error("TemplateCacheScanner.readInterval():"
			+ " couldn't read");
		debug.error("TemplateCacheScanner.readInterval()", e);
	    } catch (NumberFormatException e) {
		interval = DEFAULT_INTERVAL;
		debug.error("TemplateCacheScanner.readInterval():"
			+ " couldn't parse");
		debug.error("TemplateCacheScanner.readInterval()", e);
	    }
	}

	/**
	 * Each pass waits up to interval ms, and wait(0) waits until notified. It then scans while
	 * holding the cache lock, so get reads no file at the same time. wait throws
	 * IllegalArgumentException for a negative interval; that exception and interruptions are
	 * logged and the loop continues.
	 */
	public void run() {
	    while (true) {
		try {
		    if (debug.messageEnabled())
			debug.message(new StringBuffer()
				.append("TemplateCacheScanner().run():"
					+ " interval=").append(interval)
				.toString());

		    synchronized (this) {
			wait(interval);
		    }

		    if (debug.messageEnabled())
			debug.message("TemplateCacheScanner().run():"
				+ " done waiting, scanning");
		    if (cache != null) {
			synchronized (cache) {
			    scan();
			}
			if (debug.messageEnabled())
			    debug.message("TemplateCacheScanner().run():"
				    + " done scanning");
		    }
		} catch (java.lang.InterruptedException ie) {
		    debug.error("TemplateCacheScanner.run()", ie);
		} catch (java.lang.IllegalArgumentException iae) {
		    debug.error("TemplateCacheScanner.run()", iae);
		}
	    }
	}

	/**
	 * Re-reads each cached file whose current time is newer than the stored one. Putting an
	 * existing key only replaces its value, so the key iteration is not disturbed. A failed
	 * re-read keeps the old entry. A missing file reports time 0, so its entry stays.
	 */
	private void scan() {
	    File key;
	    for (Iterator files = templateCache.templates.keySet().iterator(); files
		    .hasNext();) {
		key = (File) files.next();
		if (debug.messageEnabled())
		    debug.message(new StringBuffer().append(
			    "TemplateCacheScanner().scan():" + " key=").append(
			    key.toString()).toString());

		TemplateCacheElement elem = null;

		elem = cache.getCachedTemplate(key);
		if (elem == null) {
		    debug.error("TemplateCacheScanner.scan():"
			    + " couldn't look up key is map!");
		    continue;
		} else {
		    if (debug.messageEnabled())
			debug.message("TemplateCacheScanner().scan():"
				+ " got element");
		}

		long cacheModified = elem.getLastModified();
		long fileModified = key.lastModified();
		if (debug.messageEnabled())
		    debug.message(new StringBuffer().append(
			    "TemplateCacheScanner().scan():" + " cacheModified=")
			    .append(cacheModified).append(" fileModified=")
			    .append(fileModified).toString());

		if (fileModified > cacheModified) {
		    if (debug.messageEnabled())
			debug.message("TemplateCacheScanner().scan():"
				+ " disk file newer, re-reading");
		    elem = cache.readTemplate(key);
		    if (elem != null)
			templateCache.templates.put(key, elem);
		}
	    }
	}

	public void sessionChanged(com.meltatra.portalserver.session.SessionEvent event) {
	    synchronized (this) {
		int eventType = event.getType();
		if (debug.messageEnabled())
		    debug.message(new StringBuffer().append(
			    "TemplateCacheScanner.sessionChanged():"
				    + " type=").append(eventType).toString());

		// Event types 0 and 4 are ignored; any other detaches session and profile so the next
		// getInstance can attach a new session.
		if (eventType == 0 || eventType == 4) {
		    return;
		}
		this.session = null;
		this.profile = null;
	    }
	}

    }

    /**
     * One file's text together with the file time it had when read.
     */
    private class TemplateCacheElement {

	private long lastModified = 0;

	private StringBuffer data = null;

	TemplateCacheElement(StringBuffer data, long lastModified) {
	    this.data = data;
	    this.lastModified = lastModified;
	}

	StringBuffer getData() {
	    return this.data;
	}

	long getLastModified() {
	    return this.lastModified;
	}

	void setData(StringBuffer data) {
	    this.data = data;
	}

	void setLastModified(long lastModified) {
	    this.lastModified = lastModified;
	}
    }
}
