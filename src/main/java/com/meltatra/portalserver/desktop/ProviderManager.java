package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Responsible for ensuring that providers are loaded only when needed.
 */
public class ProviderManager {

    /**
     * Cache of initialized providers by name. Only successful loads are stored, so a name that
     * failed is retried on every request.
     */
    private Hashtable providers = new Hashtable();
    private long lastModified = 0;
    private Session session = null;
    /**
     * Provider name to class name, filled by buildClasses and read by initProvider.
     */
    private Hashtable classes = null;

    private static Debug debug = Debug.getInstance("iwtDesktop");

    /**
     * Create a ProviderManager with a Session
     * @param session
     */
    public ProviderManager(Session session) {
	this.session = session;
	this.classes = new Hashtable();
    }

    /**
     * Store the provider names and classes for lazy loading
     * @param names contains provider names to cache the class for
     * @param classes contains classes to cache under the specified name
     */
    public void buildClasses(List names, List classes) {
	// Names and classes are paired by position. classes needs at least as many entries as names,
	// extra classes are ignored, and a repeated name keeps its last class.
	Iterator nit = names.iterator();
	Iterator cit = classes.iterator();

	while (nit.hasNext()) {
	    String name = (String)nit.next();
	    String providerClass = (String)cit.next();
	    this.classes.put(name, providerClass);
	}
    }

    /**
     * Return the number of providers which have been loaded
     * @return providers loaded
     */
    public int getNumProviders() {
	return providers.size();
    }

    /**
     * Get the Provider for a provider name
     * @param name of the provider to get
     * @return the instance of the provider
     */
    public Provider getProvider(String name) {
	if (name == null) {
	    return null;
	} else {
	    Provider provider = (Provider) providers.get(name);
	    if (provider == null) {
		provider = initProvider(name);
		if (provider != null) {
		    providers.put(name, provider);
		}
	    }
	    return provider;
	}
    }

    /**
     * Dynamically load and initialize a provider
     * @param name of the provider to load 
     * @return the instance of the provider
     */
    private Provider initProvider(String name) {
	if (debug.messageEnabled()) {
	    debug.message(new StringBuffer()
		.append("ProviderManager.initProvider(): provider=")
		.append(name).toString());
	}

	Provider provider = null;
	
	String classname = (String)classes.get(name);
	// A name with no registered class yields null and logs only a debug message, not an error.
	if (classname == null) {
	    if (debug.messageEnabled()) {
		debug.message(new StringBuffer()
		    .append("ProviderManager.initProvider(): ")
		    .append("providerClass not found for provider=")
		    .append(name).toString());
	    }
	    return null;
	}

	try {
	    // The class needs an accessible no-argument constructor. Each failure caught below is
	    // logged and yields null rather than propagating.
	    Class cls = Class.forName(classname);
	    provider = (Provider)cls.newInstance();
	    provider.init(name, session);

	    return provider;
	} catch (ClassNotFoundException e) {
	    debug.error("ProviderManager.initProvider()", e);
	} catch (NoClassDefFoundError noclassexep) {
	    debug.error("ProviderManager.initProvider()", noclassexep);
        } catch (IllegalAccessException illaccessexep) {
	    debug.error("ProviderManager.initProvider()", illaccessexep);
	} catch (ClassCastException ce) {
	    debug.error("ProviderManager.initProvider()", ce);
	} catch (InstantiationException ie) {
	    debug.error("ProviderManager.initProvider()", ie);
	} catch (SecurityException se) {
	    debug.error("ProviderManager.initProvider()", se);
	} catch (ProviderException pe) {
	    debug.error("ProviderManager.initProvider()", pe);
	}
    
	return null;
    }

    /**
     * Run all the Providers simultaneously
     * @param providers to be run
     */
    public void initProviders(List providers) {
    
	Monitor monitor = new Monitor();
	Set getters = new HashSet();
    
	for (int i=0; i < providers.size(); i++) {
	    // The task is counted before its thread starts, so a result can never reach the monitor
	    // ahead of its count.
	    monitor.addTask();
	    
	    Thread thread = new ProviderGetter(this,
			    (String)providers.get(i), monitor);
	    thread.start();
	    getters.add(thread);
	}
	monitor.start();

	int timeout;
	try {
	    // The timeout comes from ips.desktop.channelinittimeout, default 30. A non-numeric value
	    // is logged and falls back to 30.
	    timeout = Integer.parseInt(SystemProperties.get(
		"ips.desktop.channelinittimeout", "30"));
	} catch (NumberFormatException nfe) {
	    debug.error("ProviderManager.initProviders(): unable to read "+
		"timeout", nfe);
	    timeout = 30;
	}
	// Running out of time is only logged. Unfinished getters are terminated below, and this method
	// returns either way.
	if (!monitor.isDoneWaiting(timeout)) {
	    debug.error(
                new StringBuffer()
                .append("ProviderManager.initProviders(): failed to ")
                .append("init all providers.\t ")
		.append("completed = ")
                .append(monitor.getCompleted())
		.toString());
	}

	// Every getter is terminated, finished or not. For a thread that has already ended this only
	// sets its flag.
	Iterator iterator = getters.iterator();
	while (iterator.hasNext()) {
	    ((ProviderGetter)iterator.next()).terminate();
	}
    }

    /**
     * Inform each provider that updates should be stored
     */
    public void store() {
	// Visits only providers already loaded, so getProvider returns the cached instance. A failing
	// store is logged and the rest still run.
	Enumeration keys = providers.keys();
	while (keys.hasMoreElements()) {
	    Provider provider = getProvider((String)keys.nextElement());
	    if (provider != null) {
		try {
		    provider.store();
		} catch (ProviderException pe) {
		    debug.error("ProviderManager.store()", pe);
		}
	    }
	}
    }
}
