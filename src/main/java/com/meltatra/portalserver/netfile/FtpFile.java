/*
 * Carries out FTP tasks for the portal server: deleting, listing, searching, downloading and
 * uploading files, plus probing a host for FTP login or NFS exports. Each FTP task opens its own
 * FullFtpClient connection, logs in, changes directory, acts, and closes it. Failures are reported
 * through FileOption.doError and returned as text built from entries in the caller's Hashtable,
 * usually prefixed by its "error" entry. Directory listings come from getFTPDirBase, which pairs
 * an NLST name list with a LIST long listing and parses the latter through processListings. The
 * recursive search (ftpDir, then findFtp) accumulates result lines in the instance fields
 * returnsrchtxt, sr, found and numdirs, so these carry over between calls on one instance.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.Debug;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import stubs.sun.net.TelnetOutputStream;
import stubs.sun.net.ftp.FtpClient;
import stubs.sun.net.ftp.FtpLoginException;

class FtpFile
{
   private static final String sccsID = "@(#)FtpFile.java\t1.34 00/03/14 Example Vendor"; 

   String col_add = "";
   String global_localfile = "";

   StringBuffer tempString = new StringBuffer(400);
   StringBuffer fileString = new StringBuffer(80);

   /**
    * Running count of names matching the search text, summed over ftpDir and every nested findFtp
    * call.
    */
   int found = 0;
   /**
    * Index of the next free slot in returnsrchtxt; some writes, such as the depth notice and the
    * final "\0", leave it unchanged.
    */
   int sr = 0;
   /**
    * Fixed capacity for search output; findFtp stops adding once fewer than eight slots remain,
    * which leaves room for the eight trailer entries ftpDir writes at the end.
    */
   String returnsrchtxt[] = new String[20000];
   /**
    * Counts every non-hidden directory listed during a search, across all levels, and is compared
    * against the level limit in findFtp.
    */
   int numdirs = 0;
   String prior_dir = "";
   LogManager logMgr = null;

   /**
    * Static, so one Debug object is shared by all instances; the first constructor creates it.
    */
   private static Debug debug = null;

   FtpFile(LogManager lm){

      logMgr = lm;
      if (debug == null) {

          debug = new Debug("iwtNetFile");
          debug.setDebug();

      }

      debug.error("FtpFile constructor.....");

   }

   /**
    * Deletes one remote file and returns the "info5" entry on success, or the built error text on
    * IOException.
    */
   String delFTPFile(String user,
                     String pass,
                     String host,
                     String dir,
                     String file,
                     String subdir,
                     java.util.Hashtable hash,
                     String DestEncoding){


      String userID = user;
      String password = pass;
      String hostname = host;
      String directory = dir;
      String delete_file = file;
      String subDirectory = subdir;

      String type_file = "";
      String passive = "";
      String directorypath = "";

      // The two parts are joined exactly as given, with no separator added, so one of them must
      // supply the slash.
      directorypath = directory + subDirectory;

      FullFtpClient ftpClient = null;

      try  {

          ftpClient = new FullFtpClient(hostname, DestEncoding);

          ftpClient.login(userID, password);

          ftpClient.cd(directorypath,DestEncoding);
     
          ftpClient.binary();

          ftpClient.delete(delete_file, DestEncoding);

          ftpClient.closeServer();

      }
      catch (IOException e) {

          // Closes the connection that was open when the failure happened; closeFtp ignores a null
          // client if the constructor itself threw.
          closeFtp(ftpClient);

          String err = e.getMessage();

          StringBuffer buf = new StringBuffer(80);

          buf.append((String)hash.get("error")).append(' ');
          buf.append((String)hash.get("delete")).append(' ');
          buf.append((String)hash.get("warning28"));

          FileOption error = new FileOption(logMgr);
 
          // The message is compared first against the table's "permissiondenied" text and then
          // against two literal server replies; if none matches, no detail is appended before the
          // file name.
          if (err.indexOf((String)hash.get("permissiondenied")) > -1) 
              buf.append((String)hash.get("warning3"));
          else 
              if (err.indexOf("No such file or directory") >= 0) 
                  buf.append((String)hash.get("error34"));
              else 
                  if (err.indexOf("Not owner") >= 0) 
                      buf.append((String)hash.get("error37"));

          buf.append(": ").append(delete_file);

          error.doError(buf.toString());

          return buf.toString();
      }

      return (String)hash.get("info5");

   }

   /**
    * Recursively searches input_dir and its subdirectories for names containing mybuf, appending
    * "<dir>/<name>" lines to returnsrchtxt and returning the running total in found.
    */
   int findFtp(String user,
               String pass, 
               String host,
               String str, 
               String input_dir, 
               String mybuf, 
               int level, 
               java.util.Hashtable hash,
               String DestEncoding){

     debug.message("FtpFile.findFtp....");  

     int depth = level;

     // With 20000 slots this stops once sr reaches 19992, keeping slots 19992 to 19999 free for
     // ftpDir's six blank lines, count line and terminator.
     if (sr + 8 >= returnsrchtxt.length){

         return found;

     }

     // level caps numdirs, the total number of directories seen so far in the whole search, not
     // the nesting depth. The notice goes into the current slot without advancing sr.
     if (numdirs > depth){

         returnsrchtxt[sr] = (String)hash.get("searchLabel11") + " " + depth + " " + (String)hash.get("searchLabel12") + "\n\n";

         return found;

     } 

     String currentdir = "";
     String newdirectory = "";

     FullFtpClient ftpClient = null;

     try  {
      
          ftpClient = new FullFtpClient(host, DestEncoding);

          ftpClient.login(user, pass);

          ftpClient.cd(input_dir,DestEncoding);

          newdirectory = ftpClient.pwd();

          // Takes the path out of the pwd reply. For a reply of 257 "/home/u" is current
          // directory, index 5 is the slash, "is current" starts at 14, and substring(5, 12) gives
          // /home/u.
          currentdir = newdirectory.substring(5,(newdirectory.indexOf("is current", 0) - 2));

          ftpClient.closeServer();

      }
      catch (IOException e){

          System.out.println("Failed Execution: " + e);

          closeFtp(ftpClient);

          return found;

      }

      // Without sizes, each entry is "type<TAB>name", and the list ends with a "\0" entry.
      String[] dd = getFTPDirBase(user, pass, host, str, input_dir, false, hash, DestEncoding);                         

      Vector directories = new Vector();

      // The last slot is skipped. Slots after the "\0" terminator can be null when hidden names
      // were dropped, hence the null check.
      for (int i = 0; i < dd.length-1; i++){

           if (dd[i] != null){

               // Default delimiters include both tab and space, so a name containing a space
               // yields more than two tokens and is ignored here.
               StringTokenizer st = new StringTokenizer(dd[i]);
  
               // must have exactly 2 tokens
               if (st.countTokens() == 2){
                  String c1 = (String) st.nextToken();
                  String c2 = (String) st.nextToken();
                  // The type column holds one character from the listing, which is "d" for
                  // directories. Hidden names, ".", ".." and empty names are neither recorded nor
                  // searched.
                  if ((c1.indexOf("d", 0) >= 0) && (!c2.startsWith(".")) && (!c2.equals(".")) && (!c2.equals("..")) && (!c2.equals(""))){

                      directories.addElement(c2);
                         
                      numdirs++;
                             
                      if (sr + 8 < returnsrchtxt.length && c2.indexOf(mybuf, 0) >= 0){

                          found++;

                          returnsrchtxt[sr] = currentdir + "/" + c2;

                          sr++;
                      }
                     
                      prior_dir = input_dir;

                      input_dir = prior_dir + "/" + c2;  


                  }

                  // Entries of every other type are matched only by name and are never descended
                  // into.
                  if (c1.indexOf("d", 0) < 0){ 

                      if (!c2.equals("")){

                          if (sr + 8 < returnsrchtxt.length && c2.indexOf(mybuf, 0) >= 0){

                              found++;

                              returnsrchtxt[sr] = currentdir + "/" + c2;

                              sr++;

                          }

                      }

                  }

               }

          }

      }

      // Each recorded subdirectory is searched with a path built from this directory's pwd reply,
      // passing the same level so the shared numdirs limit applies throughout.
      if (directories.size() > 0){
  
          for (int i = 0; i < directories.size(); i++){

              String subdir = (String)directories.elementAt(i);

              if ((!subdir.equals(".")) && (!subdir.equals("..")) && (!subdir.equals(""))) {

                  String dd_dir = newdirectory.substring(5,(newdirectory.indexOf("is current", 0) - 2));

                  input_dir = dd_dir + "/" + subdir;

                  findFtp(user, pass, host, str, input_dir, mybuf, level, hash, DestEncoding);

              }

          }

      }

      // The value returned is the cumulative instance count, not the number found in this call.
      return found;

   }

   /**
    * Starts a search at dir: it writes an eight-line header into returnsrchtxt, matches the
    * top-level listing, recurses through findFtp, then appends a trailer and returns the shared
    * array itself.
    */
   String[] ftpDir(String user, 
                   String pass, 
                   String host, 
                   String str, 
                   String mybuf, 
                   String dir, 
                   int level, 
                   java.util.Hashtable hash,
                   String DestEncoding){

     debug.message("FtpFile.ftpDir.......");  

     String userID = user;
     String password = pass;
     String hostname = host;
     String newpath = str;
     String searchbuffer = mybuf;
     String rootFtp = dir;

     int depth = level;

     // A leading double slash is shown with one slash dropped, so "//pub" is displayed as "/pub".
     if (rootFtp.startsWith("//")){

         returnsrchtxt[sr] = (String)hash.get("searchLabel9") + " " + rootFtp.substring(1) + "\n";

     }
     else {

         returnsrchtxt[sr] = (String)hash.get("searchLabel9") + " " + rootFtp + "\n";

     }

     sr++;

     returnsrchtxt[sr] = (String)hash.get("searchLabel10") + " " + searchbuffer + "\n\n";

     sr++;

     returnsrchtxt[sr] = (String)hash.get("searchLabel11") + " " + depth + " " + (String)hash.get("searchLabel12") + "\n\n";

     sr++;

     // Five blank padding entries follow the three label lines, making the header eight slots
     // long.
     returnsrchtxt[sr] = "                                        ";

     sr++;

     returnsrchtxt[sr] = "                                        ";

     sr++;

     returnsrchtxt[sr] = "                                        ";

     sr++;

     returnsrchtxt[sr] = "                                        ";

     sr++;

     returnsrchtxt[sr] = "                                        ";

     sr++;

     String directorypath = "";

     String newdirectory = "";

     String currentdir = "";

     FullFtpClient ftpClient = null;

     // A failure here is only printed. currentdir then stays empty, so matches are reported as
     // "/name".
     try  {

          ftpClient = new FullFtpClient(host, DestEncoding);

          ftpClient.login(user, pass);

          ftpClient.cd(rootFtp,DestEncoding);

          newdirectory = ftpClient.pwd();

          currentdir = newdirectory.substring(5,(newdirectory.indexOf("is current", 0) - 2));

          ftpClient.closeServer();

      }
      catch (IOException e){ System.out.println("Failed Execution: " + e); closeFtp(ftpClient); }

      Vector directories = new Vector();

      // showSize is false, so getFTPDirBase changes to rootFtp alone and ignores newpath.
      String[] dd = getFTPDirBase(userID, password, hostname, newpath, rootFtp, false, hash, DestEncoding);

      // On failure the first entry holds the error text; replacing the array with a single empty
      // entry makes the loop below run zero times.
      if (dd[0].indexOf((String)hash.get("error")) > -1) dd = new String[] {""};

      for (int i = 0; i < dd.length-1; i++) {

           if (dd[i] != null){

               // Splitting on tab alone keeps names that contain spaces intact, unlike findFtp.
               StringTokenizer st = new StringTokenizer(dd[i],"\t");
  
               // must have exactly 2 tokens
               if (st.countTokens() == 2){

                   String c1 = (String) st.nextToken();

                   String c2 = (String) st.nextToken();

                   // Every directory is queued for recursion, but only non-hidden ones count
                   // toward numdirs and are matched against the search text.
                   if (c1.indexOf("d", 0) >= 0) {

                       directories.addElement(c2);

                       if ((!c2.startsWith(".")) && (!c2.equals(".")) && (!c2.equals("..")) && (!c2.equals(""))){

                           numdirs++;

                           if (c2.indexOf(searchbuffer, 0) >= 0){

                               found++;

                               returnsrchtxt[sr] = currentdir + "/" + c2;
 
                               sr++;
                           }

                      }

                   } 
                   else {

                          if (c2.indexOf(searchbuffer, 0) >= 0){

                              found++;

                              returnsrchtxt[sr] = currentdir + "/" + c2;

                              sr++;

                          }

                   }

               }

           }

      }

      // Subdirectory paths here are built from rootFtp as given, whereas findFtp builds them from
      // the pwd reply.
      if (directories.size() > 0){
  
          for (int i=0; i < directories.size(); i++){

               String subdir = (String)directories.elementAt(i);

               if ((!subdir.equals(".")) && (!subdir.equals("..")) && (!subdir.equals(""))){

                   String directory = rootFtp +"/"+ subdir;

                   findFtp(userID, password, hostname, newpath, directory, searchbuffer, depth, hash, DestEncoding);

               }

          }

      }

      // The trailer is six blank lines, then the count line, then the "\0" terminator, which is
      // written without advancing sr.
      returnsrchtxt[sr] = "                                        ";

      sr++;

      returnsrchtxt[sr] = "                                        ";

      sr++;

      returnsrchtxt[sr] = "                                        ";

      sr++;

      returnsrchtxt[sr] = "                                        ";

      sr++;

      returnsrchtxt[sr] = "                                        ";

      sr++;

      returnsrchtxt[sr] = "                                        ";

      sr++;

      returnsrchtxt[sr] = Integer.toString(found) + " " + (String)hash.get("searchLabel15");

      sr++;

      returnsrchtxt[sr] = "\0";

      // The array returned is the instance field, so any later search on this instance writes into
      // the same array.
      return returnsrchtxt;

    }

   /**
    * Lists dir relative to str, one "type<TAB>name<TAB>size<TAB>date" string per visible entry,
    * with a final "\0" entry.
    */
   String[] getFTPDir(String user, 
                      String pass, 
                      String host,
                      String str,
                      String dir,
                      java.util.Hashtable hash,
                      String DestEncoding){
     
        return getFTPDirBase(user, pass, host, str, dir, true, hash, DestEncoding);

    }

   /**
    * Builds the directory listing used by getFTPDir, ftpDir and findFtp. On any failure it returns
    * a two-element array: the error text, then "\0".
    */
   private String[] getFTPDirBase(String user, 
                                  String pass, 
                                  String host,
                                  String str,
                                  String dir,
                                  boolean showSize,
                                  java.util.Hashtable hash,
                                  String DestEncoding){

     
      String userID = user;
      String password = pass;
      String hostname = host;
      String newpath = str;
      String rootFtp = dir;

      String content;

      FullFtpClient ftpClient = null;

        try  {
              ftpClient = new FullFtpClient(hostname, DestEncoding);

              ftpClient.setMachineToAccess(hostname);

              ftpClient.login(userID, password);

              // When showing sizes, the directory is taken relative to the base path.
              ftpClient.cd(showSize ? newpath + rootFtp : rootFtp,DestEncoding);
              
              // NLST and then LIST are fetched over the same connection; processListings pairs the
              // two results by position.
              Vector namesOfFiles = getNamesList(ftpClient, DestEncoding);

              Vector listing = getList(ftpClient, false, DestEncoding);

              String[][] dirlist = processListings(namesOfFiles, listing);

              ftpClient.closeServer();

              int length = namesOfFiles.size();

              // One extra slot holds the terminator. Because dot-names are skipped, trailing slots
              // may stay null.
              String[] directories = new String[length + 1];

              String name;
              int i = 0;

              for (int n = 0; n < length; n++) {

                   name = dirlist[n][1];

                   // This drops ".", ".." and every hidden name.
                   if (name.startsWith(".")){

                       continue;

                   }

                   StringBuffer buf = new StringBuffer(100);

                   buf.append(dirlist[n][0]);
                   buf.append("\t");
                   buf.append(dirlist[n][1]);

                   // Size comes before date. For example, a Unix entry yields
                   // "-<TAB>report.txt<TAB>1024<TAB>Jan  5 10:30".
                   if(showSize) {

                      buf.append("\t");
                      buf.append(dirlist[n][3]);
                      buf.append("\t");
                      buf.append(dirlist[n][2]);

                   }

                   directories[i++] = buf.toString();
               }

               directories[i] = "\0";
               return directories;

          }
          catch (FileNotFoundException e){

               content = (String)hash.get("error") + " " + (String)hash.get("error29");

               debug.error(content + (e.getMessage()));
          }
          catch (FtpLoginException e){

               String msg = (String)hash.get("login-failed");

               // Falls back to a built-in text when the table has no "login-failed" entry or that
               // entry is empty.
               if (msg == null) 
                   msg = "Login failed:" + e.getMessage();
               else
                   if (msg.equals("")) 
                       msg = "Login failed:" + e.getMessage();

               content = (String)hash.get("error") + msg;

               debug.error(e.getMessage());
           
          }
          catch (Throwable e){

                e.printStackTrace();

               String errString = e.getMessage();

               // Both capitalisations of the server's reply are checked; any other failure maps to
               // "error20".
               if ((errString.indexOf("Permission Denied") > -1) || (errString.indexOf("Permission denied") > -1)){

                   content = (String)hash.get("error") + (String)hash.get("error6");

               }
               else {

                 content = (String)hash.get("error") + (String)hash.get("error20");

               }

               debug.error(e.getMessage());

          }

          // Every catch branch falls through to here; the success path returned earlier inside the
          // try.
          FileOption error = new FileOption(logMgr);

          error.doError(content);

          closeFtp(ftpClient);

          return new String[]{ content, "\0" };

   }

   /**
    * Downloads filen from str+dir into temp_dir under a name built from the user and version. It
    * returns the local path on success or error text on failure.
    */
   String getFTPFile(String user,
                     String pass, 
                     String host,
                     String str,
                     String filen,
                     String dir,
                     String temp_dir,
                     java.util.Hashtable hash,
                     String version,
                     String DestEncoding){

     String userID = user;
     String password = pass;
     String hostname = host;
     String newPath = str;

     String ftp_file = filen;

     String type_file = "";
     String passive = "";
     String directorypath = "";

     byte buf[] = null;
     String s = new String();

     BufferedOutputStream out = null;

     String local_file = temp_dir;

     // The local name is the upper-cased user followed by version up to its "@". For example, user
     // "abc" and version "3@x" give "ABC3".
     int postfix = version.indexOf("@");

     RandomNumber random = new RandomNumber();
 
     random.randomNumbers();

     String localName = userID.toUpperCase() + version.substring(0,postfix);

     // Rejects names that are empty, "." or "..", that contain a slash, backslash or NUL, or that
     // File would not treat as a single name component, so the joined path names an entry directly
     // inside temp_dir.
     if (!isPlainFileName(localName)) {

         FileOption error = new FileOption(logMgr);

         error.doError((String)hash.get("error21"));

         return (String)hash.get("error") + (String)hash.get("error21");

     }

     String local = local_file + "/" + localName; 

     String display_contents = "";

     FullFtpClient ftpClient = null;
     InputStream is2 = null;
     boolean done = false;

     try {

          File rfile = new File(local);

          // Any earlier file with this name is removed before the output stream is opened.
          if (rfile.exists()) rfile.delete();

          // The local file is created before connecting. Each early return below passes through
          // finally, which deletes it again because done is still false.
          out = new BufferedOutputStream(new FileOutputStream(rfile));

          try {
              ftpClient = new FullFtpClient(hostname, DestEncoding);
          }  catch (Exception ee)   {

              System.out.println("Failed to Bind on Port 21 to host: " + host);

              ee.printStackTrace();

              debug.error("Failed to Bind on Port 21 to host: " + host);

              return (String)hash.get("error") + (String)hash.get("error19");

          }

          try {

              ftpClient.login(userID, password);             

          }  catch (Exception ee)   {

              System.out.println("Login Error to " + host);

              ee.printStackTrace();

              debug.error("Login Error to " + host);

              return (String)hash.get("error") + (String)hash.get("error12");

          }

          try {          

                directorypath = newPath + dir;

                ftpClient.cd(directorypath,DestEncoding);

          }  catch (Exception ee)   {

                System.out.println("Cannot change to directory " + newPath + dir);

                ee.printStackTrace();

                debug.error("Cannot change to directory " + newPath + dir);

                return (String)hash.get("error") + (String)hash.get("error20");
          }
            
          String res = ftpClient.pwd();

          System.out.println("Changed to Directory " + res);

          ftpClient.setMachineToAccess(hostname);

          ftpClient.binary();

          is2 = ftpClient.get(ftp_file);

          byte[]  buffer = new byte[8192]; // 8K buffer

      
          // The first read is kept separately so its bytes can be inspected afterwards.
          int first = is2.read(buffer);

          if (first > 0) out.write(buffer,0,first);

          // Built from the whole 8K buffer, including unfilled bytes past the first read, and
          // decoded with the platform default charset.
          display_contents = new String(buffer);

          int n = 0;
 
          while ((n = is2.read(buffer)) > 0){

              out.write(buffer,0,n);  

          }

          is2.close();

          out.flush();

          out.close();

          ftpClient.closeServer();

          done = true;
   
      }

      catch (Exception e){

          FileOption error = new FileOption(logMgr);

          error.doError((String)hash.get("error21"));

          return (String)hash.get("error") + (String)hash.get("error21");

      }
      finally {

          // done is set only after every stream and the connection have closed normally. Any other
          // exit closes what is open and deletes the partial file.
          if (!done) {
              closeQuietly(is2);
              closeQuietly(out);
              closeFtp(ftpClient);
              new File(local).delete();
          }
      }

      // If the first chunk contains the table's permission-denied or no-such-file text, error6 is
      // returned and the downloaded file is left on disk.
      if ((display_contents.indexOf((String)hash.get("permissiondenied")) < 0) && (display_contents.indexOf((String)hash.get("nosuchfile")) < 0))    { 

          return local;
      }
      else 
      {  

          FileOption error = new FileOption(logMgr);
          error.doError((String)hash.get("error6"));
          return (String)hash.get("error") + (String)hash.get("error6");
      }

   }

    /**
     * Checks that a name can be appended to a directory path as a single file name.
     */
    private static boolean isPlainFileName(String name) {

            return name.length() > 0 && !name.equals(".") && !name.equals("..")
                   && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                   && name.indexOf('\0') < 0
                   && new File(name).getName().equals(name);
    }

    /**
     * Used only in cleanup after a failure, where a second exception from close would hide the
     * first.
     */
    private static void closeQuietly(Closeable c) {

            if (c == null) return;
            try { c.close(); } catch (Exception e) { }
    }

    /**
     * Accepts null because callers invoke it on failure paths where the client constructor may
     * have thrown.
     */
    static void closeFtp(FtpClient ftpClient) {

            if (ftpClient == null) return;
            try { ftpClient.closeServer(); } catch (Exception e) { }
    }

    /**
     * Reads a listing from the data connection as text lines decoded with DestEncoding. nameOnly
     * selects the short name list; otherwise the long listing is read.
     */
    private Vector getList(FullFtpClient ftpClient, boolean nameOnly, String DestEncoding) throws Exception {

            FilterInputStream is = null;       

            Vector v = new Vector();

            if (nameOnly){
  
                is = (FilterInputStream)ftpClient.nlist();
            } else {

                is = (FilterInputStream)ftpClient.list(true);
            }

            // The cast requires the client to return a FilterInputStream for both listing kinds.
            InputStreamReader is_reader = new InputStreamReader(is, DestEncoding);
            BufferedReader br = new BufferedReader(is_reader); 

            String line = null;

            while((line = br.readLine()) != null){

                 v.add(line);

            }

            br.close();
            is_reader.close();
            is.close();
            is = null;
            is_reader = null;
            br = null;

            return v;
    }

    private Vector getNamesList(FullFtpClient ftpClient, String DestEncoding) throws Exception {

            return getList(ftpClient, true, DestEncoding);

    }

   /**
    * Probes host according to str. With "FTP" it attempts a login and returns "?FTP\n" or error
    * text. With "NFS" it runs showmount -e and returns "?NFS\n" or error text. Any other type
    * gives an empty string.
    */
   String getUnixVMS(String user, 
                     String pass, 
                     String host, 
                     String str, 
                     String dir,
                     java.util.Hashtable hash){

      debug.error("FtpFile.getunixvms....");

      String localhost = host;
      String userName = user;
      String password = pass;
      String b_type = str;

      int flag = 0;

      String s = "";

      if (b_type.indexOf("FTP", 0) >= 0){ 

          FtpClient ftpClient = null;

          try  {

              // This constructor takes no encoding, unlike the other tasks in this class.
              ftpClient = new FullFtpClient(localhost);
              ftpClient.login(userName, password);
              ftpClient.closeServer();

          }
          catch (IOException e){

              // A failed login reports error21 here and then error12 below, so two errors are
              // logged.
              closeFtp(ftpClient);
              FileOption error = new FileOption(logMgr);
              error.doError((String)hash.get("error21"));
              flag = 1;

          }

          if (flag == 1){ // check if login failed

              FileOption error = new FileOption(logMgr);
              error.doError((String)hash.get("error12"));
              return (String)hash.get("error") + (String)hash.get("error12");

          }

          else {

              return "?FTP\n";
          }
      }
      else {

          if (b_type.indexOf("NFS", 0) >= 0){

              StringBuffer data = new StringBuffer();
              Process process = null;
              Runtime rt = Runtime.getRuntime();

              try {

                   // Passing the command as an array runs showmount directly, with the host as a
                   // separate argument and no shell involved.
                   process = rt.exec(new String[] { "showmount", "-e", localhost });

                   InputStream ips = process.getInputStream();
                   InputStream ipse = process.getErrorStream();
                   char c;

                   int myint = 0;

                   // All of standard output is read before standard error. Each byte is appended
                   // as a char without charset decoding.
                   while((myint = ips.read()) > -1){

                          c = (char)myint;
                          data.append(c);
                   }  

                   while ((myint = ipse.read()) > -1){

                           c = (char) myint;
                           data.append(c);
                   }

                   ips.close();
                   ipse.close();
              } 
              catch (IOException e){ return (String)hash.get("error") +  (String)hash.get("error21");      }

              s = data.toString();

              // This marker in the combined output is treated as the host not offering the mount
              // service.
              int chk = s.indexOf("Program not registered", 0);

              if (chk >= 0){

                  return (String)hash.get("error") +  s;

              }

              else {

                    return "?NFS\n";

              }

          }
      }

      return "";

    }

    /**
     * Chooses a parser from the last LIST line: a line starting with a Unix file-type letter
     * selects the Unix parser, anything else the MS-DOS style one.
     */
    private String[][] processListings(Vector namesOfFiles, Vector listing) throws Exception{

            String line = null;

            int length = listing.size();

            if (length <= 0){
                                                                                                                                     
               // An empty LIST produces an empty array.
               return new String[0][];
            }

            line = (String)listing.elementAt(length-1);

            boolean isMSListingType = (line.startsWith("-") || line.startsWith("d") || line.startsWith("l") || 
                                       line.startsWith("d") || line.startsWith("b") || line.startsWith("c") || 
                                       line.startsWith("p") || line.startsWith("s") || line.startsWith("D"));

            // The flag is inverted so it now means the line does not look like Unix output. For
            // example, "drwxr-xr-x ..." picks Unix, while "01-05-24  10:30AM  <DIR>  pub" starts
            // with a digit and picks MS style.
            isMSListingType = !isMSListingType;

            String[][] dirInfo = null;

            if (isMSListingType){
 
                dirInfo = processMSDirectoryListingType(namesOfFiles, listing);
          
            } else {

                     dirInfo = processUnixDirectoryListingType(namesOfFiles, listing);

            }
     
            return dirInfo;

    }
    /**
     * Fills rows of {type, name, date, size} for lines like "01-05-24  10:30AM  1024 report.txt".
     * Name i is paired with LIST line i, so both lists must be the same length and in the same
     * order.
     */
    private String[][] processMSDirectoryListingType(Vector namesOfFiles, Vector listing) throws Exception{
                                                                                                                                        
            int length = namesOfFiles.size();
            String[][] dirInfo = new String[length][4];
            String namesFromListing = null, dirListingLine = null;

            for(int i = length - 1; i >= 0; i--){

                dirInfo[i][1] = namesFromListing = (String)namesOfFiles.elementAt(i);
                dirListingLine = (String)listing.elementAt(i);

                // Directories get type "d" and size "0"; the non-null size then skips the size
                // scan below.
                if (dirListingLine.indexOf("<DIR>")>0) {
                    dirInfo[i][3] = "0";
                    dirInfo[i][0] = "d";
                } else {

                        dirInfo[i][0] = "-";
                }

                //Extract date and time, then size
                int pointer = 0;
                // Get date and time
                while(pointer<dirListingLine.length()){

                     if (dirListingLine.charAt(pointer) == ' ') break;
                        pointer++;
                }

                while(pointer<dirListingLine.length()){

                     if (dirListingLine.charAt(pointer) != ' ') break;
                        pointer++;
                }

                while(pointer<dirListingLine.length()){

                     if (dirListingLine.charAt(pointer) == ' ') break;
                        pointer++;
                }

                // The first two tokens, date and time, are kept with their spacing, giving
                // "01-05-24  10:30AM" in the example.
                dirInfo[i][2] = dirListingLine.substring(0, pointer);


                if (dirInfo[i][3] == null){

                    int end = -1;

                    while(pointer<dirListingLine.length()){

                          if (dirListingLine.charAt(pointer) != ' ') break;
                             pointer++;
                    }

                    end = pointer;

                    while(pointer<dirListingLine.length()){

                          if (dirListingLine.charAt(pointer) == ' ') break;
                             pointer++;
                    }

                    // For a file, the next token after the time is the size, which is "1024" in
                    // the example.
                    dirInfo[i][3] = dirListingLine.substring(end, pointer);

                }

            }

            return dirInfo;

    }

   /**
    * Fills {type, name, date, size} rows from Unix long-listing lines. Names and lines are paired
    * counting back from the end, so extra leading LIST lines such as a "total" line are passed
    * over.
    */
   private String[][] processUnixDirectoryListingType(Vector namesOfFiles, Vector listing) throws Exception
   {
  
            int length = namesOfFiles.size();
            int dirLength = listing.size();
            String[][] dirInfo = new String[length][4];
            String namesFromListing = null, dirListingLine = null;

            for(int i = length - 1, j = dirLength-1; i >= 0; i--, j--){ 

                dirInfo[i][1] = namesFromListing = (String)namesOfFiles.elementAt(i);
                dirListingLine = (String)listing.elementAt(j);

                if (dirListingLine.charAt(0) == 'd') {

                    dirInfo[i][0] = "d";
                } else {

                        // The type is the line's first character, so a link gives "l" and a plain
                        // file gives "-".
                        dirInfo[i][0] = String.valueOf(dirListingLine.charAt(0));
                }

                //Extract date and size, walking back from the name
                int endOfSpace = -1;
                // Skip the spaces before the name
                int start = dirListingLine.lastIndexOf(namesFromListing) - 1;

                while (start >= 0) {
                       if (dirListingLine.charAt(start) != ' ') break;
                          start--;
                }

                int end = start + 1;

                // Time or year
                while (start >= 0) {
                       if (dirListingLine.charAt(start) == ' ') break;
                          start--;
                }

                while (start >= 0) {
                       if (dirListingLine.charAt(start) != ' ') break;
                          start--;
                }

                // Day
                while (start >= 0) {
                       if (dirListingLine.charAt(start) == ' ') break;
                          start--;
                }

                while (start >= 0) {
                       if (dirListingLine.charAt(start) != ' ') break;
                          start--;
                }

                // Month
                while (start >= 0) {
                       if (dirListingLine.charAt(start) == ' ') break;
                          start--;
                }

                // For "-rw-r--r-- 1 u g 1024 Jan  5 10:30 report.txt" the three tokens before the
                // name give "Jan  5 10:30".
                dirInfo[i][2] = dirListingLine.substring(start+1, end);

                // Continue to get the size
                while (start >= 0) {

                       if (dirListingLine.charAt(start) != ' ') break;
                          start--;
                }

                endOfSpace = start+1;

                while(start >= 0) {
 
                      if (dirListingLine.charAt(start) == ' ') break;
                         start--;
                }

                // The token before the month is the size, which is "1024" in that example.
                dirInfo[i][3] = dirListingLine.substring(start+1, endOfSpace);

            }

            return dirInfo;
    } 
    
    /**
     * Uploads the local file named by local into the remote directory str+dir under the name
     * remotedir. It returns the "info6" entry on success, or error21 text on IOException.
     */
    String putFTPFile(String user, 
                      String pass, 
                      String host, 
                      String str, 
                      String local, 
                      String remotedir, 
                      String dir, 
                      java.util.Hashtable hash,
                      String DestEncoding){

      String userID = user;
      String password = pass;
      String hostname = host;
      String newfilename = str;
      String charAttr = local;
      String remotename = remotedir;
      String old_directory = dir;

      String type_file = "";
      String passive = "";
      String directorypath = "";

      directorypath = newfilename + old_directory;

      int len = 0;
      int BUFFER_SIZE = 1024*1024;
      byte[] buff = null;

      FullFtpClient ftpClient = null;
      TelnetOutputStream ftpOS = null;
      FileInputStream fin = null;

      try  {

          ftpClient = new FullFtpClient(hostname, DestEncoding);

          ftpClient.login(userID, password);

          ftpClient.cd(directorypath,DestEncoding);
          ftpClient.binary();
          ftpClient.setMachineToAccess(hostname);

          ftpOS = ftpClient.put(remotename, DestEncoding);

          fin = new FileInputStream(charAttr);

          // available() serves as the file length when sizing the buffer, which is capped at 1 MB.
          // An empty file gives a zero-length buffer, so the first read returns 0 and an empty
          // file is sent.
          len = fin.available();

          if (len > BUFFER_SIZE) {
              buff = new byte[BUFFER_SIZE];
          }
          else {

              buff = new byte[len];

          }

          int nb_bytes = 0;
 
          // The loop ends on the first read that returns 0 or -1.
          do{

              nb_bytes = fin.read(buff);
              if (nb_bytes > 0) ftpOS.write(buff, 0, nb_bytes);

          }
          while (nb_bytes > 0);

          // The data stream is flushed and closed before closeServer, so every byte is written
          // before the control connection closes.
          ftpOS.flush(); 

          nb_bytes=0;
          fin.close();
          ftpOS.close();
          ftpClient.closeServer();

      }
      catch (IOException e){

          // Closes only what was opened before the failure; each helper ignores null.
          closeQuietly(fin);
          closeQuietly(ftpOS);
          closeFtp(ftpClient);

          FileOption error = new FileOption(logMgr);

          error.doError((String)hash.get("error21"));

          return (String)hash.get("error") +(String)hash.get("error21");      

      }

      return (String)hash.get("info6"); 
   }
}
