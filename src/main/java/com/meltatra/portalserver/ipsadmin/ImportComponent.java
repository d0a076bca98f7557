/*
 * Command-line admin tool that turns each command into a profile operation. Commands come from its
 * own arguments, or one per line from the file named after -commandfile. runCommand records the
 * operation, profile type, name, input file and flags in static fields, registers element classes
 * on a WebtopParser, and dispatches. XML input is parsed into a Component that creates, changes,
 * checks or converts profiles; get and delete act on a new Component. After import, create, change
 * or delete, trigger_profile posts the profile name and operation to the local server and to each
 * other listed server. Nothing resets the static fields between command-file lines.
 */
package com.meltatra.portalserver.ipsadmin;

import com.meltatra.portalserver.parser.CreateXmlTree;
import com.meltatra.portalserver.parser.WebtopParser;
import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.profile.impl.ProfileServiceManager;
import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

class ImportComponent {

        /**
         * Messages (usage, errors, success) come from the iwtAdminCLI bundle for the default
         * locale, loaded once in the static block.
         */
        private static ResourceBundle bundle = null;
	/**
	 * Set by -tostub; after parsing, IMPORT and CHKXML also write the component to stubfile.
	 */
	static boolean stubcreate = false;
	static String stubfile = null;
	static String compname = null;
	static String infilename = null;
	/**
	 * Holds one token code from below; it stays 0 when only flags were given, which reaches the
	 * "not implemented yet" branch.
	 */
	static int operation = 0;
	/**
	 * comptype is the code of the type word, while comptype_str keeps the word itself for the
	 * profile calls and for the "/component/" prefix test.
	 */
	static int comptype = 0;
        static boolean ldifwanted = false;
        /**
         * Starts true; only -noschemachk clears it, and the flag is passed on to createProfile.
         */
        static boolean schemachk = true;
        static String ldiffilename = null;
	static String comptype_str = null;
	/**
	 * getToken also returns 0 (INVALID) for any word missing from OPTIONS.
	 */
	final static int INVALID = 0;
	final static int IMPORT = 1;
	final static int CREATE = 2;
	final static int GET = 3;
	final static int CHANGE = 4;
	final static int DELETE = 5;
	final static int ROLE = 6;
	final static int DOMAIN = 7;
	final static int USER = 8;
	final static int COMPONENT = 9;
	final static int TOSTUB = 10;
	final static int FROMSTUB = 11;
	final static int CONVERT = 12;
        final static int CHKXML = 13;
	final static int LDIF = 14;
	final static int NOSCHEMACHK = 15;
        /**
         * Filled lazily by trigger_profile on its first call and then reused for every later
         * notification in this JVM.
         */
        static HashSet _serverList = null;
	/**
	 * Dashed and bare verbs map to the same code, so "-get" and "get" behave alike.
	 */
	static Map OPTIONS = new HashMap();	

	static
	{
            bundle = ResourceBundle.getBundle("iwtAdminCLI",
                    Locale.getDefault());
	    OPTIONS.put("-import", new Integer(IMPORT));
	    OPTIONS.put("-create", new Integer(CREATE));
	    OPTIONS.put("-get", new Integer(GET));
	    OPTIONS.put("-change", new Integer(CHANGE));
	    OPTIONS.put("-delete", new Integer(DELETE));
	    OPTIONS.put("import", new Integer(IMPORT));
	    OPTIONS.put("create", new Integer(CREATE));
	    OPTIONS.put("get", new Integer(GET));
	    OPTIONS.put("change", new Integer(CHANGE));
	    OPTIONS.put("delete", new Integer(DELETE));
	    OPTIONS.put("role", new Integer(ROLE));
	    OPTIONS.put("domain", new Integer(DOMAIN));
	    OPTIONS.put("user", new Integer(USER));
	    OPTIONS.put("component", new Integer(COMPONENT));
	    OPTIONS.put("-tostub",   new Integer(TOSTUB));
            OPTIONS.put("-fromstub", new Integer(FROMSTUB));
            OPTIONS.put("-convert",  new Integer(CONVERT));
	    OPTIONS.put("-chkxml",   new Integer(CHKXML));
	    OPTIONS.put("-ldif", new Integer(LDIF));
	    OPTIONS.put("-noschemachk", new Integer(NOSCHEMACHK));
	}

        /**
         * Wraps the raw contents of infile in an iwt:Component element named after the static
         * compname. runCommand must set compname first. The input file therefore holds only the
         * inner Att and Priv elements.
         */
        static FileInputStream createTmpWithComponent(String infile)
        throws Exception
        {
	  try {
	    FileInputStream fis = 
		new FileInputStream(infile);
            // The wrapped copy goes to a temporary file under /tmp that is removed when the JVM
            // exits.
            File inFile = File.createTempFile("wt1234", "xml", new File("/tmp"));
	    inFile.deleteOnExit();
	    FileOutputStream fos = new FileOutputStream(inFile);

            // With compname "foo", the result is <iwt:Component name="foo" >, then infile's bytes
            // copied in 100-byte chunks, then </iwt:Component>.
            String s = new StringBuffer("<iwt:Component name=\"").
			append(compname).append("\" >\n").toString();
		fos.write(s.getBytes());

	    int i = 0;
	    byte b[] = new byte[100];
	    int read = 0; 		
 	    while ((read = fis.read(b)) != -1) {
             fos.write(b,0,read);
	    }
		s="</iwt:Component>";
		fos.write(s.getBytes());
	    fis.close();
		fos.flush();
	    fos.close();

	    // The returned stream is opened on the temporary copy, not on infile; the parser that
	    // receives it reads it.
	    FileInputStream fis1 =
		new FileInputStream(inFile);
	    return fis1;
	  } catch (Exception e) { 
	    throw e;
	  }
	}	

	/**
	 * Writes a skeleton component XML to outfile from a properties file: one string attribute per
	 * property, plus two sample privileges.
	 */
	static void createXML(String outfile, String propfile)
	throws Exception
	{
	    PrintStream out = new PrintStream
			(new FileOutputStream(outfile));
	    FileInputStream fis = new FileInputStream(propfile);
	    Properties prop = new Properties();
	    // This local shadows the static compname, so the component name is the properties path
	    // exactly as given: propfile "foo" gives name="foo", resB="foo.properties" and idx="foo".
	    String compname = propfile;
	    prop.load(fis);
	    fis.close();
	    Enumeration properties = prop.propertyNames();

	    out.println(new StringBuffer("<iwt:Component    name=")
			.append("\"").append(compname).append("\"").toString());
	    out.println("	ver=\"1.0\"");
	    out.println("	desc=\"2-3 word Decription here\"");
	    out.println(new StringBuffer("	resB=\"")
			.append(compname).append(".properties\"").toString());
	    out.println(new StringBuffer("	idx=\"")
			.append(compname).append("\" >").toString());

	    // Properties come out in hash order, not file order. Each key is escaped through
	    // parseAttValue and used as the Att name, desc and idx. The value becomes its Val,
	    // readable and writable by ADMIN and OWNER.
	    while (properties.hasMoreElements()) {
		String name = (String)properties.nextElement();
	        out.println(new StringBuffer("	<iwt:Att    name=")
				.append("\"").append(CreateXmlTree.parseAttValue(name)).append("\"").toString());
 	        out.println(new StringBuffer("	    desc=\"")
				.append(CreateXmlTree.parseAttValue(name)).append("\"").toString());
 	        out.println(new StringBuffer("	    idx=\"")
				.append(CreateXmlTree.parseAttValue(name)).append("\"").toString());
		out.println("	    userConfigurable=\"true\"");
		out.println("	    type=\"string\" >");
	        out.println(new StringBuffer("	    <Val>")
				.append(CreateXmlTree.parseAttValue(prop.getProperty(name)))
				.append("</Val>").toString());
		out.println("	    <Rperm>ADMIN</Rperm><Rperm>OWNER</Rperm>");
		out.println("	    <Wperm>ADMIN</Wperm><Wperm>OWNER</Wperm>");
		out.println("	</iwt:Att>");
	    }

	    // Both privileges are fixed examples, named <compname>-Execute and
	    // <compname>-ExampleListPerm, for the user to edit.
	    out.println(new StringBuffer("	<iwt:Priv    name=")
			.append("\"").append(compname).append("-Execute\"")
			.toString());
	    out.println("	    desc=\"Execute permission\"");
	    out.println("	    idx=\"Execute\"");
	    out.println("	    type=\"boolean\"");
	    out.println("	    val=\"false\" >");
	    out.println("	</iwt:Priv>");

	    out.println(new StringBuffer("	<iwt:Priv    name=")
			.append("\"").append(compname).append("-ExampleListPerm\"")
			.toString());
	    out.println("	    desc=\"Sample List permission\"");
	    out.println("	    idx=\"sampleperm\"");
	    out.println("	    type=\"list\" >");
	    out.println("	    <Dlst>deny_res1</Dlst>");
	    out.println("	    <Dlst>deny_res2</Dlst>");
	    out.println("	    <Alst>allow_res1</Alst>");
	    out.println("	    <Alst>allow_res2</Alst>");
	    out.println("	</iwt:Priv>");
        
	    out.println("	</iwt:Component>");
	    out.close();
	}

	/**
	 * Collects the URLs in the iwtPlatform-servers-at attribute of /component/iwtPlatform, leaving
	 * out the one whose host and port equal ips.server.host and ips.server.port.
	 */
	private static HashSet getServerList() {
		HashSet serverList = new HashSet();
		try {
			String platformServer      =  com.meltatra.portalserver.util.SystemProperties.get("ips.server.host"); 
			String platformServerPort =  com.meltatra.portalserver.util.SystemProperties.get("ips.server.port");
			// A missing or non-numeric port throws here, and the catch below then returns an empty
			// set.
			int platformServerPort2 = Integer.parseInt(platformServerPort);

			ProfileServiceManager psm = new ProfileServiceManager(1);
			ProfileInstance pi = (ProfileInstance)psm.getProfileInstance ( "/component/iwtPlatform");
			Enumeration attrEnum = pi.getAttrib("iwtPlatform-servers-at");
			while (attrEnum.hasMoreElements()) {
				Object tmpObj = attrEnum.nextElement();
				String cls = tmpObj.getClass().getName();
				// The class name is compared exactly, so only ProfileAttribute instances are read;
				// any other element is skipped.
				if (cls.equals("com.meltatra.portalserver.profile.impl.ProfileAttribute")) {
					ProfileAttribute pa = (ProfileAttribute)tmpObj;
					String name = pa.getName();
					Enumeration en = pa.getValue();
					if (en != null) {
						while (en.hasMoreElements()) {
							String url = (String)en.nextElement();
							URL x = new URL(url);
							String h = x.getHost();
							// URL.getPort gives -1 when the URL names no port, so such a URL never
							// matches the local server and is always kept.
							int p    = x.getPort();
							// the local platform server is contacted separately
							if (h.equals(platformServer) && (p == platformServerPort2)) {
							} else {
								serverList.add(url);
							}
						}
					}
				}
			}

		} catch (Exception ex) {}

		// On any failure part-way, the URLs gathered up to that point are returned.
		return serverList;
	}

        /**
         * Looks opt up in OPTIONS. An unknown word gets null, whose unboxing throws and is caught,
         * so it yields 0 (INVALID); for example, getToken("-foo") is 0.
         */
        static int getToken(String opt) 
	{
	    try {
	        return ((Integer)OPTIONS.get(opt)).intValue();
	    } catch (Exception e) {
	        return 0;
	    }
	}

	public static void main(String args[]) 
	throws Exception 
        {

            // Running with no arguments prints usage and exits with status 1.
            if (args.length == 0) {
            	System.err.println(bundle.getString("usage"));
		System.exit(1);
	    }

            // Without -commandfile, the arguments form a single command, and the JVM exits 0 once
            // it returns.
            if (!args[0].equals("-commandfile"))  {
                try { 
                    ProfileService psob = new ProfileService();
                    // A failure to refresh the application hash is ignored, and the command still
                    // runs.
                    psob.updateAppsHash(1);
                } catch (Exception ex) {
                }
                runCommand(args);
                System.exit(0);
            }

	    // -commandfile needs exactly one argument, the file path.
	    if (args.length != 2) {
	        System.err.println(bundle.getString("usage"));
	        System.exit(1);
            }

            BufferedReader reader = null; 
	    try { 
		reader = new BufferedReader(new FileReader(args[1]));
		String s = null;
                String array[] = null;
		try { 
                    ProfileService psob = new ProfileService();
                    psob.updateAppsHash(1);
                } catch (Exception ex) {
                }
                // Blank and comment-only lines parse to null and are skipped. Each other line is
                // echoed before it runs. runCommand exits the JVM on a bad line, which ends the
                // whole file.
                while ((s = reader.readLine()) != null) { 
                    array = parseCommandLine(s);
		    if (array != null) { 
			System.out.println(s);
			System.out.flush();
			runCommand(array);
		    }
		}
             } catch (Exception e) {
                   System.err.println(e.getMessage());
            } finally {
	           try { 
		        reader.close();
		} catch (Exception e) {
		} finally {
		    // The JVM exits 0 after the file, even when reading it failed.
		    System.exit(0);
		}
	    }

        }


	/**
	 * Splits one command line into words the way a shell would, honouring single and double quotes
	 * and dropping text after '#'. Returns null when no word is found.
	 */
	private static String[] parseCommandLine(String line)
	throws IOException
        {

	    StreamTokenizer tokenizer = new
	       StreamTokenizer(new StringReader(line));

	    tokenizer.eolIsSignificant(true);

	    /* each token can be
	     * 1. double quoted String
	     * 2. single quoted String
	     * 3. simple word
	     */
	    tokenizer.commentChar('#');
	    // '/' is a comment character by default, so it is first cleared and then made a word
	    // character; that keeps paths such as /tmp/x.xml as one word.
	    tokenizer.ordinaryChar('/');
	    tokenizer.wordChars('/', '/');
	    // Digits keep their numeric attribute, so a token that starts with a digit still comes
	    // back as a number; digits later in a word stay part of it.
	    tokenizer.wordChars('0','9');

	    // '-' is numeric by default; clearing it makes "-import" a word rather than a minus sign.
	    tokenizer.ordinaryChar('-');
	    tokenizer.wordChars('-', '-');
	    tokenizer.wordChars('_', '_');
	    tokenizer.wordChars(':', ':');

	    int type;
	    java.util.List list = new ArrayList();
		while(true)  {
		   type = tokenizer.nextToken();

		   switch(type) {
		   // Numbers are reported and dropped, so a bare "42" never reaches the word list.
		   case StreamTokenizer.TT_NUMBER:
		       System.err.println("PARSING ERROR: Unexpected number: "
					  +tokenizer.nval);
		       break;
		   case StreamTokenizer.TT_WORD:
		       list.add(tokenizer.sval);
		       break;
		   // EOL and EOF end the line the same way: the words gathered so far come back as an
		   // array, or null if none were found.
		   case StreamTokenizer.TT_EOL:
		       int size = list.size();
		       if (size == 0) return null;

		       String res[] = new String[size];

		       list.toArray(res);
		       return res;
		   case StreamTokenizer.TT_EOF:
		       size = list.size();
		       if (size == 0) return null;

		       String ress[] = new String[size];

		       list.toArray(ress);
		       return ress;
		   // For quoted tokens, sval holds the text between the quotes, so spaces inside quotes
		   // stay in one word.
		   case '\"':
		       list.add(tokenizer.sval);
		       break;
		   case '\'':
		       list.add(tokenizer.sval);
		       break;
		   }
		}
	}


        /**
         * Parses the words into the static fields and then performs the chosen operation. For
         * example, "-create component foo in.xml" sets operation CREATE, comptype_str "component",
         * compname "foo" and infilename "in.xml".
         */
        private static void runCommand (String args[]) 
	throws Exception 
        {

	try {
	    for (int i=0; i<args.length; i++)
	    {
		String x = args[i];
		int ret = getToken(x);
		switch(ret) {
		case TOSTUB:
		    stubcreate = true;
                    // A flag given last, with no value after it, makes args[++i] throw; the catch
                    // below then prints usage and exits 1.
                    stubfile = args[++i];
                    break;
		case LDIF:
		    ldifwanted = true;
                    ldiffilename = args[++i];
                    break;
		case NOSCHEMACHK:
                    schemachk = false;
                    break;
		case IMPORT:
		case CHKXML:
		case CONVERT:
		    operation = ret;
		    infilename = args[++i];
		    break;
                // -fromstub takes an output file and a properties file, writes the skeleton XML
                // and returns without parsing or contacting servers.
                case FROMSTUB:
		    createXML(args[i+1], args[i+2]);
		    return;
		case CREATE:
                case GET:
                case CHANGE:
                case DELETE:
		    operation = ret;
		    i++;
		    // The type word must map to a nonzero code through getToken, or the command is
		    // rejected with "nocomptype".
		    if ( (i >= args.length) ||
			 ((comptype=getToken(args[i])) == INVALID ) )
		    {
			throw new Exception(bundle.getString("nocomptype"));
		    }
		    comptype_str = args[i];
		    i++;
		    if (i >= args.length)
		    {
			throw new Exception(bundle.getString("nocomptype"));
		    }
		    compname = args[i];
		    // Only create and change read a file; get and delete stop after the name.
		    if ((operation != GET) && (operation != DELETE)) {
			i++; 
			if (i >= args.length)
			{
			    throw new Exception(bundle.getString("nofile"));
			}
			infilename = args[i];
		    }
	
		    // A verb command must end the line; any word after it gives "toomanyargs".
		    i++;
		    if (i != args.length)
		    {
			throw new Exception(bundle.getString("toomanyargs"));
		    }
		    break;
		default:
		    throw new Exception(bundle.getString("invopt"));
		}
            }
	} catch (Exception e) {
	    // Exceptions with no message, such as a bare index error, print only the usage text.
	    if (e.getMessage() != null) {
	         System.err.println(e.getMessage());
	    }
	    System.err.println(bundle.getString("usage"));
	    System.exit(1);
	}

	// Each XML element name is bound to the class that builds its node. List values are registered
	// both with and without the iwt: prefix so that both spellings parse.
	WebtopParser parser = new WebtopParser();

	parser.register("iwt:Component",
                        "com.meltatra.portalserver.ipsadmin.Component");
	parser.register("iwt:Att",
                        "com.meltatra.portalserver.ipsadmin.Attribute");
	parser.register("iwt:Priv",
                        "com.meltatra.portalserver.ipsadmin.Privilege");
	parser.register("Val",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("Dlst",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("Alst",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("CVal",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("Rperm",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("Wperm",
                        "com.meltatra.portalserver.ipsadmin.List");

	parser.register("iwt:Val",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("iwt:Dlst",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("iwt:Alst",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("iwt:CVal",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("iwt:Rperm",
                        "com.meltatra.portalserver.ipsadmin.List");
	parser.register("iwt:Wperm",
                        "com.meltatra.portalserver.ipsadmin.List");

	// These bare names describe the App* format that CONVERT reads and writes back through toXML.
	parser.register("Component",
                        "com.meltatra.portalserver.ipsadmin.AppComponent");
	parser.register("Attributes",
                        "com.meltatra.portalserver.parser.GenericNode");
	parser.register("Privileges",
                        "com.meltatra.portalserver.parser.GenericNode");
	parser.register("Attribute",
                        "com.meltatra.portalserver.ipsadmin.AppAttribute");
	parser.register("Privilege",
                        "com.meltatra.portalserver.ipsadmin.AppPrivilege");

	Component comp = null;
	try {
	  switch(operation) {
	  case CHKXML :
	  case IMPORT:
		 comp = (Component)parser.parse(new FileInputStream(infilename));
		 // -tostub can be combined with -import or -chkxml; CHKXML stops after this, so it only
		 // checks that the file parses.
		 if (stubcreate) comp.createStubFile(stubfile);
		 if (operation == IMPORT ) {
		     comp.createProfile("component", comp._compname, ldifwanted, ldiffilename, schemachk);
                     // Imported profiles are always named under /component/ when servers are
                     // notified.
                     trigger_profile(new StringBuffer("/component/").append(comp._compname).toString(), "IMPORT");
                 }
		 System.out.println(bundle.getString("success"));
	         break;
	  case CONVERT:
		 AppComponent acmp = (AppComponent)parser.parse(new FileInputStream(infilename));
	         acmp.toXML();
		 break;
	  case CREATE :
		 // The input file holds only inner elements, so it is wrapped in an iwt:Component before
		 // parsing.
		 comp = (Component)parser.parse(createTmpWithComponent(infilename));
		 comp.createProfile(comptype_str, compname, ldifwanted, ldiffilename, schemachk);
                 // A component profile is announced as "/component/<name>"; role, domain and user
                 // profiles use the bare name.
                 trigger_profile(comptype_str.equals("component") ? new StringBuffer("/component/").append(compname).toString() : compname, "CREATE");
		 System.out.println(bundle.getString("success"));
		 break;
	  case GET :
		 comp = new Component();
		 comp.getProfile(comptype_str, compname);
		 // toXML(false) renders the fetched profile, which is printed instead of a success
		 // message.
		 System.out.println(comp.toXML(false));
		 break;
          case CHANGE :
	         comp = (Component)parser.parse(createTmpWithComponent(infilename));
		 comp.changeProfile(comptype_str, compname);
		 if (comptype_str.equals("component")) {
		     trigger_profile(new StringBuffer("/component/").append(compname).toString(), "CHANGE");
                 }
                 else {
		     trigger_profile(compname, "CHANGE");
                 }
		 System.out.println(bundle.getString("success"));
		 break;
          case DELETE :
		 comp = new Component();
		 comp.deleteProfile(comptype_str, compname);
		 if (comptype_str.equals("component")) {
		     trigger_profile(new StringBuffer("/component/").append(compname).toString(), "DELETE");
                 }
                 else {
		     trigger_profile(compname, "DELETE");
                 }
                 System.out.println(bundle.getString("success"));
		 break;
          case TOSTUB:
		 comp = (Component)parser.parse(new FileInputStream(infilename));
		 comp.createStubFile(stubfile);
	         break;
          // Reached when only flags were given: "-noschemachk" alone prints "0 : not implemented
          // yet".
          default :
		 System.out.println (new StringBuffer
			(String.valueOf(operation)).append(" : not implemented yet")
			.toString());
		 break;
	     }
	} catch (Exception e) {
		System.err.println(e.getMessage());	
		System.exit(1);
	}

	}

        /**
         * POSTs one form-encoded cache update to url and reads the reply to its end, discarding
         * it. Errors are printed, not thrown.
         */
        static void sendServerUpdate(String name, String operation, URL url)
        {
            try {
                String authStr = SystemProperties.getLdap().getProperty(
                    "java.naming.security.credentials");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                // The body carries the LDAP security credential as password, plus iwtProfileName
                // and operation. String.valueOf turns a missing credential into the text "null"
                // instead of failing.
                String passw = new StringBuffer("password=").append(URLEncoder.encode(String.valueOf(authStr), "UTF-8")).
                    append("&iwtProfileName=").append(URLEncoder.encode(name, "UTF-8")).append("&operation=").append(operation).toString();
                OutputStream os = con.getOutputStream();
                os.write(passw.getBytes("UTF-8"));
                os.flush();
                os.close();
                // The reply is read only until the stream ends, which finishes the request; its
                // content is not checked.
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
                char responseBuffer[] = new char[1024];
                while (true) {
                    int nBytes = reader.read(responseBuffer, 0, responseBuffer.length);
                    if (nBytes == -1)
                        break;
                }
            } catch (ConnectException ce) {
                // A refused connection, meaning no server listens there, passes silently; other
                // connect errors are printed.
                if (ce.getMessage().indexOf("Connection refused") == -1) {
                    System.out.println("sendServerUpdate: caught e=" + ce);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Tells the local server and every server from getServerList that profilename changed.
         * Each URL gets /UpdateProfileCache appended.
         */
        static void trigger_profile(String profilename, String operation)
        {
            try {
                Properties p = SystemProperties.getPlatform();
                String serverPort = p.getProperty("ips.server.port");
                String serverProtocol = p.getProperty("ips.server.protocol");
                String serverHost = p.getProperty("ips.server.host");
                // The list is built once and cached in _serverList; later calls reuse it.
                if (_serverList == null)
                    _serverList = getServerList();
                String finalUrl = new StringBuffer(String.valueOf(serverProtocol)).
                    append("://").append(serverHost).append(":").append(serverPort).
                    append("/UpdateProfileCache").toString();
                sendServerUpdate(profilename, operation, new URL(finalUrl));
                Iterator e = _serverList.iterator();
                while (e.hasNext()) {
                    // A bad URL for one server is skipped, so the remaining servers are still
                    // notified.
                    try {
                        String url = (String) e.next();
                        finalUrl = new StringBuffer().append(url).append("/UpdateProfileCache").toString();
                        sendServerUpdate(profilename, operation, new URL(finalUrl));
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception e) {
                System.out.println("trigger_profile: caught e=" + e);
                e.printStackTrace();
            }
        }

}
