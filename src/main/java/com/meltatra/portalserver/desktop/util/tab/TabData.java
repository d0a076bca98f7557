package com.meltatra.portalserver.desktop.util.tab;

import com.meltatra.portalserver.desktop.DesktopUser;
import com.meltatra.portalserver.desktop.DesktopUserCache;
import com.meltatra.portalserver.desktop.util.Layout;
import com.meltatra.portalserver.desktop.util.UnknownLayoutException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileEvent;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileListener;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionEvent;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.SessionListener;
import com.meltatra.portalserver.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance per session, cached by session ID. It mirrors the iwtTab-* profile attributes,
 * keeps the selected tab name in the session and keeps the start tab in the profile.
 */
public class TabData implements SessionListener, ProfileListener {

    private static final String sccsID = "@(#)TabData.java\t1.6 01/05/16 Acme Widgets Ltd.";

    private static Debug debug = Debug.getInstance("iwtTab");

    private Session session = null;
    private Profile profile = null;
    private Map tabs = null;
    private UnmodifiableTab makeTab = null;
    private String startTabName = null;
    private String selectedTabName = null;
    private Map tabPatterns = null;
    /**
     * Guarded by the TabData.class lock in both getInstance and sessionChanged.
     */
    private static Map tabDataCache;
    /**
     * Stays -1 until readMaxTabs runs during construction.
     */
    private int maxTabs = -1;
    private List tabOrder = null;
    /**
     * Names of tabs whose providers were already preloaded. Entries are never removed, so each tab
     * is preloaded at most once per instance.
     */
    private HashSet tabsSelected = new HashSet();

    static {
        debug.setDebug();
        tabDataCache = new HashMap();
    }

    /**
     *
     * Sole constructor.
     *
     * @param s <code>Session</code> of which to use to gather tab data.
     *
     * @exception TabException when some internal error occurs that keeps the
     * data from being initialized.
     */
    private TabData(Session s) throws TabException {
        session = s;

        try {
            // Registered first so that sessionChanged can evict this instance from the cache when
            // the session changes.
            session.addSessionListener(this);
            profile = session.getUserProfile();
        } catch (SessionException e) {
            throw new TabException("couldn't work with session");
        } catch (ProfileException e) {
            throw new TabException("couldn't work with profile");
        }

        // If this throws, getInstance caches nothing, since only fully read instances are stored.
        readTabs();
    }

    /**
     * 
     * Returns the tabs, in tab order, as a list of serialized tab strings.
     *
     * @param m Map of tabs (not read; the tabs are taken in tab order).
     * @return <code>List</code> of serialized tab strings.
     *
     * @exception TabException when collection cannot be gotten.
     */
    private List asAttribute(
        Map m
    ) throws TabException {
        // Ignores m and serializes in tabOrder, so the profile keeps the user's tab order.
        List l = new ArrayList(); // of serialized tab Strings.

        for (Iterator i = getTabs().iterator(); i.hasNext();) {
            UnmodifiableTab t = (UnmodifiableTab)i.next();
            l.add(t.toString());
        }

        return l;
    }
    
    private void check() {
        debug.error("TabData.check(): tabOrder=" + tabOrder);
        debug.error("TabData.check(): tabs=" + tabs);
        debug.error("TabData.check(): tabPatterns=" + tabPatterns);
        debug.error("TabData.check(): selectedTabName=" + selectedTabName);
        debug.error("TabData.check(): startTabName=" + startTabName);
    }
    
    /**
     * Query to know if tab is contained with tab list or not.
     *
     * @param tabName Name of tab to search for.
     * @return whether or not the tab exists.
     */
    public synchronized boolean containsTab(String tabName) {
        return tabs.containsKey(tabName);
    }
    
    /**
     *
     * Returns the known number of available tabs for this user.
     *
     * @return <code>int</code> containing number of known tabs that are 
     * available.
     */
    public synchronized int getAvailableTabsSize() {
        return tabs.size();
    }

    private String getFromSession(String key) throws TabException {
        String rv;
        
        try {
            rv = session.getProperty(key);
        } catch (SessionException e) {
            throw new TabException("couldn't get from session key=" + key);
        }
        
        return rv;
    }


    /**
     * Gets a tab data instance.
     *
     * @param s <code>Session</code> to use to instantiate tab data instance.
     * @return <code>TabData</code> instance.
     *
     * @exception TabException if tab data cannot be created.
     */
    public static TabData getInstance(Session s) throws TabException {
        synchronized(TabData.class) {
           
            // Lookup and creation share one lock, so concurrent first calls for a session build
            // only one instance.
            SessionID sid = s.getID();
        
            TabData td = (TabData)tabDataCache.get(sid);
            if (td == null) {
                td = new TabData(s);
                tabDataCache.put(sid, td);
            }

            return td;
        }
    }
    
    /**
     *
     * Returns reference to the <code>makeTab</code>.
     *
     * @return NOT COPIED reference to <code>makeTab</code> cloned from
     * data here.
     */
    public synchronized UnmodifiableTab getMakeTab() {
        return makeTab;
    }
    
    /**
     *
     * Returns the maximum number of tabs a user may have.
     *
     * @return <code>int</code> containing the maximum number of tabs that a
     * user may have.
     */
    public synchronized int getMaxTabs() {
        return maxTabs;
    }

    /**
     * Returns the reference to the selected (current) tab.
     *
     * @return NOT COPIED reference to the currently selected tab.
     * @exception TabException when tab may not be available.
     */
    public synchronized UnmodifiableTab getSelectedTab() throws TabException {
        return getTab(getSelectedTabName());
    }

    /**
     *
     * Returns the name of the currently selected tab.
     *
     * @return String containing the name of the currently selected tab.
     * @exception TabException when tab may not be available.
     */
    public synchronized String getSelectedTabName() throws TabException {
        return selectedTabName;
    }
    
    /**
     * Returns the reference to the start tab.
     *
     * @return NOT COPIED reference to the start tab.
     * @exception TabException when tab may not be available.
     */
    public synchronized UnmodifiableTab getStartTab() throws TabException {
        return getTab(getStartTabName());
    }

    /**
     *
     * Returns the name of the tab that acts as its start tab.
     *
     * @return name of the tab that acts as its start tab.
     */
    public synchronized String getStartTabName() {
        return startTabName;
    }
    
    /**
     * Returns a tab by name.
     *
     * @param name Name of tab to get.
     * @return Reference to the tab.
     * @exception TabException when tab may not be available.
     */
    public synchronized UnmodifiableTab getTab(String name) throws TabException {
        UnmodifiableTab rv = (UnmodifiableTab)tabs.get(name);
        
        // Unknown names throw instead of returning null. setSelectedTabName and setStartTabName
        // rely on this as their existence check.
        if (rv == null) {
            throw new TabException("couldn't get tab name=" + name);
        }
        
        return rv;
    }
    
    /**
     * Fills the map of available tabs.  Map is indexed by name with value
     * being a specific tab object.
     *
     * @param e Enumeration of available tabs.
     * @exception TabException when map cannot be gotten.
     */
    private void getTabMap(
        Enumeration e
    ) throws TabException {
        // Both collections are replaced wholesale, so a reread drops tabs no longer in the
        // profile. tabOrder follows the order of the profile values.
        tabOrder = new ArrayList();
        tabs = new HashMap();
        
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            UnmodifiableTab t = TabFactory.createUnmodifiable(session, s);
            tabs.put(t.getName(), t);
            tabOrder.add(t.getName());
        }
    }

    /**
     * Returns a tab pattern by name.
     *
     * @param name Name of tab pattern to get.
     * @return Reference to the tab pattern.
     * @exception TabException when tab may not be available.
     */
    public synchronized UnmodifiableTab getTabPattern(
        String name
    ) throws TabException {
        // Patterns are always built by createUnorderedUnmodifiable, which returns a plain Tab, so
        // this cast holds.
        Tab rv = (Tab)tabPatterns.get(name);
        
        if (rv == null) {
            throw new TabException("couldn't get tab pattern name=" + name);
        }
        
        return rv;
    }

    /**
     * Fills the map of available tab patterns.  Map is indexed by tab name 
     * with value being a specific tab pattern object.
     *
     * @param e Enumeration of available tab patterns.
     * @exception TabException when map cannot be gotten.
     */
    private void getTabPatternMap(
        Enumeration e
    ) throws TabException {
        tabPatterns = new HashMap();
        
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            // Patterns are never provider-ordered, unlike the tabs themselves.
            UnmodifiableTab t = TabFactory.createUnorderedUnmodifiable(
                                   session, s);
            tabPatterns.put(t.getName(), t);
        }
    }

    /**
     * Returns a <code>Collection</code> of UNCOPIED tab pattern references in 
     * this tab data instance.  This method will not protect against 
     * modifications, it's up to the user not to do bad things.
     *
     * @return UNCOPIED <code>Collection</code> of tab pattern references.
     */
    public synchronized Collection getTabPatterns() {
        return Collections.unmodifiableCollection(tabPatterns.values());
    }

    /**
     * Returns a <code>List</code> of UNCOPIED tab references in 
     * this tab data instance.  This method will not protect against 
     * modifications, it's up to the user not to do bad things.
     *
     * @return UNCOPIED <code>List</code> of tab references.
     */
    public synchronized List getTabs() {
        // Return them in tab order.
        List rv = new ArrayList();

        // Built fresh on each call, so later changes to the order do not show in a returned list.
        // The tab objects themselves are shared.
        for (Iterator i = tabOrder.iterator(); i.hasNext();) {
            rv.add(tabs.get((String)i.next()));
        }
        
        return rv;
    }
   
    /**
     * Called when the user profile changes.  The tab data is reread
     * only for events of type 0.
     *
     * @param e ProfileEvent holding information as to what changed.
     */
    public void profileChanged(ProfileEvent e) {
        int type = e.getType();

        if (debug.messageEnabled()) {
            debug.message("TabData.profileChanged(): type=" + type);
        }
        
        switch (type) {
            // Only type 0 rereads. Failures are only logged, and fields read before the failure
            // keep their new values.
            case 0: {
                synchronized(this) {
                    try {
                        readTabs();
                    } catch (TabException te) {
                        debug.error("TabData.profileChanged()", te);
                    }
                }
            } break;
        }
    }


    private void putInSession(
        String key,
        String value
    ) throws TabException {
        try {
            session.setProperty(key, value);
        } catch (SessionException e) {
            throw new TabException("couldn't set in session " +
                                   key + "=" + value);
        }
    }


    private void readAvailableTabs() 
    throws ProfileException, TabException {
        getTabMap(profile.getAttribute("iwtTab-tabs"));
    }

    private int readLayout() throws TabException {
        String layoutName = null;
        
        try {
            layoutName = profile.getAttributeString("iwtDesktop-layout");
        } catch (ProfileException e) {
            throw new TabWrapperException("couldn't read layout", e);
        }
        
        int rv;
        
        try {
            rv = Layout.toInt(layoutName);
        } catch (UnknownLayoutException e) {
            throw new TabException("unknown layout=" + layoutName);
        }
        
        return rv;
    }
    
    private void readMakeTab() 
    throws ProfileException, TabException {
        String makeTabSerialized = 
                          profile.getAttributeString("iwtTab-makeTab");
        makeTab = TabFactory.createUnorderedUnmodifiable(session, makeTabSerialized);
    }

    private void readMaxTabs() throws ProfileException {
        // A missing or non-numeric value throws NumberFormatException, which is unchecked and
        // passes through readTabs.
        maxTabs = Integer.parseInt(profile.getAttributeString(
                                     "iwtTab-maxTabs"));
    }

    private void readSelectedTabName() throws TabException {
        boolean mustWrite = false;
        
        // Falls back to the start tab when nothing is selected yet or the selected tab no longer
        // exists. The start tab itself is not checked.
        if (selectedTabName == null) {
            selectedTabName = getFromSession("iwtTab.selectedTab");
        }
        if (selectedTabName == null) {
            mustWrite = true;
        } else {
            try {
                getSelectedTab();
            } catch (TabException e) {
               debug.error("TabData.readSelectedTabName(): tab was null");
               mustWrite = true;
            }
        }

        if (mustWrite) {
            selectedTabName = getStartTabName();
	    // Marked as seen without preloading, so selecting this tab later through
	    // setSelectedTabName skips the preload.
	    tabsSelected.add(getSelectedTabName());
	    if (debug.messageEnabled()) {
		debug.message("TabData.readSelectedTabName(): added " 
		+ getSelectedTabName());
	    }
	    
            writeSelectedTabName();
        }
    }

    private void readStartTabName() throws ProfileException {
        startTabName = profile.getAttributeString("iwtTab-startTab");
    }

    private void readTabPatterns() 
    throws ProfileException, TabException {
        getTabPatternMap(profile.getAttribute("iwtTab-tabPatterns"));
    }

    /**
     *
     * Reads all the tab data from the profile.  It may use internals to read
     * the data but getXXX() will now return up-to-date data.
     */
    public synchronized void readTabs() throws TabException {
        try {
            // Prime the cache.
            profile.getAttributes("iwtTab-*");
            
            // Tabs must be read before readSelectedTabName, which checks the selected name against
            // them.
            readAvailableTabs();
            readMakeTab();
            readTabPatterns();
            readStartTabName();
            readMaxTabs();
            // Must come after readStartTabName(), which the selected
            // tab falls back on.
            readSelectedTabName();
        } catch (ProfileException e) {
            throw new TabWrapperException("couldn't read tabs", e);
        }
    }        

    /**
     * Removes selected tab.
     *
     * @exception TabException when a serious profile error occurs
     */
    public ModifiableTab removeTab() throws TabException {
        return removeTab(getSelectedTabName());
    }
    
    /**
     * Removes tab by name.
     *
     * @param name Name of tab to remove.
     * @exception TabException when a serious profile error occurs
     */
    public synchronized ModifiableTab removeTab(
        String name
    ) throws TabException {
        // At least one tab must remain; the count is checked before anything changes.
        if (tabOrder.size() <= 1) {
            debug.error("TabData.removeTab(): old tab was null");
            throw new TabException("cannot remove only tab!");
        }
        
        ModifiableTab oldTabObject = (ModifiableTab)tabs.remove(name);
        
        if (oldTabObject == null) {
            debug.error("TabData.removeTab(): old tab was null");
            throw new TabException("couldn't remove tab, it didn't exist");
        }
        
        tabOrder.remove(name);
        
        // Reconfigure start and selected tab.
        writeAvailableTabs();

        if (tabOrder.size() == 0) {
            // No reasonable fallback.
            startTabName = null;
            selectedTabName = null;
        } else {
            // Last fallback.
            if (getStartTabName().equals(name)) {
                // A removed start tab falls back to the selected tab (or the first tab if that was
                // removed too), and a removed selected tab falls back to the start tab.
                setStartTabName(getSelectedTabName().equals(name)
                                ? (String)tabOrder.get(0) : selectedTabName);
            }
            
            if (getSelectedTabName().equals(name)) {
                setSelectedTabName(startTabName);
            }
        }
        
        return oldTabObject;
    } 

    /**
     * Renames an existing tab with a new name.
     *
     * @param oldName Old tab name.
     * @param newName New tab name.
     * @exception TabException when tab cannot be renamed
     */
    public synchronized void renameTab(
        String oldName,
        String newName
    ) throws TabException {
        ModifiableTab oldTabObject = (ModifiableTab)tabs.remove(oldName);
        
        if (oldTabObject == null) {
            throw new TabException("couldn't rename tab, it didn't exist");
        }
        
        oldTabObject.setName(newName);
        tabs.put(oldTabObject.getName(), oldTabObject);
        
        // Reinserts at the old index so the renamed tab keeps its place in the order.
        int position = tabOrder.indexOf(oldName);
        tabOrder.remove(oldName);
        tabOrder.add(position, newName);
        
        writeAvailableTabs();

        // Rename start and selected tabs if necessary.
        if (getSelectedTabName().equals(oldName)) { 
            // Start and selected names are updated only after the tab list has been written.
            setSelectedTabName(newName);
        }
        if (getStartTabName().equals(oldName)) {
            setStartTabName(newName);
        }
    } 
        
    /**
     * When the session for which this tab data instance was created
     * receives an event other than type 0 or 4, this data
     * instance is removed from the static cache. It should be recreated
     * when it's needed.
     *
     * @param event SessionEvent holding type of method notification.
     */
    public void sessionChanged(SessionEvent event) {
        synchronized(TabData.class) {

            int type = event.getType();
        
            if (debug.messageEnabled()) {
                debug.message("TabData.sessionChanged(): type=" + type);
            }

            switch (type) {
               // Types 0 and 4 keep the cached instance. Every other type evicts it, and the next
               // getInstance builds a fresh one.
               case 0:
               case 4:
               break;
	       
	       default:
                   Session s = event.getSession();
                   SessionID sid = s.getID();
                   tabDataCache.remove(sid);
            }
        }
    }
    
    /**
     * Sets selected tab.
     *
     * @param t Tab to set selected.
     * @exception TabException when tab may not be available.
     */
    public void setSelectedTab(
        UnmodifiableTab t
    ) throws TabException { 
        setSelectedTabName(t.getName());
    }

    /**
     * Sets selected tab by name.
     *
     * @param name Name of tab to set selected.
     * @exception TabException when tab may not be available.
     */
    public synchronized void setSelectedTabName(
        String name
    ) throws TabException { 
        // Test for name actually existing.
        try {
            // Only names present in tabs may be selected.
            getTab(name);
        } catch (TabException te) {
            throw new TabException("attempt to set selected to non-existent " +
                                   "tab");
        }

        selectedTabName = name;
        writeSelectedTabName();

	// Preloads providers, attributes and privileges once per tab name. A tab with channels "a" and
	// "b" loads the patterns "a*" and "b*".
	if (!tabsSelected.contains(getSelectedTabName())) {
	    try { 
		/* 
		 * Pre-load and cache the attributes and their privileges
		 * for all the providers on this tab.
		 */
		DesktopUser u = 
			DesktopUserCache.getInstance().get(session);
		// An unordered read is enough here, since only the set of channels matters.
		List b=getSelectedTab().getChannels(false);
		u.getProviderManager().initProviders(b);
		// Load attributes for selected providers
		HashSet h=new HashSet();
		for (int i=0; i<b.size(); i++) {
		    h.add((String)b.get(i)+"*");
		}
		profile.loadAttributes(h);
		// Load privileges for selected providers
		profile.loadPrivileges(h);
		if (debug.messageEnabled()) {
		    debug.message(
			"TabData.setSelectedTabName(): Loaded attrs/privs for tab "
			+ getSelectedTabName() + " = " + h.toString());
		}
	    } catch (ProfileException e) {
		// A preload failure is only logged. The tab is still marked below, so the preload is not
		// retried.
		if (debug.warningEnabled()) {
		    debug.warning(
			"TabData.setSelectedTabName(): Was unable to pre-load providers attributes.", 
			e);
		}
	    }
	    tabsSelected.add(getSelectedTabName());
	}
    }

    /**
     * Sets the start tab by name to the currently selected tab.
     *
     * @exception TabException when tab may not be available.
     */
    public void setStartTabName() throws TabException {
        // Copies the selected tab into the start tab and persists it in the profile.
        setStartTabName(getSelectedTabName());
    }

    /**
     * Sets start tab.
     *
     * @param t Tab to set start.
     * @exception TabException when tab may not be available.
     */
    public void setStartTabName(UnmodifiableTab t) throws TabException {
        setStartTabName(t.getName());
    }
    
    /**
     * Sets start tab by name.
     *
     * @param name Name of tab to set start.
     * @exception TabException when tab may not be available.
     */
    public synchronized void setStartTabName(String name) throws TabException {
        // Test for name actually existing.
        try {
            getTab(name);
        } catch (TabException te) {
            throw new TabException("attempt to set start to non-existent tab");
        }

        startTabName = name;
        writeStartTabName();
    }
    
    /**
     * Sets tab by name and updates profile.  This method does not set
     * the tab to be the current selected one.
     *
     * @param t Tab to set.
     * @exception TabException when tab cannot be set.
     */
    public void setTab(ModifiableTab t) throws TabException {
        setTab(t, false);
    }

    /**
     * Sets tab and updates profile.  This method can also
     * make it the current selected tab.
     *
     * @param t Tab to set.
     * @param setSelected whether or not to set this new tab as selected.
     * @exception TabException when tab cannot be set.
     */
    public synchronized void setTab(
        ModifiableTab t, 
        boolean setSelected
    ) throws TabException {
        if (t == null) {
            throw new TabException("tried to set null tab");
        }
        
        // A tab with an existing name replaces it in place; a new name is appended at the end of
        // the order.
        tabs.put(t.getName(), t);
        if (!tabOrder.contains(t.getName())) {
            tabOrder.add(t.getName());
        }

        writeAvailableTabs();

        if (setSelected) {
            // Selection happens after the write, so a failed write leaves the selection unchanged.
            setSelectedTab(t);
        }
    }

    /**
     * Writes the tab data to profile.
     *
     * @exception TabException on profile write failure.
     */
    private void writeAvailableTabs() throws TabException {
        // Serializes tabs in tabOrder, not in map order.
        List l = asAttribute(tabs);

        try {
            profile.setAttribute("iwtTab-tabs",
                                 Collections.enumeration(l),
                                 6); // as values
            profile.store(true);
        } catch (ProfileException e) {
            debug.error("TabData.writeAvailableTabs()", e);
            throw new TabException("couldn't write available tabs");
        }
    }

    private void writeSelectedTabName() throws TabException {
        // Kept in the session rather than the profile, so the selected tab is per session while
        // the start tab persists.
        putInSession("iwtTab.selectedTab",
                     getSelectedTabName());
    }
    
    private void writeStartTabName() throws TabException {
        try {
            profile.setAttributeString("iwtTab-startTab",
                                       getStartTabName(),
                                       6);
            profile.store(true);
        } catch (ProfileException e) {
            debug.error("TabData.writeStartTabName(): name=" + getStartTabName(), e);
            throw new TabException("couldn't write start tab");
        }
    }

}
