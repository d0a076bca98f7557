package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.pll.server.PLLServer;
import com.meltatra.portalserver.pll.server.RequestHandler;
import com.meltatra.portalserver.pll.share.Notification;
import com.meltatra.portalserver.pll.share.NotificationSet;
import com.meltatra.portalserver.pll.share.Request;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.pll.share.ResponseSet;
import com.meltatra.portalserver.profile.ProfileData;
import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.profile.impl.ProfileServiceManager;
import com.meltatra.portalserver.profile.impl.ProfileUtil;
import com.meltatra.portalserver.profile.share.ProfileRequest;
import com.meltatra.portalserver.profile.share.ProfileResponse;
import com.meltatra.portalserver.profile.xds.JNDIDataStoreConnector;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Password;
import com.meltatra.portalserver.util.SystemProperties;
import com.meltatra.portalserver.util.ThreadPool;

import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.directory.BasicAttributes;

public class ProfileService implements RequestHandler {
    private static ProfileService profileService = null;
    static String profileLocalFlagStr = System.getProperty(
            "portal.profileservice.local", "false");

    public static boolean profileLocalFlag = new Boolean(profileLocalFlagStr)
            .booleanValue();

    public static boolean localFlag = false;

    public static final String LDAPDSCONNECTOR = "JNDIDataStoreConnector";

    public static final String IWTPLATFORM = "iwtPlatform";

    private static String APP_ROOT_PREFIX = new StringBuffer("/").append(
            ProfileServiceManager.APPLICATION_ROOT_PID).append("/").toString();

    public static final String SYSTEMPROFILE = new StringBuffer(APP_ROOT_PREFIX)
            .append(IWTPLATFORM).toString();

    public static final String PROFILE_SERVICE = "profile";

    public static final String WILDCARD = "*";

    public static final int SUPERADMIN = 3;

    public static final int ADMIN = 2;

    public static final int OWNER = 1;

    public static final int GUEST = 0;

    public static final String ADMINSTRINGVALUE = "ADMIN";

    public static final String OWNERSTRINGVALUE = "OWNER";

    public static final int APPLICATION = 7;

    public static final int DOMAIN = 8;

    public static final int USER = 9;

    public static final int ROLE = 10;

    public static final String EXTLDAPCOMPONENT = "iwtExtLdap";

    public static final String NOTIFICATIONID = "111";

    public static int defAppsHashSize = 1000;

    public static Hashtable appsHash = new Hashtable(defAppsHashSize);

    public static boolean appsHashInit = false;

    public static Hashtable destinationTable = new Hashtable();

    public static Hashtable profileNameTable = new Hashtable();

    static Hashtable appIDHash = new Hashtable();

    protected static ThreadPool threadPool = null;

    static URL namingURL = null;

    public static boolean syncUserProfiles = true;

    static String _thisServer = null;

    static Debug psDebug = null;

    static {
        psDebug = new Debug("iwtProfile");
        psDebug.setDebug();
        Properties p1 = SystemProperties.getLdap();
        _thisServer = SystemProperties.get("ips.server.host");
        int poolSize = 10;
        try {
            poolSize = Integer.parseInt(p1.getProperty(
                    "iwtProfileServerThreadPool", "10"));
        } catch (Exception e) {
            poolSize = 10;
        }
        threadPool = new ThreadPool("iwtProfileService", poolSize, true,
                psDebug);
        syncUserProfiles = (new Boolean(p1.getProperty(
                "sync.user.profiles", "true"))).booleanValue();

    }

    public ProfileService() {
        if (profileService == null) {
            profileService = this;
        }
        try {
            namingURL = new URL(SystemProperties.get("ips.naming.url"));
        } catch (Exception e) {
        }
    }

    /**
     * Builds a delete notification for every listener registered on the given
     * profile and puts them into the notification table under the profile
     * name.
     */
    public static void addNotificationEntries(String profileName,
            Map notificationTable) {

        Vector destinationInfo = new Vector();

        // get list of profile listeners for this profile
        Vector listeners = (Vector) destinationTable.get(profileName);
        if (listeners == null) {
            // no listeners for this profile
            return;
        }
        Enumeration enum1 = listeners.elements();
        Date date = new Date();
        if (enum1 != null) {
            while (enum1.hasMoreElements()) {
                Destination dest = null;

                try {
                    dest = (Destination) enum1.nextElement();
                } catch (NoSuchElementException ne) {
                    break;
                }
                if (dest != null) {

                    ProfileResponse pfResponse = new ProfileResponse(
                            NOTIFICATIONID, ProfileRequest.Notification, null, null, null);
                    pfResponse.setNotificationFlag(true);
                    pfResponse.setProfileName(profileName);
                    pfResponse.setSessionID(dest.getSessionID());
                    pfResponse.setType(0);
                    pfResponse.setTime(date.getTime());
                    ResponseDestination resDest = new ResponseDestination(
                            pfResponse, dest);
                    // add to destination table
                    destinationInfo.add(resDest);
                    if (psDebug.debugEnabled()) {
                        psDebug.message("PS.addNotificationEntries : add entry for "
                                + profileName);
                    }
                }
            }
        }
        if (destinationInfo.size() != 0) {
            // add all entries for this profile to notification table
            notificationTable.put(profileName, destinationInfo);
        }
    }

    /**
     * Register profile listener
     */
    public ProfileResponse addProfileListener(ProfileRequest in) {

        String profileName = in.getProfileName();
        Vector listeners = null;
        Session sess = null;
        SessionID sid = null;

        profileName = PSUtils.convertToStandard(profileName);

        if (psDebug.debugEnabled()) {
            psDebug.message("PS.addProfileListener : add listene on "
                    + profileName);
        }
        if (profileName == null || profileName.equals("")) {
            psDebug.message("PS.addProfileListener : NULL Profile Name");
            ProfileResponse pfResponse = new ProfileResponse(in.getRequestID(),
                    in.getMethodID(), null, null, null);
            pfResponse.setException("320^null");
            return pfResponse;
        }

        try {
            sess = Session.getSession(new SessionID(in.getSessionID()));
            if (sess.getState(false) != 1) {
                ProfileResponse pfResponse = new ProfileResponse(
                        in.getRequestID(), in.getMethodID(), null, null, null);
                pfResponse.setException("800");
                return pfResponse;
            }
            sid = sess.getID();

            if (!localProfileExists(profileName)
                    && !extLdapUserExists(profileName)) {
                ProfileResponse pfResponse = new ProfileResponse(
                        in.getRequestID(), in.getMethodID(), null, null, null);
                pfResponse.setException("702^" + profileName);
                return pfResponse;

            }

        } catch (Exception e) {
            psDebug.message("addProfileListener", e);
            ProfileResponse pfResponse = new ProfileResponse(in.getRequestID(),
                    in.getMethodID(), null, null, null);
            pfResponse.setException(e.getMessage());
            return pfResponse;
        }

        synchronized (profileNameTable) {

            if (profileNameTable.containsKey(sid)) {
                // registered before ... add profileName if not already added
                Vector pNames = (Vector) profileNameTable.get(sid);
                if (!pNames.contains(profileName)) {
                    pNames.addElement(profileName);
                }
            } else {
                // new session ... add session listener
                try {
                    sess.addSessionListener(new PSSessionListener());
                } catch (Exception e) {
                }

                Vector names = new Vector();
                names.addElement(profileName);
                profileNameTable.put(sess.getID(), names);
            }

        }

        synchronized (destinationTable) {
            if (destinationTable.containsKey(profileName)) {
                listeners = (Vector) destinationTable.get(profileName);
            }
            if (listeners == null) {
                listeners = new Vector();
                destinationTable.put(profileName, listeners);
            }
            Destination tmpDest = new Destination(in.getListenerURL(), in
                    .getSessionID());
            if (!listeners.contains(tmpDest)) {
                listeners.addElement(tmpDest);
            }
        }

        ProfileResponse pfResponse = new ProfileResponse(in.getRequestID(), in
                .getMethodID(), null, null, null);
        pfResponse.setMessage("AddProfileListener on " + profileName
                + " succeed");

        return pfResponse;
    }

    /**
     * @exception ProfileServiceException
     */
    private void applyChangeToChildren(String profileName, Vector attribs,
            Vector privs, boolean readOnlyFlag, int topProfileType,
            boolean syncServerCall) throws ProfileServiceException {
        try {
            BasicAttributes bAttribs = ProfileUtil.toBasicAttributes(attribs,
                    privs, true, readOnlyFlag);
            // build filter
            StringBuffer filter = new StringBuffer("(|");
            Enumeration attribNames = bAttribs.getIDs();
            if (attribNames != null) {
                while (attribNames.hasMoreElements()) {
                    String tmp = (String) attribNames.nextElement();
                    filter.append(new StringBuffer("(").append(tmp).append(
                            "=*)").toString());
                }
            }
            filter.append(")");
            if (psDebug.debugEnabled()) {
                psDebug.message("Filter = " + filter.toString());
            }

            ProfileServiceManager manager = new ProfileServiceManager();
            Enumeration profiles = null;
            if (!syncServerCall) {

                if (topProfileType == USER) {
                    profiles = null; // user has no child
                } else if (topProfileType == APPLICATION) {
                    profiles = manager.search("",
                            "(&(|(profiletype=user)(profiletype=role)(profiletype=domain))"
                                    + filter.toString() + ")", null);
                } else if (topProfileType == DOMAIN) {
                    profiles = manager.search(profileName,
                            "(&(|(profiletype=user)(profiletype=role))"
                                    + filter.toString() + ")", null);
                } else if (topProfileType == ROLE) {
                    String filterProfile = escapeFilterValue(profileName, false);
                    profiles = manager.search(ProfileUtil
                            .getFirstName(profileName),
                            "(&(|(iwtUser-role-at=" + filterProfile + "/"
                                    + WILDCARD + ")" + "(iwtUser-role-at="
                                    + filterProfile + ")" + "(profileid="
                                    + filterProfile + "/" + WILDCARD + "))"
                                    + filter.toString() + ")", null);

                }

                else {
                    throw new ProfileServiceException("326^"
                            + String.valueOf(topProfileType) + "^"
                            + profileName);
                }
            }// for sync process
            else {
                // only profiles already in the ProfileInstance cache are
                // updated
                Set profileSet = ProfileInstance.getCacheMap().keySet();
                Iterator iter = profileSet.iterator();
                if (topProfileType == USER) {
                    profiles = null;// user has no child
                } else if (topProfileType == APPLICATION) {
                    profiles = new Vector(profileSet).elements();
                    // profile names from ProfileInstance cache
                } else if (topProfileType == DOMAIN) {
                    Vector profilesForApply = new Vector();
                    while (iter.hasNext()) {
                        String next = (String) iter.next();
                        if (next
                                .startsWith(new StringBuffer(profileName)
                                        .append("/").toString()))
                            profilesForApply.addElement(next);
                    }
                    profiles = profilesForApply.elements();
                } else if (topProfileType == ROLE) {
                    Vector profilesForApply = new Vector();
                    while (iter.hasNext()) {
                        String next = (String) iter.next();
                        ProfileInstance pi = (ProfileInstance) manager
                                .getProfileInstance(next);
                        try {
                            if (pi.getProfileType().equals("role")) {
                                if (next.startsWith(new StringBuffer(profileName)
                                        .append("/").toString()))
                                    profilesForApply.addElement(next);
                            } else if (pi.getProfileType().equals("user")) {
                                Enumeration enumObj = pi
                                        .getAttrib("iwtUser-role-at");
                                String groupDN = "";
                                if (enumObj != null
                                        && enumObj.hasMoreElements()) {
                                    ProfileAttribute pa = (ProfileAttribute) enumObj
                                            .nextElement();
                                    Enumeration en1 = pa.getValue();
                                    if (en1 != null && en1.hasMoreElements()) {
                                        groupDN = (String) en1.nextElement();
                                    }
                                    if (groupDN.equals(profileName)
                                            || groupDN.startsWith(profileName + "/")) {
                                        profilesForApply.addElement(next);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            psDebug.message("applyChangeToChildren", e);
                        }
                    }
                    profiles = profilesForApply.elements();
                } else
                    throw new ProfileServiceException("326^"
                            + String.valueOf(topProfileType) + "^"
                            + profileName);
            }

            if (profiles != null) {
                while (profiles.hasMoreElements()) {
                    String tmpProfile = (String) profiles.nextElement();
                    if (psDebug.debugEnabled()) {
                        psDebug.message("applyChangeToChildren.profile = "
                                + tmpProfile);
                    }
                    ProfileInstance pi = (ProfileInstance) manager
                            .getProfileInstance(tmpProfile);
                    pi.modAttrib(bAttribs, 2, syncServerCall);
                }
            }
        } catch (ProfileServiceException pe) {
            psDebug.message("applyChangeToChildren", pe);
            throw pe;
        }
    }

    /**
     * @param pa -
     *            the attribute whose value is checked
     * @param createProfileFlag -
     *            true if the attribute name has no "-at" suffix yet
     * @exception ProfileServiceException
     */
    private static void checkAttributeValue(ProfileAttribute pa,
            boolean createProfileFlag) throws ProfileServiceException {

        String name = pa.getName();

        if (createProfileFlag) {
            name = new StringBuffer(name).append("-at").toString();
        }
        ProfileAttribute appsAttr = (ProfileAttribute) appsHash.get(name);

        if (appsAttr == null) {
            throw new ProfileServiceException("703^" + pa.getName());
        }
        String cat = appsAttr.getType();
        if (cat == null) {
            return;
        }
        Enumeration enumObj = pa.getValue();
        Object value = null;
        if (enumObj == null) {
            return;
        }
        if (cat.equalsIgnoreCase("string")
                || cat.equalsIgnoreCase("singlechoice")
                || cat.equalsIgnoreCase("number")
                || cat.equalsIgnoreCase("boolean")) {
            if (enumObj.hasMoreElements()) {
                value = enumObj.nextElement();
            }
            if (enumObj.hasMoreElements()) {
                throw new ProfileServiceException("710^" + pa.getName());
            }
            if (value == null) {
                return;
            }

            if (cat.equalsIgnoreCase("number")) {
                try {
                    Integer.parseInt((String) value);
                } catch (NumberFormatException ne) {
                    throw new ProfileServiceException("310^" + pa.getName());
                }
            } else if (cat.equalsIgnoreCase("boolean")) {
                String boolValue = (String) value;
                if (!boolValue.equalsIgnoreCase("true")
                        && !boolValue.equalsIgnoreCase("false")) {
                    throw new ProfileServiceException("310^" + pa.getName());
                }
            } else if (cat.equalsIgnoreCase("singlechoice")) {
                PSUtils.isAChoiceValue((String) value, appsAttr.getChoices());
            }
        } else if (cat.equalsIgnoreCase("multichoice")) {
            while (enumObj.hasMoreElements()) {
                // isAChoiceValue throws exception
                PSUtils.isAChoiceValue((String) enumObj.nextElement(),
                        appsAttr.getChoices());
            }
        }
    }

    private ProfileResponse createProfile(ProfileRequest in,
            ProfileResponse pfResponse, int clientType, String profileName) {

        if (clientType != SUPERADMIN && clientType != ADMIN) {
            pfResponse.setException("722^" + profileName);
            return pfResponse;
        }

        if (profileName.endsWith("/")) {
            pfResponse.setException("320^" + profileName);
            return pfResponse;
        }

        int index = profileName.lastIndexOf("/");
        if (index == 1 && clientType != SUPERADMIN) {
            pfResponse.setException("722^" + profileName);
            return pfResponse;
        }
        String profileShortName = profileName.substring(index + 1);
        String parentProfileName = profileName.substring(0, index);

        String profileTypeString = null;
        int profileType = in.getProfileType();
        switch (profileType) {
        case ROLE:
            profileTypeString = "role";
            break;
        case USER:
            profileTypeString = "user";
            break;
        case DOMAIN:
            profileTypeString = "domain";
            break;
        case APPLICATION:
            profileTypeString = "application";
            break;
        default:
            pfResponse.setException("326^" + String.valueOf(profileType));
            return pfResponse;
        }
        // the role given in iwtUser-role-at must exist
        try {
            if (in.attribs != null) {
                int size = in.attribs.size();
                for (int i = 0; i < size; i++) {
                    ProfileAttribute pa = (ProfileAttribute) in.attribs.get(i);
                    checkAttributeValue(pa, true);
                    if (new StringBuffer(pa.getName())
                            .append("-at").toString()
                            .equals("iwtUser-role-at")) {
                        Enumeration enumObj = pa.getValue();
                        if (enumObj != null && enumObj.hasMoreElements()) {
                            String tmpRole = (String) enumObj.nextElement();
                            if (!localProfileExists(tmpRole)) {
                                pfResponse.setException("702^" + tmpRole);
                                return pfResponse;
                            }
                        }
                    }
                }
            }
        } catch (ProfileServiceException pe) {
            psDebug.message("createProfile", pe);
            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }

        try {
            Hashtable ht = new Hashtable();
            if (in.attribs != null) {
                int size = in.attribs.size();
                for (int i = 0; i < size; i++) {
                    ProfileAttribute pa = (ProfileAttribute) in.attribs.get(i);
                    String attribName = new StringBuffer(pa.getName()).append(
                            "-at").toString();
                    Enumeration enumVal = pa.getValue();
                    if (enumVal != null) {
                        ht.put(attribName, enumVal);
                    }
                    for (int j = 0; j < ProfileAttribute.QUALIFIERS.length; j++) {
                        String qualifier = ProfileAttribute.QUALIFIERS[j];
                        if (qualifier.equals("cat")
                                || qualifier.equals("dsc")
                                || qualifier.equals("cv")
                                || qualifier.equals("of")
                                || qualifier.equals("tp")) {
                            continue;
                        }
                        Object tmpObj = pa.getAttributeKey(qualifier);
                        if (tmpObj != null) {
                            ht.put(new StringBuffer(attribName).append("-")
                                    .append(qualifier).append("-").toString(),
                                    tmpObj);
                        }
                    }
                }
            }
            if (in.privs != null) {
                int size = in.privs.size();
                for (int i = 0; i < size; i++) {
                    ProfilePrivilege pp = (ProfilePrivilege) in.privs.get(i);
                    String privName = new StringBuffer(pp.getName()).append(
                            "-pv").toString();
                    for (int j = 0; j < ProfilePrivilege.QUALIFIERS.length; j++) {
                        String qualifier = ProfilePrivilege.QUALIFIERS[j];
                        if (qualifier.equals("cat")
                                || qualifier.equals("dsc")
                                || qualifier.equals("of")
                                || qualifier.equals("tp")) {
                            continue;
                        }
                        Object tmpObj = pp.getAttributeKey(qualifier);
                        if (tmpObj != null) {
                            ht.put(new StringBuffer(privName).append("-")
                                    .append(qualifier).append("-").toString(),
                                    tmpObj);
                        }
                    }
                }
            }

            ProfileServiceManager manager = new ProfileServiceManager();
            manager.newProfile(profileShortName, profileTypeString, ht,
                    parentProfileName, null);
            pfResponse.setMessage("Create Profile " + profileName + " succeed");
            return pfResponse;
        } catch (ProfileServiceException pe) {
            psDebug.message("createProfile.new", pe);
            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }
    }

    public ProfileResponse delProfile(ProfileRequest in, boolean syncServerCall) {

        String profileName = in.getProfileName();
        String requestID = in.getRequestID();
        int methodID = in.getMethodID();

        profileName = PSUtils.convertToStandard(profileName);

        ProfileResponse pfResponse = new ProfileResponse(requestID, methodID,
                null, null, null);

        try {
            int clientType = getClient(in.getSessionID(), profileName);

            if (clientType != SUPERADMIN && clientType != ADMIN) {
                pfResponse.setException("723^" + profileName);
                return pfResponse;
            }

            if (!syncServerCall && !localProfileExists(profileName)) {
                pfResponse.setException("702^" + profileName);
                return pfResponse;
            }

            ProfileServiceManager manager = new ProfileServiceManager();

            String firstName = ProfileUtil.getFirstName(profileName);

            if (firstName == null || firstName.equals("")) {
                pfResponse.setException("320^" + profileName);
                return pfResponse;
            }
            // check if the profile is referred by other profile
            if (!firstName.equals(ProfileServiceManager.APPLICATION_ROOT_PID)) {
                Enumeration enumObj = null;

                String profileName1 = null;
                if (profileName.startsWith("/")) {
                    profileName1 = profileName.substring(1);
                } else {
                    profileName1 = new StringBuffer("/").append(profileName)
                            .toString();
                }

                enumObj = manager.search(firstName, "(|(iwtUser-role-at="
                        + escapeFilterValue(profileName, false)
                        + ")(iwtUser-role-at="
                        + escapeFilterValue(profileName1, false)
                        + "))", null);
                if (enumObj.hasMoreElements()) {
                    // this role cannot be deleted
                    pfResponse.setException("730^" + profileName);
                    return pfResponse;
                }

            }
            manager.removeProfile(profileName, syncServerCall);
            try {
                ProfileDeleteHandler pdh = new ProfileDeleteHandler(profileName);
                threadPool.run(pdh);
            } catch (InterruptedException e) {
            }
            pfResponse.setMessage("delProfile " + profileName + " succeed");
        } catch (ProfileServiceException pe) {
            psDebug.message("Exception in ProfileService.delProfile ", pe);
            pfResponse.setException(pe.getMessage());
        }
        return pfResponse;
    }

    /**
     * Escapes the LDAP filter special characters of a value; "*" is kept as
     * a wildcard if keepWildcard is set.
     */
    private static String escapeFilterValue(String value, boolean keepWildcard) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\u0000':
                sb.append("\\00");
                break;
            case '*':
                sb.append(keepWildcard ? "*" : "\\2a");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String[] expandAttrPriv(String input[])
            throws ProfileServiceException {
        // a set keeps the expanded names unique
        HashSet attrPrivSet = new HashSet();
        for (int i = 0; i < input.length; i++) {
            expandWildcard(input[i], attrPrivSet);
        }

        if (attrPrivSet.size() == 0) {
            throw new ProfileServiceException("703");
        }

        String result[] = new String[attrPrivSet.size()];
        int counter = 0;
        Iterator iter = attrPrivSet.iterator();
        if (iter != null) {
            while (iter.hasNext()) {
                result[counter++] = (String) iter.next();
            }
        }

        return result;
    }

    private void expandEntries(String name, Vector results) {

        name = name.substring(0, name.length() - 1);

        Enumeration enumObj = appsHash.elements();
        ProfileAttribute pa = null;

        String tmpName = null;
        while (enumObj.hasMoreElements()) {
            Object obj = null;
            try {
                obj = enumObj.nextElement();
            } catch (NoSuchElementException ne) {
                break;
            }
            if (obj instanceof ProfileAttribute) { // if instance of attribute
                pa = (ProfileAttribute) obj;

                if (pa.getOverrideFlag()) {
                    tmpName = pa.getName();
                    if (tmpName.startsWith(name)) {
                        ProfileAttribute tmpPa = new ProfileAttribute();
                        tmpPa.setName(tmpName);
                        tmpPa.setValue(null);
                        tmpPa.setOp(1);
                        results.add(tmpPa);
                    }
                }
            }
        }// while

    }

    /**
     * @exception ProfileServiceException
     */
    private static void expandWildcard(String name, HashSet result)
            throws ProfileServiceException {

        if (name.indexOf(WILDCARD) != name.lastIndexOf(WILDCARD)) {
            throw new ProfileServiceException("321^" + name);
        }

        if (!name.endsWith(WILDCARD)) {
            result.add(name);
            return;
        }

        String common = "";
        // matchs all
        if (!name.equals(WILDCARD)) {
            common = name.substring(0, name.length() - 1);
        }

        if (!appsHashInit) {
            updateAppsHash();
        }
        Enumeration enumObj = appsHash.keys();
        if (enumObj != null) {
            while (enumObj.hasMoreElements()) {
                Object obj = null;
                try {
                    obj = enumObj.nextElement();
                } catch (NoSuchElementException ne) {
                    break;
                }
                String tmpName = (String) obj;
                if (tmpName == null) {
                    continue;
                }
                if (name.equals(WILDCARD) || tmpName.startsWith(common)) {
                    result.add(tmpName);
                }
            }
        }
    }

    /**
     * find the user profile under all of the roles
     */
    private static boolean extLdapUserExists(String profileName)
            throws ProfileServiceException {

        String firstName = ProfileUtil.getFirstName(profileName);

        String shortUserName = profileName.substring(profileName
                .lastIndexOf("/") + 1);

        // find all of the roles and try to find the user under
        // all the roles
        Enumeration roles = null;
        try {
            ProfileServiceManager psm = new ProfileServiceManager();
            roles = psm.search(firstName, "(profiletype=role)", null);
        } catch (ProfileServiceException e) {
            return false;
        }

        if (roles != null && roles.hasMoreElements()) {
            Enumeration rolesEnum = PSUtils.sortRoles(roles);
            while (rolesEnum.hasMoreElements()) {
                String roleProfileName = (String) rolesEnum.nextElement();
                Enumeration extLdapUsers = null;
                try {
                    extLdapUsers = searchExtLdapUsers(roleProfileName,
                            shortUserName);
                } catch (Exception e) {
                    continue;
                }
                if (PSUtils.isOneOfElements(shortUserName, extLdapUsers)) {
                    if (psDebug.debugEnabled()) {
                        psDebug.message("Match external user under role "
                                + roleProfileName);
                    }
                    Hashtable ht = new Hashtable();
                    ht.put("iwtUser-role-at", roleProfileName);
                    ProfileServiceManager psm = new ProfileServiceManager();
                    psm.newProfile(shortUserName, "user", ht,
                            firstName, null);
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public ProfileResponse getChildRoles(ProfileRequest in) {
        String profileName = in.getProfileName();
        String requestID = in.getRequestID();
        int methodID = in.getMethodID();
        try {
            Vector results = new Vector();
            if (profileName.equals("/")) {
                ProfileServiceManager manager = new ProfileServiceManager();
                Enumeration enumObj = manager.getImmediateChildren(profileName,
                        "domain");
                while (enumObj.hasMoreElements()) {
                    results.add(enumObj.nextElement());
                }
                String sessionID = in.getSessionID();
                int clientType = getClient(sessionID, profileName);
                if (clientType == SUPERADMIN) {
                    ProfileResponse pfResponse = new ProfileResponse(requestID,
                            methodID, null, null, results);
                    pfResponse.setMessage("getChildRoles succeed");
                    return pfResponse;

                }
                Vector filtered = new Vector();
                int size = results.size();
                for (int i = 0; i < size; i++) {
                    String child = (String) results.get(i);
                    clientType = getClient(sessionID, child);
                    if (clientType == ADMIN) {
                        filtered.add(child);
                    }
                }
                if (filtered.size() == 0) {
                    ProfileResponse pfResponse = new ProfileResponse(requestID,
                            methodID, null, null, null);
                    pfResponse.setException("724");
                    return pfResponse;
                } else {
                    ProfileResponse pfResponse = new ProfileResponse(requestID,
                            methodID, null, null, filtered);
                    pfResponse.setMessage("getChildRoles succeed");
                    return pfResponse;

                }

            }
            int clientType = getClient(in.getSessionID(), profileName);
            if (clientType != ADMIN && clientType != SUPERADMIN) {
                ProfileResponse pfResponse = new ProfileResponse(requestID,
                        methodID, null, null, null);
                pfResponse.setException("724");
                return pfResponse;

            }
            ProfileServiceManager manager = new ProfileServiceManager();
            Enumeration enumObj = manager.getImmediateChildren(profileName,
                    "role");
            while (enumObj.hasMoreElements()) {
                results.add(enumObj.nextElement());
            }
            ProfileResponse pfResponse = new ProfileResponse(requestID,
                    methodID, null, null, results);
            pfResponse.setMessage("getChildRoles succeed");
            return pfResponse;

        } catch (ProfileServiceException pe) {
            psDebug.message("getChildRoles", pe);
            ProfileResponse pfResponse = new ProfileResponse(requestID,
                    methodID, null, null, null);

            pfResponse.setException(pe.getMessage());
            return pfResponse;

        }
    }

    /**
     * Determines the client type (SUPERADMIN, ADMIN, OWNER or GUEST) of the
     * session user with respect to the given profile.
     * 
     * @param sessionId :
     *            session ID of the client
     * @param profileName :
     *            profile being accessed
     * @exception ProfileServiceException
     *                if the session is invalid or the user profile cannot be
     *                read
     */
    protected static int getClient(String sessionId, String profileName)
            throws ProfileServiceException {
        if (sessionId == null || sessionId.equals("")) {
            throw new ProfileServiceException("800^null");
        }

        String clientID = null;
        String clientDomain = null;
        Session sess = null;

        try {
            sess = Session.getSession((new SessionID(sessionId)));
            if (sess.getState(false) != 1) {
                throw new ProfileServiceException("800");
            }
            clientID = sess.getClientID();
            clientDomain = sess.getClientDomain();
        } catch (SessionException se) {
            psDebug.message("getClient", se);
            throw new ProfileServiceException("800");
        }

        if (clientID == null) {
            throw new ProfileServiceException("800^Null user name");
        }
        if (clientDomain == null) {
            throw new ProfileServiceException("800^Null domain name");
        }

        ProfileInstance pi = null;
        String clientProfileName = null;
        if (clientDomain.startsWith("/")) {
            clientProfileName = new StringBuffer(clientDomain).append("/")
                    .append(clientID).toString();
        } else {
            clientProfileName = new StringBuffer("/").append(clientDomain)
                    .append("/").append(clientID).toString();
        }
        try {
            ProfileServiceManager manager = new ProfileServiceManager();
            pi = (ProfileInstance) manager.getProfileInstance(clientProfileName);

            String superAdminRole = null;
            Enumeration enumObj = pi.getAttrib("iwtUser-role-at");
            try {
                superAdminRole = PSUtils.getStringValue(enumObj,
                        "Exception in ProfileService.getClient : no "
                                + "iwtUser-role-at"
                                + " set on user " + clientProfileName);
            } catch (ProfileServiceException pe) {
                psDebug.message("getClient", pe);
                // no role attribute set, fall back to the domain
                superAdminRole = new StringBuffer("/").append(
                        ProfileUtil.getFirstName(pi.getProfileName())).toString();
            }
            if (isSuperAdmin(superAdminRole)) {
                return SUPERADMIN;
            } else if (isAdmin(profileName, superAdminRole)) {
                return ADMIN;
            } else if (isOwner(clientProfileName, profileName)) {
                return OWNER;
            } else {
                return GUEST;
            }
        } catch (ProfileServiceException pe) {
            throw pe;
        }
    }

    /*
     * Reads the values of remote attributes from the external LDAP server.
     * 
     * @exception ProfileServiceException
     */
    private void getExtLdapAttributes(String profileID, Vector outAttribs)
            throws ProfileServiceException {
        Hashtable attribMap = new Hashtable();
        ExternalDataStoreConnector connection = null;

        if (profileID == null) {
            throw new ProfileServiceException("320^null");
        }

        if (psDebug.debugEnabled()) {
            psDebug.message("PS.getExtLdapAttributes : prof ID = " + profileID);
        }

        try {
            Hashtable config = getExtLdapConfig(profileID, false);

            attribMap = (Hashtable) config.get("iwtExtLdap-attribsMap");

            String searchAttr = (String) config.get("iwtExtLdap-searchAttrib");
            String searchFilter = (String) config.get("iwtExtLdap-searchFilter");
            int searchScope = ((Integer) config.get("iwtExtLdap-searchScope"))
                    .intValue();
            String userID = (String) config.get("iwtExtLdap-userID");

            // remove extra elements
            config.remove("iwtExtLdap-attribsMap");
            config.remove("iwtExtLdap-searchAttrib");
            config.remove("iwtExtLdap-searchFilter");
            config.remove("iwtExtLdap-searchScope");
            config.remove("iwtExtLdap-userID");

            // connect to data store
            connection = new JNDIDataStoreConnector();
            // set search scope
            connection.setSearchScope(searchScope);
            connection.init(config);
            connection.connect();

            // read from data store
            int size = outAttribs.size();
            String[] externalNames = new String[size];
            for (int i = 0; i < size; i++) {
                ProfileAttribute attribute = (ProfileAttribute) outAttribs
                        .get(i);
                String name = attribute.getName();
                String extName = (String) attribMap.get(name);
                if (extName == null) {
                    extName = name;
                }
                externalNames[i] = extName;
            }

            String filterUserID = escapeFilterValue(userID, false);
            StringBuffer filter = new StringBuffer(200);
            if (searchFilter == null || searchFilter.equals("")) {
                filter.append("(").append(searchAttr).append("=").append(
                        filterUserID).append(")");
            } else {
                filter.append("(&(").append(searchAttr).append("=").append(
                        filterUserID).append(")").append(searchFilter).append(")");
            }
            if (psDebug.debugEnabled()) {
                psDebug.message("Get.Filter: " + filter.toString());
            }

            Enumeration[] values = connection.read(externalNames, filter
                    .toString(), false);
            for (int i = 0; i < size; i++) {
                ProfileAttribute attribute = (ProfileAttribute) outAttribs
                        .get(i);
                attribute.setValue(values[i]);
            }

        } catch (ProfileServiceException e) {
            throw e;
        } catch (Exception e) {
            psDebug.message("Exception in getExtLdapAttributes", e);
            throw new ProfileServiceException(e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (ExternalDataStoreConnectException e) {
                    psDebug.message("getExtLdapAttributes.close", e);
                    throw new ProfileServiceException(e.getMessage());
                }
            }
        }

    }

    /*
     * Builds the connection configuration for the external LDAP server from
     * the iwtExtLdap-* attributes of the profile.
     * 
     * @exception ProfileServiceException : iwtExtLdap-baseDN iwtExtLdap-server
     * iwtExtLdap-bindDN iwtExtLdap-bindPasswd iwtExtLdap-userID
     */
    private static Hashtable getExtLdapConfig(String profileName,
            boolean attribMapOnly) throws ProfileServiceException {

        Hashtable connection = new Hashtable();

        Enumeration enumObj = walkTree(profileName, EXTLDAPCOMPONENT + "-"
                + WILDCARD);
        if (enumObj == null || !enumObj.hasMoreElements()) {
            throw new ProfileServiceException("320^null");
        }

        Hashtable attribMap = new Hashtable(); // all properties for a profile

        ProfileAttribute tmpPa = null;

        // all properties for a profile
        while (enumObj.hasMoreElements()) {
            tmpPa = (ProfileAttribute) enumObj.nextElement();
            if (tmpPa != null && tmpPa.getName() != null) {
                attribMap.put(tmpPa.getName(), tmpPa);
            }
        }
        // mapping from attrib to external attrib
        tmpPa = (ProfileAttribute) attribMap.get("iwtExtLdap-attribsMap-at");
        Hashtable internalToExternal = null;
        if (tmpPa.getValue() == null) {
            internalToExternal = new Hashtable();
        } else {
            internalToExternal = PSUtils.mapToHashtable(tmpPa.getValue());
        }
        // remember attribMap
        connection.put("iwtExtLdap-attribsMap", internalToExternal);

        if (attribMapOnly) {
            return connection;
        }

        // server
        tmpPa = (ProfileAttribute) attribMap.get("iwtExtLdap-server-at");
        if (tmpPa.getValue() == null) {
            throw new ProfileServiceException("761^iwtExtLdap-server");
        }
        String server = PSUtils.getFirstStringValue(tmpPa.getValue());
        String ldapURL = new StringBuffer("ldap://").append(server).toString();

        // baseDN
        tmpPa = (ProfileAttribute) attribMap.get("iwtExtLdap-baseDN-at");
        if (tmpPa.getValue() == null) {
            throw new ProfileServiceException("761^iwtExtLdap-baseDN");
        }
        String baseDN = PSUtils.getFirstStringValue(tmpPa.getValue());
        String providerURL = new String(new StringBuffer(ldapURL).append("/")
                .append(baseDN).toString());
        if (psDebug.debugEnabled()) {
            psDebug.message("getExtLdapConfig.ProviderURL = " + providerURL);
        }
        connection.put("java.naming.factory.initial",
                "com.sun.jndi.ldap.LdapCtxFactory");
        connection.put("java.naming.provider.url", providerURL);

        // bindDN and bindPasswd
        ProfileAttribute bindDNPa = (ProfileAttribute) attribMap
                .get("iwtExtLdap-bindDN-at");
        ProfileAttribute bindPasswdPa = (ProfileAttribute) attribMap
                .get("iwtExtLdap-bindPasswd-at");
        if (bindDNPa.getValue() == null && bindPasswdPa.getValue() == null) {
            connection.put("java.naming.security.authentication", "none");
        } else if (bindDNPa.getValue() == null) {
            throw new ProfileServiceException("761^iwtExtLdap-bindDN");
        } else if (bindPasswdPa.getValue() == null) {
            throw new ProfileServiceException("761^iwtExtLdap-bindPasswd");
        } else {
            String bindDN = PSUtils.getFirstStringValue(bindDNPa.getValue());
            String bindPasswd = PSUtils.getFirstStringValue(bindPasswdPa
                    .getValue());
            if (bindDN == null && bindPasswd == null) {
                connection.put("java.naming.security.authentication", "none");
            } else if (bindDN == null) {
                throw new ProfileServiceException("761^iwtExtLdap-bindDN");
            } else if (bindPasswd == null) {
                throw new ProfileServiceException("761^iwtExtLdap-bindPasswd");
            } else {
                connection.put("java.naming.security.principal", bindDN);
                connection.put("java.naming.security.credentials", bindPasswd);
                connection.put("java.naming.security.authentication", "simple");
            }
        }

        // ssl
        tmpPa = (ProfileAttribute) attribMap.get("iwtExtLdap-sslEnabled-at");
        String sslEnabled = null;
        if (tmpPa.getValue() == null) {
            sslEnabled = "false"; // default
        } else {
            sslEnabled = PSUtils.getFirstStringValue(tmpPa.getValue());
            if (sslEnabled.equals("")) {
                sslEnabled = "false"; // default
            }
        }
        if (sslEnabled.equals("true")) {
            connection.put("java.naming.security.protocol", "ssl");
        }

        // search attrib
        String searchAttrib = null;
        tmpPa = (ProfileAttribute) attribMap.get("iwtExtLdap-searchAttrib-at");
        if (tmpPa.getValue() == null) {
            searchAttrib = "uid"; // default
        } else {
            searchAttrib = PSUtils.getFirstStringValue(tmpPa.getValue());
            if (searchAttrib.equals("")) {
                searchAttrib = "uid"; // default
            }
        }
        // remember searchAttrib
        connection.put("iwtExtLdap-searchAttrib", searchAttrib);

        // search template
        tmpPa = (ProfileAttribute) attribMap.get("iwtExtLdap-searchFilter-at");
        String searchFilter = null;

        if (tmpPa.getValue() != null) {
            searchFilter = PSUtils.getFirstStringValue(tmpPa.getValue());
            if (searchFilter.equals("")) {
                searchFilter = null;
            } else {
                // remember searchFilter
                connection.put("iwtExtLdap-searchFilter", searchFilter);
            }
        }

        // search scope
        tmpPa = (ProfileAttribute) attribMap.get("iwtExtLdap-searchScope-at");
        int searchScope = 2;
        if (tmpPa.getValue() == null) {
            searchScope = 2;
        } else {
            String scope = PSUtils.getFirstStringValue(tmpPa.getValue());
            if (scope == null) {
                searchScope = 2;
            } else if (scope.equals("OBJECT")) {
                searchScope = 0;
            } else if (scope.equals("ONELEVEL")) {
                searchScope = 1;
            } else { // default subtree scope
                searchScope = 2;
            }

        }
        connection.put("iwtExtLdap-searchScope", new Integer(searchScope));

        // userID
        String userID = null;
        try {
            tmpPa = (ProfileAttribute) attribMap.get("iwtExtLdap-userID-at");
            if (tmpPa.getValue() == null) {
                throw new ProfileServiceException("761^iwtExtLdap-userID");
            }
            userID = PSUtils.getFirstStringValue(tmpPa.getValue());
            if (userID == null || userID.equals("")) {
                throw new ProfileServiceException("761^iwtExtLdap-userID");
            }
        } catch (ProfileServiceException e) {
            if (profileName.endsWith("/")) {
                throw new ProfileServiceException("320^" + profileName);
            }
            int index = profileName.lastIndexOf("/");
            userID = profileName.substring(index + 1);
        }
        connection.put("iwtExtLdap-userID", userID);
        return connection;

    }

    /**
     * Returns the parent of the given profile.
     */
    public ProfileResponse getParent(ProfileRequest in) {
        String profileName = in.getProfileName();
        String requestID = in.getRequestID();
        int methodID = in.getMethodID();

        String parent = null;

        ProfileResponse pfResponse = new ProfileResponse(requestID, methodID,
                null, null, null);

        try {
            int clientType = getClient(in.getSessionID(), profileName);
            if (clientType != ADMIN && clientType != SUPERADMIN) {
                pfResponse.setException("720^" + profileName);
                return pfResponse;
            }

            ProfileServiceManager manager = new ProfileServiceManager();
            parent = manager.getParent(profileName);
        } catch (ProfileServiceException pe) {
            psDebug.message("getParent.check", pe);
            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }
        if (parent == null || parent.equals("")) {
            pfResponse.setException("330^parent^" + profileName);
        } else {
            Vector results = new Vector();

            results.add(0, parent);
            pfResponse = new ProfileResponse(requestID, methodID, null, null,
                    results);
            pfResponse.setMessage("getParent succeed for profile "
                    + profileName);
        }
        return pfResponse;
    }

    /**
     * Get the profile for the given name, or search profiles if the search
     * flag is set.
     */
    public ProfileResponse getProfile(ProfileRequest in) {
        ProfileInstance pi = null;
        String requestID = in.getRequestID();
        int methodID = in.getMethodID();
        boolean isAppRoot = false;

        try {
            String profileName = in.getProfileName();
            profileName = PSUtils.convertToStandard(profileName);

            Vector inAttribs = in.attribs;
            Vector inPrivs = in.privs;

            boolean searchFlag = in.getSearchFlag();
            int numAtt = 0, numPriv = 0;
            if (inAttribs != null) {
                numAtt = inAttribs.size();
            }
            if (inPrivs != null) {
                numPriv = inPrivs.size();
            }

            // user search profile
            if (searchFlag) {

                try {
                    if (inAttribs == null || numAtt == 0) {
                        throw new ProfileServiceException("740");
                    }

                    ProfileAttribute pa = (ProfileAttribute) inAttribs.get(0);
                    String attributeName = pa.getName();
                    Enumeration enumObj = pa.getValue();
                    if (attributeName == null || attributeName.equals("")
                            || enumObj == null || !enumObj.hasMoreElements()) {
                        throw new ProfileServiceException("740");
                    }
                    String attributeValue = (String) enumObj.nextElement();
                    if (attributeName.indexOf("-") != -1) {
                        attributeName = new StringBuffer(attributeName).append(
                                "-at").toString();
                    }
                    Vector results = searchProfile(in.getSessionID(),
                            profileName, attributeName, attributeValue, in
                                    .getProfileType());

                    ProfileResponse pfResponse = new ProfileResponse(requestID,
                            methodID, null, null, results);
                    pfResponse.setMessage("Search profile succeed");
                    return pfResponse;
                } catch (ProfileServiceException pe) {
                    psDebug.message("getProfile.search", pe);
                    ProfileResponse pfResponse = new ProfileResponse(requestID,
                            methodID, null, null, null);
                    pfResponse.setException(pe.getMessage());
                    return pfResponse;
                }
            }

            if (profileName.startsWith(APP_ROOT_PREFIX)) {
                isAppRoot = true;
            }

            ProfileServiceManager manager = new ProfileServiceManager();
            pi = (ProfileInstance) manager.getProfileInstance(profileName);

            Enumeration enumTree = null;
            String[] keys = null;

            boolean attribFlag = false;
            boolean privFlag = false;
            // build keys for walking tree
            if ((inAttribs == null || numAtt == 0)
                    && (inPrivs == null || numPriv == 0)) {
                keys = new String[1];
                keys[0] = WILDCARD;
                attribFlag = true;
                privFlag = true;
            } else {
                if (inAttribs == null || numAtt == 0) {
                    keys = new String[numPriv];
                    for (int i = 0; i < numPriv; i++) {
                        ProfilePrivilege pp = (ProfilePrivilege) inPrivs.get(i);
                        String tmpName = pp.getName();
                        if (!tmpName.endsWith(WILDCARD)) {
                            keys[i] = new StringBuffer()
                                    .append(tmpName)
                                    .append("-pv")
                                    .toString();
                        } else {
                            keys[i] = tmpName;
                        }
                        if (!isValidAttribute(keys[i])) {
                            ProfileResponse pfResponse = new ProfileResponse(
                                    requestID, methodID, null, null, null);
                            pfResponse.setException("321^" + keys[i]);
                            return pfResponse;
                        }
                    }

                    privFlag = true;
                } else {
                    keys = new String[numAtt];
                    for (int i = 0; i < numAtt; i++) {
                        ProfileAttribute pa = (ProfileAttribute) inAttribs
                                .get(i);
                        String tmpName = pa.getName();

                        if (tmpName.indexOf("-") != -1
                                && !tmpName.endsWith(WILDCARD)) {
                            keys[i] = new StringBuffer().append(tmpName)
                                    .append("-at")
                                    .toString();
                        } else {
                            keys[i] = tmpName;
                        }
                        if (!isValidAttribute(keys[i])) {
                            ProfileResponse pfResponse = new ProfileResponse(
                                    requestID, methodID, null, null, null);
                            pfResponse.setException("321^" + keys[i]);
                            return pfResponse;
                        }
                    }
                    attribFlag = true;
                }
            }

            if (keys == null || keys.length == 0) {
                ProfileResponse pfResponse = new ProfileResponse(requestID,
                        methodID, null, null, null);
                pfResponse.setException("321^null");
                return pfResponse;
            }

            try {
                enumTree = walkTree(manager, pi, keys, isAppRoot);
            } catch (ProfileServiceException pe) {
                psDebug.message("getProfile.walkTree", pe);
                ProfileResponse pfResponse = new ProfileResponse(requestID,
                        methodID, null, null, null);
                pfResponse.setException(pe.getMessage());
                return pfResponse;
            }

            // check if there is no any attributes
            if (enumTree == null || !enumTree.hasMoreElements()) {
                ProfileResponse pfResponse = new ProfileResponse(requestID,
                        methodID, null, null, null);
                if (keys.length == 1) {
                    pfResponse.setException("703^" + keys[0]);
                } else {
                    pfResponse.setException("703^null");
                }
                return pfResponse;
            }

            int clientType = getClient(in.getSessionID(), profileName);
            Vector results = new Vector();
            Vector resultPrivs = new Vector();
            Vector remoteAttribs = new Vector();

            Object obj = null;
            boolean attribThere = false;
            boolean privThere = false;
            while (enumTree.hasMoreElements()) {
                obj = enumTree.nextElement();
                if (obj instanceof ProfileAttribute) {
                    attribThere = true;
                    // attribute
                    if (attribFlag) {
                        ProfileAttribute pa = (ProfileAttribute) obj;
                        if (PSUtils.allowRead(clientType, pa
                                .getReadPermission())) {
                            String attributeName = pa.getName();
                            if (attributeName.endsWith("-at")) {
                                pa.setName(attributeName.substring(0,
                                        attributeName.length()
                                                - "-at".length()));
                            }
                            if (pa.getRemoteFlag()) {
                                remoteAttribs.add(pa);
                            } else {
                                results.add(pa);
                            }
                        }
                    }
                } else if (obj instanceof ProfilePrivilege) {
                    privThere = true;
                    // privilege
                    if (privFlag) {
                        ProfilePrivilege pp = (ProfilePrivilege) obj;
                        if (PSUtils.allowRead(clientType, pp.getReadPermission())) {
                            String privilegeName = pp.getName();
                            pp.setName(privilegeName.substring(0, privilegeName
                                    .length()
                                    - "-pv".length()));
                            resultPrivs.add(pp);
                        }
                    }
                } else {
                    throw new ProfileServiceException("310");
                }
            }

            if (remoteAttribs.size() != 0) {
                try {
                    getExtLdapAttributes(profileName, remoteAttribs);
                } catch (ProfileServiceException e) {
                    if (in.getProfileType() == USER) {
                        throw e;
                    }
                }
                results.addAll(remoteAttribs);
            }

            ProfileResponse pfResponse;
            if (attribFlag && !privFlag) {
                if (results.size() == 0) {
                    pfResponse = new ProfileResponse(requestID, methodID, null,
                            null, null);
                    if (attribThere) {
                        pfResponse.setException("720");
                    } else if (keys.length == 1) {
                        pfResponse.setException("703^" + keys[0]);
                    } else {
                        pfResponse.setException("703^null");
                    }
                } else {
                    pfResponse = new ProfileResponse(requestID, methodID,
                            results, resultPrivs, null);
                    pfResponse.setMessage("getProfile attributes succeed");
                }
            } else if (!attribFlag && privFlag) {
                if (resultPrivs.size() == 0) {
                    pfResponse = new ProfileResponse(requestID, methodID, null,
                            null, null);
                    if (privThere) {
                        pfResponse.setException("720");
                    } else if (keys.length == 1) {
                        pfResponse.setException("703^" + keys[0]);
                    } else {
                        pfResponse.setException("703^null");
                    }
                } else {
                    pfResponse = new ProfileResponse(requestID, methodID,
                            results, resultPrivs, null);
                    pfResponse.setMessage("getProfile privileges succeed");
                }
            } else {
                if (results.size() == 0 && resultPrivs.size() == 0) {
                    pfResponse = new ProfileResponse(requestID, methodID, null,
                            null, null);
                    if (attribThere || privThere) {
                        pfResponse.setException("720");
                    } else if (keys.length == 1) {
                        pfResponse.setException("703^" + keys[0]);
                    } else {
                        pfResponse.setException("703^null");
                    }
                } else {
                    pfResponse = new ProfileResponse(requestID, methodID,
                            results, resultPrivs, null);
                    pfResponse.setMessage("getProfile succeed");
                }
            }
            return pfResponse;
        } catch (ProfileServiceException pe) {
            psDebug.message("getProfile.return", pe);
            ProfileResponse pfResponse = new ProfileResponse(requestID,
                    methodID, null, null, null);

            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }
    }

    /**
     * Returns the users of the given role, or only their count if the user
     * count flag is set.
     */
    public ProfileResponse getUsers(ProfileRequest in) {
        String profileName = in.getProfileName();
        String requestID = in.getRequestID();
        int methodID = in.getMethodID();

        profileName = PSUtils.convertToStandard(profileName);

        int clientType = GUEST;
        try {
            clientType = getClient(in.getSessionID(), profileName);
        } catch (ProfileServiceException e) {
            psDebug.message("getUsers.client", e);
            ProfileResponse pfResponse = new ProfileResponse(requestID,
                    methodID, null, null, null);
            pfResponse.setException(e.getMessage());
            return pfResponse;
        }

        if (clientType != ADMIN && clientType != SUPERADMIN) {
            ProfileResponse pfResponse = new ProfileResponse(requestID,
                    methodID, null, null, null);
            pfResponse.setException("724");
            return pfResponse;
        }

        try {
            String appIndex = ProfileUtil.getFirstName(profileName);
            if (appIndex == null || appIndex.equals("")) {
                ProfileResponse pfResponse = new ProfileResponse(requestID,
                        methodID, null, null, null);
                pfResponse.setException("320^" + profileName);
                return pfResponse;
            }
            String profileName1 = null;
            if (profileName.startsWith("/")) {
                profileName1 = profileName.substring(1);
            } else {
                profileName1 = new StringBuffer("/").append(profileName)
                        .toString();
            }
            ProfileServiceManager manager = new ProfileServiceManager();

            StringBuffer filter = new StringBuffer(200);
            String filterRole = escapeFilterValue(profileName, false);
            String wildchar = in.getWildchar();
            if (wildchar == null || wildchar.equals("")
                    || wildchar.equals(WILDCARD)) {
                wildchar = WILDCARD;
                filter.append("(&").append("(").append("iwtUser-role-at")
                        .append("=").append(filterRole).append(")")
                        .append("(!").append("(").append("uid")
                        .append("=authentication))").append("(!").append("(")
                        .append("uid").append("=gateway*))").append(")");
            } else {
                // search for all users whose name matches the input pattern
                filter.append("(&").append("(").append("iwtUser-role-at")
                        .append("=").append(filterRole).append(")")
                        .append("(").append("uid").append("=")
                        .append(escapeFilterValue(wildchar, true))
                        .append(")").append("(!").append("(").append("uid")
                        .append("=authentication))").append("(!").append("(")
                        .append("uid").append("=gateway*))").append(")");
            }
            if (psDebug.debugEnabled()) {
                psDebug.message("getUsers.filter = " + filter.toString());
            }

            Enumeration enumObj = manager.search(appIndex, filter.toString(),
                    null);
            HashSet resultsSet = new HashSet();
            while (enumObj.hasMoreElements()) {
                resultsSet.add(enumObj.nextElement());
            }

            // if the role is not a domain, also look for users on the
            // external ldap
            if (profileName.indexOf("/") != profileName.lastIndexOf("/")) {
                Enumeration extLdapStuffs = null;
                try {
                    extLdapStuffs = searchExtLdapUsers(profileName, wildchar);
                } catch (ProfileServiceException pe) {
                    // no external users, continue with the local users
                }

                if (extLdapStuffs != null) {
                    while (extLdapStuffs.hasMoreElements()) {
                        resultsSet.add("/" + appIndex + "/"
                                + extLdapStuffs.nextElement());
                    }
                }
            }
            Vector results = null;
            if (in.getUserCountFlag()) {
                results = new Vector(1);
                results.add(Integer.toString(resultsSet.size()));
            } else {
                results = new Vector(resultsSet);
            }
            ProfileResponse pfResponse = new ProfileResponse(requestID,
                    methodID, null, null, results);
            pfResponse.setMessage("getUsers succeed");
            return pfResponse;
        } catch (ProfileServiceException pe) {
            psDebug.message("getUsers.resp", pe);
            ProfileResponse pfResponse = new ProfileResponse(requestID,
                    methodID, null, null, null);
            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }
    }

    private static boolean isAdmin(String host, String clientRole)
            throws ProfileServiceException {
        if (host.equals("/")) {
            return false;
        }

        // get host domain name
        String hostdomain = null;

        if (clientRole.startsWith("/")) {
            hostdomain = clientRole.substring(1);
        } else {
            hostdomain = clientRole;
        }

        String firstName = ProfileUtil.getFirstName(host);
        if (firstName == null) {
            return false;
        } else if (firstName
                .equals(ProfileServiceManager.APPLICATION_ROOT_PID)) {
            return false;

        }
        Enumeration enumObj = null;
        try {
            ProfileServiceManager manager = new ProfileServiceManager();
            String appName = new StringBuffer("/").append(firstName).toString();

            ProfileInstance pi = (ProfileInstance) manager
                    .getProfileInstance(appName);
            enumObj = pi.getAttrib("iwtPlatform-adminRoles-at");
        } catch (ProfileServiceException pe) {
            return false;
        }
        if (enumObj == null) {
            return false;
        }
        ProfileAttribute pa = null;
        if (enumObj.hasMoreElements()) {
            pa = (ProfileAttribute) enumObj.nextElement();
        }
        if (pa == null) {
            return false;
        }

        enumObj = pa.getValue();

        if (enumObj == null) {
            return false;
        }

        String roleName = null;
        String roleHost = null;
        while (enumObj.hasMoreElements()) {
            roleHost = (String) enumObj.nextElement();
            if (roleHost.startsWith("/")) {
                roleName = roleHost.substring(1); // remove beginning "/"
            } else {
                roleName = roleHost;
            }

            if (hostdomain.equals(roleName)
                    || hostdomain.startsWith(roleName + "/")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwner(String clientProfileName, String inputName) {
        if (clientProfileName.startsWith("/")) {
            clientProfileName = clientProfileName.substring(1);
        }

        String shortInputName = inputName;
        if (inputName.startsWith("/")) {
            shortInputName = inputName.substring(1);
        }

        if (clientProfileName.equals(shortInputName)) {
            return true;
        } else {
            if (inputName.startsWith(APP_ROOT_PREFIX)) {
                return true; // anyone can access the application profiles
            } else {
                return false;
            }
        }
    }

    public ProfileResponse isProfileExists(ProfileRequest in) {
        String profileName = (String) in.getProfileName();
        Session sess = null;
        SessionID sid = null;

        profileName = PSUtils.convertToStandard(profileName);

        if (psDebug.debugEnabled()) {
            psDebug.message("PS.isProfileExists : " + profileName);
        }
        if (profileName == null || profileName.equals("")) {
            psDebug.message("PS.isProfileExists : NULL Profile Name");
            ProfileResponse pfResponse = new ProfileResponse(in.getRequestID(),
                    in.getMethodID(), null, null, null);
            pfResponse.setException("320^null");
            return pfResponse;
        }

        try {
            sess = Session.getSession(new SessionID(in.getSessionID()));
            if (sess.getState(false) != 1) {
                ProfileResponse pfResponse = new ProfileResponse(
                        in.getRequestID(), in.getMethodID(), null, null, null);
                pfResponse.setException("800");
                return pfResponse;
            }
            sid = sess.getID();

            if (!localProfileExists(profileName)
                    && !extLdapUserExists(profileName)) {
                ProfileResponse pfResponse = new ProfileResponse(
                        in.getRequestID(), in.getMethodID(), null, null, null);
                pfResponse.setException("702^" + profileName);
                return pfResponse;

            }

            ProfileResponse pfResponse = new ProfileResponse(in.getRequestID(),
                    in.getMethodID(), null, null, null);
            pfResponse.setMessage("Profile " + profileName + " exists");
            return pfResponse;

        } catch (Exception e) {
            psDebug.message("PS.isProfileExists", e);
            ProfileResponse pfResponse = new ProfileResponse(in.getRequestID(),
                    in.getMethodID(), null, null, null);
            pfResponse.setException(e.getMessage());
            return pfResponse;
        }

    }

    public static boolean isProtected(String name) {
        ProfileAttribute pa = (ProfileAttribute) appsHash.get(name);
        String cat = null;
        if (pa != null) {
            cat = pa.getType();
            if (cat != null && cat.equals("protected")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Checks whether the given role is listed in iwtPlatform-adminRoles-at,
     * with or without the leading "/".
     */
    private static boolean isSuperAdmin(String userRole)
            throws ProfileServiceException {

        String clientRole = null;
        if (userRole.startsWith("/")) {
            // remove the beginning "/"
            clientRole = userRole.substring(1);
        } else {
            clientRole = new StringBuffer("/").append(userRole).toString();
        }

        if (!appsHashInit) {
            updateAppsHash();
        }
        ProfileAttribute pa = (ProfileAttribute) appsHash
                .get("iwtPlatform-adminRoles-at");
        if (pa == null) {
            return false;
        }
        Enumeration values = pa.getValue();
        if (values == null) {
            return false;
        }
        while (values.hasMoreElements()) {
            String tmp = (String) values.nextElement();
            if (tmp.equalsIgnoreCase(userRole)
                    || tmp.equalsIgnoreCase(clientRole)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidAttribute(String attr) {
        if (attr.indexOf(WILDCARD) != attr.lastIndexOf(WILDCARD)) {
            return false;
        } else if (attr.indexOf(WILDCARD) == -1) {
            return true;
        } else if (attr.endsWith(WILDCARD)) { // wildcard at the end is ok
            return true;
        } else {
            return false;
        }
    }

    private static boolean localProfileExists(String profile) {
        try {
            if (ProfileInstance.isProfileInCache(profile)
                    || appIDHash.containsKey(profile)) {
                return true;
            }
            ProfileServiceManager manager = new ProfileServiceManager();
            ProfileInstance pi = (ProfileInstance) manager
                    .getProfileInstance(profile);
            pi.getAttrib(WILDCARD);
            return true;
        } catch (ProfileServiceException pe) {
            return false;
        }
    }

    public ResponseSet process(Vector requests) {
        ResponseSet responses = new ResponseSet(PROFILE_SERVICE);
        for (int i = 0; i < requests.size(); i++) {
            responses.addResponse(processRequest((Request) requests
                    .elementAt(i)));
        }
        return responses;
    }

    /*
     * This is the central function used both in ProfileService and Server Sync
     */
    public ProfileResponse processProfileRequest(ProfileRequest request,
            boolean syncServerCall) {

        ProfileResponse pfResponse = null;
        String syncXML = null;
        String saveSessionID = null;

        if (!syncServerCall) {
            syncXML = request.toXMLString();
            saveSessionID = new String(request.getSessionID());
        }

        switch (request.getMethodID()) {
        case ProfileRequest.AddProfileListener:
            pfResponse = addProfileListener(request);
            break;
        case ProfileRequest.DelProfile:
            pfResponse = delProfile(request, syncServerCall);
            if (!syncServerCall
                    && pfResponse.getException() == null
                    && (syncUserProfiles || request.getProfileType() != USER)) {
                if (psDebug.debugEnabled()) {
                    psDebug
                            .message("ProfileService.processProfileRequest calls SyncClient.syncRequest delProfile: "
                                    + _thisServer);
                }
                try {

                    SyncClient.syncRequest(syncXML, saveSessionID);
                } catch (Exception e) {
                    psDebug.error("syncRequest delProfile:", e);
                }
            }
            break;
        case ProfileRequest.GetChildRoles:
            pfResponse = getChildRoles(request);
            break;
        case ProfileRequest.GetParent:
            pfResponse = getParent(request);
            break;
        case ProfileRequest.GetProfile:
            pfResponse = getProfile(request);
            break;
        case ProfileRequest.SetProfile:
            if (psDebug.debugEnabled()) {
                psDebug
                        .message("processProfileRequest.SyncServerCall = "
                                + syncServerCall);
                psDebug.message("before calling setprofile:"
                        + request.toXMLString());
            }
            try {
                String rawProfile = request.getProfileName();
                String tmpProfile = PSUtils.convertToStandard(rawProfile);
                if (syncServerCall
                        && ((request.getProfileType() != APPLICATION) && (!ProfileInstance
                                .isProfileInCache(tmpProfile)))) {

                    pfResponse = new ProfileResponse(request.getRequestID(),
                            request.getMethodID(), null, null, null);
                } else {
                    pfResponse = setProfile(request, syncServerCall);
                    if (psDebug.debugEnabled())
                        psDebug.message("response from set Profile: "
                                + pfResponse.toXMLString());
                    if (!syncServerCall
                            && pfResponse.getException() == null
                            && (syncUserProfiles || request.getProfileType() != USER)) {

                        if (psDebug.debugEnabled()) {
                            psDebug
                                    .message("ProfileService.processProfileRequest calls SyncClient.syncRequest setProfile: "
                                            + _thisServer);
                            psDebug.message("Calling syncRequest: "
                                    + "savedXMLString=" + syncXML);
                        }
                        try {
                            SyncClient.syncRequest(syncXML, saveSessionID);
                        } catch (Exception e) {
                            psDebug
                                    .message("exception in calling syncRequest: "
                                            + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                pfResponse = new ProfileResponse(request.getRequestID(),
                        request.getMethodID(), null, null, null);
                psDebug.error("setProfile:", e);
                pfResponse.setException(e.getMessage());
            }
            break;
        case ProfileRequest.GetUsers:
            pfResponse = getUsers(request);
            break;
        case ProfileRequest.IsProfileExists:
            pfResponse = isProfileExists(request);
            break;
        default:
            break;
        }

        return pfResponse;
    }

    private Response processRequest(Request in) {

        ProfileRequest request = ProfileRequest.parseXML(in.getContent());
        request.setSessionID(in.getSessionID());

        ProfileResponse pfResponse = processProfileRequest(request, false);

        Response response = new Response(pfResponse.toXMLString());

        return response;
    }

    /**
     * Appends the "-at" and "-pv" suffixes to the requested names and expands
     * trailing wildcard attribute names; returns false for a malformed
     * wildcard entry.
     */
    private boolean processWildcharEntries(Vector inAttribs, Vector outAttribs,
            Vector inPrivs, Vector outPrivs) {

        ProfileAttribute pa = null;
        String tmpName = null;
        if (inAttribs != null) {
            int size = inAttribs.size();
            for (int i = 0; i < size; i++) {
                pa = (ProfileAttribute) inAttribs.get(i);
                tmpName = pa.getName();
                if (tmpName.indexOf(WILDCARD) != -1) {
                    if (pa.getValue() != null) { // wildcard entries with
                        // values
                        return false;
                    } else if (tmpName.indexOf(WILDCARD) != tmpName
                            .lastIndexOf(WILDCARD)) {
                        // more than one wildchar
                        return false;
                    } else if (!tmpName.endsWith(WILDCARD)) {
                        // One wildchar and not at the end
                        return false;
                    } else {
                        expandEntries(tmpName, outAttribs);
                    }
                } else {
                    pa.setName(new StringBuffer(tmpName)
                            .append("-at").toString());
                    outAttribs.add(pa);
                }
            }
        }
        if (inPrivs != null) {
            int size = inPrivs.size();
            ProfilePrivilege pp = null;
            for (int i = 0; i < size; i++) {
                pp = (ProfilePrivilege) inPrivs.get(i);
                pp.setName(new StringBuffer(pp.getName())
                        .append("-pv").toString());
                outPrivs.add(pp);
            }
            return true;
        }
        return true;
    }

    /**
     * Searches the external LDAP configured on the given role for users whose
     * search attribute matches the given name and returns their uid values.
     */
    private static Enumeration searchExtLdapUsers(String roleProfileName,
            String shortUserName) throws ProfileServiceException {

        ExternalDataStoreConnector connection = null;
        if (roleProfileName == null) {
            throw new ProfileServiceException("320^null");
        }

        try {
            Hashtable config = getExtLdapConfig(roleProfileName, false);
            String searchAttr = (String) config.get("iwtExtLdap-searchAttrib");
            String searchFilter = (String) config.get("iwtExtLdap-searchFilter");
            int searchScope = ((Integer) config.get("iwtExtLdap-searchScope"))
                    .intValue();

            // remove extra elements
            config.remove("iwtExtLdap-attribsMap");
            config.remove("iwtExtLdap-searchAttrib");
            config.remove("iwtExtLdap-searchFilter");
            config.remove("iwtExtLdap-searchScope");
            config.remove("iwtExtLdap-userID");

            // connect to data store
            connection = new JNDIDataStoreConnector();
            // set search scope
            connection.setSearchScope(searchScope);
            connection.init(config);
            connection.connect();

            // read from data store
            String externalName = new StringBuffer("uid").toString();

            String filterUserName = escapeFilterValue(shortUserName, true);
            StringBuffer filter = new StringBuffer(200);
            if (searchFilter == null || searchFilter.equals("")) {
                filter.append("(").append(searchAttr).append("=").append(
                        filterUserName).append(")");
            } else {
                filter.append("(&(").append(searchAttr).append("=").append(
                        filterUserName).append(")").append(searchFilter).append(
                        ")");
            }
            if (psDebug.debugEnabled()) {
                psDebug.message("Search.Filter: " + filter.toString());
            }
            Enumeration[] values = connection.read(new String[] { externalName },
                    filter.toString(), true);

            return values[0];
        } catch (ProfileServiceException e) {
            throw e;
        } catch (Exception e) {
            psDebug.message("Exception in searchExtLdapUsers", e);
            throw new ProfileServiceException(e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (ExternalDataStoreConnectException e) {
                    psDebug.message("searchExtLdapUsers.close", e);
                    throw new ProfileServiceException(e.getMessage());
                }
            }
        }
    }

    /**
     * Searches profiles of the given type whose attribute matches the given
     * value. Users are searched under the given role; for a "cn" search the
     * external LDAP users of the sub roles are added. The result has no
     * duplicates.
     */
    private Vector searchProfile(String sessionID, String roleProfileName,
            String attrName, String attrValue, int profileType)
            throws ProfileServiceException {

        if (attrValue == null || attrValue.equals("")) {
            throw new ProfileServiceException("740");
        }

        String profileTypeString = null;
        switch (profileType) {
        case ROLE:
            profileTypeString = "role";
            break;
        case USER:
            profileTypeString = "user";
            break;
        case DOMAIN:
            profileTypeString = "domain";
            break;
        default:
            throw new ProfileServiceException("741^"
                    + String.valueOf(profileType));
        }

        int clientType = getClient(sessionID, roleProfileName);
        if (clientType != SUPERADMIN && clientType != ADMIN) {
            throw new ProfileServiceException("726");
        }

        String appIndex = null;
        String filterValue = escapeFilterValue(attrValue, true);
        StringBuffer filter = new StringBuffer(200);
        if (profileTypeString.equals("role")
                || profileTypeString.equals("domain")) {
            appIndex = roleProfileName;
            filter.append("(&").append("(").append("profiletype")
                    .append("=").append(profileTypeString).append(")")
                    .append("(").append(attrName).append("=").append(filterValue)
                    .append("))");
        } else { // user
            boolean allMachingUserFlag = false;
            if (roleProfileName == null || roleProfileName.equals("")
                    || roleProfileName.equals("/")) {
                appIndex = "";
                allMachingUserFlag = true;
            } else {
                appIndex = new StringBuffer("/").append(
                        ProfileUtil.getFirstName(roleProfileName)).toString();

                // a name with a single "/" is a domain, so all matching
                // users of it are returned
                if (roleProfileName.indexOf("/") == roleProfileName
                        .lastIndexOf("/")) {
                    allMachingUserFlag = true;
                }
            }
            if (allMachingUserFlag) {
                filter.append("(&").append("(!").append("(").append("uid")
                        .append("=authentication))").append("(!").append("(")
                        .append("uid").append("=gateway*))")
                        .append("(").append("profiletype").append(
                                "=").append(profileTypeString).append(")")
                        .append("(").append(attrName).append("=").append(
                                filterValue).append("))");

            } else {
                String filterRole = escapeFilterValue(roleProfileName, false);
                filter.append("(&").append("(!").append("(").append("uid")
                        .append("=authentication))").append("(!").append("(")
                        .append("uid").append("=gateway*))")
                        .append("(").append("profiletype").append(
                                "=").append(profileTypeString).append(")")
                        .append("(").append(attrName).append("=").append(
                                filterValue).append(")").append("(|").append("(")
                        .append("iwtUser-role-at")
                        .append("=").append(filterRole).append(")")
                        .append("(").append("iwtUser-role-at").append("=")
                        .append(filterRole).append("/*)))");
            }
        }
        if (psDebug.debugEnabled()) {
            psDebug.message("searchProfile.filter = " + filter.toString());
        }
        ProfileServiceManager manager = new ProfileServiceManager();
        Enumeration enumObj = manager.search(appIndex, filter.toString(), null);

        HashSet resultsSet = new HashSet();

        if (enumObj != null) {
            while (enumObj.hasMoreElements()) {
                resultsSet.add(enumObj.nextElement());
            }
        }

        // for a user search by cn, also search the external ldap of
        // the sub roles
        if (profileType == USER && attrName.equals("cn")) {
            Enumeration subRolesEnume = null;
            try {
                subRolesEnume = manager.search(roleProfileName,
                        "(profiletype=role)", null);
            } catch (ProfileServiceException pe) {
                // if there are no sub roles, just return the vector
                return new Vector(resultsSet);
            }

            if (subRolesEnume == null || !subRolesEnume.hasMoreElements()) {
                return new Vector(resultsSet);
            }
            // search external Ldap users
            Enumeration subRoles = subRolesEnume;

            String subRole = null;
            String domain = null;
            domain = ProfileUtil.getFirstName(roleProfileName);

            while (subRoles.hasMoreElements()) {
                subRole = (String) subRoles.nextElement();
                if (psDebug.debugEnabled()) {
                    psDebug.message("searchProfile.subRoles = " + subRole);
                }
                Enumeration extLdapStuffs = null;
                try {
                    extLdapStuffs = searchExtLdapUsers(subRole, attrValue);
                    if (extLdapStuffs != null) {
                        while (extLdapStuffs.hasMoreElements()) {
                            resultsSet.add("/" + domain + "/"
                                    + extLdapStuffs.nextElement());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        if (psDebug.debugEnabled()) {
            psDebug.message("searchProfile.return = " + resultsSet.toString());
        }
        return new Vector(resultsSet);
    }

    /*
     * Use the naming service URL to check if the URL to which the notification
     * is sent is local. If so, process the notification locally.
     */

    public static void sendNotification(URL remoteURL, ProfileResponse in) {

        try {
            String xmlString = in.toXMLString();
            if (psDebug.debugEnabled()) {
                psDebug.message("======> Nofitication ====> " + xmlString);

            }
            if (namingURL != null
                    && (namingURL.getProtocol().equals(remoteURL.getProtocol()))
                    && (namingURL.getHost().equals(remoteURL.getHost()))
                    && (namingURL.getPort() == remoteURL.getPort())) {
                ProfileData.profileNotifHandler.processNotification(in);
            } else {
                Notification notify = new Notification(xmlString);
                NotificationSet notifySet = new NotificationSet(
                        PROFILE_SERVICE);
                notifySet.addNotification(notify);
                PLLServer.send(remoteURL, notifySet);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks the requested attributes and privileges and writes them to the
     * profile.
     */
    private ProfileResponse setAttrPrivValues(ProfileRequest in,
            ProfileResponse pfResponse, String profileName, Vector inAttribs,
            Vector inPrivs, int clientType, int profileType,
            boolean forceFlag, boolean syncServerCall) {

        ProfileServiceManager manager = null;
        ProfileInstance pi = null;

        boolean isAppRoot = false;
        if (profileName.startsWith(APP_ROOT_PREFIX)) {
            isAppRoot = true;
        }
        try {
            manager = new ProfileServiceManager();
            pi = (ProfileInstance) manager.getProfileInstance(profileName);
        } catch (ProfileServiceException pe) {
            psDebug.message("setAttrPrivValues.init", pe);
            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }

        String[] names = PSUtils.getAttrPrivNames(inAttribs, inPrivs);

        Hashtable profileInfoHash = null;
        try {
            profileInfoHash = PSUtils.convertToHashtable(walkTree(manager, pi,
                    names, isAppRoot));
        } catch (ProfileServiceException pe) {
            psDebug.message("setAttrPrivValues.walkTree", pe);
            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }
        ProfileAttribute pa = null;
        ProfileAttribute storedPa = null;
        ProfilePrivilege pp = null;

        String inName = null;
        boolean attribMapSet = false;
        Enumeration attribMapEnum = null;
        Vector remoteAttribs = new Vector();
        if (inAttribs != null) {
            int size = inAttribs.size();
            for (int i = 0; i < size; i++) {
                pa = (ProfileAttribute) inAttribs.get(i);
                try {
                    inName = pa.getName();
                    psDebug.message("in setAttrPrivValues: pa0.name:" + inName);
                    checkAttributeValue(pa, false);
                    if (inName.equals("iwtUser-role-at")) {
                        Enumeration enumObj = pa.getValue();
                        if (enumObj != null) {
                            if (enumObj.hasMoreElements()) {
                                String tmpRole = (String) enumObj.nextElement();
                                if (!localProfileExists(tmpRole)) {
                                    pfResponse.setException("702^" + tmpRole);
                                    return pfResponse;
                                }
                            }
                        }
                    }
                    storedPa = (ProfileAttribute) profileInfoHash.get(inName);
                    if (storedPa == null) {
                        pfResponse.setException("703^" + inName);
                        return pfResponse;
                    } else if (!PSUtils.allowWrite(clientType, storedPa
                            .getWritePermission())) {
                        pfResponse.setException("721^" + inName);
                        return pfResponse;
                    } else if (!isAppRoot && !storedPa.getOverrideFlag()) {
                        pfResponse.setException("711^" + inName);
                        return pfResponse;
                    }

                    if (inName.equals("iwtExtLdap-attribsMap-at")) {
                        if (pa.getDoSetValue()) { // setValue
                            attribMapSet = true;
                            attribMapEnum = pa.getValue();
                        }
                    }
                    // an attribute which is remote in the profile tree
                    // is written remotely
                    if (storedPa.getRemoteFlag()) {
                        pa.setRemoteFlag(true);
                    }

                    if (pa.getRemoteFlag() && pa.getDoSetValue()) {
                        remoteAttribs.add(pa);
                        if (psDebug.debugEnabled()) {
                            psDebug
                                    .message("setAttrPrivValues : remote attribute "
                                            + inName);
                        }
                    }

                } catch (ProfileServiceException pe) {
                    psDebug.message("setAttrPrivValues.checking", pe);
                    pfResponse.setException(pe.getMessage());
                    return pfResponse;
                }

            }
        }
        String inPrivName = null;
        if (inPrivs != null) {
            int size = inPrivs.size();
            for (int i = 0; i < size; i++) {
                inPrivName = ((ProfilePrivilege) inPrivs.get(i)).getName();
                pp = (ProfilePrivilege) profileInfoHash.get(inPrivName);
                if (pp == null) {
                    pfResponse.setException("703^" + inPrivName);
                    return pfResponse;
                } else if (!PSUtils.allowWrite(clientType, pp
                        .getWritePermission())) {
                    pfResponse.setException("721^" + inPrivName);
                    return pfResponse;
                } else if (!isAppRoot && !pp.getOverrideFlag()) {
                    pfResponse.setException("711^" + inPrivName);
                    return pfResponse;
                }
            }
        }

        Hashtable attribMap = new Hashtable();
        // set external ldap attributes first
        if (remoteAttribs.size() != 0 || attribMapSet) {
            try {
                attribMap = setExtLdapAttributes(profileName, remoteAttribs);
            } catch (ProfileServiceException e) {
                psDebug.message("setAttrPrivValues.setExtLdap", e);
                pfResponse.setException(e.getMessage());
                return pfResponse;
            }
        }

        if (attribMapSet) {
            try {
                updateAttributeVector(attribMap, PSUtils
                        .mapToHashtable(attribMapEnum), inAttribs);
                psDebug
                        .message("setAttrPrivValues : after update remote flag");
            } catch (ProfileServiceException e) {
                psDebug.message("setAttrPrivValues.changeMapping", e);
                pfResponse.setException(e.getMessage());
                return pfResponse;
            }
        }

        try {
            if (clientType == SUPERADMIN || clientType == ADMIN) {
                pi.modAttrib(inAttribs, inPrivs, 2, false,
                        syncServerCall);
            } else { // owner
                pi.modAttrib(inAttribs, inPrivs, 2, true,
                        syncServerCall);
            }
        } catch (ProfileServiceException pe) {
            psDebug.message("setAttrPrivValues.modAttrib", pe);
            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }

        // check if we need to go deeper
        if (forceFlag) {
            try {
                if (psDebug.debugEnabled()) {
                    psDebug.message("applyChangeToChildren " + profileName);
                }
                boolean readonlyFlag = false;
                if (clientType != ADMIN && clientType != SUPERADMIN) {
                    readonlyFlag = true;
                }
                applyChangeToChildren(profileName, inAttribs, inPrivs,
                        readonlyFlag, profileType, syncServerCall);
            } catch (ProfileServiceException pe) {
                psDebug.message("setProfile : failed in child profile", pe);
                pfResponse.setException("725^" + pe.getMessage());
                return pfResponse;
            }
        }

        try {
            if (isAppRoot) {
                updateOneAppsHash(profileName);
            }
        } catch (ProfileServiceException pe) {
            psDebug.message("setAttrPrivValues.updateOneAppsHash", pe);
            pfResponse.setException(pe.getMessage());
            return pfResponse;
        }

        // make this run in a separate thread so that the client
        // is not blocked for a long time.
        try {
            psDebug.message("setAttrPrivValues: before calling profileChangeHandler");
            ProfileChangeHandler pch = new ProfileChangeHandler(profileName,
                    inAttribs, inPrivs, isAppRoot, profileType);
            threadPool.run(pch);
        } catch (InterruptedException e) {
        }
        pfResponse.setMessage("setProfile succeed");
        return pfResponse;
    }

    /**
     * the method write the attributes to the external data store get back the
     * attributes map which can be used by calling updateAttributeVector()
     */
    private Hashtable setExtLdapAttributes(String profileID, Vector inAttribs)
            throws ProfileServiceException {
        Hashtable attribMap = new Hashtable();
        ExternalDataStoreConnector connection = null;

        if (profileID == null) {
            throw new ProfileServiceException("320^null");
        }

        if (psDebug.debugEnabled()) {
            psDebug.message("setExtLdapAttributes : prof ID = " + profileID);
        }

        try {
            boolean attribMapSet = false;
            if (inAttribs == null || inAttribs.size() == 0) {
                attribMapSet = true;
            }

            Hashtable config = getExtLdapConfig(profileID, attribMapSet);

            // mapping from attribute to external attribute
            attribMap = (Hashtable) config.get("iwtExtLdap-attribsMap");

            // only the attribute mapping is needed
            if (attribMapSet) {

                return attribMap;
            }

            String searchAttr = (String) config.get("iwtExtLdap-searchAttrib");
            String searchFilter = (String) config.get("iwtExtLdap-searchFilter");
            int searchScope = ((Integer) config.get("iwtExtLdap-searchScope"))
                    .intValue();
            String userID = (String) config.get("iwtExtLdap-userID");

            // remove extra elements
            config.remove("iwtExtLdap-attribsMap");
            config.remove("iwtExtLdap-searchAttrib");
            config.remove("iwtExtLdap-searchFilter");
            config.remove("iwtExtLdap-searchScope");
            config.remove("iwtExtLdap-userID");

            // connect to data store
            connection = new JNDIDataStoreConnector();
            // set search scope
            connection.setSearchScope(searchScope);
            connection.init(config);
            connection.connect();

            // write to data store
            int size = inAttribs.size();
            String[] externalNames = new String[size];

            Enumeration[] externalValues = new Enumeration[size];

            for (int i = 0; i < size; i++) {
                ProfileAttribute attribute = (ProfileAttribute) inAttribs
                        .get(i);
                String name = attribute.getName();
                if (name.endsWith("-at")) {
                    name = name.substring(0, name.length()
                            - "-at".length());
                }
                String extName = (String) attribMap.get(name);
                if (extName == null) {
                    extName = name;
                }
                externalNames[i] = extName;
                externalValues[i] = attribute.getValue();
            }

            String filterUserID = escapeFilterValue(userID, false);
            StringBuffer filter = new StringBuffer(200);
            if (searchFilter == null || searchFilter.equals("")) {
                filter.append("(").append(searchAttr).append("=").append(
                        filterUserID).append(")");
            } else {
                filter.append("(&(").append(searchAttr).append("=").append(
                        filterUserID).append(")").append(searchFilter).append(")");
            }
            if (psDebug.debugEnabled()) {
                psDebug.message("Set.Filter: " + filter.toString());
            }

            connection.write(externalNames, externalValues, filter.toString());
        } catch (ProfileServiceException e) {
            throw e;
        } catch (ExternalDataStoreConnectException e) {
            psDebug.message("Exception in setExtLdapAttributes", e);
            throw new ProfileServiceException(e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (ExternalDataStoreConnectException e) {
                    psDebug.message("setExtLdapAttributes.close", e);
                    throw new ProfileServiceException(e.getMessage());
                }
            }
        }

        return attribMap;

    }

    /**
     * This method sets the values of attributes and privileges for the given
     * profile name, or creates the profile if the create flag is set.
     */
    public ProfileResponse setProfile(ProfileRequest in, boolean syncServerCall) {
        String profileName = (String) in.getProfileName();
        String requestID = in.getRequestID();
        int methodID = in.getMethodID();

        Vector outPrivs = new Vector();
        Vector outAttribs = new Vector();
        ProfileResponse pfResponse = null;
        psDebug.message("ProfileService.setProfile : inside setProfile");
        profileName = PSUtils.convertToStandard(profileName);

        pfResponse = new ProfileResponse(requestID, methodID, null, null, null);

        int clientType = GUEST;

        try {
            clientType = getClient(in.getSessionID(), profileName);
        } catch (ProfileServiceException e) {
            psDebug.message("setProfile.check", e);
            pfResponse.setException(e.getMessage());
            return pfResponse;
        }

        try {
            PSUtils.checkProfileNameFormat(profileName, in.getProfileType());
        } catch (ProfileServiceException e) {
            psDebug.message("setProfile.check", e);
            pfResponse.setException(e.getMessage());
            return pfResponse;
        }
        if (!syncServerCall && in.getCreateFlag()) {
            return createProfile(in, pfResponse, clientType, profileName);
        } else if (syncServerCall && in.getCreateFlag()) {
            pfResponse.setMessage("Create Profile " + profileName
                    + " succeed");
            return pfResponse;
        }

        // check that the wildchar entries are well formatted
        if (!processWildcharEntries(in.attribs, outAttribs, in.privs, outPrivs)) {

            psDebug.message("Processing Failure in setProfile: " + profileName);
            pfResponse.setException("321^" + profileName);
            return pfResponse;
        }

        int profileType = in.getProfileType();

        String tmpName = null;
        ProfileAttribute pa = null;

        for (int i = 0; i < outAttribs.size(); i++) {
            pa = (ProfileAttribute) outAttribs.get(i);
            tmpName = pa.getName();

        }
        return setAttrPrivValues(in, pfResponse, profileName, outAttribs,
                outPrivs, clientType, profileType, in.getForceFlag(),
                syncServerCall);
    }

    /**
     * Fills the application hash from the application profiles if not done
     * yet.
     * 
     * @exception ProfileServiceException
     */
    public static synchronized void updateAppsHash()
            throws ProfileServiceException {
        updateAppsHash(0);
    }

    public static synchronized void updateAppsHash(int appIndex)
            throws ProfileServiceException {

        try {
            if (appsHashInit) {
                return;
            }
            ProfileServiceManager manager = null;
            if (appIndex == 0) {
                manager = new ProfileServiceManager();
            } else {
                manager = new ProfileServiceManager(appIndex);
            }

            String appName = ProfileServiceManager.APPLICATION_ROOT_PID;
            psDebug.message("---->NEED TO FILL APPSHASH ----- ");
            Enumeration enumObj = manager.getImmediateChildren(appName,
                    "application");

            while (enumObj.hasMoreElements()) {
                String app = (String) enumObj.nextElement();
                updateOneAppsHash(app, manager);
            }
            appsHashInit = true;
            localFlag = true;
        } catch (ProfileServiceException pe) {
            psDebug.message("ProfileServiceException in updateAppsHash", pe);
            throw pe;
        }
    }

    /**
     * Updates the remote flags of the request attributes after the external
     * attribute mapping changed: names only in the old mapping become local,
     * names in the new mapping become remote.
     */
    public void updateAttributeVector(Hashtable localMap, Hashtable updateMap,
            Vector reqAttributes) {
        String localKey = null;
        String updateKey = null;
        if (reqAttributes != null) {
            int size = reqAttributes.size();
            for (int i = 0; i < size; i++) {
                ProfileAttribute attrib = (ProfileAttribute) reqAttributes
                        .get(i);
                String attribName = attrib.getName();
                if (attribName.endsWith("-at")) {
                    attribName = attribName.substring(0, attribName.length()
                            - "-at".length());
                }
                if ((localKey = (String) localMap.get(attribName)) != null) {
                    attrib.setRemoteFlag(false);
                    localMap.remove(attribName);

                }

                if ((updateKey = (String) updateMap.get(attribName)) != null) {
                    attrib.setRemoteFlag(true);
                    updateMap.remove(attribName);
                }
            }
        }

        Enumeration enumObj = localMap.keys();
        if (enumObj != null) {
            while (enumObj.hasMoreElements()) {
                String tmpName = (String) enumObj.nextElement();
                if ((updateKey = (String) updateMap.get(tmpName)) == null) {
                    ProfileAttribute pa = new ProfileAttribute();
                    pa.setName(new StringBuffer(tmpName).append(
                            "-at").toString());
                    pa.setRemoteFlag(false);
                    reqAttributes.add(pa);
                } else {
                    updateMap.remove(tmpName);
                }
            }
        }
        enumObj = updateMap.keys();
        if (enumObj != null) {
            while (enumObj.hasMoreElements()) {
                String tmpName = (String) enumObj.nextElement();
                ProfileAttribute pa = new ProfileAttribute();
                pa.setName(new StringBuffer(tmpName).append(
                        "-at").toString());
                pa.setRemoteFlag(true);
                reqAttributes.add(pa);
            }
        }

    }

    protected static synchronized void updateOneAppsHash(String appProfile)
            throws ProfileServiceException {
        updateOneAppsHash(appProfile, new ProfileServiceManager());
    }

    private static synchronized void updateOneAppsHash(String appProfile,
            ProfileServiceManager manager) throws ProfileServiceException {
        appIDHash.put(appProfile, new Boolean(true));
        int index = appProfile.lastIndexOf("/");
        if (index == -1) {
            throw new ProfileServiceException("320^" + appProfile);
        }

        String appIndex = appProfile.substring(index + 1);
        ProfileInstance pi = (ProfileInstance) manager
                .getProfileInstance(appProfile);
        Enumeration enumObj = pi.getAttrib(new StringBuffer(appIndex).append(
                WILDCARD).toString());

        while (enumObj.hasMoreElements()) {
            Object obj = enumObj.nextElement();
            String name = null;
            ProfileAttribute pa = null;
            ProfilePrivilege pp = null;
            if (obj instanceof ProfileAttribute) {
                pa = (ProfileAttribute) obj;
                name = pa.getName();
                String cat = pa.getType();
                Enumeration enumObj1 = pa.getValue();
                // protected values are stored decrypted
                if (enumObj1 != null && !isProtected(name) && cat != null
                        && cat.equals("protected")) {
                    Vector values = new Vector();
                    while (enumObj1.hasMoreElements()) {
                        values.addElement(Password.decrypt((String) enumObj1
                                .nextElement()));
                    }
                    pa.setValue(values.elements());
                }
            } else {
                pp = (ProfilePrivilege) obj;
                name = pp.getName();
            }
            if (name == null || name.equals("")) {
                continue;
            }
            appsHash.put(name, obj);
        }// while
    }

    /**
     * @exception ProfileServiceException
     */
    protected static Enumeration walkTree(ProfileServiceManager manager,
            ProfileInstance start, String name, boolean syncSuffix)
            throws ProfileServiceException {
        String[] names = new String[1];
        names[0] = name;
        return walkTree(manager, start, names, syncSuffix);
    }

    protected static Enumeration walkTree(ProfileServiceManager manager,
            ProfileInstance start, String[] names_orig, boolean isAppRoot)
            throws ProfileServiceException {
        psDebug.message("walkTree: attribs: ");
        int i = 0;
        psDebug.message("size of attribute array :" + names_orig.length);

        for (i = 0; i < names_orig.length   ; i++) {
            psDebug.message("\nattrib[" + i + "]=" + names_orig[i]);
        }

        String name = null;
        Object value = null;
        ProfileAttribute pa = null;
        ProfilePrivilege pp = null;

        // init the first search
        if (!appsHashInit) {
            updateAppsHash();
        }
        Hashtable results = new Hashtable();
        int count = 0;

        // name, key is the real name of the attribute or privilege
        // value, store the attribute or privilege
        String[] keys = expandAttrPriv(names_orig);
        for (i = 0; i < keys.length; i++) {
            name = keys[i];
            value = appsHash.get(name);
            if (value == null) {
                throw new ProfileServiceException("321^" + name);
            }

            if (value instanceof ProfileAttribute) {
                // attribute
                pa = (ProfileAttribute) value;
                boolean overrideFlag = pa.getOverrideFlag();
                ProfileAttribute newAttrib = pa.cloneCopy();
                if (overrideFlag && !isAppRoot) {
                    newAttrib.setValue(null);
                    newAttrib.setDoSetValue(false);
                    newAttrib.setReadPermission(null);
                    newAttrib.setReadPermissionSet(false);
                    newAttrib.setWritePermission(null);
                    newAttrib.setWritePermissionSet(false);
                    results.put(name, newAttrib);
                } else {
                    results.put(name, newAttrib);
                    if (newAttrib.isComplete()) {
                        count++;
                    }
                }
            } else {
                // privilege
                pp = (ProfilePrivilege) value;
                boolean overrideFlag = pp.getOverrideFlag();
                ProfilePrivilege newPriv = pp.cloneCopy();
                if (overrideFlag && !isAppRoot) {
                    newPriv.setReadPermission(null);
                    newPriv.setReadPermissionSet(false);
                    newPriv.setWritePermission(null);
                    newPriv.setWritePermissionSet(false);
                    newPriv.setAllowList(null);
                    newPriv.setAllowListSet(false);
                    newPriv.setDenyList(null);
                    newPriv.setDenyListSet(false);
                    newPriv.unsetAccessRight();
                    results.put(name, newPriv);
                } else {
                    results.put(name, newPriv);
                    if (newPriv.isComplete()) {
                        count++;
                    }
                }
            }
        }// for
        psDebug.message("After fill in default return value from Application hash");
        if (isAppRoot) {
            return results.elements();

        }

        if (keys.length == count) { // all entries complete
            return results.elements();
        }

        ProfileAttribute pa1 = null;
        ProfilePrivilege pp1 = null;
        ProfileInstance currentNode;
        ProfileServiceManager manager1 = manager;
        currentNode = start;

        // the user may only exist on the external ldap server

        Enumeration enum1 = null;
        try {
            enum1 = currentNode.getAttrib(keys);
        } catch (ProfileServiceException pe) {
            try {
                if (extLdapUserExists(currentNode.getProfileName())) {
                    enum1 = currentNode.getAttrib(keys);
                }
            } catch (ProfileServiceException fe) {
                psDebug.message("walkTree.profilelokup", pe);
                throw pe;
            }
        }

        psDebug.message("After get profile attributes");

        Object tempObj = null;

        while (enum1 != null && enum1.hasMoreElements()) {
            tempObj = enum1.nextElement();
            boolean inheritFlag = true;
            if (tempObj == null) {
                continue;
            }
            if (tempObj instanceof ProfileAttribute) {
                pa1 = (ProfileAttribute) tempObj;
                name = pa1.getName();
                if (name == null || name.equals("")) {
                    continue;
                }
                pa = (ProfileAttribute) results.get(name);
                if (pa != null) {
                    if (pa.getOverrideFlag()) {
                        if (!pa.isComplete()) {
                            if (pa.getValue() == null && pa1.getValue() != null) {
                                inheritFlag = false;
                            }
                            ProfileAttribute pa2 = PSUtils.fillAttribQualifiers(
                                    pa, pa1);
                            pa2.setInheritFlag(inheritFlag);
                            results.put(name, pa2);
                            if (pa2.isComplete()) {
                                count++;
                                if (keys.length == count) {
                                    return results.elements();
                                }
                            }

                        }
                    }

                } else {
                    if (pa1.getValue() != null) {
                        inheritFlag = false;
                    }
                    pa1.setInheritFlag(inheritFlag);
                    results.put(name, pa1);
                    if (pa1.isComplete()) {
                        count++;
                        if (keys.length == count) {
                            return results.elements();
                        }
                    }
                }
            } else { // privilege
                pp1 = (ProfilePrivilege) tempObj;
                name = pp1.getName();
                if (name == null || name.equals("")) {
                    continue;
                }
                pp = (ProfilePrivilege) results.get(name);
                if (pp != null) {
                    if (pp.getOverrideFlag()) {
                        if (!pp.isComplete()) {
                            pp1.setType(pp.getType());
                            if (pp1.isSetValue()) { // value is set
                                inheritFlag = false;
                            }
                            ProfilePrivilege pp2 = PSUtils.fillPrivQualifiers(
                                    pp, pp1);
                            pp2.setInheritFlag(inheritFlag);
                            results.put(name, pp2);
                            if (pp2.isComplete()) {
                                count++;
                                if (keys.length == count) {
                                    return results.elements();
                                }
                            }

                        }
                    }

                } else {
                    if (pp1.isSetValue()) { // value is set
                        inheritFlag = false;
                    }
                    pp1.setInheritFlag(inheritFlag);
                    results.put(name, pp1);

                    if (pp1.isComplete()) {
                        count++;
                    }
                    if (keys.length == count) {
                        return results.elements();
                    }
                }
            }
        }// while

        // inherit the missing qualifiers from the parent profiles
        String returnedProfileName = null;

        String type = null;
        try {
            type = PSUtils.getStringValue(currentNode
                    .getAttrib("profiletype"),
                    "Exception in ProfileService.walkTree "
                            + ": unable to get profiletype attribute.");
        } catch (ProfileServiceException pe) {
            throw pe;
        }

        // need to determine profile type in order to get next parent name
        String tempStr = null;
        if (type.equals("role")) {
            // here is a role
            try {
                tempStr = PSUtils
                        .getStringValue(currentNode
                                .getAttrib("parent"),
                                "Exception in ProfileService.walkTree "
                                        + " : unable to get parent attribute for role.");

            } catch (ProfileServiceException pe) {
                throw pe;
            }
        } else if (type.equals("user")) {
            try {
                // here is a user
                tempStr = PSUtils
                        .getStringValue(currentNode
                                .getAttrib("iwtUser-role-at"),
                                "Exception in ProfileService.walkTree "
                                        + " : unable to get iwtUser-role-at attribute for user.");
            } catch (ProfileServiceException pe) {
                psDebug.message("walkTree.parent", pe);
                tempStr = new StringBuffer("/").append(
                        ProfileUtil.getFirstName(currentNode.getProfileName()))
                        .toString();
            }
        }
        returnedProfileName = tempStr;

        // use a loop instead of a recursive call
        while (returnedProfileName != null) {
            if (psDebug.debugEnabled()) {
                psDebug.message("--->Parent =  " + returnedProfileName);
            }

            currentNode = null;
            try {
                currentNode = (ProfileInstance) manager1
                        .getProfileInstance(returnedProfileName);

                enum1 = currentNode.getAttrib(keys);

            } catch (ProfileServiceException pe) {
                throw pe;
            }

            // the enumeration contains ProfileAttribute or
            // ProfilePrivilege objects

            while (enum1 != null && enum1.hasMoreElements()) {
                tempObj = enum1.nextElement();
                pa1 = null;
                pp1 = null;

                if (tempObj instanceof ProfileAttribute) {
                    pa1 = (ProfileAttribute) tempObj;
                    name = pa1.getName();
                } else {
                    pp1 = (ProfilePrivilege) tempObj;
                    name = pp1.getName();
                }

                tempObj = results.get(name);

                if (pa1 != null) {
                    pa = (ProfileAttribute) tempObj;

                    if (pa.getOverrideFlag()) {
                        if (!pa.isComplete()) {
                            // need to fill pa.qualifier with pa1.qualifier
                            ProfileAttribute pa2 = PSUtils
                                    .fillAttribQualifiers(pa, pa1);
                            results.put(name, pa2);
                            if (pa2.isComplete()) {
                                count++;
                                if (keys.length == count) {
                                    return results.elements();
                                }
                            }

                        }
                    }
                } else {
                    pp = (ProfilePrivilege) tempObj;
                    if (pp.getOverrideFlag()) {
                        if (!pp.isComplete()) {
                            // need to fill pp.qualifier with pp1.qualifier
                            ProfilePrivilege pp2 = PSUtils.fillPrivQualifiers(
                                    pp, pp1);
                            results.put(name, pp2);
                            if (pp2.isComplete()) {
                                count++;
                                if (keys.length == count) {
                                    return results.elements();
                                }
                            }

                        }
                    }
                }
            }// while

            try {
                returnedProfileName = manager1
                        .getParent(returnedProfileName);
            } catch (ProfileServiceException pe) {
                throw pe;
            }
            if (returnedProfileName == null
                    || returnedProfileName.equals("")
                    || returnedProfileName.equals("/")) {
                break;
            }

        }

        if (results != null) {
            Enumeration enumObj = results.keys();

            while (enumObj.hasMoreElements()) {
                name = (String) enumObj.nextElement();
                tempObj = results.get(name);
                if (tempObj instanceof ProfileAttribute) {
                    pa = (ProfileAttribute) tempObj;
                    if (pa.isComplete()) {
                        continue; // fast path
                    }
                    pa1 = (ProfileAttribute) appsHash.get(name);
                    if (pa1 != null) {
                        results.put(name, PSUtils.fillAttribQualifiers(pa, pa1));
                    }
                } else if (tempObj instanceof ProfilePrivilege) {
                    pp = (ProfilePrivilege) tempObj;
                    if (pp.isComplete()) {
                        continue; // fast path
                    }
                    pp1 = (ProfilePrivilege) appsHash.get(name);
                    if (pp1 != null) {
                        results.put(name, PSUtils.fillPrivQualifiers(pp, pp1));
                    }
                }
            }// while
            psDebug.message("After adding default value");
            return results.elements();
        } else {
            throw new ProfileServiceException("703");
        }

    }

    protected static Enumeration walkTree(String profile, String attr)
            throws ProfileServiceException {
        String[] name = new String[1];
        name[0] = attr;
        return walkTree(profile, name);
    }

    protected static Enumeration walkTree(String profileName, String[] attrs)
            throws ProfileServiceException {

        boolean isAppRoot = false;
        if (profileName.startsWith(APP_ROOT_PREFIX)) {
            isAppRoot = true;
        }
        try {
            ProfileServiceManager manager = new ProfileServiceManager();
            ProfileInstance start = (ProfileInstance) manager
                    .getProfileInstance(profileName);
            return walkTree(manager, start, attrs, isAppRoot);
        } catch (ProfileServiceException pe) {
            psDebug.message("walkTree", pe);
            throw pe;
        }
    }
}
