/*
 * Static helpers for a profile store kept in a JNDI directory. They turn slash-separated profile
 * paths into compound names and then into comma-separated "cn=" distinguished names, and look up
 * the matching subcontext. They validate profile ids, types, attribute keys and values, throwing
 * ProfileServiceException with a code string, sometimes followed by "^" and the offending input.
 * They also turn vectors of ProfileAttribute and ProfilePrivilege objects into a BasicAttributes
 * set, writing qualified names of the form key + "-" + qualifier + "-", the same form that
 * appendQualifier builds. The only shared state is the naming syntax, which is created lazily
 * under a class lock the first time a name is parsed.
 */
package com.meltatra.portalserver.profile.impl;

import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.profile.service.ProfileServiceException;
import com.meltatra.portalserver.util.Password;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.CompoundName;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class ProfileUtil {

    /**
     * This constant and the NAME_* constants below feed createSyntax, which places them under the
     * JNDI compound-name syntax keys.
     */
    static final String NAME_EVAL_DIRECTION = "left_to_right";

    public static final String NAME_SEPARATOR = "/";

    static final String NAME_IGNORECASE = "false";

    static final String NAME_ESCAPE = "\\";

    static final String NAME_BEGIN_QUOTE = "\'";

    static final String NAME_END_QUOTE = "\'";

    static final String NAME_BEGIN_QUOTE2 = "`";

    static final String NAME_END_QUOTE2 = "`";

    static final String NAME_TRIM_BLANKS = "true";

    static final String NAME_ATT_SEP = ",";

    static final String NAME_ATTVAL_SEP = "=";

    public static final String ROOTNAME_PREFIX = "cn";

    /**
     * Resolves to "cn=", which getDN puts before every path component.
     */
    public static final String NAME_PREFIX = ROOTNAME_PREFIX
            + ProfileUtil.NAME_ATTVAL_SEP;

    public static final String ATTRIB_RESID = "profileid";

    public static final String ATTRIB_OBJECTCLASS = "objectclass";

    public static final String ATTRIB_TYPE = "profiletype";

    public static final String ATTRIB_PARENT = "parent";

    public static final String ATTRIB_UID = "uid";

    public static final String ATTRIB_ROLE = "iwtUser-role-at";

    public static final String ATTRIB_ADMINROLE = 
        "iwtPlatform-adminRoles-at";

    public static final String PROFILE_USER_TYPE = "user";

    public static final String PROFILE_ROLE_TYPE = "role";

    public static final String PROFILE_APPS_TYPE = "application";

    public static final String PROFILE_DOM_TYPE = "domain";

    public static final String PROFILE_EXTDS_TYPE = "extds";

    public static final String OBJECTCLASS = "objectclass";

    public static final String BASEOBJECTCLASS = "webtopprofile";

    public static final String USEROBJECTCLASS = "webtopuser";

    public static final String DOMAINOBJECTCLASS = "webtopdomain";

    public static final String ROLEOBJECTCLASS = "webtoprole";

    public static final String APPSOBJECTCLASS = "webtopapps";
    
    public static final String DSOBJECTCLASS = "webtopds";

    public static final int SEARCHTIMELIMIT = 0;

    public static final long SEARCHCOUNTLIMIT = 0;

    /**
     * Null until the first makeName call builds it, then reused by every later parse.
     */
    private static Properties syntax = null;

    /**
     * Returns each input name followed by its qualified variants. A name that already ends in "-"
     * is copied alone. A name ending in "-pv" gets one "name-q-" entry per privilege qualifier,
     * and any other name gets one per attribute qualifier. For example, if the attribute
     * qualifiers were {q1, q2}, then {"color"} would give {"color", "color-q1-", "color-q2-"}.
     */
    public static String[] appendQualifier(String[] attribs) {
        String[] pnames = null;

        // find out the maximum length between attribute
        // and privilege qualifier
        int largeQual;

        if (ProfileAttribute.QUALIFIERS.length > 
            ProfilePrivilege.QUALIFIERS.length) {
            largeQual = ProfileAttribute.QUALIFIERS.length;
        } else {
            largeQual = ProfilePrivilege.QUALIFIERS.length;
        }

        // Sized for the worst case, where every name gets itself plus the longer qualifier list;
        // the unused tail is trimmed off below.
        pnames = new String[(largeQual + 1) * attribs.length];

        int pCount = 0;

        for (int i = 0; i < attribs.length; i++) {
            pnames[pCount++] = new String(attribs[i]);

            if (!attribs[i].endsWith("-")) {
                if (attribs[i].endsWith("-pv")) {
                    // append privilege qualifiers
                    for (int j = 0; j < ProfilePrivilege.QUALIFIERS.length; j++) {
                        pnames[pCount++] = new String(attribs[i] + "-"
                                + ProfilePrivilege.QUALIFIERS[j] + "-");
                    }
                } else {
                    // append attribute qualifiers
                    for (int j = 0; j < ProfileAttribute.QUALIFIERS.length; j++) {
                        pnames[pCount++] = new String(attribs[i] + "-"
                                + ProfileAttribute.QUALIFIERS[j] + "-");
                    }
                }
            }
        }

        // Copies only the filled slots, so the result length equals the number of names produced,
        // and an empty input gives an empty array.
        String[] results = new String[pCount];
        for (int c = 0; c < pCount; c++) {
            results[c] = pnames[c];
        }
        return (results);
    }

    /**
     * Sets up a left-to-right syntax with "/" as separator, so "a/b" parses into components a then
     * b. A backslash escapes, single quotes and backquotes quote a component, and surrounding
     * blanks are trimmed.
     */
    private static void createSyntax() {
        ProfileUtil.syntax = new Properties();

        ProfileUtil.syntax.put("jndi.syntax.direction",
                ProfileUtil.NAME_EVAL_DIRECTION);
        ProfileUtil.syntax.put("jndi.syntax.separator",
                ProfileUtil.NAME_SEPARATOR);
        ProfileUtil.syntax.put("jndi.syntax.escape", ProfileUtil.NAME_ESCAPE);
        ProfileUtil.syntax.put("jndi.syntax.beginquote",
                ProfileUtil.NAME_BEGIN_QUOTE);
        ProfileUtil.syntax.put("jndi.syntax.endquote",
                ProfileUtil.NAME_END_QUOTE);
        ProfileUtil.syntax.put("jndi.syntax.beginquote2",
                ProfileUtil.NAME_BEGIN_QUOTE2);
        ProfileUtil.syntax.put("jndi.syntax.endquote2",
                ProfileUtil.NAME_END_QUOTE2);
        ProfileUtil.syntax.put("jndi.syntax.trimblanks",
                ProfileUtil.NAME_TRIM_BLANKS);
        ProfileUtil.syntax.put("jndi.syntax.separator.av",
                ProfileUtil.NAME_ATT_SEP);
        ProfileUtil.syntax.put("jndi.syntax.separator.typeval",
                ProfileUtil.NAME_ATTVAL_SEP);
    }

    /**
     * Returns the text before the first hyphen, so "mail-rp-" gives "mail". Returns null when
     * there is no hyphen.
     */
    public static String getAppsName(String name) {
        int indx = name.indexOf("-");
        if (indx == -1)
            return null;
        return name.substring(0, indx);
    }

    /**
     * Walks the components from last to first, so the path "org/unit" becomes "cn=unit, cn=org".
     * Empty components are skipped, and the trailing ", " is cut off. An empty path gives "".
     */
    public static String getDN(String name) {
        CompoundName newName = makeName(name);
        StringBuffer dn = new StringBuffer(32);
        int size = newName.size();

        for (int i = size - 1; i >= 0; i--) {
            String str = (String) newName.get(i);
            if ((str != null) && (!str.equals("")))
                dn.append(new StringBuffer(ProfileUtil.NAME_PREFIX + str + ", ")
                        .toString());
        }
        if (dn.length() > 0)
            return (dn.substring(0, dn.length() - 2)).toString();
        return "";
    }

    /**
     * An empty DN means the path names the root, so the context passed in is returned unchanged.
     * Otherwise the DN is looked up relative to that context.
     */
    public static DirContext getDirCtx(DirContext dirCtx, String name)
            throws NamingException {
        String dn = ProfileUtil.getDN(name);
        if (dn.equals(""))
            return dirCtx;
        Object obj = null;
        // Locks on the shared context so that callers using the same DirContext run their lookups
        // one at a time.
        synchronized (dirCtx) {
            obj = (DirContext) dirCtx.lookup(dn);
        }
        return (DirContext) obj;
    }

    /**
     * Trims the input and strips one leading slash, then returns the text up to the next slash. So
     * " /a/b " gives "a", "a" gives "a", and "//a" gives "". Null, blank and "/" return null.
     */
    public static String getFirstName(String name) {
        if (name == null)
            return null;
        String path = name.trim();
        if ((path == null) || (path.equals("")) || (path.equals("/")))
            return null;
        String realpath;
        if (path.startsWith("/"))
            realpath = path.substring(1);
        else
            realpath = path;
        int s = realpath.indexOf("/");
        if (s != -1)
            return realpath.substring(0, s);
        else
            return realpath;
    }

    /**
     * The base object class is always added. A role gets the domain class as well as the role
     * class. Any type other than user, domain, role or application throws, and that includes the
     * extds type.
     */
    public static Attribute getObjectClass(String type)
            throws ProfileServiceException {
        final BasicAttribute objAttr = 
            new BasicAttribute(ProfileUtil.OBJECTCLASS);

        objAttr.add(BASEOBJECTCLASS);

        if (type.equals(PROFILE_USER_TYPE)) {
            objAttr.add(USEROBJECTCLASS);
        } else if (type.equals(PROFILE_DOM_TYPE)) {
            objAttr.add(DOMAINOBJECTCLASS);
        } else if (type.equals(PROFILE_ROLE_TYPE)) {
            objAttr.add(DOMAINOBJECTCLASS);
            objAttr.add(ROLEOBJECTCLASS);
        } else if (type.equals(PROFILE_APPS_TYPE)) {
            objAttr.add(APPSOBJECTCLASS);
        } else {
            throw (new ProfileServiceException("326^" + type));
        }

        return objAttr;
    }

    /**
     * Only null is rejected. Any non-null string, including an empty one, passes.
     */
    public static void isAllowedAttribKey(String key)
            throws ProfileServiceException {
        boolean reject = false;
        if (key == null)
            reject = true;

        if (reject == true)
            throw (new ProfileServiceException("321^null"));
    }

    /**
     * Accepts only an Enumeration, a String or a byte array. Null fails every instanceof check, so
     * it is rejected too and logged as "null".
     */
    public static void isAllowedAttribValue(Object value)
            throws ProfileServiceException {

        if (!((value instanceof Enumeration) || (value instanceof String) || 
                (value instanceof byte[]))) {

            if (ProfileServiceManager.ppDebug.debugEnabled()) {
                ProfileServiceManager.ppDebug
                        .message("isAllowedAttribValue : Invalid attribute "
                                + "value type : "
                                + (value == null ? "null" : value.getClass().getName()));
            }

            throw (new ProfileServiceException("310"));
        }
    }

    /**
     * Rejects a null id, and any id with a slash, equals sign or space at an index past 0. These
     * characters act as separators in the path and DN syntax.
     */
    public static void isAllowedProfileID(String pid)
            throws ProfileServiceException {

        if (pid == null) {
            throw (new ProfileServiceException("320^null"));
        }
        if ((pid.indexOf("/") > 0) || (pid.indexOf("=") > 0)
                || (pid.indexOf(" ") > 0)) {
            throw (new ProfileServiceException("320^" + pid));
        }
    }

    /**
     * Accepts the same four types that getObjectClass maps to object classes.
     */
    public static void isAllowedProfileType(String type)
            throws ProfileServiceException {

        if (type == null) {
            throw (new ProfileServiceException("326^null"));
        }

        if (!(type.equals(PROFILE_USER_TYPE) 
              || type.equals(PROFILE_DOM_TYPE) 
              || type.equals(PROFILE_ROLE_TYPE)
              || type.equals(PROFILE_APPS_TYPE))) {
            throw (new ProfileServiceException("326^" + type));
        }
    }

    /**
     * Parses the empty path, which yields a name with no components.
     */
    public static CompoundName makeName() {
        return (ProfileUtil.makeName(""));
    }

    /**
     * The syntax is built inside the class lock, so concurrent first calls create it only once. If
     * the path cannot be parsed, for example because a quote is left open, the exception is logged
     * and null is returned, so callers get null rather than an exception.
     */
    public static CompoundName makeName(String path) {
        CompoundName name = null;

        try {
            synchronized (ProfileUtil.class) {
                if (ProfileUtil.syntax == null) {
                    ProfileUtil.createSyntax();
                }
            }
            name = new CompoundName(path, ProfileUtil.syntax);
        } catch (Exception e) {
            if (ProfileServiceManager.ppDebug.debugEnabled()) {
                ProfileServiceManager.ppDebug.message("makeName Exception", e);
            }
            name = null;
        }

        return name;
    }

    /**
     * The attribute is created as ordered, so its values keep the order in which they were added.
     * A null value gives an attribute with no values. An Enumeration is read to its end, which
     * uses it up. Any other object, a byte array included, is stored as one value.
     */
    public static BasicAttribute toBasicAttribute(String key, Object vals) {
        BasicAttribute attr = new BasicAttribute(key, true);

        if (vals == null) {
            // no values
        } else if (vals instanceof Enumeration) {
            Enumeration en = (Enumeration) vals;

            while (en.hasMoreElements())
                attr.add(en.nextElement());
        } else {
            // a single value
            attr.add(vals);
        }

        return attr;
    }

    /**
     * Builds one attribute set from both vectors. Because put replaces any earlier entry with the
     * same id, a later entry with a repeated name wins. When delme is set, every entry written has
     * no values. When usePermOnly is set, the permission and remote qualifiers of attributes and
     * the permission qualifiers of privileges are left out.
     */
    public static BasicAttributes toBasicAttributes(Vector attributes,
            Vector privileges, boolean delme, boolean usePermOnly) {
        BasicAttributes mod = new BasicAttributes();

        if (attributes != null) {
            // add attributes
            Enumeration attribVal = attributes.elements();

            while (attribVal.hasMoreElements()) {
                ProfileAttribute pn = (ProfileAttribute) attribVal
                        .nextElement();

                String key = pn.getName();

                // add the attribute value
                if (pn.getDoSetValue()) {
                    // Deletion writes the bare key with no values, whatever values the attribute
                    // holds.
                    if (delme) {
                        mod.put(new BasicAttribute(key));
                    } else {
                        Enumeration vals = pn.getValue();
                        BasicAttribute attr = new BasicAttribute(key, true);

                        // If there is no value enumeration, the attribute is still put, with no
                        // values.
                        if (vals != null) {
                            // names containing '-' get the reserved value first
                            if (key.indexOf("-") != -1)
                                attr.add(ProfileServiceManager.RESERVED_VALUE);

                            // Values of protected keys go through Password.encrypt before they are
                            // stored. Each value is cast to String, so other value types fail here
                            // with a ClassCastException.
                            if (ProfileService.isProtected(key)) {
                                while (vals.hasMoreElements())
                                    attr.add(Password
                                            .encrypt((String) vals.nextElement()));
                            } else {
                                while (vals.hasMoreElements())
                                    attr.add(((String) vals.nextElement()));
                            }
                        }

                        mod.put(attr);
                    }
                }

                // The log text labels the usePermOnly flag as "Valueonly".
                if (ProfileServiceManager.ppDebug.debugEnabled()) {
                    ProfileServiceManager.ppDebug.message("modAttrib : "
                            + "process attribute " + key + " Valueonly: "
                            + usePermOnly);
                }

                // add the extra information
                if (!usePermOnly) {
                    // Each of the three contexts becomes its own "key-context-" attribute, for
                    // example "color-rp-".
                    updateBasicAttributes(mod, pn, key, delme, pn
                            .getReadPermissionSet(), "rp");
                    updateBasicAttributes(mod, pn, key, delme, pn
                            .getWritePermissionSet(), "wp");
                    updateBasicAttributes(mod, pn, key, delme, pn
                            .checkRemoteFlag(), "rf");
                }
            }
        }

        // add privileges
        if (privileges != null) {
            // The allow, deny and access-right qualifiers are written for every privilege. Unlike
            // attribute values, they do not depend on a set-value flag or on usePermOnly.
            Enumeration privileVal = privileges.elements();

            while (privileVal.hasMoreElements()) {
                ProfilePrivilege pp = (ProfilePrivilege) privileVal
                        .nextElement();
                String key = pp.getName();

                updateBasicPrivileges(mod, pp, key, delme, pp
                        .getAllowListSet(), "al");
                updateBasicPrivileges(mod, pp, key, delme, pp.getDenyListSet(),
                        "de");
                updateBasicPrivileges(mod, pp, key, delme, pp
                        .doSetAccessRight(), "ac");

                if (ProfileServiceManager.ppDebug.debugEnabled()) {
                    ProfileServiceManager.ppDebug.message("modAttrib : "
                            + "process privilege " + key + " Valueonly: "
                            + usePermOnly);
                }

                // add the extra information
                if (!usePermOnly) {
                    updateBasicPrivileges(mod, pp, key, delme, pp
                            .getReadPermissionSet(), "rp");
                    updateBasicPrivileges(mod, pp, key, delme, pp
                            .getWritePermissionSet(), "wp");
                }
            }
        }

        return mod;
    }

    /**
     * Turns each entry into "key=value", or "key=" when the value is null, so {"a": "1"} gives
     * "a=1". Entries come out in the table's key order, which Hashtable leaves unspecified.
     */
    public static Enumeration toEnumeration(Hashtable ht) {
        if (ht == null)
            return null;

        Vector fields = new Vector(ht.size());
        Enumeration attribVal = ht.keys();

        while (attribVal.hasMoreElements()) {
            Object key = attribVal.nextElement();
            Object value = ht.get(key);

            if (value != null) {
                fields.addElement(String.valueOf(key) + "=" + value);
            } else {
                fields.addElement(String.valueOf(key) + "=");
            }
        }

        return (fields.elements());
    }

    /**
     * Reads the enumeration to its end, so it cannot be read again. Null gives null, and an empty
     * enumeration gives an empty Vector.
     */
    public static Vector toVector(Enumeration enum1) {
        if (enum1 == null)
            return null;
        Vector result = new Vector();
        while (enum1.hasMoreElements()) {
            result.add(enum1.nextElement());
        }
        return result;
    }

    /**
     * Writes "key-context-" when the attribute holds a value for that context or the status flag
     * is set. If the flag is set but there is no value, the attribute is written with no values,
     * the same as under delme.
     */
    public static void updateBasicAttributes(BasicAttributes mod,
            ProfileAttribute pn, String key, boolean delme, boolean status,
            String context) {
        Object newvalue = pn.getAttributeKey(context);

        if ((newvalue != null) || (status)) {
            String newkey = key + "-" + context + "-";

            if (delme) {
                mod.put(new BasicAttribute(newkey));
            } else {
                mod.put(ProfileUtil.toBasicAttribute(newkey, newvalue));
            }
        }
    }

    /**
     * Works like updateBasicAttributes. The one difference is that for the access-right context, a
     * pending delete of the access right drops the value, so the attribute is written with no
     * values.
     */
    public static void updateBasicPrivileges(BasicAttributes mod,
            ProfilePrivilege pp, String key, boolean delme, boolean status,
            String context) {
        Object newvalue = pp.getAttributeKey(context);

        if ((newvalue != null) || (status)) {
            if ((context == "ac") && pp.getDelAccessRight())
                newvalue = null;

            String newkey = key + "-" + context + "-";

            if (delme) {
                mod.put(new BasicAttribute(newkey));
            } else {
                mod.put(ProfileUtil.toBasicAttribute(newkey, newvalue));
            }
        }
    }
}
