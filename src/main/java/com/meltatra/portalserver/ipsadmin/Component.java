/*
 * Loads, creates, changes, deletes and exports profile definitions made of attributes and
 * privileges. The parser fills the object through process, which splits elements into attribute
 * and privilege lists and keeps the component's config table. createProfile and changeProfile turn
 * each element into flat keys: the element name, then "-at" or "-pv", then a suffix looked up in
 * mapper. They hand that table to ProfileServiceManager. getProfile works the other way,
 * rebuilding Attribute and Privilege objects from a stored profile so that toXML or createStubFile
 * can write them out. For component profiles, createProfile also declares each key as an LDAP
 * schema attribute, either on the directory named in the properties file or as lines in an LDIF
 * file.
 */
package com.meltatra.portalserver.ipsadmin;

import com.meltatra.portalserver.parser.ParseOutput;
import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.profile.impl.ProfileServiceManager;
import com.meltatra.portalserver.profile.share.ProfileBundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPSchemaElement;

public class Component extends Element implements ParseOutput
{
		/**
		 * Set by process from the config "name" entry, by changeProfile to the last path segment
		 * and by getProfile to the full lookup path; the description and resource bundle key names
		 * are built from it.
		 */
		String _compname;
		/**
		 * Assigned only in process and read without a null check by createProfile, changeProfile
		 * and toXML, so process must run before them; its "desc", "resB" and "idx" entries are
		 * used.
		 */
		Hashtable _configdata;
		Vector _attributes;
		Vector _privileges;
		/**
		 * Standard JNDI environment property names, read from PROPFILE to find and bind to the
		 * directory server.
		 */
		final static String INITIAL = "java.naming.factory.initial";
		final static String URL = "java.naming.provider.url";
		final static String PRINCIPAL = "java.naming.security.principal";
		final static String CREDENTIALS = "java.naming.security.credentials";
		final static String PROPFILE = "/etc/opt/SUNWips/properties.file";
		/**
		 * Passed to setAttrib and removeProfile; nothing shown ever sets it to true.
		 */
		boolean SyncServerCall=false;
		/**
		 * Set to true only when createProfile handles a "component"; addAttrToSchema and
		 * addPrivToSchema return at once while it is false.
		 */
		boolean needtoaddattr=false;
		/**
		 * When non-null, addLDAPAttr writes schema lines here instead of contacting the server.
		 */
		PrintStream ldifout=null;
		boolean _chkschema;
		/**
		 * Opened on demand by connectLDAP; createProfile's finally block disconnects it and sets
		 * it back to null.
		 */
		LDAPConnection ld=null;
		
public Component()
	{
	// Both lists start empty and only grow, through process or getProfile.
	_attributes = new Vector();
	_privileges = new Vector();
	}
	
	// append the following string to attrName
	//	-at
	//		-Wperm
	//		-Rperm
	//		-desc
	//		-type
	//		-userConfigurable
	//		-idx
	//		-CVal
	//		-remFlg
		void addAttrToSchema(String attrName) throws Exception
		{
			// Components are the only profile type that declares schema, because this flag is set
			// for them alone.
			if (!needtoaddattr)
			{
				return;
			}
			// The connection is opened lazily, and only when no LDIF output is active, so LDIF
			// mode never touches the server.
			if ((ld==null) && (ldifout==null))
			{
				connectLDAP();
			}
			String ref=null;
			// For attrName "x", the base name "x-at" is declared first, then "x-at" followed by
			// each listed mapper suffix.
			String newname = attrName+"-at";
			addLDAPAttr(newname);
			addLDAPAttr(newname+(String)mapper.get("Wperm"));
			addLDAPAttr(newname+(String)mapper.get("Rperm"));
			addLDAPAttr(newname+(String)mapper.get("desc"));
			addLDAPAttr(newname+(String)mapper.get("type"));
			addLDAPAttr(newname+(String)mapper.get("userConfigurable"));
			addLDAPAttr(newname+(String)mapper.get("idx"));
			addLDAPAttr(newname+(String)mapper.get("CVal"));
			addLDAPAttr(newname+(String)mapper.get("remFlg"));
		}
		
	/**
	 * Unlike the other schema paths, this one opens its own local connection from the properties
	 * file and declares every key of ht as it stands, with no suffixes added.
	 */
	void addAttrToSchema(Hashtable ht) throws Exception
		{
			Properties p = new Properties();
			try
			{
			FileInputStream fis = new FileInputStream(PROPFILE);
			p.load(fis);
			fis.close();
			} catch (Exception E)
			{
				// A read failure is only reported. The properties then stay empty, getProperty
				// returns null, the substring call below throws, and the outer handler reports it
				// with the current newname.
				System.err.println("Error reading properties file");
			}
			String newname="";
			try
			{
			LDAPConnection ld = new LDAPConnection();
			String sslurl = (String) p.getProperty(URL);
			String urlString = "http" + sslurl.substring(4,sslurl.length());
			URL url = new URL(urlString);
			ld.connect(url.getHost(), url.getPort(), (String) p.getProperty(PRINCIPAL), (String) p.getProperty(CREDENTIALS));
			Enumeration e = ht.keys();
			while (e.hasMoreElements())
			{
				newname=(String)e.nextElement();
				// Each name has its own try block, so one rejected or existing name does not stop
				// the rest.
				try
				{
				LDAPAttributeSchema attr_name = new LDAPAttributeSchema(newname, newname+"-oid",
		"", 4, false);
				attr_name.add(ld);
				}
				catch (Exception E1)
				{
					System.err.println(newname+": "+bundle.getString("schemawarn"));
				}
			}
			ld.disconnect();
			} catch (Exception E)
			{
			System.err.println(newname + ": "+bundle.getString("schemaerr")+E);
			}
		}
	
	/**
	 * Three modes: with no LDIF output and schema checking on, the attribute is added on the
	 * server through ld; with LDIF output, one text line is written instead; with neither, nothing
	 * happens.
	 */
	void addLDAPAttr(String newname) throws Exception
	{
		LDAPSchemaElement attr_rperm;
		try
		{
		if ((ldifout==null) && _chkschema)
		{
		attr_rperm = new LDAPAttributeSchema(newname, newname+"-oid",
		"", 4, false);
		attr_rperm.add(ld);
		}
		else
		{
			if (ldifout!=null)
			{
				ldifout.println("attribute "+newname+"    "+newname+"-oid ces");
			}
		}
		}catch (Exception E)
		{
			// Failures become warnings and are not rethrown, so callers go on with the remaining
			// names.
			System.err.println(newname+": "+bundle.getString("schemawarn"));
		}
	}
	
	/**
	 * Unlike addAttrToSchema, the bare "-pv" base name is not declared itself; only the suffixed
	 * names are, and these include the privilege-only Dlst, Alst and acval suffixes.
	 */
	void addPrivToSchema(String attrName) throws Exception
		{
			if (!needtoaddattr)
			{
				return;
			}
			if ((ld==null) && (ldifout==null))
			{
				connectLDAP();
			}
			String ref=null;
			String newname = attrName+"-pv";
			addLDAPAttr(newname+(String)mapper.get("Wperm"));
			addLDAPAttr(newname+(String)mapper.get("Rperm"));
			addLDAPAttr(newname+(String)mapper.get("desc"));
			addLDAPAttr(newname+(String)mapper.get("type"));
			addLDAPAttr(newname+(String)mapper.get("idx"));
			addLDAPAttr(newname+(String)mapper.get("Dlst"));
			addLDAPAttr(newname+(String)mapper.get("Alst"));
			addLDAPAttr(newname+(String)mapper.get("acval"));
			addLDAPAttr(newname+(String)mapper.get("userConfigurable"));
			addLDAPAttr(newname+(String)mapper.get("remFlg"));
		}
		
/**
 * Updates an existing profile in place. Every key is validated and built before any setAttrib
 * call, so an invalid element aborts the change before anything is written.
 */
public void changeProfile(String ptype, String name) throws Exception
{
		ProfileServiceManager ps = null;
		try{
			// Only components get a path prefix: "x" becomes "/component/x". Other types are
			// looked up by the name as given.
			if (ptype.equals("component"))
			{
				name = "/" + ptype + "/" + name;
			}
			ps = new ProfileServiceManager(1);
			ProfileInstance profile = (ProfileInstance) ps.getProfileInstance(name);
			if (profile==null)
			{
				throw new Exception(bundle.getString("notfound"));
			}
			// From here _compname is the last part of the lookup path, so for component "x" the
			// names built below become "x-description-at" and "x-resourceBundle-at".
			_compname=name.substring(name.lastIndexOf('/')+1);
			
			// ht holds the values to write; noattrval holds keys whose value is to be cleared with
			// null.
			Hashtable ht = new Hashtable();
			Hashtable noattrval = new Hashtable();
			int listsize = _attributes.size();
			for (int anum = 0; anum < listsize; anum++)
			{
					Attribute attr = (Attribute) _attributes.elementAt(anum);
					String attrname = attr.name;
					String newname = attrname+"-at";
					boolean hasval=false;
					Enumeration e = attr._atts.keys();
					while (e.hasMoreElements())
					{
						String s1 = (String) e.nextElement();
						Object val = attr._atts.get(s1);
						if (ptype.equals("domain"))
						{
							if (attrname.equals("iwtExtLdap-attribsMap") && s1.equals("attval"))
							{
								Vector vect = new Vector();
								// The enumeration is replaced by one over the filled vector,
								// because an Enumeration can be walked only once and the value is
								// needed again for storage after the scan below.
								populate_vector((Enumeration) val, vect);								
								val=vect.elements();
								Enumeration e2=vect.elements();
		// Flag every mapped attribute key as present
								while (e2.hasMoreElements())
								{
									String l = (String) e2.nextElement();
									// The text before the first '=' is the key, so an entry
									// "mail=email" flags "mail-at" plus the remFlg suffix; an
									// entry without '=' makes substring throw.
									String key = l.substring(0,l.indexOf('='));
									ht.put(key+"-at"+(String)mapper.get("remFlg"), "true");
								}
								e2 = ((ProfileAttribute) profile.getOneAttrib("iwtExtLdap-attribsMap-at")).getValue();
								// Keys stored in the profile but no longer listed are flagged
								// "false". A key still listed with a new value keeps its "true"
								// flag.
								while (e2.hasMoreElements())
								{
									String l = (String) e2.nextElement();
									boolean found=false;
									for (int ai=0; ai<vect.size(); ai++)
									{
										if (((String)vect.elementAt(ai)).equals(l))
										{
											found=true;
										}
									}
									// Example: new list ["a=1"], stored ["a=0","b=2"]; "a=0" is
									// not found but a is already flagged "true" and keeps that,
									// while b gets "false".
									if (!found)
									{
										String key = l.substring(0,l.indexOf('='));
										if (ht.get(key+"-at"+(String)mapper.get("remFlg"))==null)
										ht.put(key+"-at"+(String)mapper.get("remFlg"), "false");
									}
								}								
							}
						} 
						if (s1.equals("attval"))
						{
							hasval=true;
						}
						// An element key with no mapper entry rejects the whole input; the message
						// names the attribute and the key.
						if (mapper.get(s1)==null)
						{
							throw new Exception(bundle.getString("invxml") + attrname + " "+s1);
						}
						ht.put(newname+(String)mapper.get(s1),val);
					}
					// An attribute with no value in the input has its stored value cleared later,
					// through noattrval.
					if (!hasval)
					{
						noattrval.put(newname+(String)mapper.get("attval"), new Boolean(false));
					}
			} // end attribute

			listsize = _privileges.size();
			for (int pnum = 0; pnum < listsize; pnum++)
			{
					Privilege prv = (Privilege) _privileges.elementAt(pnum);
					String privname = prv.name;
					Enumeration e = prv._atts.keys();
					boolean hasval=false;
					while (e.hasMoreElements())
					{
						String s1 = (String) e.nextElement();
						if (s1.equals("acval"))
						{
							hasval=true;
						}
						if (mapper.get(s1)==null)
						{
							throw new Exception(bundle.getString("invxml") + privname + " "+s1);
						}
						ht.put(privname+"-pv"+(String)mapper.get(s1), prv._atts.get(s1));
					}
					if (!hasval)
					{
						// Same rule for privileges, keyed on "acval" instead of "attval".
						noattrval.put(privname+"-pv"+(String)mapper.get("acval"), new Boolean(false));
					}
			}
			
			// The component description is stored as its own attribute, readable by admin_owner,
			// typed "string" and not user configurable; the config "idx" is shared with the
			// resource bundle attribute below.
			if (_configdata.get("desc")!=null)
			{
			String temp_attrname=_compname+"-description"+"-at";
			ht.put(temp_attrname, _configdata.get("desc"));
			// A fresh enumeration is taken for each put, because an enumeration cannot be reused
			// once walked.
			ht.put(temp_attrname+(String)mapper.get("Rperm"), admin_owner.elements());
			if (_configdata.get("idx")!=null)
			{
				ht.put(temp_attrname+(String)mapper.get("idx"), _configdata.get("idx"));
			}
			ht.put(temp_attrname+(String)mapper.get("type"),"string");
			ht.put(temp_attrname+(String)mapper.get("userConfigurable"),"false");
			}
			if (_configdata.get("resB")!=null)
			{
			String temp_attrname=_compname+"-resourceBundle"+"-at";
			ht.put(temp_attrname, _configdata.get("resB"));
			ht.put(temp_attrname+(String)mapper.get("Rperm"), admin_owner.elements());
			if (_configdata.get("idx")!=null)
			{
				ht.put(temp_attrname+(String)mapper.get("idx"), _configdata.get("idx"));
			}
			ht.put(temp_attrname+(String)mapper.get("type"),"string");
			ht.put(temp_attrname+(String)mapper.get("userConfigurable"),"false");
			}

			// Hashtable key order is unspecified, so attributes are set in no fixed order.
			Enumeration enumeration = ht.keys();
			while (enumeration.hasMoreElements())
			{
				String key=(String)enumeration.nextElement();
				profile.setAttrib(key,ht.get(key),SyncServerCall);
			}
			// The two key sets cannot overlap, since a noattrval key is added only when no
			// "attval" or "acval" entry was put into ht for that element.
			Enumeration enumeration2 = noattrval.keys();
			while (enumeration2.hasMoreElements())
			{
				String key=(String)enumeration2.nextElement();
				profile.setAttrib(key,null,SyncServerCall);
			}
			ps.close();
			} catch (Exception E)
			{
				// The manager is closed quietly on failure so that the close does not hide the
				// original error.
				if (ps!=null)
				{
					try
					{
						ps.close();
					} catch (Exception E2)
					{
					}
				}
				// The cause is passed through getProfileBundle, so a coded message is shown
				// localized after the "changefail" prefix.
				throw new Exception(bundle.getString("changefail") + getProfileBundle(E.getMessage()));
			}
	}

	void connectLDAP() throws Exception
	{
		Properties p = new Properties();
			// ld is assigned before the file is read, so if reading or connecting fails, ld still
			// holds the new object and createProfile's finally block disconnects and clears it.
			ld = new LDAPConnection();
			FileInputStream fis = new FileInputStream(PROPFILE);
			try
			{
				p.load(fis);
			} finally
			{
				fis.close();
			}
			String sslurl = (String) p.getProperty(URL);
			String urlString = "http" + sslurl.substring(4,sslurl.length());
			URL url = new URL(urlString);
			String host=url.getHost();
			int port=url.getPort();
			String principal=(String) p.getProperty(PRINCIPAL);
			String credentials=(String) p.getProperty(CREDENTIALS);
			ld.connect(host, port, principal, credentials);
	}		

/**
 * With ldifstatus set, only schema lines are written to ldiffile and no profile is created;
 * otherwise the profile is created through ProfileServiceManager.
 */
public void createProfile(String ptype, String name, boolean ldifstatus, String ldiffile, boolean schemaupdate) throws Exception
{
	try
	{
			ProfileServiceManager ps;
			_chkschema=schemaupdate;
			if (ldifstatus)
			{
				ldifout=new PrintStream(new FileOutputStream(ldiffile));
			}
			String prename=null;
			String premap=null;
			String chptype = ptype;
			if (ptype.equals("component"))
			{
				// A component becomes an "application" profile under the parent name "component".
				premap=name;
				chptype="application";
				prename="component";
				needtoaddattr=true;
			}
			else if (ptype.equals("user"))
			{
				String dname=name;
				// A user name must be "parent/user": "org/u1" gives parent "org" and user "u1". A
				// third segment raises "invusername", and a single segment makes nextToken throw;
				// both surface as "createfail".
				StringTokenizer st=new StringTokenizer(dname,"/");
				prename=st.nextToken();
				premap=st.nextToken(); // user
				if (st.hasMoreTokens())
				{
					throw new Exception(bundle.getString("invusername"));
				}
				chptype=ptype;
			}
			else if (ptype.equals("role"))
			{
				chptype=ptype;
				// Split at the last '/': "a/b/r" gives parent "a/b" and role "r". A name with no
				// '/' makes substring(0,-1) throw.
				int position=name.lastIndexOf("/");
				prename=name.substring(0,position);
				premap=name.substring(position+1, name.length());
			}
			else if (ptype.equals("domain"))
			{
				chptype=ptype;
				prename=null;
				premap=name;
			}
			
			// Any other ptype keeps chptype as given, with a null parent and a null name.
			Hashtable ht = new Hashtable();
			int listsize = _attributes.size();
			for (int anum = 0; anum < listsize; anum++)
			{
					Attribute attr = (Attribute) _attributes.elementAt(anum);
					String attrname = attr.name;
					// The schema entries are declared before the keys that use them are built.
					addAttrToSchema(attrname);
					String newname = attrname+"-at";
					Enumeration e = attr._atts.keys();
					while (e.hasMoreElements())
					{
						String s1 = (String) e.nextElement();
						Object val = attr._atts.get(s1);
						if (chptype.equals("domain"))
						{
							if (attrname.equals("iwtExtLdap-attribsMap") && s1.equals("attval"))
							{
								Vector vect = new Vector();
								populate_vector((Enumeration) val, vect);								
								val=vect.elements();
								Enumeration e2=vect.elements();
		// Flag every mapped attribute key as present
								while (e2.hasMoreElements())
								{
									String l = (String) e2.nextElement();
									String key = l.substring(0,l.indexOf('='));
									// Unlike changeProfile, create only marks listed keys "true";
									// there are no stored entries to mark "false".
									ht.put(key+"-at"+(String)mapper.get("remFlg"), "true");
								}
							}
						}
						if (mapper.get(s1)==null)
						{
							throw new Exception(bundle.getString("invxml") + attrname + " "+s1);
						}
						ht.put(newname+(String)mapper.get(s1),val);
					}
			}
			listsize = _privileges.size();
			for (int pnum = 0; pnum < listsize; pnum++)
			{
					Privilege prv = (Privilege) _privileges.elementAt(pnum);
					String privname = prv.name;
					addPrivToSchema(privname);
					Enumeration e = prv._atts.keys();
					while (e.hasMoreElements())
					{
						String s1 = (String) e.nextElement();
						if (mapper.get(s1)==null)
						{
							throw new Exception(bundle.getString("invxml") + privname + " "+s1);
						}
						ht.put(privname+"-pv"+(String)mapper.get(s1), prv._atts.get(s1));
					}
			}
			if (_configdata.get("desc")!=null)
			{
			String temp_attrname=_compname+"-description"+"-at";
			// The description and resource bundle attributes get schema entries like any other
			// attribute.
			addAttrToSchema(_compname+"-description");
			ht.put(temp_attrname, _configdata.get("desc"));
			ht.put(temp_attrname+(String)mapper.get("Rperm"), admin_owner.elements());
			if (_configdata.get("idx")!=null)
			{
				ht.put(temp_attrname+(String)mapper.get("idx"), _configdata.get("idx"));
			}
			ht.put(temp_attrname+(String)mapper.get("type"),"string");
			ht.put(temp_attrname+(String)mapper.get("userConfigurable"),"false");
			}
			if (_configdata.get("resB")!=null)
			{
			String temp_attrname=_compname+"-resourceBundle"+"-at";
			addAttrToSchema(_compname+"-resourceBundle");
			ht.put(temp_attrname, _configdata.get("resB"));
			ht.put(temp_attrname+(String)mapper.get("Rperm"), admin_owner.elements());
			if (_configdata.get("idx")!=null)
			{
				ht.put(temp_attrname+(String)mapper.get("idx"), _configdata.get("idx"));
			}
			ht.put(temp_attrname+(String)mapper.get("type"),"string");
			ht.put(temp_attrname+(String)mapper.get("userConfigurable"),"false");
			}
			if (chptype.equals("domain") && (ht.get("iwtPlatform-adminRoles-at")==null))
			{
				// Domains always get an adminRoles attribute, empty unless the input supplied one.
				ht.put("iwtPlatform-adminRoles-at",(new Vector()).elements());
			}
			if (chptype.equals("user") && (ht.get("iwtUser-role-at")==null))
			{
				// A user without a role is still created; only a warning is printed.
				System.err.println(bundle.getString("rolewarning"));
			}
		if (!ldifstatus)
		{
			ps = new ProfileServiceManager(1);
			ps.newProfile(premap, chptype, ht, prename, null);
			ps.close();
		}
		if (ldifstatus)
		{
			ldifout.flush();
			ldifout.close();
		}
	} catch (Exception E)
	{
		// Any failure, including one from the name parsing above, is rethrown with the
		// "createfail" prefix.
		throw new Exception(bundle.getString("createfail") + getProfileBundle(E.getMessage()));
	} finally
	{
		// Runs on every exit, so the LDIF file and any lazily opened connection are released even
		// when creation fails.
		if (ldifout!=null)
		{
			ldifout.close();
		}
		if (ld!=null)
		{
			try
			{
				ld.disconnect();
			} catch (Exception E2)
			{
			}
			ld=null;
		}
	}
}

/**
 * Writes one "name=value" line per attribute, in list order; privileges are not written.
 */
public void createStubFile(String file) throws Exception
	{
		PrintStream ps = new PrintStream(new FileOutputStream(file));
		int listsize = _attributes.size();
		for (int anum = 0; anum < listsize; anum++)
		{
			Attribute attr = (Attribute) _attributes.elementAt(anum);
			String attrname = attr.name;
			{
			StringBuffer sb = new StringBuffer(200);
			// An attribute with no value list is written with an empty value.
			Object val = (attr.vallist == null) ? (Object) "" : attr.vallist.elements();
			String cname = val.getClass().getName();
			// The test is on the runtime class name. A value whose class name contains "Vector"
			// past position 0 is read as an enumeration and joined with commas: a, b, c gives
			// "name=a,b,c", and an empty one, or an attribute without Val, gives "name=".
			if (cname.indexOf("Vector")>0)
			{
				Enumeration e=(Enumeration)val;
				boolean first=true;
				sb.append(attrname).append("=");
				while (e.hasMoreElements())
				{
					if (first)
					{
						sb.append(e.nextElement());
					}
					else
					{
						sb.append(",").append(e.nextElement());
					}
					first=false;
				}
			}
			else
			{
				sb.append(attrname).append("=").append(val);
			}
			ps.println(sb.toString());			
			}
		}
		ps.flush();
		ps.close();
	}
	
/**
 * Component names get the "/component/" prefix, and domain names get a leading '/' if they lack
 * one ("d1" becomes "/d1"); other names are used as given.
 */
public void deleteProfile(String ptype, String name) throws Exception
{
	try
	{
			if (ptype.equals("component"))
			{
				name = "/" + ptype + "/" + name;
			} 
			else if (ptype.equals("domain"))
			{
				if (!name.startsWith("/"))
				name = "/" + name;
			}
			ProfileServiceManager ps = new ProfileServiceManager(1);
			ps.removeProfile(name, SyncServerCall);
			ps.close();
	} catch (Exception E)
	{
		throw new Exception(bundle.getString("deletefail") + getProfileBundle(E.getMessage()));
	}
}

/**
 * Reads a stored profile into the attribute and privilege lists, adding to whatever they already
 * hold, so toXML and createStubFile can write it out.
 */
public void getProfile(String ptype, String name) throws Exception
{
		ProfileServiceManager ps = null;
		try
		{
			if (ptype.equals("component"))
			{
				name = "/" + ptype + "/" + name;
			}
			ps = new ProfileServiceManager(1);
			ProfileInstance ip = (ProfileInstance) ps.getProfileInstance(name);
			if (ip==null)
			{
				throw new Exception(bundle.getString("notfound"));
			}
			// _compname keeps the full lookup path here, such as "/component/x", not only the last
			// segment.
			_compname=name;

// Extract profile values
			Enumeration allatts = ip.getAttrib("*");
			while (allatts.hasMoreElements())
			{
				Object not = allatts.nextElement();
				// The test is on the exact class name, so any other object, a subclass included,
				// goes to the privilege branch and its cast.
				if (not.getClass().getName().equals("com.meltatra.portalserver.profile.impl.ProfileAttribute"))
				{
					ProfileAttribute pai = (ProfileAttribute) not;
					Attribute attrib = new Attribute(); 
					if (pai.getName()!=null)
					{
						String pname=pai.getName();
						// Only names ending in "-at" are kept, with the suffix removed: "x-at"
						// becomes "x". Other names are skipped. An element with a null name is
						// still added, with its name left unset.
						if (pname.endsWith("-at"))
						{
							attrib.name=pname.substring(0,pname.length()-3);
						}
						else
						{
							continue;
						}
					}
					if (pai.getDescription()!=null)
					{
						attrib.addAttribute("desc",pai.getDescription());
					}
					if (pai.getCatalogID()!=null)
					{
						attrib.addAttribute("idx",pai.getCatalogID());
					}
					Enumeration ev;
					if ((ev = pai.getValue()) != null)
					{
						attrib.setValues(ev);
					}
					// userConfigurable is always written, as "true" or "false", from the override
					// flag.
					if (pai.getOverrideFlag())
					{
						attrib.addAttribute("userConfigurable","true");
					}
					else
					{
						attrib.addAttribute("userConfigurable","false");
					}
					if ((ev = pai.getReadPermission()) != null)
					{
						attrib.setRPermListAttribute(ev);
					}
					if ((ev = pai.getWritePermission())!=null)
					{
						attrib.setWPermListAttribute(ev);
					}
					if ((ev = pai.getChoices())!=null)
					{
						attrib.setChoiceListAttribute(ev);
					}
					if (pai.getType()!=null)
					{
						attrib.addAttribute("type",pai.getType());
					}
					_attributes.addElement(attrib);
				}
				else
				{
					ProfilePrivilege ppi = (ProfilePrivilege) not;
					Privilege privil = new Privilege();
					if (ppi.getName()!=null)
					{
						String pname=ppi.getName();
						if (pname.endsWith("-pv"))
						{
							privil.name=pname.substring(0,pname.length()-3);
						}
						else
						{
							continue;
						}
					}
					Enumeration ev;
					if ((ev=ppi.getReadPermission())!=null)
					{
						privil.setRPermListAttribute(ev);
					}
					if ((ev=ppi.getWritePermission())!=null)
					{
						privil.setWPermListAttribute(ev);
					}
					// Type 0 maps to "boolean", type 2 adds no type entry, and every other value
					// maps to "list".
					int type = ppi.getType();
					if (type==0)
					{
						privil.addAttribute("type","boolean");
					}
					else if (type==2)
					{
						// type 2 gets no type attribute
					}
					else
					{
						privil.addAttribute("type","list");						
					}
					
					// booleanval is set only when the stored privilege says its access right was
					// set; otherwise it keeps its default.
					if (ppi.doSetAccessRight())
					{
						if (ppi.getAccessRight())
						{
							privil.booleanval="true";
						}
						else
						{
							privil.booleanval="false";
						}
					}
					if ((ev=ppi.getAllowList())!=null)
					{
						privil.setAllowListAttribute(ev);
					}
					if ((ev=ppi.getDenyList())!=null)
					{
						privil.setDenyListAttribute(ev);					
					}
					if (ppi.getDescription()!=null)
					{
						privil.addAttribute("desc",ppi.getDescription());
					}
					if (ppi.getCatalogID()!=null)
					{
						privil.addAttribute("idx",ppi.getCatalogID());
					}
					_privileges.addElement(privil);
				}
			}
			ps.close();
		} catch (Exception E)
		{
			if (ps!=null)
			{
				try
				{
					ps.close();
				} catch (Exception E2)
				{
				}
			}
			throw new Exception(bundle.getString("getfail") + getProfileBundle(E.getMessage()));
		}
}

/**
 * Turns a '^'-separated message into a localized one by looking up its first token: "code^detail"
 * looks up "code". A null or empty message, a message made only of '^' characters, or a failed
 * lookup returns the input unchanged.
 */
private String getProfileBundle(String msg)
	{
		if ((msg==null) || (msg.equals("")))
		{
			return msg;
		}
		StringTokenizer st = new StringTokenizer(msg,"^");
		if (st.hasMoreTokens())
		{
			try
			{
			return ProfileBundle.getString(st.nextToken());
			}
			catch (Exception E)
			{
				return msg;
			}
		}
		else
		{
			return msg;
		}
	}

	/**
	 * Receives the parser's elements. Type 1 elements become attributes and any other type becomes
	 * a privilege, appended after elements from earlier calls.
	 */
	public void process(String category, Vector list, Hashtable ht, String parseroutput)
	{
				int listsize = list.size();

		for (int num = 0; num < listsize; num++)
		{
				Element el = (Element) list.elementAt(num);
				if (el.type==1)
				{
					_attributes.addElement(el);
				}
				else
				{
					_privileges.addElement(el);
				}
		}

		// The table is kept by reference, and its "name" entry becomes the component name used
		// when building keys.
		_configdata = ht;
		_compname = (String) ht.get("name");
	}

/**
 * Debug text listing the name, config table and both element lists.
 */
public String toString()
	{
		StringBuffer sb = new StringBuffer("Name=");
		sb.append(_compname).append(" _configdata="); 
		sb.append(_configdata).append(" Attrs=");
		sb.append(_attributes.toString());
		sb.append(" Privs=");
		sb.append(_privileges.toString());
		return sb.toString();
	}
	
	public String toXML()
	{
		return toXML(true);
	}

	/**
	 * With complete set, the output is wrapped in an iwt:Component element whose attributes come
	 * from the config table. Attributes are always written before privileges.
	 */
	public String toXML(boolean complete)
	{
	
		try{
										
		StringBuffer sb = new StringBuffer(200);
		if (complete)
		{
		sb.append("<").append("iwt:Component").append("\n");
		sb.append(hashToXML(_configdata)).append(">\n");
		}
		int listsize = _attributes.size();
		for (int anum = 0; anum < listsize; anum++)
		{
					Attribute attr = (Attribute) _attributes.elementAt(anum);
										sb.append(attr.toXML());
		} 	
		listsize = _privileges.size();
		for (int pnum = 0; pnum < listsize; pnum++)
		{
					Privilege prv = (Privilege) _privileges.elementAt(pnum);
										sb.append(prv.toXML());
		} 	
		if (complete)
		{
		sb.append("</").append("iwt:Component").append(">\n");
		}
		return sb.toString();
		} catch (Exception E)
			{
			// Any exception while building, such as a failed cast, prints a stack trace and
			// returns the fixed text "oops" instead of throwing.
			E.printStackTrace();
			return "oops";
			}
	}
	
}
