package com.meltatra.portalserver.profile.impl;

import com.meltatra.portalserver.profile.service.PrimaryDSConnector;
import com.meltatra.portalserver.profile.service.PrivateProfileEntity;
import com.meltatra.portalserver.profile.service.PrivateProfileService;
import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.profile.service.ProfileServiceException;
import com.meltatra.portalserver.profile.service.ProfileServiceFatalException;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Password;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * ProfileServiceManager is the implementation of the service-specific or Private Profile Service
 * (PPS)
 */
public class ProfileServiceManager implements PrivateProfileService {

    /**
     * The Directory Server Access Properties
     */
    private Properties _DSProps = null;

    /**
     * The DirContext that has the connection to the Directory
     */
    private DirContext _ctx = null;

    // Init status of the Profile Service
    private boolean _valid = false;

    /**
     * Name of the connector class that supplies the primary directory context
     */
    public static String DS_CONNECTOR = "com.meltatra.portalserver.profile.impl.DefaultPrimaryDSConnector"; //$NON-NLS-1$

    /**
     * Root Attribute for External configurations
     */
    public static String EXT_DS_ROOT_PID = "extDataStore"; //$NON-NLS-1$

    /**
     * Sub-Attribute for External Connectivity parameters
     */
    public static String EXT_DS_CONNECT_PROPS = "connectProps"; //$NON-NLS-1$

    /**
     * Sub-Attribute to fetch a concrete Connector class implementation
     */
    public static String EXT_DS_CONNECTOR_CLASS = "connectorClass"; //$NON-NLS-1$

    /**
     * Base PID for profiles of type = application
     */
    public static String APPLICATION_ROOT_PID = "component"; //$NON-NLS-1$

    private String msg0 = "ProfileServiceManager Init failed"; //$NON-NLS-1$

    private String msg1 = "ProfileServiceManager have not been initialized"; //$NON-NLS-1$

    /**
     * Placeholder value stored ahead of the values of hyphenated attributes
     */
    protected static String RESERVED_VALUE = "0---iwt-Profile-Reversed---0"; //$NON-NLS-1$

    /*
     * Suffix of the key that holds an attribute's qualifier type
     */
    private static String QTYPE = "-tp-"; //$NON-NLS-1$

    /**
     * The Debugger instance.
     */
    static Debug ppDebug = null;

    static {
        // Debugging is switched on once, at class load, for every instance.
        ppDebug = new Debug("iwtProfile");
        ppDebug.setDebug();
    }

    /**
     * Constructor for ProfileServiceManager
     */
    public ProfileServiceManager() {
        init(0);
    }

    /**
     * Constructor for ProfileServiceManager
     */
    public ProfileServiceManager(int i) {
        // The value is passed through unchanged to the connector's getPrimaryDSRef. The
        // no-argument constructor passes 0.
        init(i);
    }

    /**
     * Constructor using the given directory access properties.
     */
    public ProfileServiceManager(Properties LDAPProps) {
        try {
            // The given properties are used as the JNDI environment for a new InitialDirContext.
            // Any failure aborts construction with a fatal "300".
            _DSProps = LDAPProps;
            _ctx = new InitialDirContext(_DSProps);
        } catch (NamingException e) {
            _valid = false;
            ppDebug.message(msg0, e);
            throw new ProfileServiceFatalException("300"); //$NON-NLS-1$
        } catch (Exception e) {
            _valid = false;
            ppDebug.message(msg0, e);
            throw new ProfileServiceFatalException("300"); //$NON-NLS-1$
        }
        _valid = true;
    }

    /**
     * Close this instance of the ProfileService; currently does nothing
     */
    public void close() throws ProfileServiceException {
    }

    /**
     * Gets the child profiles of the specified profile path
     * 
     * @param profilePath
     *            is the profile path to search
     * @return <code>Enumeration</code> that contains the set of child profile names
     */
    public Enumeration getChildren(String profilePath) throws ProfileServiceException {
        Enumeration enm = null;
        // Children may have stored their parent with or without the leading "/", so both forms are
        // matched. For example, "/org" also matches "org", and "org" also matches "/org". Both
        // values are escaped before use.
        String nullP = "/"; //$NON-NLS-1$
        if (profilePath.startsWith(nullP)) {
            nullP = profilePath.substring(1);
        } else {
            nullP = new StringBuffer(nullP).append(profilePath).toString();
        }

        try {
            enm = search(profilePath,
                    new StringBuffer("(|(parent=").append(escapeFilterValue(profilePath)).append(")(").append(
                            "parent").append("=").append(escapeFilterValue(nullP))
                            .append("))").toString(), null);
        } catch (Exception ne) {
            ppDebug.message("ProfileServiceManager.getChildren", ne);
            throw new ProfileServiceException("330^" + profilePath);
        }
        return enm;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP filter value (RFC 4515)
     */
    private static String escapeFilterValue(String value) {
        // Each filter special character becomes a backslash followed by its two hex digits. For
        // example, "a*(b)" becomes "a\2a\28b\29". The input is walked character by character, so
        // an inserted backslash is never escaped again.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the InitialDirContext for the root of the Primary Store
     */
    public DirContext getDirCtx() {
        return _ctx;
    }

    /**
     * Returns the specified immediate child profile types
     * 
     * 
     * @return <code>Enumeration</code> containing the set of children of the specified pId of
     *         profileType
     */
    public Enumeration getImmediateChildren(String baseDN, String profileType)
            throws ProfileServiceException {
        if (profileType == null || profileType.equals("")) { //$NON-NLS-1$
            throw new ProfileServiceException("326^null"); //$NON-NLS-1$
        }
        // profileType is restricted to these five literals before it is put unescaped into the
        // filter below.
        if (!profileType.equals("*") && !profileType.equals("user") //$NON-NLS-1$
                && !profileType.equals("role")
                && !profileType.equals("application")
                && !profileType.equals("domain")) {
            throw new ProfileServiceException("326^" + profileType); //$NON-NLS-1$
        }

        // Only direct children are searched, with no count or time limit. The empty
        // returning-attribute list makes search return profile id Strings, not attribute tables.
        SearchControls cons = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0,
                new String[] {}, false, true);
        String filter = new StringBuffer("(profiletype=").append(profileType).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        Enumeration enm = null;

        try {
            enm = search(baseDN, filter, null, cons);
        } catch (Exception ne) {
            ppDebug.message("PSManager.getImmediateChildren", ne);
            throw new ProfileServiceException(new StringBuffer().append("341").append(
                    "^").append(baseDN).toString());
        }
        return enm;
    }

    /**
     * Get the distinguished name of the direct parent of this profile name.
     */
    public String getParent(String profileName) throws ProfileServiceException {
        if (profileName == null) {
            return ""; //$NON-NLS-1$
        }

        // "/a/b" gives "/a". A top-level name such as "/a", or a name with no "/", gives "", and
        // so does a null name.
        int ndx = profileName.lastIndexOf("/"); //$NON-NLS-1$
        if (ndx == -1 || ndx == 0) {
            return ""; //$NON-NLS-1$
        }
        return profileName.substring(0, ndx);
    }

    /**
     * Retrieves a particular Profile's implementation
     * 
     * @param profileName
     *            is the name of the profile whose ProfileEntity implementation is to be retrieved
     * @return <code>ProfileEntity</code> The concrete implementation of ProfileEntity
     * @see ProfileEntity
     */
    public PrivateProfileEntity getProfileInstance(String profileName) throws ProfileServiceException {
        // The new instance shares this manager's root context. The profile is only named here;
        // nothing is read from the directory yet.
        ProfileInstance profile = new ProfileInstance(_ctx);
        profile.setProfileName(profileName);
        return profile;
    }

    /**
     * Initialization procedure to obtain the context for the primary Directory
     */
    private void init(int mt) {
        // DS_CONNECTOR is a public, non-final static field, so it can be replaced or set to null
        // before construction. A null value fails the same way as a class that cannot be loaded.
        if (DS_CONNECTOR == null) {
            _valid = false;
            ppDebug.message(msg0);
            throw new ProfileServiceFatalException("300"); //$NON-NLS-1$
        }

        try {
            // The connector is loaded by class name with its no-argument constructor. A fatal
            // exception from the connector keeps its code. Any other failure, including a class
            // that does not implement PrimaryDSConnector, ends in a fatal "300" and no instance
            // is created.
            PrimaryDSConnector connectsvc = (PrimaryDSConnector) Class.forName(DS_CONNECTOR)
                    .newInstance();
            _ctx = connectsvc.getPrimaryDSRef(mt);
        } catch (ProfileServiceFatalException pe) {
            throw pe;
        } catch (Exception ex) {
            _valid = false;
            ppDebug.message(msg0, ex);
            throw new ProfileServiceFatalException("300"); //$NON-NLS-1$
        }
        _valid = true;
    }

    /**
     * Creates a new profile
     * 
     * @param profileName
     *            is the name of the profile to be created
     * @param profileType
     *            defines the user or role or app-specific typing of the profile to be created.
     * @param profileInfo
     *            is an instance of Hashtable containing the attributes, their keys and values of
     *            the profile prior to creation
     * @param parentProfile
     *            is the parent to create the new profile under the parent.parentProfileName
     * @param objectClassName
     *            is the profile whose attributes are copied into the new profile as a template
     * @return String containing the name of the profile created
     */
    public String newProfile(String profileName, String profileType, Hashtable profileInfo,
            String parentProfile, String objectClassName) throws ProfileServiceException {
        if (profileName == null || profileName.equals("")) { //$NON-NLS-1$
            throw new ProfileServiceException("320^null"); //$NON-NLS-1$
        }

        // _valid only becomes false on constructor paths that also throw, so a constructed
        // instance reaches this check with _valid true.
        if (!_valid) {
            ppDebug.message(msg0);
            throw new ProfileServiceException("300"); //$NON-NLS-1$
        }

        DirContext parentCtx = null;
        if (parentProfile == null) {
            parentCtx = _ctx;
            parentProfile = ""; //$NON-NLS-1$
        } else {
            // Parent paths are normalised to a leading "/" so that "org" and "/org" resolve to the
            // same context and produce the same profileid and parent values.
            if (!parentProfile.startsWith("/")) { //$NON-NLS-1$
                parentProfile = new StringBuffer("/").append(parentProfile).toString();
            }

            try {
                parentCtx = ProfileUtil.getDirCtx(_ctx, parentProfile);
            } catch (Exception e) {
                if (ppDebug.debugEnabled()) {
                    ppDebug.message(new StringBuffer("Invalid '").append(parentProfile).append(
                            "' specified").toString(), e);
                }
                throw new ProfileServiceException("322^" + parentProfile);
            }
        }

        // get the user template from the datastore
        String dn = null;
        if (objectClassName != null) {
            dn = ProfileUtil.getDN(objectClassName);
        }

        Context sctx = null;
        CompoundName name = null;
        try {
            Attributes attrs = new BasicAttributes();
            Attributes templateAttrs = null;

            profileName = profileName.trim();
            name = ProfileUtil.makeName(profileName);
            String profileIdValue = ""; //$NON-NLS-1$
            // A parent of "/" is treated as empty so the id does not start with "//". Examples:
            // parent null gives "/bob", parent "/org" with name "bob" gives "/org/bob", and parent
            // "/org" with name "/bob" also gives "/org/bob".
            if (!parentProfile.equals("/")) {
                profileIdValue = parentProfile;
            }
            if (profileName.startsWith("/")) {
                profileIdValue = new StringBuffer(String.valueOf(profileIdValue)).append(profileName).toString();
            } else {
                profileIdValue = new StringBuffer(String.valueOf(profileIdValue)).append("/").append(profileName).toString();
            }
            Attribute attr = new BasicAttribute("profileid", profileIdValue);
            attrs.put(attr);

            // The object class is chosen from profileType. profileType must be non-null, since it
            // is dereferenced below.
            Attribute objectClass = ProfileUtil.getObjectClass(profileType);
            attrs.put(objectClass);

            attr = new BasicAttribute("profiletype", profileType);
            attrs.put(attr);

            attr = new BasicAttribute("parent", parentProfile);
            attrs.put(attr);

            if (profileType.equals("user")) {
                attr = new BasicAttribute("uid", profileName);
                attrs.put(attr);
            }
            // add the user Template
            if (dn != null) {

                // The shared root context is used from several threads, and JNDI contexts are not
                // guaranteed to be thread-safe, so every use of _ctx is serialised on it.
                synchronized (_ctx) {
                    templateAttrs = _ctx.getAttributes(dn);
                }

                // remove any single value attribute or ones that need to be removed.
                templateAttrs.remove("profileid");
                templateAttrs.remove("objectclass");
                templateAttrs.remove("parent");
                templateAttrs.remove("profiletype");
                templateAttrs.remove("cn");
                // For user profiles uid is set from the profile name above, and the template must
                // not supply its own uid or role attribute.
                if (profileType.equals("user")) {
                    templateAttrs.remove("uid");
                    templateAttrs.remove("iwtUser-role-at");
                }

                // Template attributes are put after the base attributes, and profileInfo entries
                // are put after the template. Since put replaces an attribute with the same ID,
                // caller values override template values. That is why the identity attributes
                // above are removed first, or the template's copies would overwrite them.
                Enumeration enm = templateAttrs.getAll();
                while (enm.hasMoreElements()) {
                    attrs.put((Attribute) enm.nextElement());
                }
            }

            // make a list out of properties and load it.
            if (profileInfo != null) {
                Enumeration e = profileInfo.keys();
                while (e.hasMoreElements()) {
                    String keyName = (String) e.nextElement();
                    ProfileUtil.isAllowedAttribKey(keyName);
                    Object value = profileInfo.get(keyName);
                    boolean encryptThis = false;
                    // Encrypt again if we're a protected attribute.
                    if (ProfileService.isProtected(keyName)) {
                        encryptThis = true;
                    } else {
                        // A companion key named keyName + "-tp-" with the value "protected" also
                        // forces encryption. For example, "pwd" is encrypted when "pwd-tp-" maps
                        // to "protected". The companion key is stored as an attribute of its own,
                        // and on read "pwd-tp-" parses back to k1 "pwd", k2 "tp".
                        String qtype = (String) profileInfo.get(new StringBuffer(keyName).append(QTYPE).toString());
                        if (qtype != null && qtype.equals("protected")) {
                            encryptThis = true;
                        }
                    }
                     
                    // Values that are neither a String nor an Enumeration are skipped without an
                    // error.
                    if (value instanceof String) {
                        String v = (String) value;
                        ProfileUtil.isAllowedAttribValue(v);
                        if (encryptThis) {
                            v = Password.encrypt(v);
                        }
                        // The attribute is created ordered, so RESERVED_VALUE stays in front of
                        // the caller's values. The read side relies on that position when it skips
                        // exactly one leading value.
                        Attribute nattr = new BasicAttribute(keyName, true);
                        
                        // A key with a hyphen that does not end in "-" gets RESERVED_VALUE as its
                        // first value. Both search methods drop the first value of such an
                        // attribute on read, so this rule and the read side must change together.
                        // Keys ending in "-" are qualified keys and get no placeholder.
                        if (keyName.indexOf("-") != -1 && !keyName.endsWith("-")) {
                            nattr.add(RESERVED_VALUE);
                        }
                        nattr.add(v);
                        attrs.put(nattr);
                    } else if (value instanceof Enumeration) {
                        Enumeration vValues = (Enumeration) value;
                        Attribute nattr = new BasicAttribute(keyName, true);
                        
                        // Same placeholder rule as for a single String value, so list values and
                        // single values read back the same way.
                        if (keyName.indexOf("-") != -1 && !keyName.endsWith("-")) {
                            nattr.add(RESERVED_VALUE);
                        }

                        while (vValues.hasMoreElements()) {
                            Object object = vValues.nextElement();
                            ProfileUtil.isAllowedAttribValue(object);
                            if (encryptThis) {
                                // Protected list values are cast to String here, so every element
                                // of a protected Enumeration must be a String.
                                object = Password.encrypt((String) object);
                            }
                            nattr.add(object);
                        }
                        attrs.put(nattr);
                    }
                }
            }

            // Add the Context
            synchronized (parentCtx) {
                // The relative name is "cn=" + profileName, while profileid holds the full slash
                // path.
                sctx = parentCtx.createSubcontext(new StringBuffer("cn=").append(profileName).toString(),
                        attrs);
            }

            return profileIdValue;
        } catch (ProfileServiceException ne) {
            throw ne;
        } catch (NameAlreadyBoundException nne) {
            ppDebug.message("newProfile : profile name is already in use", nne);
            throw new ProfileServiceException("323^" + name.toString());
        } catch (NamingException ne) {
            ppDebug.message("newProfile : naming exception", ne);
            throw new ProfileServiceException("324^" + name.toString());
        } finally {
            // Only contexts opened by this call are closed. The shared _ctx must stay open for the
            // other methods.
            if (parentCtx != null && (parentCtx != _ctx)) {
                try {
                    parentCtx.close();
                    parentCtx = null;
                } catch (NamingException ne) {
                    ppDebug.message("newProfile : fail to close", ne);
                }
            }
            if (sctx != null && (sctx != _ctx)) {
                try {
                    sctx.close();
                    sctx = null;
                } catch (NamingException ne) {
                    ppDebug.message("newProfile : fail to close", ne);
                }
            }
        }
    }

    /**
     * Removes a profile from the Profile Store
     * @param profileName
     *            is the name of the profile to be deleted
     */
    public void removeProfile(String profileName, boolean low_cache) throws ProfileServiceException {
        if (profileName == null || profileName.equals("")) { //$NON-NLS-1$
            throw new ProfileServiceException("320^null"); //$NON-NLS-1$
        }

        // Base Dir Context
        DirContext ctx = null;

        // The name of the profile to delete
        String name = null;
        try {
            int ndx = profileName.lastIndexOf("/"); //$NON-NLS-1$
            if (ndx == -1) {
                // we want all the ones at the top.
                ctx = _ctx;
                name = "";
            } else {
                // if name is more then one deep, dig a little
                name = profileName.substring(ndx + 1);

                ctx = ProfileUtil.getDirCtx(_ctx, profileName.substring(0, ndx));
            }
            // With low_cache true only the cached entry is dropped and the directory is left
            // untouched.
            if (!low_cache) {
                ctx.unbind(new StringBuffer("cn=").append(name).toString());
            }
            // The cache entry is removed only after a successful unbind. If the unbind throws, the
            // cached entry is kept.
            ProfileInstance.removeCacheEntry(profileName);
        } catch (NamingException e) {
            ppDebug.message("ProfileServiceManager.removeProfile", e);
            throw new ProfileServiceException(new StringBuffer("325").append("^").append(
                    profileName).toString());
        } finally {
            if (ctx != null && ctx != _ctx) {
                try {
                    ctx.close();
                    ctx = null;
                } catch (NamingException e) {
                    ppDebug.message("removeProfile : fail to close parent", e);
                }
            }
        }
    }

    /**
     * Performs a combination of filter-based and qualifier-based search using SearchControls
     * 
     * @param baseName
     *            is the Base DN of the directory server
     * @param filter
     *            consists of an LDAP filter expression
     * @param filterArgs
     *            consists of parameters that are intended for use in filter
     * @param cons
     *            are the search controls to use
     */
    public Enumeration search(String baseName, String filter, Object[] filterArgs,
            SearchControls cons) throws ProfileServiceException {
        try {
            if (baseName == null) {
                baseName = ""; //$NON-NLS-1$
            }
            if (filter == null || filter.trim().equals("")) {
                ppDebug.message("PSManager.search : no filters specified!");
                throw new ProfileServiceException("340^null");
            }

            boolean return_qualifier = true;
            String[] attrs = cons.getReturningAttributes();

            // The caller's SearchControls is modified: its returning attributes are replaced by
            // the qualified list plus "profileid". A null list means all attributes and a table
            // result. An empty list means profile id Strings only.
            if (attrs != null) {
                // No attributes requested: only the profile ids are returned
                if (attrs.length == 0) {
                    return_qualifier = false;
                }
                // We will override with the qualified form of the attribute names
                String[] newattrs = new String[attrs.length + 1];
                System.arraycopy(attrs, 0, newattrs, 0, attrs.length);
                // It is a must to get the profileid while searching ....
                newattrs[newattrs.length - 1] = "profileid";
                cons.setReturningAttributes(ProfileUtil.appendQualifier(newattrs));
            }

            // stores the profileids returned ...
            Vector profilePaths = new Vector();
            // stores the attributes of each profile ...
            Vector profileAttrs = new Vector();

            Attributes attr = null;
            Enumeration answer = null;

            synchronized (_ctx) {
                answer = _ctx.search(ProfileUtil.getDN(baseName), filter, filterArgs, cons);
            }
            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.nextElement();
                attr = sr.getAttributes();
                Attribute profileid = attr
                        .get("profileid");
                // Entries without a profileid are dropped from both vectors, which keeps
                // profilePaths and profileAttrs index-aligned.
                if (profileid != null) {
                    profilePaths.addElement((String) profileid.get());
                    profileAttrs.addElement(attr);
                }
            }
            profilePaths.trimToSize();

            // In the id-only case the result is a possibly empty Enumeration of Strings. In the
            // table case the result is null when no profile produced any attribute.
            if (return_qualifier == false) {
                return profilePaths.elements();
            }

            // Build the profiles' table
            Vector profiles = new Vector();
            Hashtable profile = null;
            Enumeration attrsRow = profileAttrs.elements();

            String k1, k2;

            while (attrsRow.hasMoreElements()) {
                // Harvest an Enumeration of Profile Attributes for each profile name ...
                profile = new Hashtable();

                // Transforms a fully-qualified name into profile and local attributes
                NamingEnumeration ne;
                ne = ((Attributes) attrsRow.nextElement()).getAll();
                Attribute singleattr = null;
                k1 = null;
                while (ne.hasMoreElements()) {
                    singleattr = (Attribute) ne.nextElement();

                    String full_name = singleattr.getID();

                    // Qualified keys end in "-" and split at the last remaining hyphen. For
                    // example, "a-b-c-" becomes k1 "a-b" and k2 "c". A key like "abc-" has no
                    // second hyphen and fails with "321".
                    if (full_name.endsWith("-")) {
                        k1 = full_name.substring(0, full_name.length() - 1);
                        int uscp = k1.lastIndexOf("-");
                        if (uscp == -1) {
                            throw new ProfileServiceException("321^" + full_name);
                        }
                        k2 = k1.substring(uscp + 1);
                        k1 = k1.substring(0, uscp);
                    } else {
                        k1 = full_name;
                        k2 = null;
                    }

                    // Keys ending in "-pv" build a ProfilePrivilege instead of a ProfileAttribute.
                    // For an unqualified privilege key only the name is recorded, and its values
                    // are not kept.
                    if (k1.endsWith("-pv")) {
                        ProfilePrivilege temp = (ProfilePrivilege) profile.get(k1);
                        if (temp == null) {
                            temp = new ProfilePrivilege();
                            temp.setName(k1);
                        }

                        NamingEnumeration attrEnum = null;
                        try {
                            attrEnum = singleattr.getAll();
                        } catch (javax.naming.NamingException pe) {
                            ppDebug.message("PSM.search(SSOS)", pe);
                            throw new ProfileServiceException("330^" + k1); //$NON-NLS-1$
                        }

                        if (k2 != null) {
                            temp.setAttributeKey(k2, attrEnum);
                        }
                        profile.put(k1, temp);
                    } else {
                        // Several directory attributes can share one k1, for example "color" and
                        // "color-fr-". They are merged into a single entry, so the lookup must
                        // happen before a new one is created.
                        ProfileAttribute temp = (ProfileAttribute) profile.get(k1);
                        if (temp == null) {
                            temp = new ProfileAttribute();
                            temp.setName(k1);
                        }

                        NamingEnumeration attrEnum = null;
                        try {
                            attrEnum = singleattr.getAll();
                        } catch (javax.naming.NamingException pe) {
                            ppDebug.message("PSM.search(SSOS)", pe);
                            throw new ProfileServiceException("330^" + k1); //$NON-NLS-1$
                        }

                        // For an unqualified attribute full_name equals k1 and does not end in
                        // "-". So "k1 contains a hyphen" matches the write-side rule for adding
                        // RESERVED_VALUE, and exactly that placeholder is dropped.
                        if (k2 == null) {
                            temp.setName(k1);
                            // skip the reserved placeholder value of hyphenated attributes
                            if (k1.indexOf("-") != -1 && attrEnum.hasMoreElements()) {
                                attrEnum.nextElement();
                            }
                            temp.setValue(attrEnum);
                        } else {
                            temp.setAttributeKey(k2, attrEnum);
                        }
                        profile.put(k1, temp);
                    }
                }
                if (profile.size() > 0) {
                    profiles.addElement(profile);
                }
            }

            // An empty result is returned as null rather than as an empty Enumeration, so callers
            // must check for null.
            if (profiles.size() < 1) {
                return null;
            }
            return profiles.elements();
        } catch (ProfileServiceException ppe) {
            throw ppe;
        } catch (Exception e) {
            ppDebug.message(e.getMessage(), e);
            throw new ProfileServiceException("341");
        }
    }

    /**
     * Performs a filter-based search using SearchControls
     * 
     * @param baseName
     *            is the Base DN of the directory server
     * 
     * @param filter
     *            consists of an LDAP filter
     * 
     * @param attrs
     *            specifies the set of attributes desired to be returned including:
     *            <dl>
     *            <dt>null</dt>
     *            <dd>specifies that only profile names are requested</dd>
     *            <dt>attrs[0] = "*"</dt>
     *            <dd>specifies that all attributes are requested to be returned</dd>
     *            <dt>attrs[x] = "attributeName"</dt>
     *            <dd>specifies that only attributeName is requested</dd>
     *            </dl>
     * 
     * @return <code>Enumeration</code> containing the objects returned from the search, or null if
     *         no attributes were found. The contents of the Enumeration depend upon the value of
     *         attrs:
     *         <dl>
     *         <dt>attrs is null</dt>
     *         <dd>contains a list of Strings each corresponding to a matching profile id.</dd>
     *         <dt>otherwise</dt>
     *         <dd>contains a list of Hashtables, one per matching profile. Each Hashtable maps an
     *         attribute name to a ProfileAttribute, or to a ProfilePrivilege for privilege
     *         attributes.</dd>
     *         </dl>
     * 
     */
    public Enumeration search(String baseName, String filter, String[] attrs)
            throws ProfileServiceException {

        try {
            if (baseName == null) {
                baseName = "";
            }
            if (filter == null || filter.trim().equals("")) {
                ppDebug.message("No filters specified!  Cannot Proceed.");
                throw new ProfileServiceException("340^null");
            }

            String[] myattrs = null;

            // With attrs null only "profileid" is fetched and a list of id Strings is returned.
            // attrs must otherwise hold at least one element, because attrs[0] is read; an empty
            // array ends in "341".
            if (attrs == null) {
                // We don't care about attribute values if the attributes are null
                myattrs = new String[1];
                myattrs[myattrs.length - 1] = "profileid";
            } else {
                // A "*" in the first slot means all attributes; a null returning-attribute list in
                // SearchControls requests every attribute.
                if (attrs[0].equals("*")) {
                    myattrs = null;
                } else {
                    // We will override with the qualified form of the attribute names
                    myattrs = new String[attrs.length + 1];
                    System.arraycopy(attrs, 0, myattrs, 0, attrs.length);
                    // It is a must to get the profileid while searching ....
                    myattrs[myattrs.length - 1] = "profileid";
                    myattrs = ProfileUtil.appendQualifier(myattrs);
                }
            }

            // The scope is the whole subtree below the base, with no count limit and no time limit
            // (0), no bound objects returned, and links dereferenced.
            SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, myattrs,
                    false, true);

            // stores the profileids returned ...
            Vector profilePaths = new Vector();
            // stores the attributes of each profile ...
            Vector profileAttrs = new Vector();
            Attributes attr = null;
            Enumeration answer = null;

            synchronized (_ctx) {
                answer = _ctx.search(ProfileUtil.getDN(baseName), filter, null, cons);
            }
            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.nextElement();
                attr = sr.getAttributes();
                Attribute profileid = attr
                        .get("profileid");
                if (profileid != null) {
                    profilePaths.addElement((String) profileid.get());
                    profileAttrs.addElement(attr);
                }
            }
            profilePaths.trimToSize();

            if (attrs == null) {
                return profilePaths.elements();
            }

            // Build the profiles' table
            Vector profiles = new Vector();
            Hashtable profile = null;
            Enumeration attrsRow = profileAttrs.elements();

            String k1, k2;

            while (attrsRow.hasMoreElements()) {
                // Harvest an Enumeration of Profile Attributes for each profile name ...
                profile = new Hashtable();
                // Transforms a fully-qualified name into profile and local attributes
                NamingEnumeration ne;
                ne = ((Attributes) attrsRow.nextElement()).getAll();
                Attribute singleattr = null;
                k1 = null;
                while (ne.hasMoreElements()) {

                    singleattr = (Attribute) ne.nextElement();
                    String full_name = singleattr.getID();

                    // qualified keys end in "-"
                    if (full_name.endsWith("-")) {
                        k1 = full_name.substring(0, full_name.length() - 1);
                        int uscp = k1.lastIndexOf("-");
                        if (uscp == -1) {
                            throw new ProfileServiceException("321^" + full_name);
                        }
                        k2 = k1.substring(uscp + 1);
                        k1 = k1.substring(0, uscp);
                    } else {
                        k1 = full_name;
                        k2 = null;
                    }

                    if (k1.endsWith("-pv")) {
                        ProfilePrivilege temp = (ProfilePrivilege) profile.get(k1);
                        if (temp == null) {
                            temp = new ProfilePrivilege();
                            temp.setName(k1);
                        }

                        NamingEnumeration attrEnum = null;
                        try {
                            attrEnum = singleattr.getAll();
                        } catch (javax.naming.NamingException ne2) {
                            ppDebug.message("PSM.search(S,S,S)", ne2);
                            throw new ProfileServiceException("330^" + k1);
                        }

                        if (k2 != null) {
                            temp.setAttributeKey(k2, attrEnum);
                        }
                        profile.put(k1, temp);
                    } else {
                        ProfileAttribute temp = (ProfileAttribute) profile.get(k1);
                        if (temp == null) {
                            temp = new ProfileAttribute();
                            temp.setName(k1);
                        }

                        NamingEnumeration attrEnum = null;
                        try {
                            attrEnum = singleattr.getAll();
                        } catch (javax.naming.NamingException ne2) {
                            ppDebug.message("PSM.search(S,S,S)", ne2);
                            throw new ProfileServiceException("330^" + k1);
                        }

                        if (k2 == null) {
                            temp.setName(k1);
                            // skip the reserved placeholder value of hyphenated attributes
                            if (k1.indexOf("-") != -1 && attrEnum.hasMoreElements()) {
                                attrEnum.nextElement();
                            }
                            temp.setValue(attrEnum);
                        } else {
                            temp.setAttributeKey(k2, attrEnum);
                        }
                        profile.put(k1, temp);
                    }
                }
                if (profile.size() > 0) {
                    profiles.addElement(profile);
                }
            }

            if (profiles.size() < 1) {
                return null;
            }
            return profiles.elements();
        } catch (ProfileServiceException ppe) {
            throw ppe;
        } catch (Exception e) {
            ppDebug.message("PSM.search(S,S,S)", e);
            throw new ProfileServiceException("341");
        }
    }

}
