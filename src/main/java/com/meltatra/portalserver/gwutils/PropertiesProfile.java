package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class PropertiesProfile {
	private String _profile_name = null;

	private Profile _profile = null;

	public static PropertiesProfile appPP = null;

	public static PropertiesProfile platformPP = null;

	public static PropertiesProfile userPP = null;

	public static Session sess = null;

	private static boolean isGW = false;

	/**
	 * Construct for a profile
	 * 
	 * @param name
	 *            profile name (nameing the properties)
	 */
	private PropertiesProfile(String name) {
		_profile_name = name;

		try {
			_profile = sess.getAppProfile(name);
		} catch (Exception ex) {
			GWDebug.debug.message("Can not get profile " + name, ex);
			System.exit(1);
		}
	}

	/**
	 * Static to setup default Properties
	 * 
	 * @param name
	 *            String has the configuration type
	 * @param sid
	 *            SessionID for profile access.
	 */
	public static void createDefault(String name, SessionID sid) {
		isGW = (name.compareTo("iwtGateway") == 0);

		try {
			sess = Session.getSession(sid);
			appPP = new PropertiesProfile("iwtGateway");
			platformPP = new PropertiesProfile("iwtPlatform");
			userPP = new PropertiesProfile("iwtUser");
		} catch (Exception ex) {
			GWDebug.debug.message("Can not get Session SID = " + sid, ex);
			System.exit(1);
		}
	}

	/**
	 * Static call to get the Application properties
	 * 
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	public static boolean getAppBoolean(String name, boolean defaultValue) {
		return appPP.getBoolean(name, defaultValue);
	}

	/**
	 * Static call to get a HashSet of Values Important: all elements are
	 * converted to lowerCase if asked!
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static HashSet getAppHashSet(String name, boolean lowerCase) {
		return appPP.getHashSet(name, lowerCase);
	}

	/**
	 * Static call to get a Hash of Key/Value
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static Hashtable getAppHashtable(String name) {
		return appPP.getHashtable(name);
	}

	/**
	 * Static call to get the Application properties
	 * 
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	public static int getAppInt(String name, int defaultValue) {
		return appPP.getInt(name, defaultValue);
	}

	/**
	 * Static call to get a List of Values
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static java.util.List getAppList(String name) {
		return appPP.getList(name);
	}

	/**
	 * Static call to get the Application properties
	 * 
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	public static String getAppString(String name, String defaultValue) {
		return appPP.getString(name, defaultValue);
	}

	/**
	 * Static call to get a Vector of Values from the Properties
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static Vector getAppVector(String name) {
		return appPP.getVector(name);
	}

	private boolean getBoolean(String name, boolean defaultValue) {
		boolean retValue = defaultValue;
		String str = new StringBuffer(_profile_name).append("-").append(name)
				.toString();

		try {
			String tmpStr = _profile.getAttributeString(str);

			if (GWDebug.debug.debugEnabled()) {
				GWDebug.debug.message(str + "=" + tmpStr);
			}
			retValue = (tmpStr.equalsIgnoreCase("true") == true);
		} catch (Exception e) {
		}

		return retValue;
	}

	/**
	 * Return a HashSet of Values from profile Important: all elements are
	 * converted to lowerCase if asked!
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	private HashSet getHashSet(String name, boolean lowerCase) {
		String str = new StringBuffer(_profile_name).append("-").append(name)
				.toString();
		HashSet hashSet = new HashSet();

		try {
			Enumeration enum1 = _profile.getAttribute(str);

			while (enum1.hasMoreElements()) {
				String value = (String) enum1.nextElement();

				if (lowerCase) {
					hashSet.add(value.toLowerCase());
				} else {
					hashSet.add(value);
				}
			}
		} catch (Exception e) {
		}

		if (GWDebug.debug.debugEnabled()) {
			GWDebug.debug.message("PropertiesProfile HashSet" + hashSet);
		}

		return hashSet;
	}

	/**
	 * get Hash of Key/Value pairs from a List of Strings
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	private Hashtable getHashtable(String name) {
		String str = new StringBuffer(_profile_name).append("-").append(name)
				.toString();
		Hashtable hashTable = new Hashtable();

		try {
			Enumeration enum1 = _profile.getAttribute(str);

			while (enum1.hasMoreElements()) {
				String value = (String) enum1.nextElement();
				hashTable.put(value, value);
			}
		} catch (Exception e) {
		}

		if (GWDebug.debug.debugEnabled()) {
			GWDebug.debug.message("PropertiesProfile Hashtable" + hashTable);
		}

		return hashTable;
	}

	private int getInt(String name, int defaultValue) {
		int retValue = defaultValue;
		String str = new StringBuffer(_profile_name).append("-").append(name)
				.toString();

		try {
			String tmpStr = _profile.getAttributeString(str);

			if (GWDebug.debug.debugEnabled()) {
				GWDebug.debug.message(str + "=" + tmpStr);
			}
			retValue = Integer.parseInt(tmpStr);
		} catch (Exception e) {
		}

		return retValue;
	}

	/**
	 * Return a List of Values from profile
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	private List getList(String name) {
		String str = new StringBuffer(_profile_name).append("-").append(name)
				.toString();
		List list = new ArrayList();

		try {
			Enumeration enum1 = _profile.getAttribute(str);

			while (enum1.hasMoreElements()) {
				list.add(enum1.nextElement());
			}
		} catch (Exception e) {
			GWDebug.debug.message("Cannot get profile attribute", e);
		}

		if (GWDebug.debug.debugEnabled()) {
			GWDebug.debug.message("PropertiesProfile List" + list);
		}

		return list;
	}

	/**
	 * Static call to get the Platform properties
	 * 
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	public static boolean getPFBoolean(String name, boolean defaultValue) {
		return platformPP.getBoolean(name, defaultValue);
	}

	/**
	 * Static call to get a HashSet of Values
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static HashSet getPFHashSet(String name, boolean lowerCase) {
		return platformPP.getHashSet(name, lowerCase);
	}

	/**
	 * Static call to get a Hashtable of key/value
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static Hashtable getPFHashtable(String name) {
		return platformPP.getHashtable(name);
	}

	/**
	 * Static call to get the Platform properties
	 * 
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	public static int getPFInt(String name, int defaultValue) {
		return platformPP.getInt(name, defaultValue);
	}

	/**
	 * Static call to get a List of Values
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static java.util.List getPFList(String name) {
		return platformPP.getList(name);
	}

	/**
	 * Static call to get the Platform properties
	 * 
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	public static String getPFString(String name, String defaultValue) {
		return platformPP.getString(name, defaultValue);
	}

	/**
	 * Static call to get a Vector of Values
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static Vector getPFVector(String name) {
		return platformPP.getVector(name);
	}

	/**
	 * Read a String attribute from the given profile
	 * 
	 * @param profile
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	public static String getString(Profile profile, String name,
			String defaultValue) {
		String retValue = defaultValue;

		try {
			String tmpStr = profile.getAttributeString(name);

			if (GWDebug.debug.debugEnabled()) {
				GWDebug.debug.message(name + "=" + tmpStr);
			}
			retValue = tmpStr;
		} catch (Exception e) {
		}

		return retValue;
	}

	/**
	 * Return a String value from profile
	 * 
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	private String getString(String name, String defaultValue) {
		String retValue = defaultValue;
		String str = new StringBuffer(_profile_name).append("-").append(name)
				.toString();

		try {
			String tmpStr = _profile.getAttributeString(str);

			if (GWDebug.debug.debugEnabled()) {
				GWDebug.debug.message(str + "=" + tmpStr);
			}
			retValue = tmpStr;
		} catch (Exception e) {
		}

		return retValue;
	}

	/**
	 * Static call to get the User properties
	 * 
	 * @param name
	 *            propertyName to search for
	 * @param defaultValue
	 *            the value to return if not found.
	 */
	public static String getUserString(String name, String defaultValue) {
		return userPP.getString(name, defaultValue);
	}

	/**
	 * Return a Vector of Values from profile
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	private Vector getVector(String name) {
		String str = new StringBuffer(_profile_name).append("-").append(name)
				.toString();
		Vector vector = new Vector();

		try {
			Enumeration enum1 = _profile.getAttribute(str);

			while (enum1.hasMoreElements()) {
				vector.addElement(enum1.nextElement());
			}
		} catch (Exception e) {
		}

		if (GWDebug.debug.debugEnabled()) {
			GWDebug.debug.message("PropertiesProfile Vector" + vector);
		}

		return vector;
	}

	/**
	 * get Hash of Key/Value pairs from a List of "key,value" Strings
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	private Hashtable getXmlHash(String name) {
		String str = new StringBuffer(_profile_name).append("-").append(name)
				.toString();
		Hashtable hashTable = new Hashtable();

		try {
			Enumeration enum1 = _profile.getAttribute(str);
			String value = null;
			String key = null;
			String skey = null;

			while (enum1.hasMoreElements()) {
				value = (String) enum1.nextElement();

				StringTokenizer st = new StringTokenizer(value, ",");
				key = st.nextToken().trim();

				if (st.hasMoreTokens()) {
					skey = st.nextToken().trim();
				} else {
					skey = " ";
				}
				hashTable.put(key, skey);
			}
		} catch (Exception e) {
		}

		if (GWDebug.debug.debugEnabled()) {
			GWDebug.debug.message("PropertiesProfile XmlHashtable" + hashTable);
		}

		return hashTable;
	}

	/**
	 * Static call to get a Hash of Key/Value from the profile
	 * 
	 * @param name
	 *            propertyName to search for
	 */
	public static Hashtable getXmlHashtable(String name) {
		return appPP.getXmlHash(name);
	}

	public static boolean isGateway() {
		return isGW;
	}
}
