package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.auth.module.unix.Unix;
import com.meltatra.portalserver.auth.module.unix.UnixHelper;
import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import stubs.sun.net.ftp.FtpClient;

class NfsFile {

    private static final String sccsID =
    "@(#)NfsFile.java\t1.26 02/08/01 Example Vendor, Inc.";

    String col_add = "";
    String global_localfile = "";
    StringBuffer tempString = new StringBuffer(80);
    StringBuffer fileString = new StringBuffer(80);
    int found=0;
    int numdirs = 0;
    int maxdirs = 80;
    String prior_dir = "";
    int sr = 0;
    String [] returnsrchtxt = new String[10000];
    private static Debug debug = null;

    LogManager logMgr = null;

    NfsFile(LogManager logMgr) {
        this.logMgr = logMgr;
        if (debug == null) {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }
    }


    /* Use the UNIX authentication helper for NFS resources
     */
    private int authanticate(String username, String password) {

        try {
            ResourceBundle unix_rb = Locale.getResourceBundle(
                "iwtAuthUnix","0");
            UnixHelper unixHelper = new UnixHelper(
                Unix.UNIX_HELPER_PORT, unix_rb);
            int val = unixHelper.authenticate(username,password,unix_rb);
            return val;
        } catch (LoginException e) {
            return -1;
        }
    }

    /* Quote a value for the shell so that it is passed as one literal word */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /* True when the relative name has no ".." component and so stays
     * below the directory it is joined to */
    private static boolean staysInDir(String name) {
        StringTokenizer tk = new StringTokenizer(String.valueOf(name), "/");
        while (tk.hasMoreTokens()) {
            if (tk.nextToken().equals("..")) {
                return false;
            }
        }
        return true;
    }

    String delNFSFile ( String username,String password ,String remotedir ,
                        String hostname,String user_file,String filepath,
                        String temppath,Hashtable rb,
                        String nativecharsetname ) {
        String file_to_delete="";
        String exeSt = "";
        String localdir = "";
        String remotedirsl = "";
        String random_two = (new RandomNumber()).randomNumbers();
        localdir = temppath+"/nfs.dr."+username.toUpperCase() + "." +
                   random_two;
        remotedirsl = remotedir+filepath;
        file_to_delete = localdir+"/"+user_file;
        if (!staysInDir(user_file)) {
            FileOption fw = new FileOption(logMgr);
            fw.doError((String)rb.get("error33"));
            return(rb.get("error")+(String)rb.get("error33"));
        }

// Mount the NFS resource
        doNFSmount(username, password, localdir, remotedirsl, hostname, rb,
                   nativecharsetname);

// Delete the file
        try {
            Runtime run   = Runtime.getRuntime();
            StringBuffer perm = new StringBuffer(80);
	    String [] arglist = new String[2];
	       arglist[0] = "/usr/bin/su";
	       arglist[1] = username;
	        Process p = run.exec(arglist);
		OutputStream po = p.getOutputStream();
                OutputStreamWriter outw= new OutputStreamWriter(po,
                        nativecharsetname);
                outw.write("cd " + shellQuote(localdir) + "\n" +
                       "rm " + shellQuote(file_to_delete) + "\n\n");
		outw.close();
		InputStreamReader pi = new
		    InputStreamReader(p.getInputStream(),
				      nativecharsetname);
		InputStream pe = p.getErrorStream();
		int c;
		while((c = pi.read()) > -1) {
		    perm.append((char) c);
		}
		while((c = pe.read()) > -1) {
		    perm.append((char) c);
		}
                pi.close();
                pe.close();
		exeSt = perm.toString();
	      doNFSunmount(localdir, rb);
        }
        catch(IOException e) {
	  FileOption fw = new FileOption(logMgr);
	    fw.doError(rb.get("error")+
                     (String)rb.get("error21")+e);
	  String er = rb.get("error")+
                       (String)rb.get("error21");
	  return er;
        }

        boolean flag=exeSt.indexOf(
			       (String)rb.get("readonly")) < 0 &&
          exeSt.indexOf((String)rb.get("permissiondenied"))
          < 0 &&
          exeSt.indexOf((String)rb.get("nosuchfile")) < 0;
        if( flag ) {
	return (String)rb.get("info5");
        } else {

            FileOption fw = new FileOption(logMgr);
	    fw.doError((String)rb.get("error33"));
	    return(rb.get("error")+(String)rb.get("error33"));
	}
    }

/**
 * List the NFS resource of a host as the given user.
 *
 * @param remotedir the path to be listed
 * @param temppath the temporary directory
 * @return "?" followed by the "nfs" resource string, or an error string
 */
    String doNFS(String username, String password, String remotedir ,
		 String hostname,String temppath,Hashtable rs) {
	String localdir = "";

	String random_two = (new RandomNumber()).randomNumbers();
	localdir = temppath+"/nfs.dr."+username.toUpperCase() + "." + random_two;
	if ( remotedir.equals( "" ) ) {
	    remotedir = "/";
	}
	doNFSmount(username,password,localdir,remotedir,hostname,rs,"ISO_8859-1");
	try {
	    Runtime r   = Runtime.getRuntime();
	    StringBuffer perm = new StringBuffer(80);
	    String [] arglist = new String[2];
	       arglist[0] = "/usr/bin/su";
	       arglist[1] = username;
	    Process p = r.exec(arglist);
	    OutputStream o = p.getOutputStream();
            PrintWriter outw= new PrintWriter(o);
	    outw.println("cd "+shellQuote(localdir)+"\n"+"/usr/bin/ls -n\n");
            outw.close();
	    InputStream i = p.getInputStream();
	    int c;
	    while((c = i.read()) > -1) {
		perm.append((char) c);
	    }
                i.close();
	      String exeSt = perm.toString();
          } catch(IOException e) {
	      String er = rs.get("error")+
	          (String)rs.get("error21");
	      return (er);
	  }
      doNFSunmount(localdir, rs);
      return "?" + rs.get("nfs");
    }

/**
 * Mount a NFS resource in the local host, creating a directory if not existing.
 *
 * @param username the UNIX username
 * @param password the UNIX password
 * @param localdir the temporary directory
 * @param rdir the path to be mounted
 * @param hostname the target host
 * @return the export list of the host, or the mount output if permission
 *         was denied, or an error string
 */
  String doNFSmount(String username, String password, String localdir ,
                    String rdir, String hostname, Hashtable rs,
                    String nativecharsetname) {

    String str0 = "";
    if (authanticate(username, password) != 0) {
      return( rs.get("error")+(String)rs.get("error12") );
    }
    str0 = "showmount -e "+" "+shellQuote(hostname)+"\n\n";
    String stexit = execute(str0, nativecharsetname, rs);
    str0 = stexit;
    if( vmsNotInList (str0, rdir) ) {
	stexit = rs.get("error")+(String)rs.get("error43");
	return( stexit );
    }
    if( stexit.toUpperCase().indexOf("PROGRAM NOT REGISTERED", 0) >= 0) {
        stexit = rs.get("error")+stexit;
        return( stexit );
    }
    File f = new File(localdir);
    if( ! f.exists()) {
	f.mkdir();
    }
    String str1 = "/usr/sbin/mount "+shellQuote(hostname+":"+rdir)+" "+
                  shellQuote(localdir)+"\n\n";
    stexit = execute(str1, nativecharsetname, rs);
    int x = stexit.toUpperCase().indexOf("PERMISSION DENIED");
    if( x >= 0 ) {
	    str0 = stexit;
    }
    return( str0 );
}

/**
 * Unmount a NFS resource in the local host.
 *
 * @param localdir the temporary directory
 * @return an empty string, or an error string.
 */
 String doNFSunmount(String localdir, Hashtable rs) {
    try {
	Runtime r   = Runtime.getRuntime();
	StringBuffer perm = new StringBuffer(80);
	String exeSt = "";
	Process p = r.exec(new String[] {"/usr/sbin/umount", localdir});
	InputStream i = p.getInputStream();
	int c;
	while((c = i.read()) > -1) {
	    perm.append((char) c);
	}
	i.close();
	exeSt = perm.toString();
    } catch(IOException e) {
	String er = (String)rs.get("error")+e;
	return (er);
    }
    File f = new File(localdir);
    if( f.exists() ) f.delete();
    return( "" );
 }


/**
 * Execute commands in a root shell on the local host.
 *
 * @param ccmd the commands written to the shell
 * @param rs the resource bundle
 * @return the output of the shell, or an error string.
 */
String execute ( String ccmd, String nativecharsetname, Hashtable rs) {
  Process p = null;
  InputStream ii = null;
  InputStream ie = null;
  String exeSt = "";
  try {
          Runtime r = Runtime.getRuntime();
          String str = "/usr/bin/su root";
          p = r.exec(str);
          OutputStream o = p.getOutputStream();
          OutputStreamWriter outw= new OutputStreamWriter(o,
                                                nativecharsetname);
	  String cmd = ccmd;
          outw.write(cmd);
          outw.close();
	  o.close();
          ii = p.getInputStream();
          ie = p.getErrorStream();
	  StringBuffer perm = new StringBuffer();
	  int c;
	  while((c = ii.read()) > -1) {
	      perm.append((char) c);
	  }
	  while((c = ie.read()) > -1) {
	      perm.append((char) c);
	  }
	  exeSt = perm.toString();
          return exeSt;

  } catch(IOException e1) {

      debug.error("Exception in executing\n" + ccmd,e1);

      String er = rs.get("error")+
	(String)rs.get("error21");
      return( er );
  } finally {
      try {
	  ii.close();
	  ie.close();
	  p.destroy();
      } catch (Exception ex) {
      }
      String ccmdst = "\n-------------------------------------------------------" +
	"\n" + ccmd + "\n" + exeSt + "------------------------------------------------------\n";
      debug.message(ccmdst);
  }
} // end of function




/**
 * Get a list of files and directories in the remote machine using NFS
 *
 * @param username the UNIX username
 * @param password the UNIX password
 * @param remotedir the base path on the remote host
 * @param hostname the target host
 * @param type1 the path to be listed, relative to remotedir
 * @param temppath the temporary directory
 * @return one entry per file (type, name, size and date separated by tabs)
 *         or an error string, followed by a "\0" entry
 */

    String[] getNFSDir (String username,String password,String remotedir ,
                        String hostname,String type1,String temppath,
                        Hashtable rs,
                        String nativecharsetname){

      RandomNumber random_nums = new RandomNumber();
      int index=0,i=0;
      String str0 = "";
      String str1 = "",str2 = "",str3 = "",str4 = "",str5 = "";
      String str6 = "",str8 = "",stexit = "",str7 = "";
      String localdir = "",nfile="";
      String [] nfile1 = new String[10000];

// Create a directory in the temp directory to mount the NFS resource

      String random_two = random_nums.randomNumbers();
      localdir = temppath+"/nfs.dr."+username.toUpperCase() + "." +
		 random_two;
// Mount the NFS resource
      String rdir = "";
      if( ((nfile = type1).startsWith("/")) &&
	    remotedir.equals("/") ) {
	  rdir = nfile;
      } else {
	  rdir = remotedir + nfile;
      }

      stexit = doNFSmount(username,password,localdir,rdir,hostname,rs,
                          nativecharsetname);
      if( (i=stexit.toUpperCase().indexOf("PERMISSION DENIED"))
	  >= 0 ) {
	  String er = rs.get("error")+
	      (String)rs.get("error33");
	  nfile1[0] = er;
    	  nfile1[1] = (nfile1[0+1] = "\0");
          return( nfile1 );
      } else if( (i=stexit.toUpperCase().indexOf("ERROR"))
		 >= 0 ) {
	  nfile1[0] = stexit;
    	  nfile1[1] = (nfile1[0+1] = "\0");
          return( nfile1 );
      }

// Get a directory listing of the NFS mounted resource
      String exeSt = "";
      try {
	  Runtime r   = Runtime.getRuntime();
	  StringBuffer perm = new StringBuffer(80);
	  String [] arglist = new String[2];
	      arglist[0] = "/usr/bin/su";
	      arglist[1] = username;
	  Process p = r.exec(arglist);
	  OutputStream po = p.getOutputStream();
          OutputStreamWriter outw= new OutputStreamWriter(po,
                  nativecharsetname);
          outw.write("cd "+shellQuote(localdir)+"\n"+"/usr/bin/ls -ln"+"\n\n");
          outw.close();
	  InputStreamReader pi = new
	      InputStreamReader(p.getInputStream(),
				nativecharsetname);
	  int c;
	  while((c = pi.read()) > -1) {
	      perm.append((char) c);
	  }
          pi.close();
	  exeSt =  perm.toString();
      } catch(IOException e) {

          debug.error("Exception in listing the mounted directory",e);

	  FileOption fw = new FileOption(logMgr);
	  fw.doError(rs.get("error")+
		     (String)rs.get("error33"));
	  String er = rs.get("error")+
	      (String)rs.get("error33");
	  nfile1[0] = er;
    	  nfile1[1] = (nfile1[0+1] = "\0");
          return( nfile1 );
      }

// Build the file list

      Vector nf_vect = new Vector();
      debug.message(exeSt);
      /* Collect the lines that follow the "total" line of the listing */
       System.out.println(exeSt);
       StringTokenizer stk = new StringTokenizer(exeSt,"\n");
       nf_vect.removeAllElements();
       String strToken = "";
       while(stk.hasMoreElements() ) {
	  strToken = (String)stk.nextElement();
          String str = (String)rs.get("total");
          if(strToken.startsWith(str)) {
             while(stk.hasMoreElements()) {
                nf_vect.addElement((String)stk.nextElement());
             }
          }
       }

       java.lang.Object [] nf_obj = new java.lang.Object[30];

       String strToLine = "";
      if(nf_vect.size()>0) {
        for(int std=0;std<nf_vect.size();std++) {
          strToLine = (String)(nf_vect.elementAt(std));
	StringTokenizer sk = new StringTokenizer(strToLine," ");
	 int tocount = sk.countTokens();
	 for(int j=0;j<tocount;j++) {
	    Object toObj = sk.nextToken();
	    nf_obj[j] = toObj;
	 }

	 str0 = nf_obj[0].toString(); // permissions string;
	 str1 = nf_obj[1].toString();  // number of links
	 str2 = nf_obj[2].toString(); // numeric uid;
         str3 = nf_obj[3].toString(); // numeric gid
	 str4 = nf_obj[4].toString(); // no. of bytes
	 str5 = nf_obj[5].toString(); // month
	 str6 = nf_obj[6].toString(); // day
	 str7  = nf_obj[7].toString(); // time or year
	 if(tocount >9) {
	    str8 = "";
	    for(int g=8;g<tocount;g++) {
		str8 = str8 +
			(nf_obj[g]).toString() + " ";
	    }
	 } else {
	    str8 = nf_obj[8].toString();
	 }
	str8 = str8.trim();
	if( str8.equals(".") ||  str8.equals("..") ||
            str8.equals("./") ||  str8.equals("../")) {
	    continue;
	}

         str0 = str0.substring(0,1); // file types is the first char
         if( str0.equals("l") ) {
	    str8 = str8.substring(0, str8.indexOf(" -> ")); // ls shows a link as "name -> target"
     	    File file = new File(localdir+"/"+str8);
	    if( file.isDirectory() ) {
	        str0 = "d";
	    } else {
		str0 = "_";
	    }
         }
// Get the date and time
        String str13 = str5 + " " + str6 + " " + str7;

	nfile1[index] = str0 + "\t"+str8+"\t"+str4+"\t"+str13;
	index=index+1;
         }

       }

// Append a "\0" to the listing to mark the end of the listing

      doNFSunmount(localdir, rs);
	nfile1[index] = "\0";

	return nfile1;
	}  // end of function

  String getNFSFile( String username,String password ,String remotedir ,
                      String hostname,String user_file,String filepath,
                      String temppath,Hashtable rb,String ft,
                      String nativecharsetname) {

        RandomNumber random_nums = new RandomNumber();

      String linux_src="";
      String localdir = "";
      String file_to_get="";
      String exeSt = "";
      String remotedirsl = "";
      int atsingl = ft.indexOf("@");
      String random_two = random_nums.randomNumbers();
      file_to_get = temppath+"/"+username.toUpperCase()+"."+
        "rpopen."+random_two+ft.substring(0,atsingl);

// Create a directory in the temp directory to mount the NFS resource

      localdir = temppath+"/nfs.dr."+username.toUpperCase() + "." +
                 random_two;
      remotedirsl = remotedir+filepath;
	linux_src = localdir+"/"+user_file;
      if (!staysInDir(user_file)) {
          FileOption fw = new FileOption(logMgr);
          fw.doError((String)rb.get("error33"));
          return(rb.get("error")+(String)rb.get("error33"));
      }

// Mount the NFS resource
      doNFSmount(username, password, localdir, remotedirsl, hostname, rb,
                 nativecharsetname);
      File variab = new File(file_to_get);
      if( variab.exists() ) variab.delete();

// Copy the file into the temporary directory
        try {
            Runtime r   = Runtime.getRuntime();
            StringBuffer perm = new StringBuffer(80);
	    String [] arglist = new String[2];
	       arglist[0] = "/usr/bin/su";
	       arglist[1] = username;
	        Process p = r.exec(arglist);
		OutputStream o = p.getOutputStream();
                OutputStreamWriter outw= new OutputStreamWriter(o,
                        nativecharsetname);
                outw.write("cd " + shellQuote(localdir) + "\n" +
                       "cp " + shellQuote(linux_src) + " " +
                       shellQuote(file_to_get) + "\n\n");
		outw.close();

		InputStreamReader pi = new
		    InputStreamReader(p.getInputStream(),
				      nativecharsetname);
		InputStream pe = p.getErrorStream();
		int c;
		while((c = pi.read()) > -1) {
		    perm.append((char) c);
		}
		while((c = pe.read()) > -1) {
		    perm.append((char) c);
		}
                pi.close();
                pe.close();
		exeSt = perm.toString();
	      doNFSunmount(localdir, rb);
        }
        catch(IOException e) {
	  FileOption fw = new FileOption(logMgr);
	    fw.doError(rb.get("error")+
                     (String)rb.get("error21")+e);
	  String er = rb.get("error")+
                       (String)rb.get("error21");
	  return er;
	}
      if( (exeSt.indexOf((String)rb.get("permissiondenied"))
           >= 0) || (exeSt.indexOf((String)rb.get("nosuchfile"))
                     >= 0)  ) {
	  FileOption fw = new FileOption(logMgr);
          fw.doError((String)rb.get("error33"));
          return(rb.get("error")+(String)rb.get("error33"));
      } else {
           return( file_to_get );
      }
  }

/**
 * Check that the user can log in to a host by FTP.
 *
 * @param username the UNIX username
 * @param password the UNIX password
 * @param hostname the name of the host
 * @param remotedir the path to be listed
 * @param temppath the temporary directory
 * @param rs the resource bundle
 * @return "?FTP\n", "?NFS\n" or an error string.
 */
String getUnixVMS(String username,String password,String hostname,
		  String remotedir,String temppath, Hashtable rs) {

    String hostnamev = hostname;
    String usernamev = username;
    String passwordv = password;
    String remotedirv = remotedir;
    String temppathv = temppath;

    String ftp = "false";
    String nfs = "true";

    int i3 = 0;

    try {

      FtpClient cl = new FullFtpClient(hostnamev);
      cl.login(usernamev,passwordv);
      ftp = "true";
      cl.closeServer();
    }
    catch(IOException e)
    { i3 = 1; }

    if (i3 == 1)     {  // error
	String err=rs.get("error") + (String)rs.get("error12");
	return( err );
    } else if ( i3 == 0) {

      if ( ftp.equals( "true" ) ) {
	return("?" + "FTP" + "\n");
      }

      else
      {
           String err=rs.get("error")+(String)rs.get("error16");
           return( err );
      }
    }

    else if (nfs.equals("false"))  {
    	String err=rs.get("error")+(String)rs.get("error17");
  	return( err );
    }

    else {

	String cont =  "?NFS\n";
    doNFS(usernamev,passwordv,remotedirv,
		hostnamev,temppathv,rs);


 	if ( cont.equals("") ) {
      	    String err=rs.get("error")+(String)rs.get("error19");
             return( err );
	 }
         else
    	    return cont;
   }
  }   // end of getUnixVMS function

    private boolean matchDirName(String internaldirname, String arg2){
       // true when every component of internaldirname matches the
       // corresponding leading component of arg2
       StringTokenizer nameListTokenizer = new StringTokenizer(internaldirname,"/");
       StringTokenizer dirListTokenizer = new StringTokenizer(arg2,"/");
       int nameTokenCount = nameListTokenizer.countTokens();
       int dirTokenCount  = dirListTokenizer.countTokens();
       if(nameTokenCount > dirTokenCount){
	   return false;
       }
       while(nameListTokenizer.hasMoreTokens()){
           if(!nameListTokenizer.nextToken().equals(dirListTokenizer.nextToken())){
	       return false;
	   }
       }
       return true;

    }
    String putNFSFile(String username,String password,String hostname,
                      String localdir,String filepath,String rfileinfo,
                      String remotedir,String temppath,Hashtable rb,
                      String nativecharsetname) {

      String str0 = "";
      String direc = "";
      String rdir = localdir + remotedir;
      String random_two = (new RandomNumber()).randomNumbers();
      String suc = "";

// Give the user ownership of the file to be copied

      direc = temppath+"/nfs.dr."+username.toUpperCase() + "." + random_two;
      if (!staysInDir(rfileinfo)) {
          FileOption fw = new FileOption(logMgr);
          fw.doError((String)rb.get("error33"));
          suc = (String)rb.get("error")+
                (String)rb.get("error33");
          return( suc );
      }
      if (authanticate(username, password) != 0) {
          suc = (String)rb.get("error")+(String)rb.get("error12");
          return( suc );
      }
      str0 = "/usr/bin/chown " + shellQuote(username) + " " + shellQuote(filepath);
      String stexit = execute(str0, nativecharsetname, rb);
      if( ! stexit.equals( "" ) ) {
          suc = (String)rb.get("error")+(String)rb.get("error18");
          return( suc );
      }

// Mount the remote directory

      doNFSmount(username,password,direc,rdir,hostname,rb,nativecharsetname);
      String rfile = direc + "/" + rfileinfo;

// Copy the file into the mounted directory

        String exeSt = "";
	try {
	    Runtime r   = Runtime.getRuntime();
	    StringBuffer perm = new StringBuffer(80);
	    String [] arglist = new String[2];
	       arglist[0] = "/usr/bin/su";
	       arglist[1] = username;
	    Process p = r.exec(arglist);
	    OutputStream o = p.getOutputStream();
            OutputStreamWriter outw= new OutputStreamWriter(o,
                                                    nativecharsetname);

            outw.write("cd "+shellQuote(direc)+"\ncp " + shellQuote(filepath) +
                       " " + shellQuote(rfile)+"\n");
            outw.close();
	    InputStreamReader i = new
		InputStreamReader(p.getInputStream(),
				  nativecharsetname);
	    InputStream e = p.getErrorStream();
	    int c;
	    while((c = i.read()) > -1) {
		perm.append((char) c);
	    }
	    while((c = e.read()) > -1) {
		perm.append((char) c);
	    }
            i.close();
            e.close();
	      exeSt = perm.toString();
	    doNFSunmount(direc, rb);
	} catch(IOException e) {
	  FileOption fw = new FileOption(logMgr);
	    fw.doError(rb.get("error")+
                     (String)rb.get("error21")+e);
	    String er = rb.get("error")+(String)rb.get("error21");
	    return( er );
	  }
        boolean flag=exeSt.indexOf((String)rb.get("readonly"))
	    < 0 &&
          exeSt.indexOf((String)rb.get("permissiondenied"))
          < 0 &&
          exeSt.indexOf((String)rb.get("nosuchfile")) < 0;
        if( flag ) {
          suc = (String)rb.get("info6");
        } else {
          FileOption fw = new FileOption(logMgr);
	  fw.doError((String)rb.get("error33"));
          suc = (String)rb.get("error")+
                (String)rb.get("error33");
       }
       return( suc );
}

  private String rmMntDir(String mntdir, String dir, final String oriSt) {
        if (oriSt.equals("")) return " ";
	int mntdirLength = mntdir.length();
	StringBuffer removeMntBuffer = new StringBuffer(100);
        removeMntBuffer.append(" ");
        StringTokenizer lineTokenizer = new StringTokenizer(oriSt,"\n");
        while(lineTokenizer.hasMoreTokens()){
            String line = lineTokenizer.nextToken();
            //if the length of the line is the mount point's length
            //continue;
            if(line.length() == mntdirLength){
                continue;
            }

	    if(line.startsWith("/usr/bin/find: cannot read dir")){
                int startOfJunk = line.indexOf(mntdir);
                removeMntBuffer.append(line.substring(line.indexOf("cannot"),startOfJunk));
                removeMntBuffer.append(dir);
                removeMntBuffer.append(line.substring(startOfJunk + mntdirLength + 1, line.length()));//+1 for the forward slash
            }
	    else{
		removeMntBuffer.append(line.substring(mntdirLength,line.length()));
	    }
            removeMntBuffer.append("\n");
        }

		return removeMntBuffer.toString();
    }


/**
* search(username, password, temppath, hostname, remotedir, keyword,
*                   rb, nativecharsetname)
*	This function searches the mounted NFS resource for files whose
*       names contain the keyword.
*
*	Returns: a 20-entry string array: the directory and keyword
*       labels, the matching files (entry 12), the errors of find
*       (entry 13), the number of matches (entry 18) and "\0" as the
*       last entry; the other entries are blank.
*/

    String [] search(String username,String password,String temppath,
                     String hostname,
                     String remotedir,
                     String keyword,Hashtable rb,
                     String nativecharsetname) {

      RandomNumber random_nums = new RandomNumber();
      String localdir = "";
      String [] nfile1 = new String[20];

// Create a directory in the temp directory to mount the NFS resource

      String random_two = random_nums.randomNumbers();
      localdir = temppath+"/nfs.dr."+username.toUpperCase() + random_two;

// Build the labels
      nfile1[0]=(String)rb.get("searchLabel9") +" " + remotedir ;
      if( remotedir.startsWith("//") ) {
          nfile1[0] = (String)rb.get("searchLabel9") +" " + remotedir.substring(1);
      }
      nfile1[1]=(String)rb.get("searchLabel10")+" " + keyword;
      nfile1[2]="                                        ";
      nfile1[3]="                                        ";
      nfile1[4]="                                        ";
      nfile1[5]="                                        ";
      nfile1[6]="                                        ";
       keyword = shellQuote("*"+keyword+"*");
// Mount the NFS resource
       String remdir_div = remotedir;
       doNFSmount(username, password, localdir,
			   remdir_div, hostname, rb, nativecharsetname);

// Run find on the mounted resource
      try
    {
      Runtime r   = Runtime.getRuntime();

      StringBuffer perm = new StringBuffer(80);

      Process p = r.exec(new String[] {"/usr/bin/su", username});
      OutputStream o = p.getOutputStream();
                OutputStreamWriter outw= new OutputStreamWriter(o,
                                                                nativecharsetname);

        outw.write( "cd " + shellQuote(temppath) + "\n" +
                    "/usr/bin/find " +
                    shellQuote(localdir) + " -name " + keyword + " -print\n\n" );
        outw.close();
        InputStreamReader i = new
                    InputStreamReader(p.getInputStream(),
                                      nativecharsetname);
        InputStream e = p.getErrorStream();
         int c = -1;
        while((c = i.read()) > -1) {
                    perm.append((char) c);
        }

        StringBuffer errorbufer = new StringBuffer(100);
        while((c = e.read()) > -1) {
            errorbufer.append((char)c);
        }
        i.close();

        doNFSunmount(localdir, rb);

        nfile1[7]         = "                                        ";
        nfile1[8]         = "                                        ";
        nfile1[9]         = "                                        ";
        nfile1[10]        = "                                        ";
        nfile1[11]        = "                                        ";

        nfile1[7 + 5] = rmMntDir(localdir, remotedir, perm.toString());
        int numLines = new StringTokenizer(nfile1[7 + 5],"\n").countTokens();
        if(nfile1[7+5].equals(" ")) {
            numLines = 0;
        }
        nfile1[7 + 6] = rmMntDir(localdir, remotedir, errorbufer.toString());
        nfile1[7 + 7] = "                                        ";
        nfile1[7 + 8] = "                                        ";
        nfile1[7 + 9] = "                                        ";
        nfile1[7 + 10] = "                                        ";
        nfile1[7 + 11] = "" + numLines+" "+rb.get("searchLabel15");
	nfile1[7 + 12] = "\0";
        return nfile1;

    }
    catch(IOException e)
    {
          e.printStackTrace();
    }

       return nfile1;
     }


    private boolean vmsNotInList(String filelist, String dir){
	//check whether "dir" has been exported
	StringTokenizer stk = new StringTokenizer(filelist,"\n");
	if(stk.countTokens() < 2){
	    return true;
	}
        String token = stk.nextToken();
	while(stk.hasMoreTokens()){
            token = stk.nextToken();
	    if(matchDirName(token.substring(0,token.indexOf(" ")), dir)){
	        return false;
	    }
	}
        return true;
    }
}
/* end of NfsFile class */
