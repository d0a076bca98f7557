/*
 * Represents one directory profile entry and reads its attributes into ProfileAttribute and
 * ProfilePrivilege objects. It writes changes back through a JNDI DirContext. setProfileName must
 * be called first; until then every method that checks profName throws "320^null". A single static
 * cache keyed by profile name holds each profile's attribute table. The getAttrib methods fill it
 * on a miss, and the modify and remove methods refresh the affected entry after writing. Directory
 * attribute names carry structure: a name ending in "-pv" is a privilege, and "base-segment-"
 * stores one qualified segment of base.
 */
package com.meltatra.portalserver.profile.impl;

import com.meltatra.portalserver.profile.service.PrivateProfileEntity;
import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.profile.service.ProfileServiceException;
import com.meltatra.portalserver.util.Password;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * Implementation of the PrivateProfileEntity interface for the profile
 * service, backed by an LDAP directory context.
 * 
 */

public class ProfileInstance implements PrivateProfileEntity {

    /**
     * Separates the base name from the qualifier segment and also marks a qualified name at its
     * end. For example, "color-red-" splits into base "color" and segment "red".
     */
    public static final String DELIMITOR = "-";

    /**
     * Pseudo modification code accepted only by the Vector form of modAttrib. JNDI's ADD, REPLACE
     * and REMOVE constants are 1, 2 and 3, so 4 cannot be mistaken for one of them before it is
     * rewritten to REPLACE_ATTRIBUTE.
     */
    public static final int DELETE_ATTRIBUTE = 4;

    /**
     * LDAP context which will be used all the functions. By default all the
     * LDAP operation will be performed on this DirContext.
     */
    private DirContext _ctx = null;

    /**
     * Profile name.
     */
    private String profName = null;

    /**
     * Cache of profile attributes, keyed by profile name.
     */
    private static CacheHash cache = null;

    /**
     * Profile DN.
     */
    private String profDN = "";

    // Initialize the cache with the max size taken from iwtUserCacheSize;
    // if this property does not exist, default = 100.
    static {
        // Runs once when the class loads, so every instance shares one cache whose size is fixed
        // from the system property at that time.
        try {
            String sSize = SystemProperties.get(
                    "iwtUserCacheSize", "100");
            // A value that is not an integer, such as "abc", throws NumberFormatException here and
            // falls through to the catch below.
            int iSize = Integer.parseInt(sSize);
            cache = new CacheHash(iSize);
        } catch (Exception e) {
            // Any failure in reading or parsing the size gives a cache of 100 entries, the same
            // size as the property default.
            cache = new CacheHash(100);
        }
    }

    /**
     * Constructor which accepts the directory context for LDAP operation.
     */
    public ProfileInstance(DirContext ctx) throws ProfileServiceException {
        // ctx may be null. The modify and remove methods check for that and throw "331^" plus the
        // profile name, but the read paths use it without a check.
        _ctx = ctx;
    }

    /*
     * Nothing to release here.
     */
    public void close() throws ProfileServiceException {
        // this method may be useful for sub classess.
    }

    /**
     * From the PrivateProfileEntity interface.
     */
    public java.util.Enumeration getAttrib(String pattern)
            throws ProfileServiceException {

        // Guards against use before setProfileName, because the cache key and the DN both come
        // from profName.
        if ((profName == null) || profName.equals("")) {
            throw new ProfileServiceException("320^null");
        }

        if (pattern == null) {
            throw new ProfileServiceException("321^" + "null");
        }

        // Trimming happens before the '*' check, so " desk* " is treated as "desk*". The
        // exact-match lookup further down also uses this trimmed string as the key.
        pattern = pattern.trim();

        if (pattern.equals("")) {
            throw new ProfileServiceException("321^" + "null");
        }

        Vector matchList = null;
        boolean pMatch = false; // default for exact match
        String matchStr = null;

        // i is the first '*' and j is the length. The pattern is valid only when it has no '*' at
        // all, or when its only '*' is the last character. For example, "a**" has i=1 and j=3, and
        // 1 is not 2, so it is rejected.
        int i = pattern.indexOf('*');
        int j = pattern.length();

        // For example, "desk*" gives i=4 and j=5, so this is a prefix match with matchStr "desk".
        // The pattern "desk" gives i=-1, so it is an exact match.
        if ((i == -1) || (i == (j - 1))) {
            if (i != -1) {
                pMatch = true;

                // A lone "*" leaves matchStr null, and the loop below then selects every
                // attribute.
                if (j == 1) {
                    matchStr = null;
                } else {
                    matchStr = pattern.substring(0, j - 1);
                }
            } else {
                matchStr = pattern;
            }
        } else {
            throw new ProfileServiceException("321^" + pattern);
        }

        Hashtable cacheContent = null;

        try {
            // The cache key is the full profile name, including the leading "/" that
            // setProfileName adds.
            cacheContent = (Hashtable) cache.get(profName);

            if (cacheContent == null) {
                // On a miss, the whole entry is read from the directory. A profile is kept in the
                // cache only when its "profiletype" is role, domain or user. Any other type is
                // read from the directory again on every call.
                cacheContent = listAttribs();

                // Cache only role, domain and user profile.
                Enumeration enu = ((ProfileAttribute) cacheContent
                        .get("profiletype")).getValue();

                String profType = null;

                if ((enu != null) && enu.hasMoreElements()) {
                    profType = (String) enu.nextElement();
                }

                // Role and domain tables are stored with the extra false argument to cache.put.
                // User tables use the two-argument put. Any other type is returned without being
                // stored.
                if (profType != null) {
                    if (profType.equals("role")
                            || profType
                                    .equals("domain")) {
                        // Role and domain.
                        cache.put(profName, cacheContent, false);
                    } else if (profType.equals("user")) {
                        // User
                        cache.put(profName, cacheContent);
                    }
                }
            }
        } catch (ProfileServiceException pe) {
            // The directory error is logged and then replaced by a "330^" exception, so callers
            // see one error code for any read failure.
            ProfileServiceManager.ppDebug
                    .message(
                            "PI.getAttrib(String)",
                            pe);
            throw new ProfileServiceException("330^" + profName);
        }

        if (cacheContent == null) {
            return null;
        }

        // The prefix test lowercases both sides. For example, matchStr "desk" matches the keys
        // "DeskTop" and "desktheme" but not "mydesk".
        if (pMatch == true) { // pattern match
            matchList = new Vector();

            Enumeration keys = cacheContent.keys();

            while ((keys != null) && keys.hasMoreElements()) {
                String k = (String) keys.nextElement();

                // matchStr == null means select all
                if ((matchStr == null)
                        || k.toLowerCase().startsWith(matchStr.toLowerCase())) {
                    if (ProfileServiceManager.ppDebug.debugEnabled()) {
                        ProfileServiceManager.ppDebug
                                .message("PI.getAttrib(String): Have a Match(M) "
                                        + k + " in " + profName);
                    }

                    // The Vector holds the objects stored in the cache table itself. Any change a
                    // caller makes to them shows up in later cache reads.
                    matchList.add(cacheContent.get(k));
                }
            }
        } else { // exact match
            // This lookup is case-sensitive, unlike the prefix match. A missing name returns null
            // rather than an empty enumeration.
            Object obj = cacheContent.get(pattern);

            if (obj == null) {
                return null;
            }

            matchList = new Vector();
            matchList.add(obj);

            if (ProfileServiceManager.ppDebug.debugEnabled()) {
                ProfileServiceManager.ppDebug
                        .message("PI.getAttrib(String): Match One Attribute "
                                + pattern + " in " + profName);
            }
        }

        // The result order follows Hashtable key order, not the order of the attributes in the
        // directory.
        return matchList.elements();
    }

    /**
     * From the PrivateProfileEntity interface.
     */
    public java.util.Enumeration getAttrib(String[] attribNames)
            throws ProfileServiceException {

        // Same precondition as the pattern form: the profile name must already be set.
        if ((profName == null) || profName.equals("")) {
            throw new ProfileServiceException("320^null");
        }

        if (attribNames == null) {
            throw new ProfileServiceException("321^" + "null");
        }

        // Wildcards are not allowed in this form. Each name is looked up exactly, and the whole
        // call fails on the first name that contains '*'.
        for (int i = 0; i < attribNames.length; i++) {
            if (attribNames[i].indexOf("*") != -1) {
                throw new ProfileServiceException("321^"
                                + attribNames[i]);
            }
        }

        Hashtable cacheContent = null;

        try {
            // The cache is read and filled in the same way as in getAttrib(String), with the same
            // profile-type rule for storing the table.
            cacheContent = (Hashtable) cache.get(profName);

            if (cacheContent == null) {
                cacheContent = listAttribs();

                Enumeration enu = ((ProfileAttribute) cacheContent
                        .get("profiletype")).getValue();

                String profType = null;

                if ((enu != null) && enu.hasMoreElements()) {
                    profType = (String) enu.nextElement();
                }

                if (profType != null) {
                    if (profType.equals("role")
                            || profType
                                    .equals("domain")) {
                        // Role and domain.
                        cache.put(profName, cacheContent, false);
                    } else if (profType.equals("user")) {
                        // User
                        cache.put(profName, cacheContent);
                    }
                }
            }
        } catch (ProfileServiceException pe) {
            ProfileServiceManager.ppDebug
                    .message("PI.getAttrib(String[])",
                            pe);
            throw new ProfileServiceException("330");
        }

        // Names not found are skipped, so the result can be shorter than the input. For example,
        // {"a","missing","b"} yields the values for a and b only, in that order.
        Vector matchList = new Vector(attribNames.length);

        for (int attrCount = 0; attrCount < attribNames.length; attrCount++) {
            Object vo = cacheContent.get(attribNames[attrCount]);

            if (vo != null) {
                matchList.add(vo);
            }
        }

        return matchList.elements();
    }

    /**
     * Method getCacheMap.
     * 
     * @return Map
     */
    public static Map getCacheMap() {
        // Exposes the table behind the shared cache through a static CacheHash call, not through
        // the cache field.
        return CacheHash.getCacheTable();
    }

    /**
     * From the PrivateProfileEntity interface.
     */
    public Object getOneAttrib(String attribName) throws ProfileServiceException {
        if ((profName == null) || profName.equals("")) {
            throw new ProfileServiceException("320^null");
        }

        if (attribName == null) {
            throw new ProfileServiceException("321^" + "null");
        }

        // The trimmed name is used only for validation. The directory query below uses attribName
        // exactly as it was passed in.
        String name = attribName.trim();

        if (name.equals("")) {
            throw new ProfileServiceException("321^" + "null");
        }

        if (name.indexOf('*') != -1) {
            throw new ProfileServiceException("321^" + name);
        }

        // the LDAP query uses the name as passed in
        String[] attrNames = {
            attribName
        };
        // The one-element name array goes through ProfileUtil.appendQualifier before the query, so
        // the request can cover more names than the one given.
        attrNames = ProfileUtil.appendQualifier(attrNames);

        // value object
        Object vo = null;

        String key = name;

        // LDAP attribute
        Attributes attrs = null;

        try {
            // This always reads from the directory and never from the cache. That is why the
            // modify and remove methods call it to refresh a single cached entry. The lock on the
            // shared context serialises directory calls made by instances that use the same
            // DirContext.
            synchronized (_ctx) {
                attrs = _ctx.getAttributes(profDN, attrNames);
            }
        } catch (NamingException e) {
            if (ProfileServiceManager.ppDebug.debugEnabled()) {
                ProfileServiceManager.ppDebug
                        .message(
                                "PI.getOneAttrib :  Unable to getAttributes",
                                e);
            }

            throw new ProfileServiceException("330^key");
        }

        // segment of LDAP attribute
        ProfileAttribute profAttr = null;
        ProfilePrivilege profPriv = null;
        boolean bPrivAttr = false;
        String attrName = null; // attr name in LDAP
        String nameSeg = null; // hand over the name seg

        // Each returned directory attribute is folded into a single result object. Qualified
        // attributes add a keyed segment, and the unqualified attribute sets the plain value.
        for (Enumeration neAttr = attrs.getAll(); ((neAttr != null) && neAttr
                .hasMoreElements());) {
            Attribute dirAttr = (Attribute) neAttr.nextElement();
            String ldapAttrName = dirAttr.getID();

            if (ProfileServiceManager.ppDebug.debugEnabled()) {
                ProfileServiceManager.ppDebug.message("PI.getOneAttrib : "
                        + "Have a Match " + ldapAttrName + " in " + profName);
            }

            // A name ending in "-" is split at the last "-" after dropping the trailing one. For
            // example, "a-b-c-" becomes "a-b-c", temp is 3, the base is "a-b" and the segment is
            // "c". A name such as "x-" has no inner delimiter and is rejected.
            if (ldapAttrName.endsWith(DELIMITOR)) {
                // indexOf is zero based.
                String tAttrName = ldapAttrName.substring(0, ldapAttrName
                        .length() - 1);
                int temp = tAttrName.lastIndexOf(DELIMITOR);

                if (temp == -1) {
                    throw new ProfileServiceException("321^"
                                    + ldapAttrName);
                }

                attrName = tAttrName.substring(0, temp);
                nameSeg = tAttrName.substring(temp + 1);
            } else {
                attrName = ldapAttrName;
                nameSeg = null;
            }

            if (attrName.endsWith("-pv")) {
                // The first attribute of each kind creates the result object. Later attributes of
                // the same kind add to it, so all qualified segments of one base end up together.
                bPrivAttr = true;

                // init if profPriv is null
                if (profPriv == null) {
                    // profPriv and profAttr is mutual exclusive
                    profPriv = new ProfilePrivilege();
                    profPriv.setName(attrName);
                }
            } else {
                bPrivAttr = false;

                if (profAttr == null) {
                    // profAttr and profPriv is mutual exclusive
                    profAttr = new ProfileAttribute();
                    profAttr.setName(attrName);
                }
            }

            // The children are the directory values of this single attribute.
            Enumeration children = null;

            try {
                children = dirAttr.getAll();
            } catch (NamingException ne) {
                ProfileServiceManager.ppDebug.message("PI.getOneAttrib : ", ne);
                throw new ProfileServiceException("330^nameSeg");
            }

            // This is aggregate list of a ProfileObject that will take care of
            // --pv and reserved value stuff.
            if (bPrivAttr) {
                // A privilege attribute without a segment contributes nothing here; only its
                // qualified segments are recorded.
                if (nameSeg != null) {
                    profPriv.setAttributeKey(nameSeg, children);
                }
            } else {
                // profAttr
                if (nameSeg != null) {
                    profAttr.setAttributeKey(nameSeg, children);
                } else {
                    // Unqualified names that contain "-" were written with a reserved placeholder
                    // as their first value, so that first value is dropped. For example, "a-b"
                    // stored as [RESERVED, "x"] yields just "x".
                    if ((attrName.indexOf("-") != -1) && children.hasMoreElements()) {
                        // ignore the place holder
                        children.nextElement();
                    }
                    
                    // decrypt the profAttr values
                    if (ProfileService.isProtected(attrName)) {
                        // Protected attributes were encrypted on write, so each value is decrypted
                        // back into a fresh enumeration before it is stored.
                        Vector v = new Vector();
                        for (;children.hasMoreElements();) {
                            v.addElement(Password.decrypt(
                                    (String) children.nextElement()));
                        }
                        children = v.elements();
                    }

                    profAttr.setValue(children);
                }
            }
        }

        // The kind of the result follows the last attribute processed. If the directory returned
        // no attributes, bPrivAttr stays false and profAttr stays null, so the method returns
        // null.
        if (bPrivAttr) {
            vo = profPriv;
        } else {
            vo = profAttr;
        }

        return vo;
    }

    /**
     * From the PrivateProfileEntity interface.
     */
    public String getProfileName() {
        return profName;
    }

    /**
     * From the PrivateProfileEntity interface.
     */
    public String getProfileType() throws ProfileServiceException {

        if ((profName == null) || profName.equals("")) {
            throw new ProfileServiceException("320^null");
        }

        // This goes through the cache-backed exact lookup, so it can fill the cache for this
        // profile as a side effect.
        Enumeration enu = getAttrib("profiletype");
        ProfileAttribute profAttr = null;
        String profType = null;

        if ((enu != null) && enu.hasMoreElements()) {
            profAttr = (ProfileAttribute) enu.nextElement();
        }

        if (profAttr == null) {
            return null;
        }

        // this is a String
        Enumeration value = profAttr.getValue();

        // Only the first value is used, even if "profiletype" has several.
        if ((value != null) && value.hasMoreElements()) {
            profType = (String) value.nextElement();
        }

        return profType;
    }

    /**
     * To test whether the specified profile is in cache or not.
     */
    public static boolean isProfileInCache(String dn) {
        // The lookup is by exact key, so the argument must have the same form as profName,
        // including its leading "/", to find an entry.
        Object obj = cache.get(dn);

        if (obj != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * From the PrivateProfileEntity interface.
     */
    public java.util.Hashtable listAttribs() throws ProfileServiceException {

        if ((profName == null) || profName.equals("")) {
            throw new ProfileServiceException("320^null");
        }

        // Maps each base attribute name to its ProfileAttribute or ProfilePrivilege. This table is
        // the object that the getAttrib methods store in the cache.
        Hashtable attVector = new Hashtable();
        Attributes profAttrs = null;

        try {
            if (ProfileServiceManager.ppDebug.debugEnabled()) {
                ProfileServiceManager.ppDebug.message("PI.listAttribs : "
                        + "read " + profName + " from REAL PROFILE");
            }

            // Reads every attribute of the entry in one call, under the same context lock as the
            // other directory operations.
            synchronized (_ctx) {
                profAttrs = _ctx.getAttributes(profDN);
            }
        } catch (NamingException ne) {
            if (ProfileServiceManager.ppDebug.debugEnabled()) {
                ProfileServiceManager.ppDebug
                        .message(
                                "PI.listAttribs : " + "Unable to getAttributes",
                                ne);
            }
            throw new ProfileServiceException("330^" + profName);
        }

        ProfileAttribute profAttr = null;
        ProfilePrivilege profPriv = null;
        String attrName = null; // attr name in LDAP
        String nameSeg = null; // hand over the name seg
        boolean bPrivAttr = false;

        // process every ldap attr, group them into the corresponding attr
        // level and in LDAP level.
        for (Enumeration neAttr = profAttrs.getAll(); ((neAttr != null) && neAttr
                .hasMoreElements());) {
            Attribute dirAttr = (Attribute) neAttr.nextElement();
            String ldapAttrName = dirAttr.getID();

            if (ProfileServiceManager.ppDebug.debugEnabled()) {
                ProfileServiceManager.ppDebug.message("PI.listAttribs : "
                        + "Have a Match " + ldapAttrName + " in " + profName);
            }

            // The name is split as in getOneAttrib. For example, "color-red-" groups under "color"
            // with segment "red", and "color-" is rejected with "321^".
            if (ldapAttrName.endsWith(DELIMITOR)) {
                // indexOf is zero based. -1 for the delimitore
                String tAttrName = ldapAttrName.substring(0, ldapAttrName
                        .length() - 1);
                int temp = tAttrName.lastIndexOf(DELIMITOR);

                if (temp == -1) {
                    throw new ProfileServiceException("321^"
                                    + ldapAttrName);
                } else {
                    // this is to support aa-bb-cc and aa-bb- tests. not to
                    // support for bb-cc
                    attrName = tAttrName.substring(0, temp);
                    nameSeg = tAttrName.substring(temp + 1);
                }
            } else {
                attrName = ldapAttrName;
                nameSeg = null;
            }

            // this is ProfileAttr and it is possible that it is
            // already present in aggregate.
            profAttr = null;
            // this is to support privilege attr
            profPriv = null;
            bPrivAttr = false;

            // profPriv and profAttr is mutual exclusive
            if (attrName.endsWith("-pv")) {
                bPrivAttr = true;
                // Reusing the object already in the table merges all the segments of one base. For
                // example, "p-pv-a-" and "p-pv-b-" both end up in the single "p-pv" privilege.
                profPriv = (ProfilePrivilege) attVector.get(attrName);

                if (profPriv == null) {
                    // create a ProfilePrivilege object
                    profPriv = new ProfilePrivilege();
                    profPriv.setName(attrName);
                }
            } else {
                // Qualified and unqualified forms of the same base share one ProfileAttribute: the
                // segments are added as keys and the plain attribute supplies the value.
                profAttr = (ProfileAttribute) attVector.get(attrName);

                if (profAttr == null) {
                    // create a ProfileAttribute object
                    profAttr = new ProfileAttribute();
                    profAttr.setName(attrName);
                }
            }

            // cannot be null - will return a list of one
            Enumeration children = null;

            try {
                children = dirAttr.getAll();
            } catch (NamingException ne) {
                ProfileServiceManager.ppDebug.message("PI.listAttribs", ne);
                throw new ProfileServiceException("330^" + attrName);
            }

            if (bPrivAttr) {
                // A privilege with no segment is still put into the table, but it carries no
                // values from this attribute.
                if (nameSeg != null) {
                    profPriv.setAttributeKey(nameSeg, children);
                }
                // update the attVector
                attVector.put(attrName, profPriv);
            } else {
                // profAttr
                if (nameSeg != null) {
                    // add the key to the profAttr
                    profAttr.setAttributeKey(nameSeg, children);
                } else {
                    // The placeholder is dropped here for the same reason as in getOneAttrib. The
                    // rule must stay in step with the way modAttrib writes names that contain "-".
                    if ((attrName.indexOf("-") != -1) && children.hasMoreElements()) {
                        // ignore the place holder
                        children.nextElement();
                    }

                    // decrypt the profAttr values
                    if (ProfileService.isProtected(attrName)) {
                        // Decrypting here means the cached values hold plaintext for protected
                        // attributes.
                        Vector v = new Vector();
                        for (;children.hasMoreElements();) {
                            v.addElement(Password.decrypt(
                                    (String) children.nextElement()));
                        }
                        children = v.elements();
                    }

                    profAttr.setValue(children);
                }
                // update the attVector
                attVector.put(attrName, profAttr);
            }
        }
        // The table is built fresh on each call; caching it is left to the callers.
        return attVector;
    }

    /**
     * From com.meltatra.portalserver.profile.service.PrivateProfileEntity
     * interface.
     */
    public void modAttrib(String attrName, Object attrValue, int modOp,
            boolean cacheOnly) throws ProfileServiceException {

        ProfileServiceManager.ppDebug
                .message("PI.modAttrib(String, Object, int) : start");

        // ctx could be null if the user is null
        if ((profName == null) || profName.equals("")) {
            throw new ProfileServiceException("320^null");
        }

        // A null context cannot be written to, so the method stops before building the
        // modification.
        if (_ctx == null) {
            throw new ProfileServiceException("331^"
                            + profName);
        }

        if ((attrName == null) || attrName.equals("")) {
            throw new ProfileServiceException("321^" + "null");
        }

        // check the attrName, cannot be constant or modify the profiletype
        ProfileUtil.isAllowedAttribKey(attrName);

        // if modify values can't be constants
        if (attrValue != null) {
            // Values are checked only when some are given; a null value leaves the attribute with
            // only its placeholder, or with no values at all.
            ProfileUtil.isAllowedAttribValue(attrValue);
        }

        // check modOp
        if ((modOp == DirContext.ADD_ATTRIBUTE)
                || (modOp == DirContext.REPLACE_ATTRIBUTE)
                || (modOp == DirContext.REMOVE_ATTRIBUTE)) {
            // supported operation
        } else {
            // Only JNDI's add, replace and remove codes pass. The DELETE_ATTRIBUTE pseudo-code is
            // handled only by the Vector form of modAttrib.
            throw new ProfileServiceException("333^" + modOp);
        }

        try {
            // The attribute is ordered, so values keep their insertion order. This keeps the
            // placeholder first, where the readers expect to skip it.
            BasicAttribute battr = new BasicAttribute(attrName, true);
            boolean p = ProfileService.isProtected(attrName);

            // A placeholder is added when the name contains "-" but does not end with it. For
            // example, "a-b" gets the reserved value first, while "a-b-" and "ab" do not.
            if (attrName.indexOf("-") != -1) {
                // handle placeholder - this checks if the attribute name
                // contains '-' but doesn't end with.
                if (!attrName.endsWith("-")) {
                    battr.add(ProfileServiceManager.RESERVED_VALUE);
                }
            } // handle attr value
            // An Enumeration adds each element as a separate value. Any other object is added as
            // one value.
            if (attrValue != null) {
                // For protected names each element is cast to String and encrypted. A non-String
                // element throws, which the catch below turns into "334^".
                if (attrValue instanceof Enumeration) {
                    Enumeration value = (Enumeration) attrValue;

                    while (value.hasMoreElements()) {
                        Object attr = value.nextElement();

                        // Encrypt password related values
                        if (p) {
                            attr = Password.encrypt((String) attr);
                        }
                        battr.add(attr);
                    }
                } else {
                    // A single protected value must also be a String before it is encrypted.
                    if (p) {
                        attrValue = Password.encrypt((String) attrValue);
                    }
                    battr.add(attrValue);
                }
            }

            BasicAttributes randg = new BasicAttributes();

            randg.put(battr);

            // With cacheOnly true, nothing is written to the directory, but the cache refresh
            // below still runs.
            if (!cacheOnly) {
                synchronized (_ctx) {
                    _ctx.modifyAttributes(profDN, modOp, randg);
                }
            }
        } catch (Exception ne) {
            // Every exception, not just NamingException, is reported as "334^" plus the profile
            // name. The cache is left untouched when this happens.
            ProfileServiceManager.ppDebug
                    .message("exception in updating the ldap");
            ProfileServiceManager.ppDebug.message("PI.modAttrib(S,O,I)", ne);
            throw new ProfileServiceException("334^" + profName);
        }

        // updating the cache.
        Hashtable hashTable = (Hashtable) cache.get(profName);

        // If the profile is cached, only the affected base entry is refreshed from the directory
        // rather than the whole table.
        if (hashTable != null) {
            String key = null;

            // A qualified name is reduced to its base, so changing "color-red-" re-reads all of
            // "color", including its other segments.
            if (attrName.endsWith(DELIMITOR)) {
                String tAttrName = attrName.substring(0,
                        attrName.length() - 1);
                int temp = tAttrName.lastIndexOf(DELIMITOR);

                if (temp == -1) {
                    throw new ProfileServiceException("321^"
                                    + attrName);
                }

                key = tAttrName.substring(0, temp);
            } else {
                key = attrName;
            }

            // getOneAttrib queries the directory, so the refreshed entry is whatever the directory
            // holds after the write above. A null result removes the key.
            Object vo = getOneAttrib(key);

            if (vo != null) {
                hashTable.put(key, vo);
            } else {
                hashTable.remove(key);
            }
        } else {
            // Create a new Hashtable.
            hashTable = listAttribs();

            // Cache only role, domain and user profile.
            Enumeration enu = ((ProfileAttribute) hashTable
                    .get("profiletype")).getValue();

            // When the profile was not cached, the whole entry is read and stored under the same
            // role, domain and user rule that the getAttrib methods use.
            String profType = null;

            if ((enu != null) && enu.hasMoreElements()) {
                profType = (String) enu.nextElement();
            }

            if (profType != null) {
                if (profType.equals("role")
                        || profType.equals("domain")) {
                    // Role and domain.
                    cache.put(profName, hashTable, false);
                } else if (profType.equals("user")) {
                    // User
                    cache.put(profName, hashTable);
                }
            }
        }

        return;
    }

    /**
     * From com.meltatra.portalserver.profile.service.PrivateProfileEntity
     * interface.
     */
    public void modAttrib(Vector attrNames, Vector attrValues, int modOp,
            boolean repl_if_exist, boolean cacheOnly)
            throws ProfileServiceException {

        try {
            BasicAttributes randg = null;

            // The delete pseudo-code builds the attributes with the delete flag set to true in
            // toBasicAttributes, and is then sent as a JNDI replace. For example, modOp 4 becomes
            // REPLACE_ATTRIBUTE, which is 2.
            if (modOp == DELETE_ATTRIBUTE) {
                randg = ProfileUtil.toBasicAttributes(attrNames, attrValues,
                        true, repl_if_exist);
                modOp = DirContext.REPLACE_ATTRIBUTE;
            } else {
                randg = ProfileUtil.toBasicAttributes(attrNames, attrValues,
                        false, repl_if_exist);
            }

            // Validation, the directory write and the cache update are all delegated to the
            // BasicAttributes form.
            modAttrib(randg, modOp, cacheOnly);
        } catch (ProfileServiceException pe) {
            ProfileServiceManager.ppDebug
                    .message("PI.modAttrib(V,V,i,b)",
                            pe);
            throw pe;
        }
    }

    /**
     * From com.meltatra.portalserver.profile.service.PrivateProfileEntity
     * interface.
     */
    public void modAttrib(BasicAttributes randg, int modOp, boolean cacheOnly)
            throws ProfileServiceException {

        ProfileServiceManager.ppDebug
                .message("PI.modAttrib(BasicAttribute, int) : start");

        // ctx could be null if the user is null
        if ((profName == null) || profName.equals("")) {
            throw new ProfileServiceException("320^null");
        }

        if (_ctx == null) {

            ProfileServiceManager.ppDebug
                    .message("PI.modAttrib : null init");

            throw new ProfileServiceException("331^"
                            + profName);
        }

        // check modOp
        if ((modOp == DirContext.ADD_ATTRIBUTE)
                || (modOp == DirContext.REPLACE_ATTRIBUTE)
                || (modOp == DirContext.REMOVE_ATTRIBUTE)) {
            // supported operation
        } else {
            throw new ProfileServiceException("333^" + modOp);
        }
        
        try {
            // The write is skipped for cacheOnly, but the cache is still updated from the supplied
            // attributes below.
            if (!cacheOnly) { 
                synchronized (_ctx) {
                    _ctx.modifyAttributes(profDN, modOp, randg);
                }
            }
        } catch (Exception ne) {
            ProfileServiceManager.ppDebug.message("PI.modAttrib(B,i)", ne);
            throw new ProfileServiceException("334^" + profName);
        }

        // UPDATE THE CACHE
        try {
            // Errors from here on are caught at the bottom and only logged. Once the directory
            // write has succeeded, the method never fails because of the cache.
            Hashtable hashTable = (Hashtable) cache.get(profName);

            // Each supplied attribute is applied to the cached table in turn. Attributes already
            // handled stay updated even if a later one fails.
            if (hashTable != null) {
                for (Enumeration ne = randg.getAll(); ((ne != null) && ne
                        .hasMoreElements());) {
                    String key = null;
                    String value = null;
                    Attribute attr = (Attribute) ne.nextElement();
                    String attrName = attr.getID();

                    // The split is the same as in listAttribs. For example, "color-red-" gives key
                    // "color" and value "red", which here is the segment name.
                    if (attrName.endsWith(DELIMITOR)) {
                        String tAttrName = attrName.substring(0, attrName
                                .length() - 1);
                        int temp = tAttrName.lastIndexOf(DELIMITOR);

                        if (temp == -1) {
                            throw new ProfileServiceException("321^" + attrName);
                        }

                        key = tAttrName.substring(0, temp);
                        value = tAttrName.substring(temp + 1);
                    } else {
                        key = attrName;
                    }

                    ProfileAttribute profAttr = null;
                    ProfilePrivilege profPriv = null;
                    boolean bPrivAttr = false;

                    // The "-pv" suffix on the base name chooses a ProfilePrivilege, exactly as the
                    // readers do, so the cache keeps the same shape as listAttribs output.
                    if (key.endsWith("-pv")) {
                        // privilege stuff
                        bPrivAttr = true;

                        // The work is done on a clone of the cached object and put back only at
                        // the end. A failure part way through this attribute therefore leaves the
                        // cached object as it was.
                        if (hashTable.get(key) != null) {
                            // clone copy - coz if the code fails at some place
                            // cache should not be affected.
                            profPriv = ((ProfilePrivilege) hashTable.get(key))
                                    .cloneCopy();
                        }

                        // profPriv and profAttr is mutual exclusive
                        if (profPriv == null) {
                            profPriv = new ProfilePrivilege();
                            profPriv.setName(key);
                        }
                    } else {
                        // Same clone-then-replace rule for ordinary attributes.
                        if (hashTable.get(key) != null) {
                            // clone copy - coz if the code fails at some place
                            // cache should not be affected.
                            profAttr = ((ProfileAttribute) hashTable.get(key))
                                    .cloneCopy();
                        }

                        if (profAttr == null) {
                            profAttr = new ProfileAttribute();
                            profAttr.setName(key);
                        }
                    }

                    // cannot be null - will return a list of one
                    Enumeration children = null;

                    // A failure in reading the supplied values is reported with the base key.
                    try {
                        children = attr.getAll();
                    } catch (NamingException nnex) {
                        ProfileServiceManager.ppDebug.message("PI.modAttrib",
                                nnex);
                        throw new ProfileServiceException("330^" + key);
                    }

                    // An attribute with no values removes its base key from the table. A plain
                    // REMOVE of the attribute, or a replace with nothing, clears the cached entry.
                    if (children.hasMoreElements()) {
                        // put to the cache
                        if (bPrivAttr) {
                            if (value != null) {
                                profPriv.setAttributeKey(value, children);
                            }
                        } else {
                            // profAttr
                            if (value != null) {
                                profAttr.setAttributeKey(value, children);
                            } else {
                                // remove place holder
                                if ((key.indexOf("-") != -1)
                                        && children.hasMoreElements()) {
                                    // ignore the place holder
                                    children.nextElement();
                                }

                                // decrypt the profAttr values
                                if (ProfileService.isProtected(key)) {
                                    // The supplied values are still encrypted when they come from
                                    // the String form of modAttrib, so they are decrypted before
                                    // caching, as listAttribs does.
                                    Vector v = new Vector();
                                    for (;children.hasMoreElements();) {
                                        v.addElement(Password.decrypt(
                                                (String) children.nextElement()));
                                    }
                                    children = v.elements();
                                }

                                profAttr.setValue(children);
                            }
                        }
                        // The edited copy replaces the cached object only after all the steps for
                        // this attribute have succeeded.
                        hashTable.put(key, (bPrivAttr) ? profPriv : profAttr);
                    } else {
                        // this means that this attribute has been
                        // deleted from the LDAP. So delete this one
                        // from the hashTable.
                        hashTable.remove(key);
                    }
                }
            } else {
                if (ProfileServiceManager.ppDebug.debugEnabled()) {
                    ProfileServiceManager.ppDebug
                            .message("Profile is not present in cache:"
                                    + profName);
                }
            }
        } catch (Exception e) {
            // Logged at error level. The directory change stays in place even though the cache may
            // now differ from it.
            ProfileServiceManager.ppDebug.error(
                    "profileInstance.modAttrib: error in updating the attribute:",
                    e);
        }

        return;
    }

    /**
     * Prints each cached non-privilege attribute name and its values to standard output.
     */
    private void printProfile(String profileDN) {
        try {
            // If the profile is not cached, h is null and the resulting exception is caught below,
            // which prints its stack trace.
            Hashtable h = (Hashtable) cache.get(profileDN);
            Enumeration e = h.keys();

            while (e.hasMoreElements()) {
                String key = e.nextElement().toString();

                if (!key.endsWith("-pv")) {
                    ProfileAttribute attr = (ProfileAttribute) h.get(key);
                    System.out.println("  " + key);

                    Enumeration enu = attr.getValue();

                    while (enu.hasMoreElements()) {
                        System.out.println("    " + enu.nextElement());
                    }
                }
            }
        } catch (Exception ne) {
            ne.printStackTrace();
        }
    }

    /**
     * From com.meltatra.portalserver.profile.service.PrivateProfileEntity
     * interface.
     */
    public void removeAttrib(String attrName, boolean cacheOnly)
            throws ProfileServiceException {

        // ctx could be null if the user is null
        if ((profName == null) || profName.equals("")) {
            throw new ProfileServiceException("320^null");
        }

        if ((attrName == null) || attrName.equals("")) {
            throw new ProfileServiceException("321^" + "null");
        }

        // check indeed if the ctx is not null
        if (_ctx == null) {
            throw new ProfileServiceException("331^"
                            + profName);
        }

        // A single modification removes the attribute. Because the BasicAttribute has no values,
        // JNDI removes the whole attribute rather than specific values.
        ModificationItem[] mod = new ModificationItem[1];

        try {
            // The attribute is built ordered, as in modAttrib, though it carries no values.
            mod[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                    new BasicAttribute(attrName, true));

            // cacheOnly skips the directory call, but the cache refresh below still runs.
            if (!cacheOnly) {
                synchronized (_ctx) {
                    _ctx.modifyAttributes(profDN, mod);
                }
            }
        } catch (NamingException ne) {
            ProfileServiceManager.ppDebug.message("PI.removeAttrib", ne);
            throw new ProfileServiceException("332^" + profName
                            + " " + attrName);
        }

        // updating the cache.
        Hashtable hashTable = (Hashtable) cache.get(profName);

        // The cache is refreshed in the same way as in modAttrib(String, Object, int, boolean). A
        // qualified name re-reads its whole base, and a null read removes the key.
        if (hashTable != null) {
            String key = null;

            // For example, removing "color-red-" refreshes the cached key "color", which can leave
            // other segments of "color" in place.
            if (attrName.endsWith(DELIMITOR)) {
                String tAttrName = attrName
                        .substring(0, attrName.length() - 1);
                int temp = tAttrName.lastIndexOf(DELIMITOR);

                if (temp == -1) {
                    throw new ProfileServiceException("321^"
                                    + attrName);
                }

                key = tAttrName.substring(0, temp);
            } else {
                key = attrName;
            }

            // This re-reads from the directory, so the cached entry reflects what remains there
            // after the removal.
            Object vo = getOneAttrib(key);

            if (vo != null) {
                hashTable.put(key, vo);
            } else {
                hashTable.remove(key);
            }
        } else {
            // Create a new Hashtable.
            hashTable = listAttribs();

            // Cache only role, domain and user profile.
            Enumeration enu = ((ProfileAttribute) hashTable
                    .get("profiletype")).getValue();

            // An uncached profile is loaded whole and stored only if it is a role, domain or user
            // profile.
            String profType = null;

            if ((enu != null) && enu.hasMoreElements()) {
                profType = (String) enu.nextElement();
            }

            if (profType != null) {
                if (profType.equals("role")
                        || profType.equals("domain")) {
                    // Role or domain profile.
                    cache.put(profName, hashTable, false);
                } else if (profType.equals("user")) {
                    // User
                    cache.put(profName, hashTable);
                }
            }
        }

        return;
    }

    //
    // Remove the profilName from the cache.
    //
    /**
     * Method removeCacheEntry.
     * 
     * @param profileName
     */
    public static void removeCacheEntry(String profileName) {

        // This returns quietly if the static cache was never created.
        if (cache == null) {
            return;
        }

        // The removal goes through the class-level CacheHash.remove, not through the cache field.
        // The key must match the stored form, with its leading "/".
        CacheHash.remove(profileName);
    }

    /**
     * From the PrivateProfileEntity interface.
     */
    public void setAttrib(String attrName, Object attrValue, boolean cacheOnly)
            throws ProfileServiceException {

        try {
            // Setting an attribute is a REPLACE, so any existing values are overwritten, and the
            // same cache refresh follows.
            modAttrib(attrName, attrValue, DirContext.REPLACE_ATTRIBUTE,
                    cacheOnly);
        } catch (ProfileServiceException pe) {
            ProfileServiceManager.ppDebug.message("PI.setAttrib", pe);
            throw pe;
        }
    }

    /**
     * Sets the value of the attribute qualified by the given key.
     */
    public void setAttribQualifier(String attrName, String attrKey,
            Object attrValue, boolean cacheOnly)
            throws ProfileServiceException {
        // Builds the qualified name. For example, attrName "color" and attrKey "red" give
        // "color-red-", which the parsers split back into base "color" and segment "red".
        StringBuffer sb = new StringBuffer();
        sb.append(attrName).append(DELIMITOR).append(attrKey).append(
                DELIMITOR);
        // Because the name ends in "-", modAttrib adds no placeholder value to it.
        setAttrib(sb.toString(), attrValue, cacheOnly);
    }

    /*
     * From the PrivateProfileEntity interface.
     */

    public void setProfileName(String dn) {

        // A null or empty name is ignored, and any earlier name and DN are kept.
        if ((dn == null) || dn.equals("")) {
            return;
        }

        // Names are normalised to start with "/", so "o=x" and "/o=x" give the same cache key and
        // DN.
        if (dn.startsWith("/")) {
            profName = dn;
        } else {
            // The normalised name becomes the cache key; the DN used for every directory call is
            // derived from it by ProfileUtil.getDN.
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append("/").append(dn);
            profName = strBuffer.toString();
        }

        // DN.
        profDN = ProfileUtil.getDN(profName);
    }
}
