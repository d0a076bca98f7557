package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.client.AuthClient;
import com.meltatra.portalserver.client.Client;
import com.meltatra.portalserver.client.ClientException;
import com.meltatra.portalserver.desktop.util.Layout;
import com.meltatra.portalserver.desktop.util.ProfileHash;
import com.meltatra.portalserver.desktop.util.TagSwapper;
import com.meltatra.portalserver.desktop.util.Target;
import com.meltatra.portalserver.desktop.util.TemplateCache;
import com.meltatra.portalserver.desktop.util.TemplateException;
import com.meltatra.portalserver.desktop.util.UnknownLayoutException;
import com.meltatra.portalserver.desktop.util.channellist.ChannelList;
import com.meltatra.portalserver.desktop.util.channellist.ChannelListException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
   *
   * The DesktopUser class is a container for all user-specific preferences
   * pertinant to the Desktop.  DesktopUser maintains the provider list
   * (channelList abstraction), client type, desktop type, user's locale,
   * and other persistent information.  Many of these values are accessed
   * often during Desktop processing so this DesktopUser class
   * has behavior to retrieve some of the commonly accessed user preferences
   * directly for convenience as well as getUserProfileHash(),
   * getSession(), etc for
   * lower-level access from provider code.
   *
   * @see         DesktopServlet
   * @see         Session
   *
   */

public class DesktopUser {
    private static final String sccsID = "@(#)DesktopUser.java	1.172 02/03/04 Sun Microsystems";

    private static Debug debug = Debug.getInstance("iwtDesktop");

    private Session session = null;   // user's session
    protected ProviderManager providerManager = null;
    protected Profile _profile = null;  // the Profile object to which
    // this ProfileHash refers
    protected ProfileHash profile = null;
    protected boolean newUser = false;

    // the Session's Identity Provider
    protected String identityProvider = null;

    // channel list abstraction
    protected ChannelList channelList = null;

    /* Session's client type, retrieved once in the constructor for quick
       access.
    */
    private String userClientType = null;

    /**
     *
       Constructor for the DesktopUser class.  Assumes a valid
       session by this point, caches this user, loads the Profile and
       the Desktop, platform and user attributes, and then sets up the
       channel list and the providers.
     */
    public DesktopUser(Session session)
      throws ProfileException, DesktopException {

        this.session = session;
        // The user is cached and registered as a session listener before the profile is loaded,
        // since the providers look it up there. If load() or initProviders() then throws,
        // DesktopServlet.getUser() takes this entry out of the cache again.
        DesktopUserCache.getInstance().put(this);

        AuthClient.getDefaultInstance(this.session);

        // Must run before getChannelList() and initProviders(), because both read attributes
        // through the ProfileHash that load() creates.
        load();

        // get session's client type
        try {
            // If the session can't be read, userClientType stays null. getChannelList() then keeps
            // genericHTML true and uses the default module, and getCharset() returns the HTML
            // charset.
            userClientType = this.session.getClientType();
        } catch (SessionException e) {
            debug.error("DesktopUser.DesktopUser(): "
              + "unable to read session", e);
        }

        // set-up channel list
        channelList = getChannelList();

        // initialize the providers
        this.initProviders();
    }

    /**
       * Returns whether debug is enabled.
       * @return the value whether debug if enabled
       */
      public boolean debugEnabled() {
        // Boolean(String) is true only for "true" in any case; a missing attribute gives false.
        return new Boolean(profile.getString("iwtDesktop-debug"));
    }

    /**
     * Returns a list of classes for the providers that the user
     * could access.  These classes would be in the same order as that for
     * getAllProviders.
     * @return A list of providers' class in the users profile
     * @see ChannelList#getAvailable
     */
    public List getAllProviderClasses() throws ChannelListException {
        // Built from getAvailable() just like getAllProviders(), so index i here is the class for
        // name i there.
        return Target.getValues(channelList.getAvailable());
    }

    /**
       * Returns a list of providers that the user could access.
     * @return the list of providers in the users profile
     * @see ChannelList#getAvailable
       *
       */
    public List getAllProviders() throws ChannelListException {
        return Target.getNames(channelList.getAvailable());
    }

    /**
       * Returns cached provider content given the cache string
       * as the key.
     * @return Content of the provider using given key
       */
    public StringBuffer getCachedContent(String cacheString) {
        return DesktopServlet.getProviderCache().getContent(session, cacheString);
    }

    /**
       * Returns the time cached provider content was fetched, given the
       * unique cache string as the key.
     * @return the cached time
       */
    public long getCachedTime(String key) {
        return DesktopServlet.getProviderCache().getTime(session, key);
    }

    /**
       * Returns individual user ChannelList instances.  The ChannelList that
       * is returned is based on the clientType of the user,
       * if the default channellist isn't appropriate.
       * <P>
       * For non-generic HTML clients, entries of the form
       * clientType|moduleClass in iwtDesktop-clientChannelListModules
       * select the module; otherwise iwtDesktop-channelListModule is used.
       *
       * @return the channel list - the list will depend on the client
       * type (see the genericHTML client property)
       * @see ChannelList
       */
      public ChannelList getChannelList() throws ChannelListException {
        // Built once per user and reused, so a later change of client type or module attribute has
        // no effect on this instance.
        if (channelList != null) {
            return channelList;
        }

        String moduleClass = null;

        // use default channel list if genericHTML
        boolean genericHTML = true;
        try {
            genericHTML = (new Boolean(
              Client.getInstance(userClientType).
                getProperty("genericHTML")))
                .booleanValue();
        } catch (ClientException e) {
            if (debug.warningEnabled()) {
                debug.warning("DesktopUser.getChannelList(): "
                  + "genericHTML not found for client type", e);
            }
            // Without client data, only a client type literally named "genericHTML" counts as
            // generic. A null type keeps the default of true.
            if (userClientType != null) {
              genericHTML = userClientType.equals("genericHTML");
            }
        }

        // get module class from client, if given
        if (!genericHTML) {
            Vector customModuleVector = profile.getVector(
              "iwtDesktop-clientChannelListModules");
            if (customModuleVector != null) {
                if (userClientType != null) {
                    for (int i=0; i < customModuleVector.size(); i++) {
                        try {
                          // Entries look like "wml|a.b.WmlChannelList". There is no break, so the
                          // last entry matching the client type wins.
                          StringTokenizer st = new StringTokenizer(
                            (String)customModuleVector.get(i), "|");
                            if (st.nextToken().equals(userClientType)) {
                                moduleClass = st.nextToken();
                            }
                        } catch (NoSuchElementException nsee) {
                            if (debug.warningEnabled()) {
                                debug.warning("DesktopUser.getChannelList(): "
                                  + "iwtDesktop-clientChannelListModules "
                                  + "attribute mis-configured.");
                            }
                        }
                    }
                }
            }
        }

        // get the default module class if no customiztion found
        if (moduleClass == null) {
            // Used for generic HTML clients and whenever no client entry matched.
            moduleClass = profile.getString("iwtDesktop-channelListModule");
        }

        // Every reflective failure below is mapped to a null channelList, which is then reported
        // as one ChannelListException naming moduleClass.
        try {
            channelList = (ChannelList)
              Class.forName(moduleClass).newInstance();
            channelList.init(getSession());

            if (debug.messageEnabled()) {
                debug.message("DesktopUser.getChannelList(): got channel list "
                  + "for moduleClass=" + moduleClass);
            }
        } catch (ClassNotFoundException e) {
            debug.error("DesktopUser.getChannelList()", e);
            channelList = null;
        } catch (NoClassDefFoundError ncdfe) {
            debug.error("DesktopUser.getChannelList()", ncdfe);
            channelList = null;
        } catch (IllegalAccessException e) {
            debug.error("DesktopUser.getChannelList()", e);
            channelList = null;
        } catch (ClassCastException e) {
            debug.error("DesktopUser.getChannelList()", e);
            channelList = null;
        } catch (InstantiationException e) {
            debug.error("DesktopUser.getChannelList()", e);
            channelList = null;
        } catch (SecurityException se) {
            debug.error("DesktopUser.getChannelList()", se);
            channelList = null;
        }

        if (channelList == null) {
            throw new ChannelListException("couldn't instanitiate channel "
              + "list for moduleClass=" + moduleClass);
        }

        return channelList;
    }

    /**
     *
     * Returns charset to be used by servlet.
     * @return charset to be used by servlet
     */
    public String getCharset() {

        // user-defined charsets take precedence over client data
        String charset = null;
        // Entries look like "wml|ISO-8859-1" and are split at the first "|". Entries without "|"
        // are ignored, and the last match for the client type wins.
        Vector charsetVector = profile.getVector("iwtUser-clientCharsets",
          new Vector());

        if ((userClientType != null) && (userClientType.length() != 0)) {
            for (int i=0; i < charsetVector.size(); i++) {
                String elem = (String) charsetVector.elementAt(i);
                if (elem.indexOf('|') != -1) {
                    String thisClient = elem.substring(0, elem.indexOf('|'));
                    String thisCharset = elem.substring(elem.indexOf('|') + 1);
                    if (userClientType.equals(thisClient)) {
                        charset = thisCharset;
                    }
                }
            }
        }

        // don't override user-defined charset (assumed to be legal value)
        if ((charset != null) && (charset.length() != 0)) {
            return charset;
        }

        // chars are HTML by default
        String htmlCharset = getHTMLCharset();

        if ((userClientType != null) && (userClientType.length() != 0)) {
            String charsets = "";
            try {
                charsets = Client.getInstance(userClientType).
                  getProperty("charsets");
            } catch (ClientException e) {
                // no client data: fall back to the HTML charset
                return htmlCharset;
            }
            // The charsets property is a ";"-separated list. An empty value makes nextToken()
            // throw NoSuchElementException.
            StringTokenizer st = new StringTokenizer(charsets, ";");

            // the client's first charset, unless a later one matches the HTML charset
            charset = st.nextToken();
            while (st.hasMoreTokens()) {
                if (htmlCharset.equals(st.nextToken())) {
                return htmlCharset;
                }
            }
            return charset;
        }
        return htmlCharset;
    }

    /**
     * Returns the URL used by the Desktop as the user's default.
     * @return the user's default URL
     */
    public String getDefaultURL() {
        return profile.getString("iwtUser-defaultURL",
          "/DesktopServlet");
    }

    /**
     *
     * Returns the classes of the desktop providers.
     * @return vector of provider classes
     * @see DesktopServlet
     * @see ProviderManager#buildClasses
     */
    public Vector getDesktopProviderClasses() {
        return Target.getValuesVector(
          profile.getVector("iwtDesktop-desktopProviders",
            new Vector()));
    }

    /**
     *
     * Returns the names of the desktop providers.
     * @return vector of provider names
     * @see DesktopServlet
     * @see ProviderManager#buildClasses
     */
    public Vector getDesktopProviders() {
        return Target.getNamesVector(
          profile.getVector("iwtDesktop-desktopProviders",
            new Vector()));
    }

    /**
     *
     * Returns the height of the detached window of the given provider,
     * using the wide or narrow setting depending on the provider's width.
     */
    public int getDetachedProviderHeight(Provider p) {
        // width 1 selects the wide size
        if (p.getWidth() == 1)
            return getWideDetachedProviderHeight();
        else
            return getNarrowDetachedProviderHeight();
    }

    /**
     *
     * Returns the width of the detached window of the given provider,
     * using the wide or narrow setting depending on the provider's width.
     */
    public int getDetachedProviderWidth(Provider p) {
        // width 1 selects the wide size
        if (p.getWidth() == 1)
            return getWideDetachedProviderWidth();
        else
            return getNarrowDetachedProviderWidth();
    }

     public String getFontFace1() {
        return profile.getString("iwtDesktop-fontFace1",
             "Sans-serif");
    }

    /**
     *
     * Returns HTML charset to be used by servlet.
     * @return HTML charset to be used by servlet
     */
    public String getHTMLCharset() {
        return profile.getString("iwtUser-HTMLcharset", "UTF-8");
    }

    /**
     * Returns the help path for the given type of template.
     * @return the help path
     */
    public String getHelpPath(String templateType) {
        // For templateType "edit" the attribute read is "iwtDesktop-editHelpLink".
        String attrName = "iwtDesktop-" + templateType + "HelpLink";
        return profile.getString(attrName, "user_help/desktop/desktopTOC.html");
    }

    /**
     *
     * Returns Desktop's user-defined layout.
     * @return Desktop's user-defined layout
     * @exception UnknownLayoutException if the layout value for the user is
     * not recognized
     * @see Layout
     */
    public int getLayout() throws UnknownLayoutException {
        String layoutString =
          profile.getString("iwtDesktop-layout", "thin-thick");

        // Throws UnknownLayoutException for any stored string that Layout doesn't recognise.
        return Layout.toInt(layoutString);
    }

    /**
     *
     * Returns user's locale
     * @return user's locale string
     */
    public String getLocale() {
        return profile.getString("iwtUser-locale", "en_US");
    }

    /**
     *
     * Returns height of narrow thick content provider detached window
     */
    private int getNarrowDetachedProviderHeight() {
        // The default applies only when the attribute is missing. A stored non-numeric value makes
        // parseInt throw NumberFormatException; the same holds for the other size and timeout
        // getters.
        return Integer.parseInt(profile.getString(
          "iwtDesktop-narrowDetachedProviderHeight", "200"));
    }

    /**
     *
     * Returns width of narrow thick content provider detached window
     */
    private int getNarrowDetachedProviderWidth() {
        return Integer.parseInt(profile.getString(
          "iwtDesktop-narrowDetachedProviderWidth", "300"));
    }

    /**
     * Returns the platform's product name.
     * @return platform's product name
     */
    public String getProductName() {
        return profile.getString("iwtPlatform-productName",
          "iPlanet PortalServer");
    }

    public String getProviderBorderSize() {
        return profile.getString("iwtDesktop-borderSize", "2");
    }

    /**
     * Returns user's provider manager created at initialization time
     * @return provider manager created at initialization time
     */
    public ProviderManager getProviderManager() {
        return providerManager;
    }

    /**
     *
     * Returns user's service timeout value
     */
    public int getServiceTimeout() {
        return Integer.parseInt(profile.getString(
          "iwtDesktop-serviceTimeout", "5"));
    }

    /**
       * Returns user's Session object
     * @return user's Session object
       */
    public Session getSession() {
        return session;
    }

    /**
     *
     * Returns the SessionID for this user
     * @return the SessionID of the user's session
     */
    public SessionID getSessionID() {
        return session.getID();
    }

    /**
       * Returns a StringBuffer containing the matching template.
     * @param templateName Desktop name of the template to be returned
     * @return the template
     */
    public StringBuffer getTemplate(String templateName) throws TemplateException {
        // get a template cache for this user
        TemplateCache cache = TemplateCache.getInstance(session);

        String clientFilePath = null;
        // clientFilePath stays null when there is no client type or no client data. The template
        // is then looked up without a client path.
        try {
            if (userClientType != null) {
                clientFilePath = Client.getInstance(
                  userClientType).getProperty("filePath");
            } else {
                if (debug.warningEnabled()) {
                    debug.warning("DesktopUser.getTemplate(): "
                      + "clientType is null ");
                }
            }
        } catch (ClientException e) {
            if (debug.warningEnabled()) {
            debug.warning("DesktopUser.getTemplate(): "
              + "filePath not found for client type", e);
            }
        }

        StringBuffer dom;

        // get cached template, using the client's file path if it has one
        if ((clientFilePath != null) && (clientFilePath.length() != 0)) {
            dom = cache.get(getType(), getLocale(), "iwtDesktop",
              clientFilePath, templateName);
        } else {
            dom = cache.get(getType(), getLocale(), "iwtDesktop", templateName);
        }
	return dom;
    }

     /**
     * Returns a StringBuffer containing matching template after a tag swap
     * has been done to replace placeholder strings with real data.
     * @param fileName Desktop name of the template to be returned
     * @param value_hash the Hashtable Object in which key--the string to be
     * replaced by value
     * @return the swapped template
     */
    public StringBuffer getTemplate(String fileName, Hashtable value_hash)
      throws TemplateException {
       StringBuffer fileTemplate = getTemplate(fileName);
       // Placeholders named by the keys of value_hash are replaced with their values.
       return TagSwapper.doSwap(getSession(), fileTemplate, value_hash);
    }

    /**
     *
     * Returns user's DesktopType
     * @return user's DesktopType
     */
    public String getType() {
        return profile.getString("iwtDesktop-type", "default");
    }

    /**
       * Returns user's handle to Profile object
     * @return user's handle to Profile object
       */
    public Profile getUserProfile() {
        return _profile;
    }

    /**
     * Returns user's ProfileHash object.
     * @return user's ProfileHash object
     * @see ProfileHash
     */
    public ProfileHash getUserProfileHash() {
        return profile;
    }

    /**
     *
     * Returns the list of user's selected providers from the channel list.
     */
    public List getUserProviders() throws ChannelListException {
	return getUserProviders(true);
    }

    /**
     *
     * Returns the list of user's selected providers from the channel list.
     */
    public List getUserProviders(boolean selectedLeaf)
      throws ChannelListException {
        return channelList.getSelected(selectedLeaf);
    }

    /**
     *
     * Returns height of wide thick content provider detached window
     */
    private int getWideDetachedProviderHeight() {
        return Integer.parseInt(profile.getString(
          "iwtDesktop-wideDetachedProviderHeight", "400"));
    }

    /**
     *
     * Returns width of wide thick content provider detached window
     */
    private int getWideDetachedProviderWidth() {
        return Integer.parseInt(profile.getString(
          "iwtDesktop-wideDetachedProviderWidth", "600"));
    }

    /**
     *
     * Initializes the userProviders into the provider manager in
     * the correct order.
     * <P>
     * @see ProviderManager#buildClasses
     */
    public void initProviders() throws ChannelListException, ProfileException {
        // instantiate the provider manager
        providerManager = new ProviderManager(session);

        // build the classes of all available and desktop providers
        providerManager.buildClasses(getAllProviders(), getAllProviderClasses());
        // Classes for both sets are built before any provider is initialised.
        providerManager.buildClasses(getDesktopProviders(), getDesktopProviderClasses());

        // initialize desktop and user providers after building
        providerManager.initProviders(getDesktopProviders());
        // Desktop providers are initialised before the user's selected providers.
        providerManager.initProviders(getUserProviders(false));

        // load the profile attributes and privileges
        // for this set of providers
        HashSet tagSet = new HashSet();
        List userTags = getUserProviders(false);
        for (int i=0; i < userTags.size(); i++) {
            // Each provider name becomes a prefix pattern, for example "news" becomes "news*", in
            // the same form load() uses for "iwtDesktop*".
            tagSet.add((String)userTags.get(i) + "*");
        }
        // A missing provider attribute or privilege is only logged, so construction still
        // completes.
        try {
            _profile.loadAttributes(tagSet);
	    _profile.loadPrivileges(tagSet);

            if (debug.messageEnabled()) {
                debug.message("DesktopUser.initProviders(): loaded "
                  + "provider attrs/privs for = " + tagSet);
            }
        } catch (ProfileException e) {
            if (debug.warningEnabled()) {
                debug.warning("DesktopUser.initProviders(): "
                  + "attrs/privs could not be found for one or more providers "
                  + "in list = " + tagSet, e);
            }
        }
    }

    /**
     * Loads Profile Based on the Session.
     */
    protected void load() throws ProfileException {
        _profile = session.getUserProfile();

        // Now obtain the attributes from this handle to the stored object
        profile = new ProfileHash(_profile);

        /* load all user profile, platform, and desktop
           attributes and privileges at once
        */
        HashSet tagSet = new HashSet();
        tagSet.add("iwtDesktop*");
        tagSet.add("iwtPlatform*");
        tagSet.add("iwtUser*");

        // Attributes and privileges must be loaded into the Profile before the ProfileHash copies
        // them below. A ProfileException here propagates out of the constructor.
        _profile.loadAttributes(tagSet);
	_profile.loadPrivileges(tagSet);

        if (debug.messageEnabled()) {
            debug.message("DesktopUser.load(): Loaded attrs/privs for = "
              + tagSet);
        }

        // populate the local cache
        profile.load("iwtDesktop*");
        profile.load("iwtPlatform*");
        profile.load("iwtUser*");
    }

    /**
    * Returns whether this desktop has the privilege to perform execution.
    */
    public boolean mayExecute() throws ProfileException {
        return profile.getPrivilege("iwtDesktop-execute");
    }

    /**
    * Stores cached provider content given the key.
    */
    public StringBuffer putCachedProvider(String key, StringBuffer channelContent) {
        return DesktopServlet.getProviderCache().putContent(session, key, channelContent);
    }

    /**
     * Sets Desktop's user-defined layout.
     * @return Desktop's previous layout
     * @exception UnknownLayoutException if the layout value for the user is
     * not recognized
     * @see Layout
     */
    public int setLayout(int value) throws UnknownLayoutException {
        // Read before the put so the caller gets the previous layout.
        int retInt = getLayout();

        String newLayout = Layout.toString(value);
        // Changes only the ProfileHash; store() writes it to the Profile.
        profile.putString("iwtDesktop-layout", newLayout);

        return retInt;
    }

    /**
     * Sets Desktop's user-defined Service Timeout.
     * @param value the timeout
     */
    public void setServiceTimeout(int value) {
        // Held only in the ProfileHash until store() is called.
        profile.putString("iwtDesktop-serviceTimeout", Integer.toString(value));
    }

    /**
     * Sets the selected providers, from the given list of
     * provider names
     * @param currentUserProviderNames list of provider names
     */
    public void setUserProviders(List currentUserProviderNames) throws ChannelListException {
        channelList.setSelected(currentUserProviderNames);
    }

    /**
     *
     * Stores the ProviderManager's providers and then syncs the
     * DesktopUser attribute cache into the user's Profile.
     * @see Profile
     */
    public void store() throws ProfileException {
        // update provider manager providers
        providerManager.store();
        // update profile keys from table
        profile.store();
    }

    /**
     *
     * Returns the string representation of the DesktopUser, mostly
     * for debug purposes.
     * <P>
     * @return String representing user profile and preferences
     */
    public String toString() {
        return profile.toString();
    }
}
