package com.meltatra.portalserver.desktop.util.tab;

import com.meltatra.portalserver.desktop.util.I18n;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Tab state is one serialized string such as
 * "name=Home|channels=a;b|desc=News|removable=true|renamable=false". create reads it and toString
 * writes it.
 */
class Tab implements ModifiableTab {

    private static final String sccsID = "@(#)Tab.java\t1.7 03/03/04 Acme Widgets Ltd.";

    private static Debug debug = Debug.getInstance("iwtTab");
    
    protected String desc = null;
    protected List channels = null;
    protected String name = null;
    protected boolean removable = false;
    protected boolean renamable = false;
    protected Session session = null;
    protected Profile profile = null;
    private static final String TABS = "iwtTab-tabs";

    /**
     * Parses first, so a malformed string fails before the profile is fetched.
     */
    Tab (Session session, String createFrom) throws TabException {
        this.session = session;

        create(createFrom);
        getProfile(session);

    }

    Tab(Session session, 
        String name, 
        String desc, 
        List channels, 
        boolean removable,
        boolean renamable) throws TabException {
        
        this.session = session;
        
        this.name = name;
        this.channels = channels;
        this.desc = desc;
        this.removable = removable;
        this.renamable = renamable;

        getProfile(session);
    }

    /**
     * Joins with semicolons, so [a, b] becomes "a;b". A null or empty list gives "". A channel
     * name containing ";" splits into two on the next read.
     */
    private String channelsToString() {
        if (channels == null) {
            return "";
        }
        
        final StringBuffer sb = new StringBuffer();

        for (Iterator i = channels.iterator(); i.hasNext();) {
            sb.append((String)i.next());
            if (i.hasNext()) {
                sb.append(";");
            }
        }

        return sb.toString();
    }
    
    /**
     * Fills this tab's fields from a serialized tab string.
     *
     * @param t Serialized tab string.
     *
     * @throws TabException when tab can not be created from string.
     */
    private void create(String t) throws TabException {
        if (debug.messageEnabled()) {
            debug.message("Tab.create(): t=" + t);
        }
        
        // Parse out individual elements.
        for (StringTokenizer st1 = new StringTokenizer(t, "|");
             st1.hasMoreElements()
        ;) {
            // Elements without exactly one "=" are skipped silently, so "desc=" leaves desc null.
            // When a key appears twice, the later element wins.
            String elem = st1.nextToken();

            if (debug.messageEnabled()) {
                debug.message("Tab.create(): got element=" + elem);
            }

            // Parse out element key-value pair.
            for (StringTokenizer st2 = new StringTokenizer(elem, "=");
                 st2.countTokens() == 2;
            ) {
                String key = st2.nextToken().trim();
                String value = st2.nextToken();

                if (debug.messageEnabled()) {
                    debug.message("Tab.create(): got " +
                                  key + "=" + value);
                }
                // Set instance variables.
                if (key.equals("name")) {
                    name = value;
                } else if (key.equals("desc")) {
                    desc = value;
                } else if (key.equals("removable")) {
                    // Only "true", in any letter case, gives true; any other value gives false.
                    removable = Boolean.valueOf(value).booleanValue();
                } else if (key.equals("renamable")) {
                    renamable = Boolean.valueOf(value).booleanValue();
                } else if (key.equals("channels")) {
                    this.channels = createChannels(value);
                } else {
                    // Any key outside the five known fields rejects the whole string.
                    throw new UnknownTabSubAttributeException
                                  ("unknown sub-attribute key=" + key);
                }
                
                // This won't kick out if key-value looks like 1=2=3.
                break;
            }
        }
    }

    /**
     * Empty tokens are dropped, so "a;;b" gives [a, b].
     */
    private List createChannels(String s) {
        StringTokenizer st = 
                new StringTokenizer(s, ";");
        List l = new ArrayList();
        
        while (st.hasMoreElements()) {
           l.add((String)st.nextElement()); 
        }
        
        return l;
    }
    
    public List getChannels() {
        String channelStr = null;
        
        try {
            // Rereads the stored tabs on every call rather than trusting the cached list. The last
            // serialized tab whose text starts with name= plus this name and "|" wins.
            Enumeration attrs = profile.getAttribute (TABS);
            
            while (attrs.hasMoreElements()) {   
                // Loop through serialized tabs
                String elem = (String)attrs.nextElement();     
                if (elem.startsWith("name=" + this.name + "|")) {
                    int start = elem.indexOf("channels=");
                    int end = elem.indexOf("|", start);
                    // "channels=" is 9 characters, so for "name=Home|channels=a;b|desc=x" this
                    // yields "a;b".
                    channelStr = elem.substring(start + 9, end);
                }
            } 
        } catch (Exception e) {
            // Not fatal...
            debug.error("Could not update channel list: " + e);
        }
        
        // When nothing matched or the read failed, the previously held list is returned unchanged.
        if (channelStr == null) {
            debug.error("Channel list not found for tab " + this.name);
        } else {
            this.channels = createChannels(channelStr);
        }
            
        return Collections.unmodifiableList(channels);
    }

    /**
     * Returns channels provider list
     * 
     * @param ordered Ignored
     */
    public List getChannels(boolean ordered) {
        // Plain tabs never order; the flag only matters in OrderedTab.
        return getChannels();
    }
    
    /**
     * Returns the description for this tab.
     *
     * @return String containing description.
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Returns the name for this tab that's encoded.
     *
     * @return String containing encoded name.
     */
    public String getEncodedName() {
        return I18n.IURLEncode(name);
    }
    
    /**
     * Returns the name for this tab.
     *
     * @return String containing name.
     */
    public String getName() {
        return name;
    }

    private void getProfile(Session session) throws TabException {
        try {
            profile = session.getUserProfile();
        } catch (ProfileException e) {
            throw new TabException("couldn't get user profile");
        }
    }
    
    /**
     *
     * Returns whether or not the tab is removable.
     *
     * @return <code>boolean</code> of whether or not the tab is removable.
     */
    public boolean isRemovable() {
        return removable;
    }

    /**
     *
     * Returns whether or not the tab is renamable.
     *
     * @return <code>boolean</code> of whether or not the tab is renamable.
     */
    public boolean isRenamable() {
        return renamable;
    }

    /**
     * Sets the list of channels for this tab.
     *
     * @param c List of channels.
     */
    public void setChannels(List c) {
        channels = c;
    }

    /**
     * Sets the description of this tab.
     *
     * @param d Description to set.
     */
    public void setDesc(String d) {
        desc = d;
    }

    /**
     * Sets the name of this tab.
     *
     * @param n Name of tab.
     */
    public void setName(String n) {
        name = n;
    }
    
    /**
     * Returns a serialized String representation of this tab.  It is a 
     * pipe delimited sub-attribute-key=sub-attribute-value.
     *
     * @return Serialized String.
     */
    public String toString() {
        // Keep channels followed by another element, because getChannels cuts the channel list at
        // the next "|".
        StringBuffer sb = new StringBuffer();

        // We make no assumptions in the creator for whether or not
        // the instance variables are set.  Things may be null.
        sb.append("name=")
          .append(name)
          .append("|channels=")
          .append(channelsToString())
          .append("|desc=")
          .append(desc == null ? "" : desc)
          .append("|removable=")
          .append(removable)
          .append("|renamable=")
          .append(renamable);

        return sb.toString();
    }

} // end Tab
