package com.meltatra.portalserver.profile.impl;

import com.meltatra.portalserver.profile.service.ProfileServiceException;

import java.util.Enumeration;
import java.util.Vector;

/**
* Holds a profile attribute together with its qualifiers.
*/
public class ProfileAttribute implements Cloneable {

    /** Static string identifiers for attribute qualifiers */
    public final static String QUALIFIERS[] = {
        "rp", "wp", "of", "rf", "tp", "cat", "dsc", "cv" };

    /**
     * The eight constants below repeat the entries of QUALIFIERS. A new qualifier needs an entry
     * there, a constant, and branches in getAttributeKey and setAttributeKey.
     */
    public final static String QUALIFIER_READPERMISSION = "rp";

    public final static String QUALIFIER_WRITEPERMISSION = "wp";

    public final static String QUALIFIER_OVERRIDEFLAG = "of";

    public final static String QUALIFIER_REMOTEFLAG = "rf";

    public final static String QUALIFIER_TYPE = "tp";

    public final static String QUALIFIER_CATALOG = "cat";

    public final static String QUALIFIER_DESCRIPTION = "dsc";

    public final static String QUALIFIER_CHOICEVALUE = "cv";

    public final static String ATTRIB_SUFFIX = "-at";

    private String name = null;

    /**
     * Values held in a Vector. Getters hand out an Enumeration over this Vector, not over a copy.
     */
    private Vector value = null;

    /**
     * True once a value has been assigned, even an empty one. isComplete and update test this
     * flag, not whether value is null.
     */
    private boolean doSetValue = false;

    private Vector readPermission = null;

    /**
     * Tracks whether a read permission was given. The Vector itself may still be null or empty.
     */
    private boolean readPermissionSet = false;

    private Vector writePermission = null;

    private boolean writePermissionSet = false;
     
    /**
     * Defaults to true, so an attribute with no "of" qualifier still reports "true" from
     * getAttributeKey.
     */
    private boolean overrideFlag = true;

    private boolean remoteFlag = false;

    /**
     * Separates "remote flag never given" from "given as false". Without it, remoteFlag alone
     * could not tell the two apart.
     */
    private boolean setRemote = false;

    private boolean inheritFlag = true;

    private Vector choiceValue = null;

    private String type = null;

    private String catalog = null;

    private String description = null;

    /**
     * Operation codes added by setOp, normally the DELETE* constants. Entries are only appended,
     * so duplicates are kept. Vector.clone is shallow, so a clone shares this Vector with its
     * source.
     */
    Vector op = new Vector();

    public final static int DELETEVAL = 1;

    public final static int DELETERP = 2;

    public final static int DELETEWP = 3;

    public final static int DELETEMES = 4;

    /**
     * Constructor class ProfileAttribute()
     */
    public ProfileAttribute() {
        name = null;
        value = null;
        doSetValue = false;
        readPermission = null;
        readPermissionSet = false;
        writePermission = null;
        writePermissionSet = false;
        overrideFlag = true;
        remoteFlag = false;
        setRemote = false;
        inheritFlag = true;
        type = null;
        catalog = null;
        description = null;

    }

    /**
     * Constructor class ProfileAttribute(String , Enumeration)
     *
     * @param name attribute name.
     * @param value attribute values.
     */
    public ProfileAttribute(String name, Enumeration value) {
        // doSetValue becomes true even when the enumeration has no elements.
        this.name = name;
        this.value = 
                ProfileUtil.toVector(value);
        doSetValue = true;
        readPermission = null;
        readPermissionSet = false;
        writePermission = null;
        writePermissionSet = false;
        overrideFlag = true;
        remoteFlag = false;
        setRemote = false;
        inheritFlag = true;
        type = null;
        catalog = null;
        description = null;
        choiceValue = null;
    }

    /**
     * Method <code>checkRemoteFlag()</code> check if the remote flag has been
     * set
     * 
     * @return if remote flag is set for this attribute
     */
    public boolean checkRemoteFlag() {
        // Reports whether the remote flag was ever assigned, not its value. Use getRemoteFlag for
        // the value.
        return setRemote;
    }

    /**
     * return a clone copy of this object.
     */
    public ProfileAttribute cloneCopy() {
        try {
            // Object.clone is shallow, so the copy shares every Vector, including op, with this
            // object.
            return (ProfileAttribute) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Access method <code>getAttributeKey(String)</code> get the attribute
     * property
     * 
     * @param key
     *            property type of the attribute to be fetched
     * @return specified attribute value
     */
    public Object getAttributeKey(String key) {
        // A null key throws NullPointerException. An unknown key returns null, while
        // setAttributeKey throws for an unknown key.
        if (key.equals(QUALIFIER_READPERMISSION)) {
            return retEnum(readPermission);
        } else if (key.equals(QUALIFIER_WRITEPERMISSION)) {
            return retEnum(writePermission);
        } else if (key.equals(QUALIFIER_OVERRIDEFLAG)) {
            Object oval = null;
            if (overrideFlag)
                oval = new String("true");
            else
                oval = new String("false");
            return oval;
        } else if (key.equals(QUALIFIER_REMOTEFLAG)) {
            // Returns null until the flag is assigned, so callers can tell "unset" apart from
            // "false".
            if (!setRemote)
                return null;
            Object oval = null;
            if (remoteFlag)
                oval = "true";
            else
                oval = "false";

            return oval;
        } else if (key.equals(QUALIFIER_TYPE)) {
            return type;
        } else if (key.equals(QUALIFIER_CATALOG)) {
            return catalog;
        } else if (key.equals(QUALIFIER_DESCRIPTION)) {
            return description;
        } else if (key.equals(QUALIFIER_CHOICEVALUE)) {
            return retEnum(choiceValue);
        } else {
            return null;
        }
    }


    /** 
     *  Get the catalog string
     */

    public String getCatalogID() {
        return catalog;
    }

    /** 
     *  Return the choices
     */
    public Enumeration getChoices() {
        return retEnum(choiceValue);
    }

    /** 
     *  Get the  description string. 
     *  The description string describe the attribute
     */

    public String getDescription() {
        return description;
    }

    /** 
     *  Return true if the value is set 
     */

    public boolean getDoSetValue() {
        return doSetValue;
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
     *  Get the attribute name 
     */

    public String getName() {
        return name;
    }

    public Vector getOp() {
        return op;
    }

    /** 
     *  Return the override flag 
     */
   
    public boolean getOverrideFlag() {
        return overrideFlag;
    }

    /** 
     *  Return the users bind dns who can read this attribute 
     */ 

    public Enumeration getReadPermission() {
        return retEnum(readPermission);
    }

    /** 
     *  Return true if the read permission is set 
     */ 

    public boolean getReadPermissionSet() {
        return readPermissionSet;
    }

    /** 
     *  Return the value of the remote flag 
     */

    public boolean getRemoteFlag() {
        return remoteFlag;
    }

    /** 
     *  Return the attribute type 
     */

    public String getType() {
        return type;
    }

    /** 
     *  Return the value of this attribute 
     */

    public Enumeration getValue() {
        return retEnum(value);
    }

    /** 
     *  Return the users bind dns who can write this attribute 
     */ 

    public Enumeration getWritePermission() {
        return retEnum(writePermission);
    }

    /** 
     *  Return true if the write permission is set 
     */ 

    public boolean getWritePermissionSet() {
        return writePermissionSet;
    }

    /** 
     *  Return true if this attribute has been filled with all
     *  its needed properties.
     *  Otherwise return false 
     */

    public boolean isComplete() {
        // Override flag, type, catalog, description and choices are not required. The override
        // flag always has a default.
        if ((name != null) && (doSetValue) && (readPermissionSet) && 
                (writePermissionSet) && (setRemote))
            return true;
        else
            return false;
    }

    public Enumeration retEnum(Vector set) {
        // A null Vector gives null. An empty Vector gives an empty Enumeration, unlike
        // ProfilePrivilege.retEnum, which gives null for both.
        if (set == null)
            return null;
        else
            return (Enumeration) set.elements();
    }

    /**
     * Sets the value of attribute property.
     * 
     * @param key
     *            attribute key to be set.
     * @param value
     *            property enumeration. Corresponding value should be one of the
     *            ProfileAttribute.QUALIFIER_ static constants.
     */

    public void setAttributeKey(String key, Object value)
        throws ProfileServiceException
    {
        // A value that is not an Enumeration throws ClassCastException here.
        Enumeration ev = (Enumeration) value;
        // A null value changes nothing and returns quietly, even when the key is unknown.
        if(ev == null)
            return;
        if (key.equals(QUALIFIER_READPERMISSION)) {
            readPermission = ProfileUtil.toVector(ev);
            readPermissionSet = true;
        } else if (key.equals(QUALIFIER_WRITEPERMISSION)) {
            writePermission = ProfileUtil.toVector(ev);
            writePermissionSet = true;
        } else if (key.equals(QUALIFIER_CHOICEVALUE)) {
            choiceValue = ProfileUtil.toVector(ev);
        } else if (key.equals(QUALIFIER_OVERRIDEFLAG)) {
            String aStr = null;
            // Only the first element is read and the rest are ignored. Any element that is not a
            // String throws ClassCastException.
            if(ev.hasMoreElements())
                aStr = (String) ev.nextElement();
            // A missing or empty value leaves the flag unchanged.
            if ((aStr == null) || (aStr.equals("")))
                return;
            // Matching ignores case, so "TRUE" and "False" are both accepted. Any other text
            // throws.
            if (aStr.equalsIgnoreCase("false")) {
                overrideFlag = false;
            } else if (aStr.equalsIgnoreCase("true")) {
                overrideFlag = true;
            } else {
                if (ProfileServiceManager.ppDebug.debugEnabled())
                    ProfileServiceManager.ppDebug.message(
                        "Exception in ProfileAttribute.setAttributeKey : Invalid " + key + " value '" + aStr + 
                        "' for attribute " + name);
                throw new ProfileServiceException("310^" + name);
            }
        } else if (key.equals(QUALIFIER_REMOTEFLAG)) {
            String aStr = null;
            if(ev.hasMoreElements())
                aStr = (String) ev.nextElement();
            if ((aStr == null) || (aStr.equals("")))
                return;
            // Sets setRemote together with the value, so checkRemoteFlag and isComplete see the
            // flag as given.
            if (aStr.equalsIgnoreCase("false")) {
                setRemote = true;
                remoteFlag = false;
            } else if (aStr.equalsIgnoreCase("true")) {
                setRemote = true;
                remoteFlag = true;
            } else {
                if (ProfileServiceManager.ppDebug.debugEnabled())
                    ProfileServiceManager.ppDebug.message(
                        "Exception in ProfileAttribute.setAttributeKey : Invalid " + key + " value '" + aStr + 
                        "' for attribute " + name);
                throw new ProfileServiceException("310^" + name);
            }
        } else if (key.equals(QUALIFIER_TYPE)) {
            String aStr = null;
            if(ev.hasMoreElements())
                aStr = (String) ev.nextElement();
            // An empty string is stored here. Only a missing element is skipped, unlike the flag
            // qualifiers above.
            if (aStr == null)
                return;
            type = aStr;
        } else if (key.equals(QUALIFIER_CATALOG)) {
            String aStr = null;
            if(ev.hasMoreElements())
                aStr = (String) ev.nextElement();
            if (aStr == null)
                return;
            catalog = aStr;
        } else if (key.equals(QUALIFIER_DESCRIPTION)) {
            String aStr = null;
            if(ev.hasMoreElements())
                aStr = (String) ev.nextElement();
            if (aStr == null)
                return;
            description = aStr;
        } else {
            if (ProfileServiceManager.ppDebug.debugEnabled())
                ProfileServiceManager.ppDebug.message(
                    "Exception in ProfileAttribute.setAttributeKey : Invalid key '" + key + "' for attribute " + 
                    name);
            throw new ProfileServiceException("310^" + name);
        }
    }

    /**
     * Set the Catalog string
     *
     * @param catalog Catalog string 
     */

    public void setCatalogID(String catalog) {
        this.catalog = catalog;
    }


    /**
     * Set the attribute available choice
     *
     * @param choices available choice for this attribute
     */

    public void setChoices(Enumeration choices) {
        this.choiceValue = ProfileUtil.toVector(choices);
    }

    /**
     * Set the description for this attribute
     *
     * @param desc The description for attribute
     */

    public void setDescription(String desc) {
        this.description = desc;
    }

    /**
     * Set the flag to indicate value of this attribute has been set
     *
     * @param dsv boolean to indicated state of the doSetValue member.
     */

    public void setDoSetValue(boolean dsv) {
        doSetValue = dsv;
    }

    /**
     * Set the state of inherit flag.
     *
     * @param inheritFlag new state of the inherit flag.
     */

    public void setInheritFlag(boolean inheritFlag) {
        this.inheritFlag = inheritFlag;
    }

    /**
     * Set the attribute name
     *
     * @param name Attribute name
     */

    public void setName(String name) {
        this.name = name;
    }

    public void setOp(int oper) {
        // Appends without checking range or duplicates. For example, setOp(DELETEVAL) twice leaves
        // op as [1, 1].
        op.add(new Integer(oper));
    }

    /**
     * Set the field 'override'
     *
     * @param oride new state of the override flag.
     */

    public void setOverrideFlag(boolean oride) {
        overrideFlag = oride;
    }

    /**
     * Set the read permission
     * The read permission is set as array of distinguished name.
     * This bind dns are set to be allowed to read this attribute
     *
     * @param readPermission permissions for reading this attribute
     */

    public void setReadPermission(Enumeration readPermission) {
        this.readPermission = 
                ProfileUtil.toVector(readPermission);
        readPermissionSet = true;
    }

    /**
     * Set readPermissionSet to indicate read permission has been set
     *
     * @param rps The state of read permissionSet.
     */

    public void setReadPermissionSet(boolean rps) {
        readPermissionSet = rps;
    }

    /**
     * Set the remote flag.
     * The remote flag is used to indicate that this attribute is private
     * for each directory or not for other directories too.
     *
     * @param remoteFlag flag used to set this attribute to a private state or not
     */

    public void setRemoteFlag(boolean remoteFlag) {
        // Marks the flag as given for either value, as setAttributeKey does.
        setRemote = true;
        this.remoteFlag = remoteFlag;
    }

    /**
     * Set the type
     *
     * @param type String representing the type for attribute
     */

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Set the attribute value (related to doSetValue member) 
     *
     * @param value attribute values
     */

    public void setValue(Enumeration value) {
        this.value = ProfileUtil.toVector(value);
        doSetValue = true;
    }

    /**
     * Set write permissions
     * The write permissions are set by specifying the array
     * of distinguished name, which have permission (granted) to write this
     * attribute.
     * 
     * @param writePermission array of distinguished name, with write permission
     */

    public void setWritePermission(Enumeration writePermission) {
        this.writePermission = 
                ProfileUtil.toVector(writePermission);
        writePermissionSet = true;
    }

    /**
     * Set writePermissionSet to true.
     * This is used to indicate that the write permission for this attribute
     * has been specified
     *
     * @param wps The new state for writePermissionSet.
     */

    public void setWritePermissionSet(boolean wps) {
        writePermissionSet = wps;
    }

    /**
     * Method toString 
     * return a string representing the current state for this object
     * @return String - representation of this object
     */    
   public String toString() {
      StringBuffer buffer = new StringBuffer();      
         
      buffer.append( "ProfileAttribute: name="+name +", type="+type );
      buffer.append( ", catalog="+catalog +", description="+description );
      buffer.append( ", overrideFlag="+overrideFlag +", inheritFlag="+inheritFlag );
      buffer.append( ", remoteFlag="+remoteFlag +", setRemote="+setRemote );
      buffer.append( ", op="+op + "\n" );
      String value;
      // The null check covers an attribute whose value was never set. Each element is cast to
      // String.
      for( Enumeration values= getValue(); values != null && values.hasMoreElements(); ) {
        value = (String) values.nextElement() ;
        buffer.append( "    '"+value+"'\n" );
      }
      return buffer.toString();
   } 
    
   /**
    * Update a profile attribute based on another object
    * @param  ppa  object to be used as reference.
    */
   public void update( ProfileAttribute ppa ) {
      // Only parts the source marks as set are copied. Unset parts here keep their current
      // contents.
      if( ppa.getDoSetValue() ) {
         this.value = ProfileUtil.toVector(ppa.getValue());
         this.doSetValue = true;
      }
      if( ppa.getReadPermissionSet() ) {
         this.readPermission = ProfileUtil.toVector(ppa.getReadPermission());
         this.readPermissionSet = true;
      }
      if( ppa.getWritePermissionSet() ) {
         this.writePermission = ProfileUtil.toVector(ppa.getWritePermission());
         this.writePermissionSet = true;
      }
      // Override flag, type, catalog, description, choices and op are never copied from the
      // source.
      if( ppa.checkRemoteFlag() ) {
         this.remoteFlag = ppa.getRemoteFlag();
         this.setRemote = true;
      }
      // Copied in every case, because inheritFlag has no "set" marker.
      this.inheritFlag = ppa.getInheritFlag();
  }

 
}
