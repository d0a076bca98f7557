package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.UnknownLayoutException;
import com.meltatra.portalserver.desktop.util.channellist.ChannelListException;
import com.meltatra.portalserver.desktop.util.tag.TemplateElement;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderException;
import com.meltatra.portalserver.providers.ProviderWrapperException;
import com.meltatra.portalserver.util.Debug;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * The FrontProvider aggregates and displays content from selected channels.
 */

class FrontProvider extends com.meltatra.portalserver.desktop.DesktopProvider {
    private static final String sccsID =
        "%W% %E% Sun Microsystems";
    
    private static Debug debug = Debug.getInstance("iwtDesktop");

    /**
     *  Creates a new FrontProvider object.
     */
    public FrontProvider() {
	super();
    }
    
    /**
     *  Builds a page of content from each of the passed-in ProviderCaller's
     *  content objects.
     * @param monitor the <code>Monitor</code> used for synchronization
     * @param user The <code>DesktopUser</code> used for timeouts and layout.
     * @param callers <code>HashMap</code> of the callers for each active
     *			provider.
     * @param parameters Map of parameters.
     * @return the assembled page
     * @throws ProviderException if unable to parse the template or get the
     *	selected providers
     */
    protected StringBuffer buildPage(Monitor monitor, DesktopUser user,
	HashMap callers, Map parameters) throws ProviderException {
	
	StringBuffer leftContent = new StringBuffer();
	StringBuffer centerContent = new StringBuffer();
	StringBuffer rightContent = new StringBuffer();
	StringBuffer fullTopContent = new StringBuffer();
	StringBuffer fullBottomContent = new StringBuffer();
	HashMap providerBlocks = new HashMap();
	Object p = null;

	// wait X secs for all content to come back
	int timeout = user.getServiceTimeout();
	boolean waitedOnce = false;
	
	// The body runs exactly once, because waitedOnce is set at its end. A wakeup before every
	// provider is done is not retried, so whatever finished by then is what gets shown.
	while (!waitedOnce) {
	    if (debug.messageEnabled()) {
		debug.message("FrontProvider.buildPage(): attempting to wait ...");
	    }

	    try {
		// Object.wait needs the monitor's lock. Testing isComplete under that same lock skips the
		// wait when every task has already reported.
		synchronized(monitor) {
		    if (!monitor.isComplete()) {
			if (debug.messageEnabled()) {
			    debug.message("FrontProvider.buildPage(): waiting " +
				"timeout=" + timeout);
			}
			// The service timeout is in seconds, so 30 becomes 30000 ms. A timeout of 0 makes
			// Object.wait block until notified, with no limit.
			monitor.wait(timeout * 1000);
			debug.message("FrontProvider.buildPage(): passed wait");
		    }
		}
	    } catch (InterruptedException ei) {
		// An interrupt only ends the wait early; the page is still built from what has finished.
		debug.error("FrontProvider.buildPage()", ei);
	    }
	    
	    waitedOnce = true; // only wait once for providers to finish
	}

	// stop any providers that are still running
	terminateProviders(callers);

	// get the standard tags
	Hashtable vars = getStandardTags(parameters);
	
	// Detached channels are gathered here instead of into a column, and reach the template as
	// detachedContent.
	StringBuffer detachedContent = new StringBuffer(128);
	
	// Retrieve the content returned from ProviderCaller.  If that 
	// timed-out, fall back to the cached content or a no-content message.
	for (Iterator it = callers.keySet().iterator(); it.hasNext(); ) {
	    StringBuffer pbBuff = new StringBuffer();
	    StringBuffer contentBuf = null;
	    String pf = (String)it.next();
	    ProviderCaller pcaller = (ProviderCaller)callers.get(pf);
	    
	    // A provider the monitor holds has finished. Any other provider falls back to the user's
	    // cache, then to a red no-content notice.
	    if (!monitor.contains(pf)) {
		// provider timed-out or was interrupted
		debug.error("FrontProvider.buildPage(): monitor did not " +
				"contain provider=" + pf);

		// look through cache
		contentBuf = user.getCachedContent(pf);

		if (contentBuf == null) {
		    // cache miss?  something must be wrong
		    String emptyStr = super.bundle.getString("FrontProvider-noContent");

		    contentBuf = new StringBuffer();
		    contentBuf.append("<font size=\"-1\" color=\"red\">\n");
		    contentBuf.append(emptyStr+"\n");
		    contentBuf.append("</font>\n");
		}
	    } else {
		contentBuf = pcaller.getContent();
		
		// This path caches only fresh content from a provider that is shown in place and not
		// minimized.
		if (!pcaller.getProvider().isDetached() &&
		    !pcaller.usingCachedContent() &&
		    !pcaller.getProvider().isMinimized())
		{
		    // cache the content
		    user.putCachedProvider(pf, contentBuf);
		}
	    }	    
	    
	    Provider provider = pcaller.getProvider();
	    boolean isDetached = provider.isDetached();
	    if (isDetached) {
		// special HTML interpretation
	
		// couldn't handle channels that weren't done, so skip
		if (!monitor.contains(pf)) {
		    // A detached channel that did not finish is dropped outright, and its cached content
		    // is not used.
		    continue;
		}
		
 		detachedContent.append(contentBuf);
		continue;
	    }
			
	    // Fill in the content for the user template.
	    String title = provider.getTitle();
	    String bgColor = provider.getBackgroundColor();
	    boolean border = provider.hasBorder();
	    boolean frame = provider.hasFrame();
	    String providerName = provider.getName();
	    
	    // determine if we should show cmds and take colors too
	    vars.put("title", title);
	    // vars is shared by every provider in this loop. Each key the wrapper templates read must
	    // be set on every pass, or the previous provider's value is used.
	    ProviderCommands pcommands = new 
		ProviderCommands(pcaller.getProvider(),user, user.getLocale());
	    vars.put ("providerName", providerName);
	    vars.put ("provider_cmds", pcommands.get().toString());
	    
	    vars.put("content", contentBuf.toString());
	    vars.put("size", "100%");
	    vars.put("bgColor", bgColor);
	    // Borderless providers get a border size of "0" rather than the user's size.
	    vars.put("borderSize", (border ? user.getProviderBorderSize() : "0") );

	    // some providers *do not* have frames at all
	    StringBuffer providerWrapper = null;
	    String wrapperTemplate = null;

	    // Framed providers with content use providerWrapper.html, framed ones with empty content
	    // use minimized.html, and unframed ones use bareProviderWrapper.html.
	    if (frame) {
		if (contentBuf.length() != 0) {
		    wrapperTemplate = "providerWrapper.html";
		} else {
		    // provider returned no content so minimize
		    wrapperTemplate = "minimized.html";
		}
	    } else {
		wrapperTemplate = "bareProviderWrapper.html";
	    }

	    // do the provider wrapper
	    providerWrapper = getTemplate(wrapperTemplate, vars);

	    // add the time that it took to load this provider for debug
	    pbBuff.append("\n<!--").append(pf).append(" took:").append(
		pcaller.getResponseTime()).append("ms-->\n");

 	    pbBuff.append(providerWrapper.toString());
	    // Blocks are keyed by name because callers is a HashMap with no order. Page order comes
	    // from the selected channel list below.
	    providerBlocks.put(pf, pbBuff);
	} // end for (all callers)
	
	// check the layout and build the output
	int layout = -1;
	try {
	    layout = user.getLayout();
	} catch (UnknownLayoutException ue) {
	    // layout is still -1 here, since the assignment never completed.
	    throw new ProviderWrapperException("unknown layout=" + layout, ue);
	}

	List providers = null;
	try {
	    providers = user.getChannelList().getSelected();
	} catch (ChannelListException ce) {
	    throw new ProviderWrapperException("couldn't get channel list", ce);
	}	

	// go through each provider and collect its content into columns
	for (Iterator it = providers.iterator(); it.hasNext(); ) {
	    StringBuffer content = null;
	    String providerName = (String)it.next();

	    // Selected channels with no block are skipped, such as providers that were null when the
	    // callers were spawned.
	    if (!providerBlocks.containsKey(providerName)) {
		// doesn't make any difference if we're detached or not
		debug.warning("FrontProvider.buildPage(): no content for " +
		    "providerName=" + providerName);
		continue;
	    }
	 	    
	    content  = (StringBuffer)providerBlocks.get(providerName);
	    
	    // retrieve the provider, if null, skip this provider
	    Provider provider = user.getProviderManager().getProvider(
		providerName);
	    if (provider == null) {
		debug.error("FrontProvider.buildPage(): got null for " +
		    "providerName=" + providerName);
		continue;
	    }
	
	    // collect it into the correct column
	    int column = provider.getColumn();
	    int width = provider.getWidth();

	    // Widths 1 and 2 go to a side or center column depending on layout. Width 3 goes to the
	    // full-width top and width 4 to the full-width bottom. Width 1 under layout 4 matches no
	    // case and is not placed.
	    switch(width) {
		case 1:
		    switch (layout) {
			case 1:
			    rightContent.append(content);
			    break;
			case 2:
			    leftContent.append(content);
			    break;
			case 3:
			    centerContent.append(content);
			    break;
		    }
		    break;
		case 2:
		    switch (layout) {
			case 1:
			    leftContent.append(content);
			    break;
			case 2:
			    rightContent.append(content);
			    break;
			case 3:
			    // In layout 3, column 1 is left and any other column is right.
			    if (column == 1) {
				leftContent.append(content);
			    } else {
				rightContent.append(content);
			    }
			    break;
			case 4:
			    // In layout 4, column 1 is left, column 2 is right and anything else is center,
			    // matching the edit lists in LayoutProvider.
			    if (column == 2) {
				rightContent.append(content);
			    } else if (column == 1) {
				leftContent.append(content);
			    } else {
				centerContent.append(content);
			    }
			    break;
			default:
			    debug.error("FrontProvider.buildPage(): unknown layout="
				+ layout);
			    break;
		    }
		    break;
		case 3:
		    fullTopContent.append(content);
		    break;
		case 4:
		    fullBottomContent.append(content);
		    break;
		default:
		    debug.error("FrontProvider.buildPage(): unknown width=" 
			+ width);
	    }
	}

	// Set the column widths
	int width1 = -1;
	int width2 = -1;
	int width3 = 0;

	// Percent widths per layout: 1 gives 30/70 with no center, 2 gives 70/30, 3 gives 25/50/25 and
	// 4 gives 33 each. An unknown layout leaves left and right at -1 and center at 0.
	switch(layout) {
	    case 1:
		width1 = 30;
		width2 = 70;
		break;
	    case 2: 
		width1 = 70;
		width2 = 30;
		break;
	    case 3: 
		width1 = 25;
		width2 = 25;
		width3 = 50;
		break;
	    case 4:
		width1 = 33;
		width2 = 33;
		width3 = 33;
		break;
	}

	// put the column widths/content into the hash
	vars.put ("fullTopContent", fullTopContent);
	vars.put ("leftWidth", Integer.toString(width1));
	vars.put ("leftContent", leftContent);
	
	// width3 is the center column and width2 is the right one.
	vars.put ("centerWidth", Integer.toString(width3));
	vars.put ("centerContent", centerContent);

	vars.put ("rightWidth", Integer.toString(width2));
	vars.put ("rightContent", rightContent);
	vars.put ("fullBottomContent", fullBottomContent);
	vars.put ("detachedContent", detachedContent.toString());
	
	vars.put ("help_link", getHelpLink("frontPage"));

	String type = user.getType();
	String bundle = "iwtDesktop";
	String locale = user.getLocale();
	TemplateElement e =
	    new TemplateElement(getSession(), type, locale, bundle, "launchPopup.js");
	vars.put ("launchPopup", e);	
	
	StringBuffer layoutBuf = getTemplate("userTemplate.html", vars);

	return layoutBuf;
    }

    /**
     *  Asynchronously call this session's providers that return content,
     *  and build response.  Callers are spawned in the order specified in
     *  the user, if it is known.
     *
     * @param request HttpServletRequest used for request information.
     * @param response HttpServletResponse used to get a stream.
     * @return <code>StringBuffer</code> the content for user Template
     * @throws ProviderException on failure to spawn the providers or build
     *	puzzle pieces
     */
    public StringBuffer getContent(HttpServletRequest request, 
		    HttpServletResponse response) throws ProviderException {
	DesktopUser user = super.user;
	HashMap callers = null;
	StringBuffer content = new StringBuffer(""); // default content
	Monitor monitor = new Monitor();

	// tell each of my callers to run
	callers = spawnProvidersForContent(monitor, user, request, response);
	
	// The page is built with no channel too, so a user without channels still gets the menu.
	if (monitor != null) {
	    // The request must be a DesktopRequest; its parameter map supplies the standard tags.
	    content = buildPage(monitor, user, callers, 
		(((DesktopRequest)request).getParameterMap()));
	}

	return content;
    }
    
    /**
     *  Spawns a <code>ProviderCaller</code> for each content-returning
     *  provider, which asynchronously caches the provider's content.
     * @param monitor the Monitor that tracks the spawned callers.
     * @param user The <code>DesktopUser</code> that has the list of
     *	selected providers.
     * @param request The <code>HttpServletRequest</code> used by the calling
     *	<code>ProviderCaller</code>.
     * @param response The <code>HttpServletResponse</code> used by the calling
     *	<code>ProviderCaller</code>.
     * @return the spawned callers, keyed by provider name
     * @throws ProviderException on failure to spawn the provider or build
     *	content
     */
    protected HashMap spawnProvidersForContent(Monitor monitor, DesktopUser user,
    			HttpServletRequest request, HttpServletResponse response)
			throws ProviderException {
				    
	Provider provider = null;
	HashMap callers = new HashMap();
	Object p = null;

	// retrieve all content-returning providers
	List userProviders = null;
	try {
	    userProviders = user.getUserProviders();
	} catch (ChannelListException cce) {
	    debug.error("FrontProvider.spawnProvidersForContent()", cce);
	    throw new ProviderWrapperException("couldn't read selected channels",
	    				cce);
	}
	int l = userProviders.size();
	
	// iterate through and spawn off each provider
	for (int i = 0; i < l; i++) {
	    String providerName = (String)userProviders.get(i);
	    provider = 
		user.getProviderManager().getProvider(providerName);

	    // Names with no provider are logged and left out of callers, so they add no task to the
	    // monitor.
	    if (provider == null) {
		debug.error("FrontProvider.spawnProvidersForContent(): " +
		    "was null providerName=" + providerName);
	    } else {
		ProviderCaller caller = null;

		// The task is added before the caller starts, so the monitor already counts it when the
		// caller runs.
		monitor.addTask();
		caller = new ProviderCaller(user, provider, monitor, 
		    user.getLocale(), request, response);
		callers.put(providerName, caller);
		caller.start();
	    }
	}
	
	// let Monitor know that we're finished initializing
	monitor.start();		    
	
	return callers;
    }  

    /**
     *  Asks each Caller to stop running.
     * @param callers <code>HashMap</code> of the callers.
     */
    private void terminateProviders(HashMap callers) { 
	Object p = null;
	// Every caller is asked to stop, including ones that already finished.
	for (Iterator it = callers.keySet().iterator(); it.hasNext(); ) {
	    p = it.next();
	    ProviderCaller caller = (ProviderCaller)callers.get((String)p);
	    caller.terminate();
	}
    }
}
