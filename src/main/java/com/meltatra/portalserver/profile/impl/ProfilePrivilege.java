package com.meltatra.portalserver.profile.impl;

import com.meltatra.portalserver.profile.service.ProfileServiceException;

import java.util.Enumeration;
import java.util.Vector;

/**
* Holds a profile privilege together with its qualifiers.
*/
public class ProfilePrivilege implements Cloneable {

    /**
     * Fields without a modifier are package-visible. Code in this package can change them without
     * updating the matching *Set flags.
     */
    String name;
    /**
     * Holds BOOLEAN (0), LIST (1), or 2 when no type has been set yet. setType accepts any int.
     */
    int type;
    
    boolean accessRight;
     
    Vector allowList;
    Vector denyList;
    boolean overrideFlag = true;
    private boolean inheritFlag;

    Vector readPermission;
    Vector writePermission;

    private String catalog;
    private String description;

    private boolean allowListSet, denyListSet;
    private boolean readPermissionSet, writePermissionSet;
    /**
     * Only ever set to true, by setDelAccessRight. It is read only through getDelAccessRight and
     * toString.
     */
    private boolean delAccessRight = false;
    /**
     * Shows that accessRight was explicitly assigned. Without it, a default false could not be
     * told from a given false.
     */
    private boolean setAccess = false;


    public final static int BOOLEAN = 0;
    public final static int LIST = 1;
        
  /**
   * Must stay in step with the constants below and the branches of getAttributeKey and
   * setAttributeKey.
   */
  public final static String[] QUALIFIERS = {"rp", "wp", "of", "tp", "al", "de", "ac", "cat", "dsc" };
  public final static String QUALIFIER_READPERMISSION = "rp";
  public final static String QUALIFIER_WRITEPERMISSION = "wp";
  public final static String QUALIFIER_DENYLIST = "de";
  public final static String QUALIFIER_ALLOWLIST = "al";
  public final static String QUALIFIER_ACCESSRIGHT = "ac";
  public final static String QUALIFIER_OVERRIDE = "of";
  public final static String QUALIFIER_TYPE = "tp";
  public final static String QUALIFIER_CATALOG = "cat";
  public final static String QUALIFIER_DESCRIPTION = "dsc";
  public final static String PRIV_SUFFIX = "-pv";
  /**
   * Operation codes from setOp, normally the DELETE* constants. DELETEVAL through DELETEWP have
   * the same values as the ProfileAttribute constants.
   */
  Vector op=new Vector();
  public final static int DELETEVAL = 1;
  public final static int DELETERP = 2;
  public final static int DELETEWP = 3;
  public final static int DELETEAL = 4;
  public final static int DELETEDL  = 5; 
  public final static int DELETEAR  = 6;



/**
 * The constructor
 */
public ProfilePrivilege() {
  name = null;
  // neither BOOLEAN nor LIST until the type has been set
  type = 2;
  
  accessRight = false;
  setAccess = false;
    
  allowList = null;
  denyList = null;
  overrideFlag = true;
  inheritFlag = true;

  readPermission = null;
  writePermission = null;

  allowListSet = denyListSet = readPermissionSet = writePermissionSet = false;
  delAccessRight = false;    
  description = null;
  catalog = null;  
}

/**
 * return a clone copy of this object.
 */
public ProfilePrivilege cloneCopy() {
  try {
    // A shallow copy, so both objects share allowList, denyList, the permission Vectors and op.
    return (ProfilePrivilege)clone();
  } catch (CloneNotSupportedException e) {
    return null;
  }
}

/**
 * If to set the access right
 * @return true, if the ACCESSRIGHT has been set right.
 */
public boolean doSetAccessRight() {
    return setAccess;
  }

  public boolean getAccessRight() {
    return accessRight;
  }

  public Enumeration getAllowList() {
    return retEnum(allowList);
  }

  public boolean getAllowListSet() {
    return allowListSet;
  }

    /**
     * Get the value of specified attribute property.
     * 
     * @param key
     *            attribute property to be fetched.
     * @return value attribute property value.
     */
public Object getAttributeKey(String key) {
  if (key.equals(QUALIFIER_READPERMISSION))
    return retEnum(readPermission);
  else if (key.equals(QUALIFIER_WRITEPERMISSION))
    return retEnum(writePermission);
  else if (key.equals(QUALIFIER_OVERRIDE)) {
        String oval = null;
        if (overrideFlag)
            oval = new String("true");
        else
            oval = new String("false");
        return oval;
  }
  else if (key.equals(QUALIFIER_ACCESSRIGHT)) {
        // Returns null until the access right is assigned, so "unset" differs from "false".
        if (!doSetAccessRight())
            return null;
        String oval = null;
        if (accessRight)
            oval = new String("true");
        else
            oval = new String("false");
        return oval;
    }
 else if (key.equals(QUALIFIER_TYPE)) {
        String oval = null;
        // Returns null for any type other than 0 or 1, including the unset value 2.
        if (type == ProfilePrivilege.BOOLEAN)
            oval = new String("boolean");
        else if (type == ProfilePrivilege.LIST)
            oval = new String("list");
        else
            return null;
        return oval;
  }
  else if (key.equals(QUALIFIER_ALLOWLIST))
    return retEnum(allowList);
  else if (key.equals(QUALIFIER_DENYLIST))
    return retEnum(denyList);
  else if (key.equals(QUALIFIER_CATALOG))
    return catalog;
  else if (key.equals(QUALIFIER_DESCRIPTION))
    return description;
    // Reached only for an unknown key. A null key has already thrown NullPointerException.
    return null;
}

    /**
     * Get the Catalog string
     * 
     * @return catalog string
     */

public String getCatalogID() {
    return catalog;
}

  public boolean getDelAccessRight() {
    return delAccessRight;
  }

public Enumeration getDenyList() {
    return retEnum(denyList);
  }

  public boolean getDenyListSet() {
    return denyListSet;
  }

    /**
     * Get the description for this privilege
     * 
     * @return description for privilege
     */

public String getDescription() {
    return description;
}

    /**
     * Get the value of inherit flag.
     * 
     * @return Returns a boolean.
     */
public boolean getInheritFlag() {
    return inheritFlag;
} 

    /**
     * Get the privilege name
     * 
     * @return privilege name
     */
public String getName() {
    return name;
}

    public Vector getOp() {
        return op;
    }

    /**
     * Get the field 'override'
     * 
     * @return Returns a boolean.
     */
public boolean getOverrideFlag() {
        return overrideFlag;
  }

    /**
     * Get the read permission
     * 
     * @return permissions for reading this privilege
     */
public Enumeration getReadPermission() {
    return retEnum(readPermission);
  }

    /**
     * Get the readPermissionSet bit
     * 
     * @return The state of readPermissionSet (true if read permission set,
     *         otherwise false)
     */
public boolean getReadPermissionSet() {
  return readPermissionSet;
}

    public int getType() {
      return type;
    }

  public Enumeration getWritePermission() {
    return retEnum(writePermission);
  }

  public boolean getWritePermissionSet() {
    return writePermissionSet;
  }

public boolean isComplete() {
  // Name and both permissions are needed for every type. The remaining requirement depends on
  // type. A type other than BOOLEAN or LIST is never complete.
  if ((name == null) || (!(readPermissionSet)) || (!(writePermissionSet)))
    return false;
  if (type == BOOLEAN) {
    if (doSetAccessRight())
      return true;      
    else
      return false;
  }
  else if (type == LIST) {
    // A LIST privilege needs both lists marked as set. An empty list still counts.
    if ((!(allowListSet)) || (!(denyListSet)))
      return false;
    else
      return true;
  } else 
        return false;    
}

/**
 * For LIST this tests the Vectors, not the *Set flags. A privilege counts as set when either list
 * is non-null.
 */
public boolean isSetValue() {
    if (type == BOOLEAN)
      if (doSetAccessRight())
        return true;
      else
        return false;
    else if (type == LIST)
      if ((allowList == null) && (denyList == null))
        return false;
      else
        return true;
    else
      return false;
}

public Enumeration retEnum(Vector set) {
  // An empty Vector also gives null here, so callers cannot tell an empty list from an absent one.
  if ((set == null) || (set.size() == 0))
    return null;
  else
    return (Enumeration)set.elements();
}

  public void setAccessRight(boolean accessRight) {
    this.accessRight = accessRight;
    setAccess = true;
  }

  public void setAllowList(Enumeration allowList) {
    this.allowList = ProfileUtil.toVector(allowList);
    allowListSet = true;
  }

  public void setAllowListSet(boolean als) {
    allowListSet = als;
  }

/**
 * Sets the value of privilege property.

 * @param key privilege key to be set.
 * @param value property enumeration. Corresponding
 *        value should be one of the ProfilePrivilege.QUALIFIER_ static
 *        constants.
 */

public void setAttributeKey(String key, Object value)
    throws ProfileServiceException
{
  Enumeration ev = (Enumeration)value;

  // A null value changes nothing, even for an unknown key.
  if(ev == null)
      return;
  if (key.equals(QUALIFIER_READPERMISSION)) {
      readPermission = ProfileUtil.toVector(ev);
      readPermissionSet = true;
  } else if (key.equals(QUALIFIER_WRITEPERMISSION)) {
      writePermission = ProfileUtil.toVector(ev);
      writePermissionSet = true;
  } else if (key.equals(QUALIFIER_ALLOWLIST)) {
      allowList = ProfileUtil.toVector(ev);
      allowListSet = true;
  } else if (key.equals(QUALIFIER_DENYLIST)) {
      denyList = ProfileUtil.toVector(ev);
      denyListSet = true;
  } else if (key.equals(QUALIFIER_OVERRIDE)) {
      String aStr = null;
      if(ev.hasMoreElements())
          aStr = (String) ev.nextElement();
      // A missing or empty value leaves the override flag unchanged. Case is ignored and any other
      // text throws.
      if ((aStr == null) || (aStr.equals("")))
          return;
      if (aStr.equalsIgnoreCase("false")) {
          overrideFlag = false;
      } else if (aStr.equalsIgnoreCase("true")) {
          overrideFlag = true;
      } else {
          if (ProfileServiceManager.ppDebug.debugEnabled())
              ProfileServiceManager.ppDebug.message(
                  "Exception in ProfilePrevilege.setAttributeKey : Invalid " + key + " value '" 
                  + aStr + "' for privilege " + name);
          throw new ProfileServiceException("311^" + name);
      }
   } else if (key.equals(QUALIFIER_ACCESSRIGHT)) {
       String aStr = null;
       if(ev.hasMoreElements())
           aStr = (String) ev.nextElement();
       // Sets setAccess only when a valid value is given. An empty value leaves both fields
       // untouched.
       if ((aStr == null) || (aStr.equals("")))
           return;
       if (aStr.equalsIgnoreCase("false")) {
           accessRight = false;
           setAccess = true;
       } else if (aStr.equalsIgnoreCase("true")) {
           accessRight = true;
           setAccess = true;
       } else {
           if (ProfileServiceManager.ppDebug.debugEnabled())
             ProfileServiceManager.ppDebug.message(
                 "Exception in ProfilePrevilege.setAttributeKey : Invalid " + key + " value '" 
                 + aStr + "' for privilege " + name);
           throw new ProfileServiceException("311^" + name);
       }
   } else if (key.equals(QUALIFIER_TYPE)) {
       String aStr = null;
       if(ev.hasMoreElements())
           aStr = (String) ev.nextElement();
       // Only a missing element is skipped. An empty string fails both matches and throws.
       if (aStr == null)
           return;
       // Maps "boolean" to BOOLEAN and "list" to LIST, ignoring case.
       if (aStr.equalsIgnoreCase("boolean")) {
           type = BOOLEAN;
       } else if (aStr.equalsIgnoreCase("list")) {
           type = LIST;
       } else {
           if (ProfileServiceManager.ppDebug.debugEnabled())
             ProfileServiceManager.ppDebug.message(
                 "Exception in ProfilePrevilege.setAttributeKey : Invalid privilege type '" 
                 + aStr + "' for privilege " + name);
           throw new ProfileServiceException("311^" + name);
       }
   } else if (key.equals(QUALIFIER_CATALOG)) {
       String aStr = null;
       if(ev.hasMoreElements())
           aStr = (String) ev.nextElement();
       // An empty string is stored. Only a missing element is skipped.
       if ((aStr == null))
           return;
       catalog = aStr;
   } else if (key.equals(QUALIFIER_DESCRIPTION)) {
       String aStr = null;
       if(ev.hasMoreElements())
           aStr = (String) ev.nextElement();
       if ((aStr == null))
           return;
       description = aStr;
   } else {
       if (ProfileServiceManager.ppDebug.debugEnabled())
         ProfileServiceManager.ppDebug.message(
             "Exception in ProfilePrevilege.setAttributeKey : Invalid Key '" + key + "' for privilege " + 
             name);
       throw new ProfileServiceException("311^" + name);
   }
}

    /**
     * Set the Catalog string.
     * 
     * @param catalog
     *            Catalog string
     */

public void setCatalogID(String catalog) {
    this.catalog = catalog;
}

  public void setDelAccessRight() {
    // There is no method to clear this flag again.
    delAccessRight = true;
  }

  public void setDenyList(Enumeration denyList) {
    this.denyList = ProfileUtil.toVector(denyList);
    denyListSet = true;
  }

  public void setDenyListSet(boolean dls) {
    denyListSet = dls;
  }

    /**
     * Set the description for this privilege
     * 
     * @param desc
     *            The description for privilege
     */

public void setDescription(String desc) {
    this.description = desc;
}

    /**
     * Set the state of inherit flag.
     * 
     * @param inheritFlag
     *            new state of the inherit flag.
     */

public void setInheritFlag(boolean inheritFlag) {
    this.inheritFlag = inheritFlag;
}

    /**
     * Set the privilege name.
     * 
     * @param name
     *            privilege name
     */

public void setName(String name) {
    this.name = name;
}

    public void setOp(int op1) {
     // Appends without checking, so repeated codes are kept.
     op.add(new Integer(op1));
    }

    /**
     * Set the field 'override'
     * 
     * @param oride
     *            new state of the override flag.
     */

public void setOverrideFlag(boolean oride) {
    overrideFlag = oride;
}

    /**
     * Set the read permission The read permission is set as array of
     * distinguished name. This bind dns are set to be allowed to read this
     * privilege
     * 
     * @param readPermission
     *            permissions for reading this privilege
     */

public void setReadPermission(Enumeration readPermission) {
    this.readPermission = ProfileUtil.toVector(readPermission);
    readPermissionSet = true;
  }

    /**
     * Set readPermissionSet to indicate read permission has been set
     * 
     * @param rps
     *            The state of read permissionSet.
     */

public void setReadPermissionSet(boolean rps) {
    readPermissionSet = rps;
}

    public void setType(int type) {
     // The value is not checked. Anything other than BOOLEAN or LIST makes isComplete and
     // isSetValue false.
     this.type = type;
    }

  public void setWritePermission(Enumeration writePermission) {
    this.writePermission = ProfileUtil.toVector(writePermission);
    writePermissionSet = true;
  }

    /**
     * Set writePermissionSet. This is used to indicate that the write
     * permission for this privilege has been specified
     * 
     * @param wps
     *            The new state for writePermissionSet.
     */

public void setWritePermissionSet(boolean wps) {
    writePermissionSet = wps;
  }

   public String toString() {
      StringBuffer buffer = new StringBuffer();      
           
      // type is printed as its number. For example, an untyped privilege shows type=2.
      buffer.append( "ProfilePrivilege: name="+name +", type="+type +", accessRight="+accessRight );
      buffer.append( ", catalog="+catalog +", description="+description );
      buffer.append( ", overrideFlag="+overrideFlag +", inheritFlag="+inheritFlag );
      buffer.append( ", allowListSet="+allowListSet +", denyListSet="+denyListSet );
      buffer.append( ", delAccessRight="+delAccessRight +", setAccess="+setAccess );
      buffer.append( ", allowList="+allowList);
      buffer.append( ", denyList="+denyList );
      buffer.append( ", op="+op );
      
      return buffer.toString();
   } 

    /**
     * Mark the access right as not set.
     */

public void unsetAccessRight() {
    // The last accessRight value is kept. Only the marker is cleared, so isComplete fails again
    // for a BOOLEAN privilege.
    setAccess = false;
}

   /**
    * Update a profile privilege based on another object
    * @param  ppp  object to be used as reference.
    */
   public void update( ProfilePrivilege ppp ) {
      // Only parts the source marks as set are copied. Override flag, type, catalog, description,
      // delAccessRight and op are never copied.
      if( ppp.doSetAccessRight()) {
       this.accessRight = ppp.getAccessRight();
       this.setAccess = true;
     }
     if( ppp.getAllowListSet() ) {
       // The source's retEnum gives null for an empty list, so an empty allow list reaches
       // toVector as null.
       this.allowList = ProfileUtil.toVector(ppp.getAllowList());
       this.allowListSet = true;
     }
     if( ppp.getDenyListSet() ) {
       this.denyList = ProfileUtil.toVector(ppp.getDenyList());
       this.denyListSet = true;
     }
     if( ppp.getReadPermissionSet() ) {
       this.readPermission = ProfileUtil.toVector(ppp.getReadPermission());
       this.readPermissionSet = true;
     }
     if( ppp.getWritePermissionSet() ) {
       this.writePermission = ProfileUtil.toVector(ppp.getWritePermission());
       this.writePermissionSet = true;
     }
     // Copied in every case, because inheritFlag has no "set" marker.
     this.inheritFlag = ppp.getInheritFlag();
  }


  
}
