package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.util.Debug;

import java.util.Vector;

public class ProfileHash {

    private final static String sccsID =
      "@(#)ProfileHash.java	1.19 00/05/16 Example Vendor";

    private static Debug debug = Debug.getInstance("iwtDesktop");
    
   /**
    * Indicates whether the attribute cache is clean or not
    */
    protected boolean _dirty = false;

   /**
    * The Profile
    */
    protected Profile  _profile = null;
    
   /**
    * Last error
    */
    private ProfileException storeException = null;
    
   /**
    * Constructs an object to access a Profile
    *
    * @params Profile The Profile
    */
    public ProfileHash(Profile profile) throws ProfileException {
      // The profile is kept as given, and nothing is loaded here.
      _profile = profile;
    }
    
   /**
    * Requests a Privilege from a Profile by name
    *
    */
    public synchronized boolean getPrivilege(String privilege) throws ProfileException {
      return _profile.isAllowed(privilege);
    }
    
   /**
    * Gets a String by name
    *
    */
    public String getString(String name) {
      // A ProfileException is swallowed and reported as null, so a failure looks the same as an
      // absent value.
      try {
        return _profile.getAttributeString(name);
      } catch (ProfileException pe) {
        return null;
      }
    }
    
   /**
    * Gets a String by name. If the value is null, 
    * return the specified default value.
    *
    */
    public String getString(String name, String deflt) {
      // The default also stands in for a value that failed to load.
      String value = getString(name);
      if (value == null) {
        if (debug.warningEnabled()) {
          debug.warning("ProfileHash.getString(): returning default for key=" + name);
        }
        value = deflt;
      }
      return value;
    }

   /**
    * Gets a Vector by name
    *
    */
    public Vector getVector(String name) {
      try {
        // A ProfileException gives null, so the two-argument form falls back to its default.
        return EnumUtils.enumToVector(_profile.getAttribute(name));
      } catch (ProfileException pe) {
        return null;
      }
    }
    
   /**
    * Gets a Vector by name. If the value is null, 
    * return the specified default value.
    *
    */
    public Vector getVector(String name, Vector deflt) {
      Vector value = getVector(name);
      if (value == null) {
        if (debug.warningEnabled()) {
          debug.warning("ProfileHash.getVector(): returning default for key=" + name);
        }
        value = deflt;
      }
      return value;
    }
    
   /**
    * Requests a Profile attribute from a Profile to be placed in a local cache
    *
    */
    public synchronized void load(String name) throws ProfileException {
      // A name containing '*' goes through getAttributes, any other name through getAttribute. The
      // result is discarded; only the call matters.
      if (name.indexOf("*") != -1) _profile.getAttributes(name);
      else                         _profile.getAttribute(name);
    }
    
   /**
    * Sets a String attribute in the local cache
    *
    */
    public String putString(String name, String value) {
      return putString(name, value, true);
    }

    /**
     * With sync false the value is written but _dirty is left unchanged. A failed write is kept
     * and thrown by the next store().
     */
    public String putString(String name, String value, boolean sync) {
      String oldVal = getString(name);
      try {
        _profile.setAttributeString(name, value, 6);
        if (sync) _dirty = true;
      } catch (ProfileException pe) {
        storeException = pe;
      }
      return oldVal;
    }

   /**
    * Sets a Vector attribute in the local cache
    *
    */
    public Vector putVector(String name, Vector value) {
      return putVector(name, value, true);
    }

    
    public Vector putVector(String name, Vector value, boolean sync) {
      // value must not be null. Its elements are handed over as an Enumeration.
      Vector oldVal = getVector(name);
      try {
        _profile.setAttribute(name, value.elements(), 6);
        if (sync) _dirty = true;
      } catch (ProfileException pe) {
        storeException = pe;
      }
      return oldVal;
    }

    /**
     * If the implementation is dirty, write to the Profile
     */
    public synchronized void store()
            throws ProfileException {
        // A pending write error is thrown and cleared before the dirty check, so it surfaces even
        // when nothing was marked dirty.
        if (storeException != null) {
            ProfileException pe = storeException;
            storeException = null;
            throw pe;
        }
        if (_dirty == false) return;
        // _dirty is cleared only after the write, so if store(true) throws, the hash stays marked
        // dirty and a later store() writes the changes again.
        _profile.store(true);
        _dirty = false;
    }
}
