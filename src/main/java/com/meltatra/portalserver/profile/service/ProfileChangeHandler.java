/*
 * Runs on its own thread after attributes or privileges of profile profID change, and tells
 * interested listeners about it. It first gathers, into a map from profile name to a Vector of
 * ResponseDestination, the notification entries of the profiles chosen by pType. Then
 * fillRemovedValues completes the change descriptors from the stored profile. Then each gathered
 * profile is read, its current attributes and privileges are compared with the descriptors, and
 * the matches are sent to each destination whose session holds owner, admin or superadmin rights.
 * The descriptor vectors belong to the caller and are changed in place.
 */
package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.profile.impl.ProfileServiceManager;
import com.meltatra.portalserver.profile.share.ProfileResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Notifies the registered destinations about changed attributes and
 * privileges of a profile.
 */


public class ProfileChangeHandler
implements java.lang.Runnable {

    /**
     * Profile that changed; it is the root for the hierarchy match in run and the profile from
     * which fillRemovedValues reads stored values.
     */
    private String		profID = "";
    /**
     * ProfileAttribute descriptors of the change; the set flags of each one choose which fields
     * are compared, and null means no attribute is checked.
     */
    private Vector		attribs = null;
    /**
     * ProfilePrivilege descriptors, used like attribs; null means no privilege is checked.
     */
    private Vector		privs = null;
    private boolean		isApplication = false;
    /**
     * Compared in run with ProfileService.USER and APPLICATION to choose whose notification
     * entries are gathered; any other value selects the hierarchy scan.
     */
    private int			pType = 0;
    /**
     * Names starting with this prefix are left out of the hierarchy scan in run, so profiles under
     * the application root never match there.
     */
    private static String	APP_ROOT_PREFIX = "/" + 
                                  ProfileServiceManager.APPLICATION_ROOT_PID 
				  + "/";

    /**
     * Keeps references to the given vectors, not copies, so the filling done in run also changes
     * the caller's descriptor objects.
     */
    ProfileChangeHandler(String profID,
			 Vector attribs, Vector privs,
			 boolean isApplication,
			 int pType) {
	this.profID = profID;
	this.attribs = attribs;
	this.privs = privs;
	this.isApplication = isApplication;
	this.pType = pType;

    }

    /**
     * Values of the given attributes and privileges that are marked as set
     * but are null are filled in with the values stored in the profile node.
     * For attributes the doSetValue flag decides whether the value is used,
     * since setValue has no null parameter.
     */
    private void fillRemovedValues(String profileName, 
				   Vector lattribs,
				   Vector lprivs)
    	 throws ProfileServiceException {

         // For each attribute descriptor that flags a field as set but holds null, or that asks
         // for the remote flag, the first element walkTree returns for that name is taken as the
         // stored attribute and the missing fields are copied from it; for example a descriptor
         // with doSetValue true and a null value gets the stored value, which the equality test in
         // run then uses.
         if (lattribs != null) {
	    int 		i, n = lattribs.size();
            ProfileAttribute 	attrvalAllowed = null;
            ProfileAttribute 	newattr = null;
	    for (i = 0; i < n; i++) {
		attrvalAllowed = (ProfileAttribute)lattribs.get(i);
		if ((attrvalAllowed.getDoSetValue() && attrvalAllowed.getValue() == null) ||
		   (attrvalAllowed.getReadPermissionSet() && attrvalAllowed.getReadPermission() == null) ||
		   (attrvalAllowed.getWritePermissionSet() && attrvalAllowed.getWritePermission() == null) ||
		   attrvalAllowed.checkRemoteFlag()) {
		    String attrname = attrvalAllowed.getName();
                    Enumeration nodeEnum = ProfileService.walkTree(profileName,
						attrname);
                    newattr = null;
		    if (nodeEnum.hasMoreElements()) {
                   	 newattr = (ProfileAttribute)nodeEnum.nextElement();
		    }
                    if (newattr == null) {
		 	// No stored attribute of that name: the exception leaves run through its outer catch,
		 	// so nothing at all is sent for this change.
		 	throw new ProfileServiceException("330^" + attrname + "^" + profileName);
		    } 

		    /* attribute exists, but value not set or set to null 
		     * => use value of the attribute as it is stored in its node
		     */

		    if (attrvalAllowed.getDoSetValue() && attrvalAllowed.getValue() == null)
		    	 attrvalAllowed.setValue(newattr.getValue());

		    if (attrvalAllowed.getReadPermissionSet() && attrvalAllowed.getReadPermission() == null)
		    	 attrvalAllowed.setReadPermission(newattr.getReadPermission());

		    if (attrvalAllowed.getWritePermissionSet() && attrvalAllowed.getWritePermission() == null)
		    	 attrvalAllowed.setWritePermission(newattr.getWritePermission());

		    // Unlike the other fields, the remote flag is replaced whenever it is asked for, not
		    // only when it is missing.
		    if (attrvalAllowed.checkRemoteFlag())
			 attrvalAllowed.setRemoteFlag(newattr.getRemoteFlag());

		}
	     }
	}

        // Same completion for privileges; the access right, like the remote flag above, is copied
        // whenever doSetAccessRight is true.
        if (lprivs != null) {
	    int 		i, n = lprivs.size();

            ProfilePrivilege 	privvalAllowed = null;
            ProfilePrivilege 	newpriv = null;
	    for (i = 0; i < n; i++) {
		privvalAllowed = (ProfilePrivilege)lprivs.get(i);
		if (privvalAllowed.doSetAccessRight() ||
		    (privvalAllowed.getReadPermissionSet() && privvalAllowed.getReadPermission() == null) ||
		    (privvalAllowed.getWritePermissionSet() && privvalAllowed.getWritePermission() == null) ||
		    (privvalAllowed.getAllowListSet() && privvalAllowed.getAllowList() == null) ||
		    (privvalAllowed.getDenyListSet() && privvalAllowed.getDenyList() == null)) {

		    String privname = privvalAllowed.getName();
                    Enumeration nodeEnum = ProfileService.walkTree(profileName,
						privname);
                    newpriv = null;
		    if (nodeEnum.hasMoreElements()) {
                   	 newpriv = (ProfilePrivilege)nodeEnum.nextElement();
		    }
                    if (newpriv == null) {
		 	// As with attributes, a missing stored privilege ends the whole run without
		 	// notifications.
		 	throw new ProfileServiceException("330^" + privname + "^" + profileName);
		    } 

		    /* privilege exists, but value not set or set to null 
		     * => use value of the privilege as it is stored in its node
		     */

		    if (privvalAllowed.getAllowListSet() && privvalAllowed.getAllowList() == null)
		    	 privvalAllowed.setAllowList(newpriv.getAllowList());

		    if (privvalAllowed.getDenyListSet() && privvalAllowed.getDenyList() == null)
		    	 privvalAllowed.setDenyList(newpriv.getDenyList());

		    if (privvalAllowed.doSetAccessRight())
			 privvalAllowed.setAccessRight(newpriv.getAccessRight());

		    if (privvalAllowed.getReadPermissionSet() && privvalAllowed.getReadPermission() == null)
		    	 privvalAllowed.setReadPermission(newpriv.getReadPermission());

		    if (privvalAllowed.getWritePermissionSet() && privvalAllowed.getWritePermission() == null)
		    	 privvalAllowed.setWritePermission(newpriv.getWritePermission());

		}
	    }
	}
    }

    /**
     * The steps keep this order: gather destinations, fill the descriptors, then match and send
     * per profile; any Exception reaching the outer try is only logged.
     */
    public void run() {

	Object 		psTable = null;
	try {

		// Used only in the hierarchy scan, to load each candidate profile and read its type and
		// role.
		ProfileServiceManager psManager = new ProfileServiceManager();
		// Keyed by profile name; each value is read back later as a Vector of ResponseDestination.
		Map 	Profiles = 
			new HashMap();
		// Keys of ProfileService.destinationTable, which maps a profile name to its registered
		// destinations; only the APPLICATION and hierarchy branches walk them.
		Enumeration notificationProfiles = 
			 ProfileService.destinationTable.keys();
		// With pType USER only profID's own notification entries are collected. With APPLICATION
		// every key in destinationTable is used. Otherwise only profID and the profiles below it
		// are used.
		if (pType == ProfileService.USER) {

			// add all server nodes that need to be notified
			ProfileService.addNotificationEntries(profID,
						   Profiles);
		} else if (pType == ProfileService.APPLICATION) {
	    	String name;
			psTable = (Hashtable)null;
			// Each non-null key adds its own notification entries.
			if (notificationProfiles != null) {
		    	while (notificationProfiles.hasMoreElements()) {
				try {
	    				name = 
				  	(String)notificationProfiles.nextElement();
				} catch (NoSuchElementException e) {
					// Ends the scan instead of failing the run if the enumeration runs out early.
					break;
				}
				if (name != null) {
                	ProfileService.addNotificationEntries(name,
						   Profiles);
				}
			    }
			}
		} else {

	    	String name;
			psTable = (Hashtable)null;
	                while (notificationProfiles.hasMoreElements()) {
			    try {
                            	name = 
			  		(String)notificationProfiles.nextElement();
			    } catch (NoSuchElementException e) {
				break;
			    }

	    		    // Null keys and application profiles are never candidates for the hierarchy
	    		    // match.
	    		    if (name == null ||
				name.startsWith(APP_ROOT_PREFIX)) 
		    		continue;

			
	    	    		// Any exception while loading or reading a candidate leaves the scan
	    	    		// through the outer catch, so no notification is sent.
	    	    		ProfileInstance spi = (ProfileInstance)(psManager.getProfileInstance(name));

			String ptypeStr = PSUtils.getStringValue(
			    spi.getAttrib("profiletype"), 
			    "unable to get profile type for " + name);
			String role = null;
			if (ptypeStr.equals("user")) {
			        role = PSUtils.getStringValue(
			    		spi.getAttrib("iwtUser-role-at"), 
			    		"unable to get role for user " + name);
			}
			boolean doAdd = false;
			if (ptypeStr.equals("user")) {

			    // Users match by role and other profiles by name, on a whole path segment: with
			    // profID "/org", the roles "/org/sales" and "/org" match but "/orgx" does not,
			    // because the prefix tested is profID plus "/".
			    if (role.startsWith(profID + "/") || role.equals(profID)) {
				    doAdd = true;
			    }
			} else {
			    if (name.startsWith(profID + "/") || name.equals(profID)) {
			    doAdd = true;}
			}
			if (doAdd == true) {
			      ProfileService.addNotificationEntries(name, Profiles);
			}
	            }
	    }

	    // Must come before the comparisons below, which test equality against the filled values;
	    // it runs even when no profile was gathered.
	    fillRemovedValues(profID, attribs, privs);

	    // private string array to hold names of attrs and privs we want to check
	    String[] nameArray = PSUtils.getAttrPrivNames(attribs,  privs);

	    // now, for each profile that needs to be notified,
	    // look in table and check if we have to notify
	    String profileName;
	    // Each gathered profile is handled on its own, and failures or empty results skip to the
	    // next one.
	    Iterator nodes = Profiles.keySet().iterator();
	    while (nodes.hasNext()) {

	    	profileName = (String)(nodes.next());

		if (ProfileService.psDebug.debugEnabled()) {
	    		ProfileService.psDebug.message(
				"--- check profile --->" + profileName);
		}
            	Hashtable currentProfile = null;
		// A profile whose current values can't be read is skipped; the others are still notified.
		try {
                	Enumeration
			currentProfileenum = ProfileService.walkTree(
			     profileName, nameArray);
                	// Keyed by the full attribute or privilege name, because the lookups below use
                	// the descriptor names unchanged.
                	currentProfile = PSUtils.convertToHashtable(
						currentProfileenum);
            	} catch (ProfileServiceException e) {
			continue;
		}

		/**
		 *	check modifications if profile
		 * 	is interested in; add modification information
		 */
		ProfileAttribute attr = null;
		ProfileAttribute attribAllowed  = null;
		// Fresh vectors per profile, so each notification holds only that profile's matches.
		Vector resultAttribs = new Vector();
		ProfilePrivilege priv = null;
		ProfilePrivilege privAllowed = null;
		Vector resultPrivs = new Vector();

		int iii = 0, n;
		if (attribs != null) {
			n = attribs.size();

			for (iii = 0; iii < n; iii++) {

			   attribAllowed =
			    (ProfileAttribute)attribs.get(iii);

			   String nm = attribAllowed.getName();

			   attr = (ProfileAttribute)currentProfile.get(nm);


			   // The profile lacks this attribute, so it is left out and only logged.
			   if (attr == null) {
				/*
				 * in case we have a removed attribute
				 */
				if (ProfileService.psDebug.debugEnabled()) {
	    				ProfileService.psDebug.message(
		"ProfileChangeHandler.Exception^330^" + nm + "^" + profileName);
				}
				continue;
			   }
	

                	   // remove the "-at" suffix from the name
                	   attr.setName(
		nm.substring(0, nm.length() - 
				"-at".length()));

			// After the name loses its suffix (for example "color-at" becomes "color"), the
			// attribute is added if any flagged field equals its current value; the else chain
			// adds it at most once.
			if (attribAllowed.getDoSetValue() &&
                 	    PSUtils.isEqual(attribAllowed.getValue(),
				         attr.getValue()))
                   		resultAttribs.add(attr);
                	   else
			if (attribAllowed.getReadPermissionSet() &&
                 	    PSUtils.isEqual(attribAllowed.getReadPermission(),
				         attr.getReadPermission()))
                   		resultAttribs.add(attr);
                	   else 
			if (attribAllowed.getWritePermissionSet() &&
                 	    PSUtils.isEqual(attribAllowed.getWritePermission(),
				         attr.getWritePermission()))
                   		resultAttribs.add(attr);
                	   else
			if (attribAllowed.checkRemoteFlag() && attribAllowed.getRemoteFlag() == attr.getRemoteFlag())
                   		resultAttribs.add(attr);

			} // for (iii = 0;

		} // if (attribs != null)


			/*
			 *	now, check privileges
			 */
		if (privs != null) {
			n = privs.size();
			for (iii = 0; iii < n; iii++) {
			   privAllowed =
			    (ProfilePrivilege)privs.get(iii);

			   String nm = privAllowed.getName();

			   priv = (ProfilePrivilege)currentProfile.get(nm);

	
			   // A privilege the profile lacks is skipped, as with attributes.
			   if (priv == null) {
				if (ProfileService.psDebug.debugEnabled()) {
			   	    ProfileService.psDebug.message(
		"ProfileChangeHandler.Exception^330^" + nm + "^" + profileName);
				}
			  	continue;
			   }

					  
                	   // remove the "-pv" suffix from the name
                	   priv.setName(
			nm.substring(0, nm.length() - 
				"-pv".length()));

			// Privileges follow the same rule: one is added at most once if its flagged allow
			// list, deny list, access right, read or write permission equals the current one,
			// tried in that order.
			if (privAllowed.getAllowListSet() && PSUtils.isEqual(
				privAllowed.getAllowList(),
				priv.getAllowList()))
                   		resultPrivs.add(priv);
                	   else
			if (privAllowed.getDenyListSet() &&  PSUtils.isEqual(
				privAllowed.getDenyList(),
				priv.getDenyList()))
                   		resultPrivs.add(priv);
                	   else 
			if (privAllowed.doSetAccessRight() &&
				privAllowed.getAccessRight() == 
				priv.getAccessRight())
                   		resultPrivs.add(priv);
                	   else
			if (privAllowed.getReadPermissionSet() && PSUtils.isEqual(
				privAllowed.getReadPermission(),
				priv.getReadPermission()))
                   		resultPrivs.add(priv);
			else
			if (privAllowed.getWritePermissionSet() && PSUtils.isEqual(
				privAllowed.getWritePermission(),
				priv.getWritePermission()))
                   		resultPrivs.add(priv);
			} // for (iii = 0;
		} // if (privs != null)


		// No flagged field matched, so this profile's destinations get nothing.
		if (resultAttribs.size() == 0 && resultPrivs.size() == 0 ) {
			continue;
		}
	
		// this means we have changes the caller is looking for
		ProfileResponse notificationResp = null;
	   	// Destinations gathered for this profile in the first phase.
	   	Vector destinations = (Vector)Profiles.get(profileName);

		if (destinations != null) {

		    n = destinations.size();
		    // notify all destinations
		    for (iii = 0; iii < n; iii++) {
			ResponseDestination rd = 
			(ResponseDestination)destinations.get(iii);

	    		// The response stored with the destination is filled in place below with this
	    		// profile's matches before it is sent.
	    		notificationResp = rd.getProfileResponse();
		    	Destination dest = rd.getDestination();

    			String clientURL = dest.getNotificationURL();
    			String clientSessionID = dest.getSessionID();


			int retPri;
			try {
				// Only destinations for which getClient returns OWNER, ADMIN or SUPERADMIN are
				// notified. An exception also skips the destination.
				retPri = ProfileService.getClient(clientSessionID, profileName);
			} catch (ProfileServiceException e) {
				continue;
			}
		    	if (retPri != ProfileService.OWNER &&
			    retPri != ProfileService.ADMIN && 
			    retPri != ProfileService.SUPERADMIN)
				continue;

    				notificationResp.attribs = resultAttribs;
    				notificationResp.privs = resultPrivs;
    				URL u;

		    		// send notification to destination
    				try {
    				    // A destination whose notification URL doesn't parse is skipped and
    				    // logged; the rest are still notified.
    				    u = new URL(clientURL);
    				} catch (MalformedURLException e) {
			    	    if (ProfileService.psDebug.debugEnabled()) {
    					ProfileService.psDebug.message(
		"ProfileChangeHandler : MalformedURLException " + clientURL);
			    		}
					continue;
    				}

    				ProfileService.sendNotification(u,
					notificationResp);

			    	if (ProfileService.psDebug.debugEnabled()) {
				    ProfileService.psDebug.message(
		"ProfileChangeHandler:  notify " + clientSessionID);
			        }

			}
	    	   }
	    }

        } catch (Exception e) {
	    // Stops the work for all remaining profiles; notifications already sent stay sent.
	    ProfileService.psDebug.message(
				"ProfileChangeHandler." +
			       profID, e);
       }

    }
}
