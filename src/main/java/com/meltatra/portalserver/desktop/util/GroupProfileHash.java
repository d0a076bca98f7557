package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GroupProfileHash extends ProfileHash {

  private final static String sccsID =
    "@(#)GroupProfileHash.java	1.7 00/07/19 Example Vendor";

  private static Debug debug = Debug.getInstance("iwtDesktop");

 /**
  * Constructs an object to access a Profile
  *
  * @params Profile The Profile
  */
  public GroupProfileHash(Profile profile) throws ProfileException {
    super(profile);
  }

 /**
  * Gets a Vector of grouped elements
  *
  */
  public Vector getAggregatedVector(String basename, Vector deflt, String allowed) {
    // A failed load is only logged. The lookup below then finds no groups and deflt is returned.
    try { load(allowed); } catch (ProfileException pe) {
      debug.error("GroupProfileHash:getAggregatedVector: " + pe);
    }
    Vector v = getVector(allowed, new Vector());
    List ret = new ArrayList();
    // Each allowed group adds its group-basename values in group order. A repeated value keeps the
    // position where it first appeared.
    for (int i = 0, m = v.size(); i < m; i++) {
      Vector vv = getGroupedVector((String)v.elementAt(i), basename, new Vector());
      for (int j = 0, p = vv.size(); j < p; j++) {
        String vvv = (String)vv.elementAt(j);
        if (!ret.contains(vvv)) ret.add(vvv);
      }
    }
    return ret.isEmpty() ? deflt : new Vector(ret);
  }
 /**
  * Gets a grouped String with a "-%s" appended
  *
  */
  public String getGroupedString(String group, String name, String deflt) {
    // For example, group "a" and name "b" read the attribute "a-b".
    return getString(group + "-" + name, deflt);
  }
 /**
  * Gets a grouped Vector with a "-%s" appended
  *
  */
  public Vector getGroupedVector(String group, String name, Vector deflt) {
    return getVector(group + "-" + name, deflt);
  }
 /**
  * Requests a Profile attribute from a Profile with a name derived
  * from a group name and a "-%s" appended
  *
  */
  public void loadAllowedGrouped(String name) throws ProfileException {
    // The allowed-groups list has to be loaded before it can be read. Each listed group then loads
    // its own group-name attribute.
    load("iwtUser-allowedGroups");
    Vector v        = getVector("iwtUser-allowedGroups", new Vector());
    int    size     = v.size();
    for (int i = 0; i < size; i++) {
      String group = (String)v.elementAt(i);
       load(group + "-" + name);
    }
  }
 /**
  * Requests a Profile attribute from a Profile with a name derived
  * from a group name and a "-%s" appended
  *
  */
  public void loadGrouped(String name) throws ProfileException {
    // Same as loadAllowedGrouped, but driven by the selected groups instead of the allowed ones.
    load("iwtUser-selectedGroups");
    Vector v        = getVector("iwtUser-selectedGroups", new Vector());
    int    size     = v.size();
    for (int i = 0; i < size; i++) {
      String group = (String)v.elementAt(i);
       load(group + "-" + name);
    }
  }
 /**
  * Sets a grouped String with a "-%s" appended
  *
  */
  public String putGroupedString(String group, String name, String value) {
    return putString(group + "-" + name, value);
  }
 /**
  * Sets a grouped Vector with a "-%s" appended
  *
  */
  public Vector putGroupedVector(String group, String name, Vector value) {
    return putVector(group + "-" + name, value);
  }
}
