/*
 * Parses a '^'-separated list of host profiles into two maps keyed by profile name, then answers
 * which shares of a host are hidden, meaning their names end in '$'. hostInfo maps a name to its
 * type, username and password, while hostShares maps it to a share-to-winpassword map for WIN
 * profiles or to a Vector of share names otherwise. getHostType settles the lookup key that
 * getHiddenShareList then passes to the WIN or NT scan.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.util.Debug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

class HostData 
{
	private static Debug debug = null;
	private static final String sccsID =
		"@(#)HostData.java	1.2 00/08/08 Sun Microsystems, Inc.";

	private String hostdata = "";
	private Map hostShares = new HashMap();
	private Map hostInfo = new HashMap();

	HostData (String hd) 
	{
		if (debug == null) {
			debug = new Debug("iwtNetFile");
			debug.setDebug();
		}

		// Parsing runs only here, so both maps reflect the string given to the constructor.
		hostdata = hd;	
		parseHostData();
	}

	/**
	 * Scans the host's entry as a Vector, so it must belong to a non-WIN profile.
	 */
	void getHiddenNT(String host, Set nth)
	{
		Vector myShares=(Vector)hostShares.get(host);
		for (int i = 0; i < myShares.size(); i++) {
			String share = (String) myShares.elementAt(i);
				       
			if (share.endsWith("$")) 
				nth.add(share);
		}
	}

	/**
	 * The buffer lets getHostType rewrite the host to the key that matched, and that key then
	 * selects the shares. An unknown host or a profile without a type yields an empty set.
	 */
	Set getHiddenShareList(String hostAndDomain, String filesystemType)
	{
		Set ret = new HashSet();

		StringBuffer hostField = new StringBuffer(hostAndDomain);
		String hostType = getHostType(hostField, filesystemType);

		if (hostType == null) {
			debug.error("getHiddenShareList got null type: " + 
				hostField.toString());
			return ret;
		}

		String host = hostField.toString();

		if (hostType.equals("WIN")) 
			getHiddenWin(host, ret);

		if (hostType.equals("NT")) 
			getHiddenNT(host, ret);

		return ret;
	}

	/**
	 * Checks the keys of a WIN profile's share map, whose values are winpasswords.
	 */
	void getHiddenWin(String host, Set wth)
	{
		HashMap myShares=(HashMap)hostShares.get(host);
		Iterator sh = myShares.keySet().iterator();
		if (sh == null) 
			return;

		while (sh.hasNext()) {
			String share = (String) sh.next();
				       
			if (share.endsWith("$")) 
				wth.add(share);
		}
	}


	/**
	 * Appends '*' plus servType unless servType is empty, looks that key up, and on a miss retries
	 * with one more '*', which stays in the buffer. For example, "srv" with "NT" tries "srv*NT",
	 * then "srv*NT*". Returns null if neither key exists or the entry has no type.
	 */
	String getHostType (StringBuffer machineName, String servType)
	{
		if (!servType.equals("")) 
			machineName.append("*").append(servType);

		HashMap data = (HashMap)hostInfo.get(machineName.toString());
		if (data == null ) {
			debug.message("Try again with a *");
			data = (HashMap) hostInfo.get(machineName.toString()+"*");
			if (data == null ) {
				debug.message("Serious problems here: hostData is null");
				return null;
			}
			machineName.append("*");
		}
		String type = null;
		if (data.containsKey("type"))
			type = (String)data.get("type");
		if (type == null)
			debug.message("getHostType: null type");
		return type;
	}


	// Profiles are separated by '^'; each profile is a '|' separated
	// list of key=value pairs (name, type, username, password, share,
	// winpassword).

	void parseHostData() 
	{
		StringTokenizer profiles = new StringTokenizer(hostdata, "^");
		while (profiles.hasMoreTokens()) {
			String profile = profiles.nextToken();
			if (profile == null || profile.equals("") )
				continue;

			StringTokenizer elts = new StringTokenizer(profile, "|");

			Map hostData = new HashMap();
			Map hostShareData = new HashMap();
			Vector hostShareList = new Vector();

			String pType = "";
			String name = "";
			String hiddenPassword = "";
			String share = "";

			boolean insertedYet = false;
			while (elts.hasMoreTokens()) {

				String elt = elts.nextToken();
				if (elt == null || elt.equals("") )
					continue;

				// Only text up to the next '=' is kept, so "share=a=b" gives "a", and a key with
				// no value gets "".
				StringTokenizer lhsrhs = new StringTokenizer(elt, "=");
				String lhs = lhsrhs.nextToken();
				String rhs = "";
				if (lhsrhs.hasMoreElements()) 
					rhs = lhsrhs.nextToken();

				if (lhs.equals("name")) 
					name = rhs;

				if (lhs.equals("type")) {
					pType = rhs;
					hostData.put(lhs, rhs);
				}

				if (lhs.equals("username") ||
				    lhs.equals("password"))
					 hostData.put(lhs, rhs);

				// The profile enters hostInfo at its first share, under the name read so far, so
				// name must precede any share. Fields read later still land in the same map. A
				// profile with no share never enters hostInfo.
				if (lhs.equals("share")) {
					if (!insertedYet) {
						insertedYet = true;
						hostInfo.put(name, hostData);
					}
					if (pType.equals("WIN")) {
						share = rhs;
						hostShareData.put(share, ""); // filler for wins
					} else {
						hostShareList.addElement(rhs);
					}
				} 

				// Pairs with the latest share, or with "" if none came first.
				if (lhs.equals("winpassword")) {			
					if (pType.equals("WIN")) 
						hostShareData.put(share, rhs);
					else 
						debug.error("HostData winpassword for non-WIN: "+share);
				}
			} // grab the rest

			// A later profile with the same name replaces the earlier one.
			if (pType.equals("WIN")) 
				hostShares.put(name, hostShareData);
			else 
				hostShares.put(name, hostShareList);

		} // grab a new profile
	}
		
	
	/**
	 * Password values are masked, and WIN shares are listed by name only.
	 */
	void printHostData()
	{
		// the raw host data carries passwords, so only its length is logged
		debug.message("HostData " + "original hostdata length: " +
			hostdata.length());
		Set keys = hostInfo.keySet();
		Iterator k = keys.iterator();
		if ( k == null) {
			debug.message("HostData printHostData: nothing in hostInfo");
			return;
		}
		debug.message("HostData " + "printHostData: " + keys.size());
		String type ="";
		String host="";
		while (k.hasNext()) {
			host = (String) k.next();
			debug.message("\tname = " + host);	

			HashMap data = (HashMap)hostInfo.get(host);
			keys = data.keySet();
			Iterator hDataIter = keys.iterator();
			if (hDataIter == null) {
				debug.message("\tNO HOSTDATA");
				continue;
			}

			while (hDataIter.hasNext()) {

				String option = (String) hDataIter.next();
				String value = (String) data.get(option);
				debug.message("\t"+option+" = "+
					(option.equals("password") ? "****" : value));	

				if (option.equals("type")) {
					if (value.equals("WIN")) {
						HashMap myShares=(HashMap)hostShares.get(host);
						Iterator sh = myShares.keySet().iterator();
						if (sh == null) {
							debug.message("\tNO SHARES");
							continue;
						}
						while (sh.hasNext()) {
							String share = (String) sh.next();
							debug.message("\t"+ share + " = ****");	
						}
						continue; 
					}

					// options for non-win types are type share*	
					Vector myShares=(Vector)hostShares.get(host);
					for (int i = 0; i < myShares.size(); i++)
						debug.message("\tshare = "+(String) myShares.elementAt(i));
				}
			}
		}
	}

}
