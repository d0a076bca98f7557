package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.util.Debug;

/**
 * Execute a provider in its own thread
 */
public class ProviderGetter extends Thread {

    private static final String sccsID = "@(#)ProviderGetter.java" +
	"\t1.2 01/05/14 Example Vendor";

    private static Debug debug = Debug.getInstance("iwtDesktop");

    private ProviderManager manager;
    private String providerName;
    private Monitor monitor;
    private Provider provider = null;
    private boolean terminated = false;

    /**
     * Create the provider getter with a manager and provider to run
     * and the monitor to notify upon completion
     * @param manager is the calling ProviderManager
     * @param providerName provider to run
     * @param monitor to notify upon completion
     */
    public ProviderGetter(ProviderManager manager, String providerName,
	    Monitor monitor) {
	this.manager = manager;
	this.providerName = providerName;
	this.monitor = monitor;
    }

    /**
     * Has the provider getter thread been terminated
     * @return if terminated
     */
    public boolean isTerminated() {
	return terminated;
    }

    /**
     * Load and run the provider
     */
    public void run() {
	if (debug.messageEnabled()) {
	    debug.message(new StringBuffer()
		    .append("ProviderGetter.run(): entered for ")
		    .append(providerName).toString());
	}
    
	try {
	    // The terminated flag is checked only here. A terminate() after this point leaves
	    // getProvider running unless it reacts to the interrupt.
	    if (isTerminated()) {
		throw new ProviderTerminatedException(
                    "attempted to run a terminated provider");
	    }

	    if (providerName == null) {
		throw new NullPointerException(
                    "attempted to run with null provider");
	    }

	    // The result is reported under the provider's name. It is null when the provider cannot be
	    // created.
	    provider = manager.getProvider(providerName);
	    monitor.put(providerName, provider);

	    if (debug.messageEnabled()) {
		debug.message(new StringBuffer()
		    .append("ProviderGetter.run(): finished ")
		    .append(providerName).toString());
	    }
	    
	} catch (Exception e) {
	    debug.error(new StringBuffer()
		    .append("ProviderGetter.run(): failed providerName = ")
		    .append(providerName).toString(), e);
	    // Any Exception, including a null name or an earlier terminate(), still reports a null
	    // result for this name.
	    monitor.put(providerName, null);
	}
    }

    /**
     * Interrupt the thread and flag as terminated
     */
    public void terminate() {
	terminated = true;
	interrupt();
    }
}
