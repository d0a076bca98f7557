package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.profile.share.ProfileBundle;
import com.meltatra.portalserver.profile.share.ProfileRequest;
import com.meltatra.portalserver.profile.share.ProfileResponse;
import com.meltatra.portalserver.session.Session;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * <code>Profile</code> provides read/write access to properties defined by
 * policies in a profile. The properties could be attributes, which represent
 * application-defined information about this individual identifed using the
 * Profile API. Accesses are also defined by privileges defined in policies.
 */

public class Profile {

    /**
     * These are matching types for isAllowed and wildcardMatch, where REGULAR means an exact
     * match.
     */
    public static final int REGULAR = 0;

    public static final int SUFFIX = 1;

    public static final int PREFIX = 2;

    /**
     * These are APL types for setAttribute; update() also tests privilege ops against these
     * values.
     */
    public static final int DELETE = 4;

    public static final int APPEND = 5;

    public static final int NEW = 6;

    /**
     * These are profile types, sent with every request through setProfileType.
     */
    public static final int APPLICATION = 7;

    public static final int DOMAIN = 8;

    public static final int USER = 9;

    public static final int ROLE = 10;
    
    public static final int ALL = 11;

    // Profile fields
    String profileName;

    int profileType = USER; // USER by default

    /**
     * When set, store() sends a create request even with no changes; it is cleared after a
     * successful store.
     */
    boolean createFlag = false;

    /**
     * preq, pres, index, attList and privList are scratch state that every request method of this
     * instance overwrites.
     */
    ProfileRequest preq;

    ProfileResponse pres;

    /**
     * These are pending attribute changes keyed by name, sent and cleared by store().
     */
    Hashtable modAttHash = new Hashtable();

    // items to be modified in profile
    Hashtable modPrivHash = new Hashtable();

    Vector attList = new Vector();

    Vector privList = new Vector();

    int index;

    /**
     * This is a scratch flag for the DELETE loop in setAttribute.
     */
    boolean inlist;

    Session sess;

    // private data used only for this Profile instance
    ProfileData profileData = null;

    /**
     * Only trackProfile sets this; until then isExists() asks the directory each time.
     */
    boolean profileChecked = false;

    boolean profileExists = false;

    // listeners
    private Vector profileListeners = new Vector();

    // for tracking profileListeners
    static Hashtable profileTable = new Hashtable();

    // for building a Profile instance
    Profile() {
    }

    /**
     * The constructor only stores the values; setProfileData must run before the profile is read.
     */
    Profile(Session sess, String profileName, int profileType) {
        this.profileName = profileName;
        this.profileType = profileType;
        this.sess = sess;
    }

    /**
     * Register a callback for this profile. The caller class must implement
     * ProfileListener to process the event.
     */
    public void addProfileListener(ProfileListener listener) {
        // profileTable maps a profile name to the Profile instances holding listeners, while the
        // listeners themselves stay in this instance. It is keyed by name alone, so same-named
        // profiles of any type or session share one list.
        Vector listeners = null;
        synchronized (profileTable) {
            if (profileTable.containsKey(profileName)) {
                listeners = (Vector) profileTable.get(profileName);
            }
            if (listeners == null) {
                listeners = new Vector();
                profileTable.put(profileName, listeners);
            }
        }

        // Each instance is listed only once. The listener is added without a duplicate check, so
        // adding it twice needs two removes.
        if (!listeners.contains(this)) {
            listeners.addElement(this);
        }

        profileListeners.addElement(listener);
    }

    /**
     * Marks the specified attribute for deletion. The change is sent when the
     * profile is stored.
     * 
     * @param name
     *            The name of the attribute to delete.
     */

    public void delAttribute(String name) throws ProfileException {
        // This marks the attribute with op 1 and a null value. store() sends it, and update() then
        // drops the cached entry and reloads it. A later setAttribute with NEW reuses this entry
        // without touching its op.
        ProfileAttribute pa;
        if (modAttHash.containsKey(name)) {
            pa = (ProfileAttribute) modAttHash.get(name);
        } else {
            pa = new ProfileAttribute();
            pa.setName(name);
        }
        pa.setOp(1);
        pa.setValue(null);
        modAttHash.put(name, pa);
    }

    /**
     * Deletes the values of specified attributes.
     * 
     * @param name
     *            Name of the attribute to be deleted
     */

    public void delAttributes(String name) throws ProfileException {
        delAttribute(name);
    }

    /**
     * Gets an enumeration of attribute values for the specified attribute.
     * 
     * @param name
     *            Name of the attribute to get.
     * @see getAttributeString(String)
     * @return Enumeration of attribute values.
     */

    public Enumeration getAttribute(String name) throws ProfileException {

        ProfileAttribute pa = getAttributePrivate(name);
        // A null value is returned as an empty enumeration.
        if (pa.getValue() != null) {
            return pa.getValue();
        } else {
            return (new Vector()).elements();
        }
    }

    /**
     * This returns the cached attribute or fetches it alone. A found attribute is cached under the
     * requested name, and a missing one throws 108.
     */
    ProfileAttribute getAttributePrivate(String name) throws ProfileException {

        ProfileAttribute attr;
        // find in profileData cache
        if (profileData.attHash.containsKey(name)) {
            attr = (ProfileAttribute) profileData.attHash.get(name);
        } else {// not in cache, first get from directory
            ProfileAttribute pa = new ProfileAttribute();
            pa.setName(name);
            attList.clear();
            attList.add(pa);
            preq = new ProfileRequest(ProfileRequest.GetProfile,
                    getProfileName(), attList, null, null);
            preq.setProfileType(profileType);
            pres = ProfileUtils.getProfileResponse(sess, preq);
            if (pres.attribs.size() != 0) {
                if (ProfileUtils.pDebug.debugEnabled()) {
                    ProfileUtils.pDebug.message(new StringBuffer()
                            .append("Profile.getAttributePrivate ").append(
                                    pres.attribs.size()).toString());
                }
                attr = (ProfileAttribute) pres.attribs.elementAt(0);
                // add found Attribute into profileData
                profileData.attHash.put(name, attr);
            } else {// attr not found even in directory
                throw new ProfileException(ProfileBundle.getString("108"),
                        108);
            }
        }
        return attr;
    }

    /**
     * Get a single attribute value as a string. If the attribute is a
     * multi-valued attribute, ProfileException is thrown.
     */
    public String getAttributeString(String name) throws ProfileException {
        // This returns the single String value, or "" when there are no values. It throws 100 for
        // several values or for a value that is not a String.
        Enumeration en = getAttribute(name);
        Vector v = new Vector();
        // enumerations conumed once only
        while (en.hasMoreElements()) {
            v.add(en.nextElement());
        }
        // enumeration of one element
        if (v.size() == 1 && v.elementAt(0) instanceof String)
            return (String) v.elementAt(0);
        else if (v.size() == 0) {
            return "";
        } else {
            throw new ProfileException(ProfileBundle.getString("100"),
                    100);
        }
    }

    /**
     * Gets all attributes defined for this profile.
     * 
     * @see getAttributes(String)
     * @see getAttribute(String)
     * @see getAttributeString(String)
     * @return Hashtable containing key-value pairs representing all attributes
     *         for the profile.
     */

    public Hashtable getAttributes() throws ProfileException {
        // This is the same as getAttributes("*"): it returns every attribute and is served from
        // the cache after the first call.
        return getAttributes("*");
    }

    /**
     * Get values for all attributes that start with a specified string.
     * 
     * @param name
     *            Name of the attribute(s) to get. Name can end with the wildcard
     *            character (*) to include all attributes that have the same
     *            name prefix as &quot;name&quot.
     *            
     * 
     * @return Hashtable containing key-value pairs representing the requested
     *         attributes.
     */

    public Hashtable getAttributes(String name) throws ProfileException {
        Hashtable returnHash = new Hashtable();
        ProfileAttribute attr;
        // A null or empty pattern throws 122.
        if (name == null || name.length() <= 0) {
            throw new ProfileException(ProfileBundle.getString("122"),
                    122);
        }
        // if precached in profileData, get cached data from profileData's
        // hashtable
        if (profileData.attQueryStrings.contains(name)) {
            // A cached query is matched by dropping its last character and prefix-matching every
            // cached attribute. So "*" returns all of them, including ones loaded one by one, and
            // null values become empty enumerations.
            String pkgName = name.substring(0, name.length() - 1);
            Enumeration enu = profileData.attHash.elements();
            while (enu.hasMoreElements()) {
                attr = (ProfileAttribute) enu.nextElement();
                if (attr.getName().startsWith(pkgName)) {
                    if (attr.getValue() == null) {// need to convert
                        returnHash.put(attr.getName(),
                                (new Vector()).elements());
                    } else {
                        returnHash.put(attr.getName(), attr.getValue());
                    }
                }

            }
        } else {// not in cache, first get from directory
            ProfileAttribute pa = new ProfileAttribute();
            pa.setName(name);
            attList.clear();
            attList.add(pa);
            preq = new ProfileRequest(ProfileRequest.GetProfile,
                    getProfileName(), attList, null, null);
            preq.setProfileType(profileType);
            pres = ProfileUtils.getProfileResponse(sess, preq);
            // A directory hit caches each attribute and records the pattern, so later calls skip
            // the request. No match throws 101 and caches nothing.
            if (pres.attribs.size() != 0) {
                for (index = 0; index < pres.attribs.size(); index++) {
                    attr = (ProfileAttribute) pres.attribs.elementAt(index);
                    if (attr.getValue() == null) {
                        Vector v = new Vector();
                        returnHash.put(attr.getName(), v.elements());
                    } else {
                        returnHash.put(attr.getName(), attr.getValue());
                    }
                    profileData.attHash.put(attr.getName(), attr);
                }
                profileData.attQueryStrings.addElement(name);
            } else {// attr not found even in directory
                throw new ProfileException(ProfileBundle.getString("101"),
                        101);
            }
        }
        return returnHash;
    }

    /**
     * This always asks the directory for "*", bypassing the cache, and refreshes privHash. Any
     * failure of the request and an empty answer both throw 106.
     */
    Enumeration getFreshPrivNames() throws ProfileException {
        String name = "*";
        Vector v = new Vector();
        ProfilePrivilege priv = new ProfilePrivilege();
        priv.setName(name);
        privList.clear();
        privList.add(priv);
        preq = new ProfileRequest(ProfileRequest.GetProfile, getProfileName(),
                null, privList, null);
        preq.setProfileType(profileType);
        try {
            pres = ProfileUtils.getProfileResponse(sess, preq);
        } catch (Exception e) {
            if (ProfileUtils.pDebug.debugEnabled()) {
                ProfileUtils.pDebug.message(new StringBuffer().append(
                        "getLastPrivNames:: ProfileException: ").append(e)
                        .toString());
            }
            throw new ProfileException(ProfileBundle.getString("106"),
                    106);
        }
        if (pres.privs.size() != 0) {
            for (index = 0; index < pres.privs.size(); index++) {
                ProfilePrivilege pp = (ProfilePrivilege) pres.privs
                        .elementAt(index);
                v.add(pp.getName());
                profileData.privHash.put(pp.getName(), pp);
            }
            profileData.privQueryStrings.addElement(name);
            return v.elements();
        } else {
            throw new ProfileException(ProfileBundle.getString("106"),
                    106);
        }
    }

    Vector getListeners() {
        return profileListeners;
    }

    /**
     * Gets the names of all privileges for this profile.
     * 
     * @return Enumeration of privilege names for this profile
     */

    public Enumeration getPrivilegeNames() throws ProfileException {
        return getPrivilegeNames("*");
    }

    /**
     * Retrieves privilege names for this profile that match/start with the
     * specified pattern.
     * 
     * @param name
     *            Pattern to match privilege names; name can end with the
     *            wildcard character (*) to include all privileges that have the
     *            same name prefix as &quot;name&quot.
     * @return Enumeration of names for this profile that match the specified
     *         name pattern.
     * @exception throws
     *                ProfileException
     */

    public Enumeration getPrivilegeNames(String name) throws ProfileException {

        ProfilePrivilege pp;
        if (name == null || name.length() <= 0) {
            throw new ProfileException(ProfileBundle.getString("122"),
                    122);
        }
        Vector v = new Vector();
        // if pre-cached in profileData, get the privileges from cache
        if (profileData.privQueryStrings.contains(name)) {
            // This uses the same cache rule as getAttributes: the last character is dropped and
            // cached privilege names are prefix-matched.
            String pkgName = name.substring(0, name.length() - 1);
            Enumeration enu = profileData.privHash.elements();
            while (enu.hasMoreElements()) {
                pp = (ProfilePrivilege) enu.nextElement();
                if (pp.getName().startsWith(pkgName)) {
                    v.add(pp.getName());
                }
            }
            return v.elements();
        } else {// not in cache, first get from directory
            ProfilePrivilege priv = new ProfilePrivilege();
            priv.setName(name);
            privList.clear();
            privList.add(priv);
            preq = new ProfileRequest(ProfileRequest.GetProfile,
                    getProfileName(), null, privList, null);
            preq.setProfileType(profileType);
            pres = ProfileUtils.getProfileResponse(sess, preq);
            // A fresh answer returns only the names in the response; an empty answer throws 106.
            if (pres.privs.size() != 0) {
                for (index = 0; index < pres.privs.size(); index++) {
                    pp = (ProfilePrivilege) pres.privs.elementAt(index);
                    v.add(pp.getName());
                    profileData.privHash.put(pp.getName(), pp);
                }
                profileData.privQueryStrings.addElement(name);
                return v.elements();
            } else {
                throw new ProfileException(ProfileBundle.getString("106"),
                        106);
            }
        }
    }

    ProfilePrivilege getPrivilegePrivate(String name) throws ProfileException {

        ProfilePrivilege priv;
        // found in profileData cache
        if (profileData.privHash.containsKey(name)) {
            priv = (ProfilePrivilege) profileData.privHash.get(name);
        } else {// not in cache, first get from directory
            ProfilePrivilege pp = new ProfilePrivilege();
            pp.setName(name);
            privList.clear();
            privList.add(pp);
            preq = new ProfileRequest(ProfileRequest.GetProfile,
                    getProfileName(), null, privList, null);
            preq.setProfileType(profileType);
            pres = ProfileUtils.getProfileResponse(sess, preq);
            if (pres.privs.size() != 0) {
                // Only the first privilege of the response is used, and it is cached under the
                // requested name; an empty answer throws 107.
                priv = (ProfilePrivilege) pres.privs.elementAt(0);
                // add new priv to hashtable
                profileData.privHash.put(name, priv);
            } else {
                throw new ProfileException(ProfileBundle.getString("107"),
                        107);
            }
        }
        return priv;
    }

    /**
     * Gets Profile name.
     * 
     * @return Profile name
     */

    public String getProfileName() {
        return profileName;
    }

    /**
     * <code>getProfileType()</code> returns type of profile: USER, ROLE,
     * DOMAIN, APPLICATION
     */
    public int getProfileType() {
        return profileType;
    }

    /**
     * Determines if this profile has access to the specified privilege.
     * 
     * @param priName
     *            name of the privilege
     * 
     * @return <code>true</code> if the profile is allowed access,
     *         <code>false</code> otherwise.
     */

    public boolean isAllowed(String priName) throws ProfileException {
        // Only type 0 privileges are answered from the plain access right; any other type throws
        // 103.
        ProfilePrivilege priv = getPrivilegePrivate(priName);
        if (priv.getType() != 0) {
            throw new ProfileException(ProfileBundle.getString("103"),
                    103);
        }
        if (priv.getAccessRight()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if this profile has access to specific resource associated with
     * a ProfilePrivilege.
     * 
     * @param priName
     *            name of the ProfilePrivilege
     * @param resourceName -
     *            ProfileResource name to be tested for access/deny
     * @param matchingType -
     *            matching type, can be one of:
     *            Profile.PREFIX, Profile.SUFFIX, Profile.REGULAR (exact).
     * 
     * @return <code>true</code> if the profile is allowed the priviliege to
     *         the specified objName, <code>false</code> otherwise.
     */

    public boolean isAllowed(String priName, String resourceName, int matchingType)
            throws ProfileException {
        // Deny entries are checked before allow entries, so a resource on both lists is denied. If
        // neither list matches, the answer is false.
        ProfilePrivilege priv;
        String tmp;

        priv = getPrivilegePrivate(priName);
        if (ProfileUtils.pDebug.debugEnabled()) {
            ProfileUtils.pDebug.message(new StringBuffer().append(
                    "Profile.isAllowed :privilege type ").append(
                    priv.getType()).toString());
        }
        // Resource checks need a type 1 privilege; other types throw 104, and isAllowed(String)
        // accepts only type 0.
        if (priv.getType() != 1) {
            throw new ProfileException(ProfileBundle.getString("104"),
                    104);
        }
        Enumeration e = priv.getDenyList();
        if (e != null) {
            while (e.hasMoreElements()) {
                tmp = (String) e.nextElement();
                // A "*" deny entry refuses every resource before matchingType is even looked at.
                if (tmp.equals("*")) {// quick return false
                    return false;
                }
                // An unsupported matchingType throws only once a non-"*" entry is reached, so it
                // passes silently with empty lists or a leading "*".
                if (matchingType == Profile.PREFIX
                        || matchingType == Profile.REGULAR
                        || matchingType == Profile.SUFFIX) {
                    if (wildcardMatch(resourceName, tmp, matchingType))
                        return false;
                } else {
                    throw new ProfileException(ProfileBundle.getString("105"),
                            105);
                }
            }
        }
        e = priv.getAllowList();
        if (e != null) {
            while (e.hasMoreElements() && e != null) {
                tmp = (String) e.nextElement();
                // A "*" allow entry grants every resource that was not already denied.
                if (tmp.equals("*")) {// quick return true
                    return true;
                }
                if (matchingType == Profile.PREFIX
                        || matchingType == Profile.REGULAR
                        || matchingType == Profile.SUFFIX) {
                    if (wildcardMatch(resourceName, tmp, matchingType))
                        return true;
                } else {
                    throw new ProfileException(ProfileBundle.getString("102"),
                            102);
                }
            }
        }

        return false;
    }
    
    /**
     * Determines if this profile has access to specific resource associated
     * with a ProfilePrivilege, using case insensitive wild card matching.
     *  
     * @param priName
     *            name of the ProfilePrivilege
     * @param resourceName -
     *            ProfileResource name to be tested for access/deny
     * @param matchingType -
     *            matching type, can be one of:
     *            Profile.PREFIX, Profile.SUFFIX, Profile.REGULAR (exact).
     * 
     * @return <code>true</code> if the profile is allowed the priviliege to
     *         the specified objName, <code>false</code> otherwise.
     */
    public boolean isAllowedIgnoreCase(String priName, String resourceName, 
            int matchingType) throws ProfileException {
        // This follows the same rules as isAllowed, but the resource and each list entry are
        // lowercased before matching; the "*" checks do not depend on case.
        ProfilePrivilege priv;
        String tmp;

        priv = getPrivilegePrivate(priName);
        if (ProfileUtils.pDebug.debugEnabled()) {
            ProfileUtils.pDebug.message(new StringBuffer().append(
                    "Profile.isAllowed :privilege type ").append(
                    priv.getType()).toString());
        }
        if (priv.getType() != 1) {
            throw new ProfileException(ProfileBundle.getString("104"),
                    104);
        }
        Enumeration e = priv.getDenyList();
        if (e != null) {
            while (e.hasMoreElements()) {
                tmp = (String) e.nextElement();
                if (tmp.equals("*")) {// quick return false
                    return false;
                }
                if (matchingType == Profile.PREFIX
                        || matchingType == Profile.REGULAR
                        || matchingType == Profile.SUFFIX) {
                    if (wildcardMatch(resourceName.toLowerCase(), 
                            tmp.toLowerCase(), matchingType))
                        return false;
                } else {
                    throw new ProfileException(ProfileBundle.getString("105"),
                            105);
                }
            }
        }
        e = priv.getAllowList();
        if (e != null) {
            while (e.hasMoreElements() && e != null) {
                tmp = (String) e.nextElement();
                if (tmp.equals("*")) {// quick return true
                    return true;
                }
                if (matchingType == Profile.PREFIX
                        || matchingType == Profile.REGULAR
                        || matchingType == Profile.SUFFIX) {
                    if (wildcardMatch(resourceName.toLowerCase(), 
                            tmp.toLowerCase(), matchingType))
                        return true;
                } else {
                    throw new ProfileException(ProfileBundle.getString("102"),
                            102);
                }
            }
        }

        return false;
    }

    boolean isExists() {
        // Only trackProfile sets profileChecked; until then every call sends a request.
        if (profileChecked)
            return profileExists;
        else
            return isProfileExists(sess, profileName, profileType);
    }

    /**
     * This sends request type 13. An exception carried in the response, or a thrown
     * ProfileException, counts as not existing, and other runtime exceptions propagate.
     */
    static boolean isProfileExists(Session sess, String profileName,
            int profileType) {
        ProfileResponse pres;
        try {
            ProfileRequest preq = new ProfileRequest(ProfileRequest.IsProfileExists,
                    profileName, null, null, null);
            preq.setProfileType(profileType);
            pres = ProfileUtils.getRawProfileResponse(sess, preq);
            if (pres.getException() != null) {
                return false;
            }
            return true;
        } catch (ProfileException e) {
            if (ProfileUtils.pDebug.debugEnabled()) {
                ProfileUtils.pDebug.message(new StringBuffer().append(
                        "Profile isExists:").append(e.getMessage()).toString());
            }
            return false;
        }
    }

    /**
     * Load speicified attributes for this User
     * 
     * @param names
     *            names of attributes to load
     */
    public void loadAttributes(Set names) throws ProfileException {
        Iterator it = names.iterator();
        String aname;
        ProfileAttribute pa;
        // This Set allStarAtts only contains names with only one trailing *
        HashSet allStarAtts = new HashSet();
        attList.clear();
        while (it.hasNext()) {
            aname = ((String) it.next());
            // A wildcard may only be a single trailing '*'. "a*b" and "a**" both throw 122 before
            // any request is sent.
            int firstStar = aname.indexOf("*");
            if (firstStar != -1) {
                // second starIndex
                if (firstStar != aname.lastIndexOf("*")) {
                    throw new ProfileException(ProfileBundle.getString("122"),
                            122);
                }
                // no * is allowed except trailing one
                if (firstStar != aname.length() - 1) {
                    throw new ProfileException(ProfileBundle.getString("122"),
                            122);
                }
                allStarAtts.add(aname);
                ProfileUtils.pDebug.message(new StringBuffer().append(
                        "Add wildchar ** ").append(aname).toString());
            }
            // check if the attribute or the wildcard query is already
            // cached in profileData
            if (profileData.attHash.containsKey(aname)
                    || profileData.attQueryStrings.contains(aname)) {
                continue;
            } else { // add to attList
                pa = new ProfileAttribute();
                pa.setName(aname);
                attList.add(pa);
            }

        }

        // all uncached attHash are loaded in one request
        if (attList.size() != 0) {
            // All uncached names go out in one request. Wildcards are recorded as cached queries
            // only if something came back. An answer with no attributes throws 108, while a
            // partial answer is cached without error.
            preq = new ProfileRequest(ProfileRequest.GetProfile,
                    getProfileName(), attList, null, null);
            preq.setProfileType(profileType);
            pres = ProfileUtils.getProfileResponse(sess, preq);
            if (pres.attribs.size() != 0) {
                for (index = 0; index < pres.attribs.size(); index++) {
                    pa = (ProfileAttribute) pres.attribs.elementAt(index);
                    // add new attr to hashtable
                    profileData.attHash.put(pa.getName(), pa);
                }
                // add "*"s to Query String Cache
                if (allStarAtts.size() != 0) {
                    ProfileUtils.pDebug.message(new StringBuffer().append(
                            "ALL wildchar = ").append(allStarAtts.toString())
                            .toString());
                    profileData.attQueryStrings.addAll(allStarAtts);
                    ProfileUtils.pDebug.message(new StringBuffer().append(
                            "Query Strings = ").append(
                            profileData.attQueryStrings.toString()).toString());
                }
            } else { // not found. Throw exception
                throw new ProfileException(ProfileBundle.getString("108"),
                        108);
            }
        }
    }

    /**
     * Load speicified privileges for this User
     * 
     * @param names
     *            names of privileges to load
     */

    public void loadPrivileges(Set names) throws ProfileException {
        Iterator it = names.iterator();
        String pname;
        ProfilePrivilege pp;
        // collect the names not in profileData cache
        privList.clear();
        while (it.hasNext()) {
            pname = ((String) it.next());
            // Only privHash is checked, so a wildcard name is requested again on every call and
            // never recorded as a cached query.
            if (profileData.privHash.containsKey(pname)) {
                continue;
            } else {
                pp = new ProfilePrivilege();
                pp.setName(pname);
                privList.add(pp);
            }
        }
        // all uncached privilege are loaded in one request
        if (privList.size() != 0) {
            preq = new ProfileRequest(ProfileRequest.GetProfile,
                    getProfileName(), null, privList, null);
            preq.setProfileType(profileType);
            pres = ProfileUtils.getProfileResponse(sess, preq);
            // Results are cached under the names in the response; an empty answer throws 106.
            if (pres.privs.size() != 0) {
                for (index = 0; index < pres.privs.size(); index++) {
                    pp = (ProfilePrivilege) pres.privs.elementAt(index);
                    profileData.privHash.put(pp.getName(), pp);
                }
            } else { // not found exception
                throw new ProfileException(ProfileBundle.getString("106"),
                        106);
            }
        }
    }

    /**
     * Removes a listener from this profile.
     * 
     * @param listener
     *            Object whose callback method is to be removed.
     */

    public void removeProfileListener(ProfileListener listener) {
        Vector listeners = null;

        synchronized (profileTable) {
            if (profileTable.containsKey(profileName)) {
                listeners = (Vector) profileTable.get(profileName);
            }

            if (listeners == null)
                return;

            // Nothing happens unless this instance is registered. The instance leaves the name's
            // list when its last listener goes, and the name leaves profileTable when no instance
            // is left.
            if (listeners.contains(this)) {
                profileListeners.removeElement(listener);
                if (profileListeners.size() == 0) {
                    listeners.removeElement(this);
                    if (listeners.size() == 0)
                        profileTable.remove(profileName);
                }
            }
        }
    }

    /**
     * Sets values for an attribute. You can add new attribute values, replace
     * attribute values, or delete the attribute values depending on the APL
     * specified. If the attribute does not exist, a new attribute is created
     * with the values specified in the array values, if you are trying to
     * delete or append values to a non-existent attribute, an exception will be
     * thrown.
     * 
     * @param name
     *            Name of attribute for which to set a value
     * @param attvals
     *            New value of the specified attribute
     * @param APLType
     *            Attribute Permission List (APL) indicating the intended
     *            effect, Profile.NEW, Profile.DELETE or Profile.APPEND.
     * 
     * @exception ProfileException
     */

    public void setAttribute(String name, Enumeration attvals, int APLType)
            throws ProfileException {
        // This builds the complete new value list and stores it as a pending change; nothing is
        // sent until store().
        Vector tmpVector = new Vector();

        ProfileAttribute attr;
        // NEW replaces all values with attvals and never reads the directory, so it also works for
        // an attribute that does not exist yet.
        if (APLType == Profile.NEW) {
            // explicitly add NEW to modAttHash to enforce create semantics
            if (modAttHash.containsKey(name)) {
                attr = (ProfileAttribute) modAttHash.get(name);
            } else {
                attr = new ProfileAttribute();
                attr.setName(name);
            }
            while (attvals.hasMoreElements()) {
                // Values are cast to String, so a non-String element throws ClassCastException.
                tmpVector.add((String) attvals.nextElement());
            }
        } else {
            Enumeration tmpE;

            // Pending values take precedence over cached ones. A pending entry whose value is
            // null, as delAttribute leaves it, falls back to the cached or directory values.
            if (modAttHash.containsKey(name)) {
                attr = (ProfileAttribute) modAttHash.get(name);
                tmpE = attr.getValue();
                if (tmpE == null) { // need to convert and get attributes from
                    // directory cache
                    ProfileAttribute tmp = getAttributePrivate(name);
                    tmpE = tmp.getValue();
                }
            } else {
                // With no pending change the current values are required. An attribute missing
                // from the directory throws 108 here, so DELETE and APPEND cannot create one.
                ProfileAttribute tmp = getAttributePrivate(name);
                tmpE = tmp.getValue();
                attr = new ProfileAttribute();
                attr.setName(name);
            }

            // DELETE keeps every current value that equals none of the given values, so all copies
            // of a matching value go. For example, current [a, b, a] with delete [a] gives [b].
            if (APLType == Profile.DELETE) {
                Vector tmpDelVector = new Vector();
                while (attvals.hasMoreElements()) {
                    tmpDelVector.add(attvals.nextElement());
                }

                if (tmpE != null) {
                    while (tmpE.hasMoreElements()) {
                        String s1 = (String) tmpE.nextElement();
                        for (index = 0; index < tmpDelVector.size(); index++) {
                            if (s1.equals((String) tmpDelVector.elementAt(index))) {
                                inlist = true;
                            }
                        }
                        if (!inlist) { // if attvals does not have the
                            // enumeration
                            tmpVector.add(s1);
                        }
                        // inlist is a field, so it is reset after each value; otherwise one match
                        // would also drop every later value.
                        inlist = false;
                    }
                }
            } else if (APLType == Profile.APPEND) {
                // APPEND keeps the current values first and then adds attvals, with duplicates
                // kept.
                if (tmpE != null) {
                    while (tmpE.hasMoreElements()) {
                        tmpVector.add((String) tmpE.nextElement());
                    }
                }
                while (attvals.hasMoreElements()) {
                    tmpVector.add((String) attvals.nextElement());
                }
            }
        }
        // Reading the old Enumeration consumed it, so a fresh one is always set. Any APLType other
        // than NEW, DELETE or APPEND reaches this line with an empty list.
        attr.setValue(tmpVector.elements());
        modAttHash.put(name, attr);
    }

    /**
     * Set a single attribute value as a string, wrapping it in an
     * Enumeration for setAttribute.
     */
    public void setAttributeString(String name, String attvals, int APLType)
            throws ProfileException {

        Vector tmpV = new Vector();
        tmpV.add(attvals);
        // attvals becomes a one-element list, so with DELETE it removes every copy of that one
        // value.
        setAttribute(name, tmpV.elements(), APLType);
    }

    /**
     * This must run before any attribute or privilege method, since all of them dereference
     * profileData. Instances with the same session ID and profile name share one ProfileData once
     * it is in profileDataTable.
     */
    protected void setProfileData(boolean createListener)
            throws ProfileException {
        try {
            if (profileData == null) {
                // The key is the session ID followed directly by the profile name, with no
                // separator.
                String ID = new StringBuffer().append(sess.getID().toString())
                        .append(profileName).toString();
                synchronized (ProfileData.profileDataTable) {
                    if (ProfileData.profileDataTable.containsKey(ID)) {
                        this.profileData = (ProfileData) ProfileData.profileDataTable
                                .get(ID);
                        return;
                    }
                }
                // create a new ProfileData object for this profile
                profileData = new ProfileData(sess, profileName);
                // for USER profiles, shouldTrack returns true only if
                // profileName is the session's user
                if (createListener) {
                    // A new ProfileData enters profileDataTable only through trackProfile;
                    // instances that are not tracked keep a private cache.
                    if (shouldTrack()) {
                        trackProfile();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as a ProfileException carrying only the message.
            throw new ProfileException(e.getMessage());
        }
    }

    /**
     * <code>setProfileName</code> sets profileName
     */

    void setProfileName(String s) {
        this.profileName = s;
    }

    /**
     * <code>setProfileType</code> sets profileType
     */
    void setProfileType(int type) {
        this.profileType = type;
    }

    boolean shouldTrack() {
        // A USER profile qualifies only if its name equals "<client domain>/<client ID>" of the
        // session; for example, domain "d" and ID "u" give "d/u". Other profile types always
        // qualify.
        if (profileType == Profile.USER) {
            Session ms = sess;
            String SuserDN = new StringBuffer().append(ms.getClientDomain())
                    .append("/").append(ms.getClientID()).toString();
            if (!SuserDN.equals(profileName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves values for all new, deleted, and modified attributes.
     * 
     * @exception ProfileException
     */

    public void store(boolean force) throws ProfileException {

        // Clones of the pending changes are sent, while the original objects feed update() after
        // the request succeeds.
        Vector attribs = new Vector();
        ProfileAttribute pa;
        ProfilePrivilege pp;
        Enumeration enAtt = modAttHash.elements();

        while (enAtt.hasMoreElements()) {
            pa = (ProfileAttribute) enAtt.nextElement();
            attribs.add(pa.cloneCopy());
            if (ProfileUtils.pDebug.debugEnabled()) {
                ProfileUtils.pDebug.message(new StringBuffer().append(
                        "Profile.store: attr name: ").append(pa.getName())
                        .append(" attr val: ").append(pa.getValue())
                        .toString());
            }

        }

        Vector privs = new Vector();
        Enumeration enPriv = modPrivHash.elements();
        while (enPriv.hasMoreElements()) {
            pp = (ProfilePrivilege) enPriv.nextElement();
            privs.add(pp.cloneCopy());
            if (ProfileUtils.pDebug.debugEnabled()) {
                ProfileUtils.pDebug.message(new StringBuffer().append(
                        "Profile.store: priv name: ").append(pp.getName())
                        .toString());
            }
        }

        // Nothing is sent when there are no pending changes, unless a create is pending.
        if (attribs.size() != 0 || privs.size() != 0 || createFlag) {

            preq = new ProfileRequest(ProfileRequest.SetProfile,
                    getProfileName(), attribs, privs, null);
            preq.setProfileType(profileType);
            preq.setForceFlag(force);
            // Creating a USER profile requires a pending iwtUser-role attribute. The check runs
            // before any request, so pending state stays intact when it fails.
            if (createFlag) {
                // a new user profile must have iwtUser-role set
                if (profileType == Profile.USER
                        && !modAttHash.containsKey("iwtUser-role"))
                    throw new ProfileException(ProfileBundle.getString("102"),
                            102);
                preq.setCreateFlag(true);
                if (ProfileUtils.pDebug.debugEnabled()) {
                    ProfileUtils.pDebug
                            .message("Profile.store: create new profile");
                }
            }
            // debug message
            if (ProfileUtils.pDebug.debugEnabled()) {
                ProfileUtils.pDebug.message(new StringBuffer().append(
                        "Profile.store: session id ").append(
                        sess.getID().toString()).toString());
            }

            // If this throws, the pending changes and createFlag are kept, so store can be called
            // again.
            pres = ProfileUtils.getProfileResponse(sess, preq);

            // A newly created profile that belongs to the session's user is tracked, so its cache
            // becomes shared.
            if (createFlag && shouldTrack()) {// if a new User profile created,
                // and it should be tracked
                trackProfile();
            }

            // This runs before the pending tables are cleared because it enumerates them.
            update(modAttHash.elements(), modPrivHash.elements());

            attribs.clear();
            privs.clear();

            modAttHash.clear();
            modPrivHash.clear();
            createFlag = false;
        }
    }

    /**
     * Registers listeners for this profile and caches its profileData.
     */
    void trackProfile() {
        try {
            String ID = new StringBuffer().append(sess.getID().toString())
                    .append(profileName).toString();
            sess.addSessionListener(
                    new ProfileSessionListener());
            try {
                // This is set first so that isExists() returns the outcome below without a new
                // request, whichever way it goes.
                profileChecked = true;
                profileData.addInternalProfileListener();
                profileExists = true;
            } catch (Exception e) {
                // If the internal listener cannot be added, the profile is taken as not existing
                // and its data is not shared.
                profileExists = false;
                if (ProfileUtils.pDebug.debugEnabled()) {
                    ProfileUtils.pDebug.message(new StringBuffer().append(
                            "trackProfile ").append(profileName).append(" : ")
                            .append(e.getMessage()).toString());
                }
                // profile won't be cached if it doesn't exist
                return;
            }
            synchronized (ProfileData.profileDataTable) {
                ProfileData.profileDataTable.put(ID, profileData);
            }
        } catch (Exception e) {
            // Failures are only logged, and the caller continues with an unshared cache.
            ProfileUtils.pDebug.message(e.getMessage());
        }
    }

    /**
     * helper method to update cache when modifications succeeded
     */
    void update(Enumeration enAtt, Enumeration enPriv) throws ProfileException {
        // update merges changes that were already stored into the profileData cache.
        ProfileAttribute pa;
        ProfilePrivilege pp;
        Vector attOp, privOp;
        String name;
        while (enAtt.hasMoreElements()) {
            pa = (ProfileAttribute) enAtt.nextElement();
            attOp = pa.getOp();
            name = pa.getName();
            // A deleted attribute is dropped from the cache and read again. If the directory no
            // longer has it, getAttributePrivate throws 108 even though the change was already
            // stored.
            if (attOp.contains(new Integer(1))) {
                profileData.attHash.remove(name);
                getAttributePrivate(name);
            } else {
                pa.setInheritFlag(false);
                // Existing cache objects are updated in place, so other Profile instances sharing
                // this profileData see the change.
                if (profileData.attHash.containsKey(name)) {
                    ProfileAttribute oldAtt = (ProfileAttribute) profileData.attHash
                            .get(name);
                    oldAtt.update(pa);
                    if (ProfileUtils.pDebug.debugEnabled()) {
                        ProfileUtils.pDebug
                                .message("Profile.update:updated in cache");
                    }
                } else { // not in cache
                    profileData.attHash.put(pa.getName(), pa);
                    if (ProfileUtils.pDebug.debugEnabled()) {
                        ProfileUtils.pDebug
                                .message("Profile.update:added new to cache");
                    }
                }
            }
        }

        while (enPriv.hasMoreElements()) {
            pp = (ProfilePrivilege) enPriv.nextElement();
            privOp = pp.getOp();
            name = pp.getName();
            // A privilege is reloaded only when its op list holds DELETE, APPEND and NEW together;
            // otherwise it is merged into the cache.
            if (privOp.contains(new Integer(Profile.DELETE))
                    && privOp.contains(new Integer(Profile.APPEND))
                    && privOp.contains(new Integer(Profile.NEW))) {
                profileData.privHash.remove(name);
                getPrivilegePrivate(name);
            } else {
                pp.setInheritFlag(false);
                if (profileData.privHash.containsKey(name)) {// if profileData
                    // changed
                    ProfilePrivilege oldPriv = (ProfilePrivilege) profileData.privHash
                            .get(name);
                    oldPriv.update(pp);
                    if (ProfileUtils.pDebug.debugEnabled()) {
                        ProfileUtils.pDebug
                                .message("Profile.update:updated in cache");
                    }
                } else {
                    profileData.privHash.put(name, pp);
                    if (ProfileUtils.pDebug.debugEnabled()) {
                        ProfileUtils.pDebug
                                .message("Profile.update:added to cache");
                    }
                }
            }
        }
    }

    /**
     * Match a given String with a wildcard specification. matchingType is
     * Profile.PREFIX, Profile.SUFFIX or Profile.REGULAR (exact).
     */
    private static boolean wildcardMatch(String name, String resource,
            int matchingType) {
        // wildcardMatch compares name against the pattern in resource. startIndex tracks how far
        // into name the pattern has matched so far, and starIndex holds the first '*' in resource.
        int startIndex = 0, starIndex = 0;
        int len = name.length();
        int len2 = resource.length();
        String subString = null;

        if (name == null || resource == null) {
            return false;
        }
        // With no '*', resource must occur in name. PREFIX needs it at index 0, and REGULAR needs
        // equal lengths, which means equal strings. SUFFIX needs its last occurrence to end name;
        // for example, name "x/abc" and resource "abc" give index 2, and 5 - 2 == 3, a SUFFIX match.
        if ((starIndex = resource.indexOf('*', startIndex)) == -1) {
            int tmp = name.indexOf(resource);
            if (tmp == -1)
                return false;
            if (matchingType == Profile.PREFIX
                    && tmp == startIndex) { // ok!
                return true;
            } else if (matchingType == Profile.REGULAR
                    && len == len2) {
                return true;
            } else if (matchingType == Profile.SUFFIX
                    && (len - name.lastIndexOf(resource)) == len2) {
                return true;
            } else
                return false;
        }

        // Text before the first '*' must be found in name, and it must start at index 0 unless
        // matching by SUFFIX.
        if (starIndex > startIndex) {
            subString = resource.substring(startIndex, starIndex);

            if ((startIndex = name.indexOf(subString, startIndex)) == -1) {
                return false;
            }
            // must start at 0 unless suffix matching
            if (startIndex != 0 && matchingType != Profile.SUFFIX) {
                return false;
            }
        }
        // startIndex now points just past the literal head; for example, "abc*" against "abcdef"
        // leaves it at 3. With a leading '*' it stays 0.
        startIndex += (starIndex - 0);

        // A '*' as the last pattern character accepts any remainder, so "abc*" matches "abcdef"
        // under every matching type.
        if (starIndex >= len2 - 1) { // starIndex at last position
            return true;
        }
        int segmentStart;
        int nextStar;
        // Each literal between two stars must appear at or after startIndex, in pattern order.
        // Empty segments from "**" are skipped.
        for (segmentStart = starIndex + 1; (nextStar = resource.indexOf('*',
                segmentStart)) != -1; segmentStart = nextStar + 1) {
            subString = resource.substring(segmentStart, nextStar);
            if (nextStar > segmentStart
                    && (startIndex = name.indexOf(subString, startIndex)) == -1) {
                return false;
            }
            startIndex += nextStar - segmentStart;
            if (nextStar >= len2 - 1) {
                return true;
            }
        }
        // The tail after the last '*' is searched from the end of name, and it must not start
        // before the part already matched.
        int lastIndex;
        if ((lastIndex = name.lastIndexOf(
                resource.substring(segmentStart, len2), len - 1)) == -1) {
            return false;
        }
        if (startIndex > lastIndex)
            return false;
        // Except for PREFIX, the tail must end the name. For example, "a*c" against "abc" matches
        // because the tail is found at 2 and 3 - 2 == 1. Against "abcd" the check is 4 - 2 != 1,
        // so only PREFIX matches.
        if (matchingType != Profile.PREFIX
                && (len - lastIndex) != (len2 - segmentStart)) {
            return false;
        }
        return true;
    }
} /* end of profile */
