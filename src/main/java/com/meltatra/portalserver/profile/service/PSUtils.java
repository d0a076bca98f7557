/*
 * Stateless static helpers for the profile service: privilege checks against permission lists,
 * checking and normalising slash-separated profile names, filling unset qualifiers of one
 * attribute or privilege from another, and conversions among enumerations, arrays and hashtables.
 * Outside state is only read: ProfileService.appsHash, the role constants and
 * ProfileServiceManager.APPLICATION_ROOT_PID. Many helpers read the caller's Enumeration forward
 * and leave it consumed, so each call needs a fresh one. Errors are thrown as
 * ProfileServiceException with codes such as 320^ followed by the offending name.
 */
package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.profile.impl.ProfileServiceManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PSUtils {

    /**
     * SUPERADMIN is always allowed. ADMIN needs an ADMIN entry and OWNER an OWNER entry, ignoring
     * case. Any other type denies, and so does a null enumeration for ADMIN and OWNER. The
     * enumeration is consumed.
     */
    public static boolean allowRead(int privType, Enumeration enumeration) {
        // SUPERADMIN: always allowed
        if ( privType == ProfileService.SUPERADMIN )
            return true;

        if ( enumeration == null )
            return false;

        // ADMIN: needs an ADMIN entry
        if ( privType == ProfileService.ADMIN ) {
            while ( enumeration.hasMoreElements() ) {
                // Each element is cast to String, so a non-String entry throws ClassCastException;
                // the scan returns at the first match and leaves any later elements unread.
                if ( ( ((String)enumeration.nextElement()).
                    equalsIgnoreCase("ADMIN") ) ) {
                    return true;
                }
            }
            return false;
        }

        // OWNER: needs an OWNER entry
        if ( privType == ProfileService.OWNER ) {
            while ( enumeration.hasMoreElements() ) {
                if ( ( ((String)enumeration.nextElement()).
                    equalsIgnoreCase("OWNER") ) ) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    
    /**
     * Writing follows exactly the read rule, so the list passed here is consumed in the same way.
     */
    public static boolean allowWrite(int privType, Enumeration enumeration) {
        return allowRead(privType, enumeration);
    }


    /**
     * A null or empty name throws 320^null. A badly shaped name throws 320^ followed by the name.
     * Types other than APPLICATION, DOMAIN and USER get only the empty check.
     */
    public static void checkProfileNameFormat(String profileName, int type)
        throws ProfileServiceException {

        if ( (profileName == null) || (profileName.equals("")) )
                throw new ProfileServiceException(
                    "320^null");

        switch ( type ) {
        case ProfileService.DOMAIN:
            // single level name, no further separator
            if ( profileName.equals("/") )
                throw new ProfileServiceException(
                    "320^" + profileName);
            // Searching from index 1 ignores the leading slash: '/sales' passes, while
            // '/sales/bob' finds a slash at 6 and throws.
            if ( profileName.indexOf("/",1) != -1 )
                throw new ProfileServiceException(
                    "320^" + profileName);
            break;

        case ProfileService.USER:
            // exactly two levels
            if ( profileName.equals("/") )
                throw new ProfileServiceException(
                    "320^" + profileName);
            // For '/sales/bob' num1 and lastIndexOf are both 6, so it passes, as does '/sales/'
            // with its trailing slash; '/sales' finds no second slash and '/sales/bob/x' ends at
            // 10, so both throw.
            int num1 = profileName.indexOf("/",1);
            if ( num1  == -1 )
                throw new ProfileServiceException(
                    "320^" + profileName);
            if ( num1 != profileName.lastIndexOf("/") )
                throw new ProfileServiceException(
                    "320^" + profileName);
            break;
        
        case ProfileService.APPLICATION:
            // two levels below the application root
            if ( profileName.equals("/") )
                throw new ProfileServiceException(
                    "320^" + profileName);
            int num2 = profileName.indexOf("/",1);
            if ( num2  == -1 )
                throw new ProfileServiceException(
                    "320^" + profileName);
            // substring(1, num2) is the first level without its leading character and must equal
            // APPLICATION_ROOT_PID exactly, case included.
            if ( !profileName.substring(1, num2).
                equals(ProfileServiceManager.APPLICATION_ROOT_PID) )
                throw new ProfileServiceException(
                    "320^" + profileName);
            // As for USER, no slash may follow the one at num2, so only one level sits below the
            // application root.
            if ( num2 != profileName.lastIndexOf("/") )
                throw new ProfileServiceException(
                    "320^" + profileName);
            break;
        }
    }


    /**
     * Keys each ProfileAttribute or ProfilePrivilege by its name in one shared table, so a later
     * element with the same name, of either kind, replaces the earlier; other element types are
     * skipped and a null enumeration yields an empty table.
     */
    public static Hashtable convertToHashtable (Enumeration enumeration) {
        Hashtable table = new Hashtable();
        if ( enumeration == null )
            return table;

        while ( enumeration.hasMoreElements() ) {
            Object value = enumeration.nextElement();

            if ( value instanceof ProfileAttribute ) {
                ProfileAttribute profileAttribute =
                    (ProfileAttribute) value;
                table.put(profileAttribute.getName(), profileAttribute);
            } else if ( value instanceof ProfilePrivilege ) {
                ProfilePrivilege profilePrivilege =
                    (ProfilePrivilege) value;
                table.put(profilePrivilege.getName(), profilePrivilege);
            }
        }
        return table;
    }


    /**
     * Null or empty input gives null; otherwise the name is trimmed, given a leading slash if it
     * lacks one, and every run of slashes is cut to a single slash.
     */
    public static String convertToStandard(String inputName) {

        if ( (inputName == null) || inputName.equals("") )
            return null;

        // A blank input such as three spaces passes the empty check, trims to empty, and comes
        // back as '/' rather than null.
        String name = inputName.trim();
        StringBuffer strBuffer = new StringBuffer(name);

        if ( !strBuffer.toString().startsWith("/") )
            strBuffer.insert(0, "/");

        // Each pass deletes the first slash of the first '//' found, so '/sales///bob' becomes
        // '/sales//bob' and then '/sales/bob'; a single trailing slash is kept.
        while ( true ) {
            int index = strBuffer.toString().indexOf("//");
            if ( index == -1 )
                break;

            strBuffer.deleteCharAt(index);
        }

        return strBuffer.toString();
    }


    /**
     * Counts every '/' by restarting the search one past each match, so '/a/b' gives 2 and '//'
     * gives 2; a null name throws NullPointerException.
     */
    public static int countSeperator(String profileName) {
        int count = 0;
        int index = 0;
        while ( true ) {
            index = profileName.indexOf("/", index);
            if ( index == -1 )
                break;
            index = index + 1;
            count = count + 1;
        }
        return count;
    }


    /**
     * Fills gaps in fromProfileAttribute, which is changed in place and returned: value and read
     * and write permissions come from toProfileAttribute only where the first is null and the
     * second is not, so anything already set is kept.
     */
    public static ProfileAttribute fillAttribQualifiers(
        ProfileAttribute fromProfileAttribute,
        ProfileAttribute toProfileAttribute) {

        Enumeration fromAttrValue = fromProfileAttribute.getValue();
        Enumeration toAttrValue = toProfileAttribute.getValue();
        Enumeration fromAttrRPerm = fromProfileAttribute.getReadPermission();
        Enumeration toAttrRPerm = toProfileAttribute.getReadPermission();
        Enumeration fromAttrWPerm = fromProfileAttribute.getWritePermission();
        Enumeration toAttrWPerm = toProfileAttribute.getWritePermission();

        if ( fromAttrValue == null && toAttrValue != null )
            fromProfileAttribute.setValue(toAttrValue);

        if ( fromAttrRPerm == null && toAttrRPerm != null )
            fromProfileAttribute.setReadPermission(toAttrRPerm);

        if ( fromAttrWPerm == null && toAttrWPerm != null )
            fromProfileAttribute.setWritePermission(toAttrWPerm);

        // The remote flag is copied only when checkRemoteFlag is false on the target and true on
        // the source.
        if ( !fromProfileAttribute.checkRemoteFlag() &&
                toProfileAttribute.checkRemoteFlag() )
            fromProfileAttribute.setRemoteFlag(
                    toProfileAttribute.getRemoteFlag());

        return fromProfileAttribute;
    }


    /**
     * The same gap-filling merge for privileges, changing and returning fromProfilePriv; only the
     * target's type picks the type-specific branch, and read and write permissions are handled for
     * every type afterwards.
     */
    public static ProfilePrivilege fillPrivQualifiers(
        ProfilePrivilege fromProfilePriv,
        ProfilePrivilege toProfilePriv) {

        Enumeration fromRPerm = fromProfilePriv.getReadPermission();
        Enumeration toRPerm = toProfilePriv.getReadPermission();
        Enumeration fromWPerm = fromProfilePriv.getWritePermission();
        Enumeration toWPerm = toProfilePriv.getWritePermission();

        // type 1 carries allow/deny lists, type 0 an access right
        if (fromProfilePriv.getType() == 1) {
            Enumeration fromAllowList = fromProfilePriv.getAllowList();
            Enumeration toAllowList = toProfilePriv.getAllowList();
            if (fromAllowList == null && toAllowList != null) {
                fromProfilePriv.setAllowList(toAllowList);
            }
            Enumeration fromDenyList = fromProfilePriv.getDenyList();
            Enumeration toDenyList = toProfilePriv.getDenyList();
            if (fromDenyList == null && toDenyList != null) {
                fromProfilePriv.setDenyList(toDenyList);
            }
        } else if (fromProfilePriv.getType() == 0) {
            // The access right moves across only when doSetAccessRight is false on the target and
            // true on the source; types other than 0 and 1 skip both branches.
            if (!fromProfilePriv.doSetAccessRight() && 
		    toProfilePriv.doSetAccessRight()) {
                fromProfilePriv.setAccessRight(toProfilePriv.getAccessRight());
            }
        }

        if ( fromRPerm == null && toRPerm != null ) {
            fromProfilePriv.setReadPermission(toRPerm);
        }

        if ( fromWPerm == null && toWPerm != null ) {
            fromProfilePriv.setWritePermission(toWPerm);
        }
 
        return fromProfilePriv;
    }


    /**
     * Builds one array with attribute names first, in vector order, then privilege names, a null
     * vector counting as empty; two attributes and one privilege give a length-3 array with the
     * privilege name at index 2.
     */
    public static String[] getAttrPrivNames (
        Vector queryAttrNamesVec,
        Vector queryPrivNamesVec ) {

        if ( queryAttrNamesVec == null )
            queryAttrNamesVec = new Vector();
        if ( queryPrivNamesVec == null )
            queryPrivNamesVec = new Vector();
        String[] queryAttrPrivNamesArr = new String[queryAttrNamesVec.size() +
            queryPrivNamesVec.size()];
        int index = 0;

        Enumeration attrValEnum = queryAttrNamesVec.elements();
        if (attrValEnum != null) {
            while ( attrValEnum.hasMoreElements() ) {
                ProfileAttribute profileAttribute =
                    (ProfileAttribute) attrValEnum.nextElement();
                queryAttrPrivNamesArr[index++] = profileAttribute.getName();
            } 
        }

        Enumeration privValEnum = queryPrivNamesVec.elements();
        if (privValEnum != null) {
            while ( privValEnum.hasMoreElements() ) {
                ProfilePrivilege profilePriv =
                    (ProfilePrivilege) privValEnum.nextElement();
                queryAttrPrivNamesArr[index++] = profilePriv.getName();
            }
        }

        return queryAttrPrivNamesArr;

    }


    /**
     * Takes only the first element and leaves the rest unread; a null or empty enumeration gives
     * null, and a non-String first element fails the cast.
     */
    public static String getFirstStringValue(Enumeration enumeration) {
        // Return the first string value in the enumeration
        if ( enumeration == null )
            return null;

        if ( !enumeration.hasMoreElements() )
            return null;

        else {
            return (String)enumeration.nextElement();
        }
    }


    /**
     * Expects an enumeration of ProfileAttribute and returns the first value of the first
     * attribute only, read as a String; a null enumeration throws 310^null, and an attribute with
     * a null or empty value list throws 330.
     */
    public static String getStringValue(Enumeration values, String attribName)
        throws ProfileServiceException {
        // if there are multiple values, return only the first one
        String returnValue = null;
        if (values == null) {
            throw new ProfileServiceException("310^null");
        } else if (values.hasMoreElements()) {
            ProfileAttribute profileAttrib = (ProfileAttribute)
                values.nextElement();
            Enumeration valueEnum = profileAttrib.getValue();
            if (valueEnum == null || !valueEnum.hasMoreElements())
                throw new ProfileServiceException("330");
            else {
                returnValue = ((String)valueEnum.nextElement());
            }
        }
        
        // Also catches an empty outer enumeration, which skips the branch above, and a first value
        // that is itself null; both throw 330.
        if (returnValue == null)
            throw new ProfileServiceException("330");
            
        return returnValue;
    }


    /**
     * Returns quietly on a null or empty value; otherwise scans for an exact, case-sensitive match
     * and throws 312^ followed by the value when the list is null or runs out first.
     */
    public static void isAChoiceValue(String value, Enumeration enumeration) 
        throws ProfileServiceException {
        // Tell if a value belongs to the choice list
        if ((value == null) || (value.equals("")))
            return;

        if ( enumeration == null )
            throw new ProfileServiceException("312^" + value);

        while ( true ) {
            if ( !enumeration.hasMoreElements() )
                throw new ProfileServiceException("312^" + value);

            String element = ((String)enumeration.nextElement());
            if ( value.equals(element) )
                break;
        }
    }


    /**
     * Two nulls are equal and one null is not; two Strings compare with equals; two Enumerations
     * compare element by element as Strings and must end together. Any other mix, such as a String
     * against an Enumeration, is unequal.
     */
    public static boolean isEqual (
        Object localValue,
        Object extValue) {

        // Return true if no differences between two values

        if ( localValue == null ) {
            if ( extValue == null )
                return true;
            else
                return false;
        }

        if ( extValue == null ) {
            if ( localValue == null )
                return true;
            else
                return false;
        }

        if ( (localValue instanceof String) &&
            (extValue instanceof String) ) {
            if ( ((String)localValue).equals((String)extValue) )
                return true;
            else
                return false;
        }

        if ( !(localValue instanceof Enumeration) ||
            !(extValue instanceof Enumeration) )
            return false;

        Enumeration localEnum = (Enumeration)localValue;
        Enumeration extEnum = (Enumeration)extValue;

        // Both enumerations are consumed up to the first difference; ['a','b'] against ['a']
        // reaches the second local element, finds the external one empty and returns false.
        while ( true ) {
            if ( !localEnum.hasMoreElements() ) {
                if ( extEnum.hasMoreElements() )
                    return false;
                else
                    return true;
            }

            String localElement = (String)localEnum.nextElement();
            String extElement = null;
            if ( !extEnum.hasMoreElements() )
                return false;
            else {
                extElement = (String)extEnum.nextElement();
                if ( !localElement.equals(extElement) )
                    return false;
            }
        }
    }


    public static boolean isOneOfElements(String str, Enumeration enumeration) {

        // Return true if the value is null or empty, or matches an element
        // of the list ignoring case
        if ( (str == null) || (str.equals("")) )
            return true;

        // Unlike isAChoiceValue, a miss returns false rather than throwing, and matching ignores
        // case; a null or empty list rejects every non-empty string.
        if ( (enumeration == null) || !enumeration.hasMoreElements() )
            return false;

        while ( true ) {
            if ( !enumeration.hasMoreElements() )
                return false;

            String value = ((String)enumeration.nextElement());
            if ( value.equalsIgnoreCase(str) )
                return true;
        }
    }


    /**
     * Parses name=value entries into a table of trimmed name to trimmed value; null and empty
     * entries are skipped and a null enumeration gives an empty table.
     */
    public static Hashtable mapToHashtable(Enumeration enumeration)
        throws ProfileServiceException {

            // Check for name mapping errors.
            Hashtable returnHash = new Hashtable();
            if ( enumeration == null )
                return returnHash;

            while ( enumeration.hasMoreElements() ) {
                String mapEntry = (String)enumeration.nextElement();
                if (( mapEntry == null) || (mapEntry.equals("")))
                    continue;

                // Only the first '=' splits the entry, so 'a=b=c' maps 'a' to 'b=c'; no '=', a
                // blank name or only blanks after it throws 760^ followed by the whole entry.
                int index = (mapEntry.indexOf("="));
                if ( index == -1 )
                    throw new ProfileServiceException("760^" + mapEntry);

                String entry1 = mapEntry.substring(0, index);
                if ( entry1 == null || entry1.trim().equals("") )
                    throw new ProfileServiceException("760^" + mapEntry);

                if (index + 1 >= mapEntry.length())
                    throw new ProfileServiceException("760^" + mapEntry);
    
                String entry2 = mapEntry.substring(
                    mapEntry.indexOf("=") + 1);

                if ( entry2 == null || entry2.trim().equals("") )
                    throw new ProfileServiceException("760^" + mapEntry);

                // Check that the name is a known attribute
                if ( !ProfileService.appsHash.containsKey(
                    entry1.trim() + "-at") )
                    throw new ProfileServiceException("321^" + entry1);

                // The appsHash lookup just above uses the trimmed name with '-at' appended, so '
                // color =red' looks up 'color-at' and reports ' color ' after 321^ on failure; a
                // repeated name keeps its last value.
                returnHash.put(entry1.trim(), entry2.trim());
            }

        return returnHash;
    }


    public static Enumeration sortRoles(Enumeration enumeration){

        // This method returns the roles sorted by decreasing number of
        // '/' separators.

        if ( enumeration == null )
            return null;

        // Roles pass through a Hashtable first, so duplicate strings collapse to one and the input
        // order is lost; roles with equal counts come out in whatever order the table's keys
        // enumerate.
        Hashtable roleHash = new Hashtable();
        while ( enumeration.hasMoreElements() ) {
            String role = (String)enumeration.nextElement();

            // calculate number of service name seperators '/'
            int num = countSeperator(role);
            roleHash.put(role, new Integer(num));
        }

        Vector roleVector = new Vector();
        Enumeration roleEnum = roleHash.keys();
        while ( roleEnum.hasMoreElements() ) {

            String role = (String)roleEnum.nextElement();
            int num = ((Integer)roleHash.get(role)).intValue();
            int index;
            // Insertion sort: the empty loop stops at the first role whose count is not greater
            // than num, so '/a', '/a/b/c' and '/a/b', counting 1, 3 and 2, come out as '/a/b/c',
            // '/a/b', '/a'.
            for (index = 0; index < roleVector.size() && num < ((Integer)
                    roleHash.get((String)roleVector.elementAt(index))).
                        intValue(); index++) {
            }

            roleVector.add(index,role);
        }

        return roleVector.elements();
    }

}
