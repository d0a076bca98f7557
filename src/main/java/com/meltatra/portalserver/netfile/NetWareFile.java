package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.Debug;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import stubs.sun.net.TelnetOutputStream;

class NetWareFile {
    private static final String sccsID = "@(#)NetWareFile.java\t1.1 00/08/31 Example Corp.";
    private final int MAX_COLUMNS = 8;
    String col_add = "";
    String global_localfile = "";
    StringBuffer tempString = new StringBuffer(400);
    StringBuffer fileString = new StringBuffer(80);
    int found = 0;
    int sr = 0;
    String[] returnsrchtxt = new String[20000];
    int numdirs = 0;
    String prior_dir = "";
    LogManager logMgr = null;
    private static Debug debug = null;

    NetWareFile(LogManager lmgr) {
        logMgr = lmgr;
        if (debug == null) {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }
    }

    /*
     * Method to delete a file on an FTP Server.
     * 
     * @param user The user parameter passed from the IWT Server Wrapper.
     * 
     * @param pass The pass parameter passed from the IWT Server Wrapper.
     * 
     * @param host The host parameter passed from the IWT Server Wrapper.
     * 
     * @param dir The dir parameter passed from the IWT Server Wrapper.
     * 
     * @param localfile Is the localfile that is specified for deletion.
     * 
     * @param remoteDir The remoteDir that is used for specifying the directory
     * path
     * 
     * @param deletetxt Strings specific to the Delete FTP function.
     * 
     * @return retval The status of the delete FTP file.
     */
    String delFTPFile(String user,
                      String pass,
                      String host,
                      String dir,
                      String localfile,
                      String remoteDir,
                      Hashtable deletetxt)
    {
        String errmsg = "";
        FullFtpClient ftpClient = null;
        String retval = "";
        StringBuffer buf = new StringBuffer(80);
        String remote_file = "";
        String remote_path = "";
        remote_path = dir + remoteDir;
        remote_file = localfile;
        try {
            ftpClient = new FullFtpClient(host);
            ftpClient.login(user, pass);
            ftpClient.cd(remote_path);
            ftpClient.binary();
            ftpClient.delete(remote_file, null);
            ftpClient.closeServer();
        } catch (IOException e) {
            FtpFile.closeFtp(ftpClient);
            errmsg = e.getMessage();
            buf.append((String) deletetxt.get("error"));
            buf.append(' ');
            buf.append((String) deletetxt.get("delete"));
            buf.append(' ');
            buf.append((String) deletetxt.get("warning28"));
            FileOption foption = new FileOption(logMgr);
            if (errmsg.indexOf((String) deletetxt.get("permissiondenied")) > -1) {
                buf.append((String) deletetxt.get("warning3"));
            } else if (errmsg.indexOf("No such file or directory") >= 0) {
                buf.append((String) deletetxt.get("error34"));
            } else if (errmsg.indexOf("Not owner") >= 0) {
                buf.append((String) deletetxt.get("error37"));
            }
            buf.append(": ");
            buf.append(remote_file);
            foption.doError(buf.toString());
            return buf.toString();
        }
        retval = (String) deletetxt.get("info5");
        return retval;
    }

    /*
     * Method to search and find matches to the search string as created by the
     * ftpDir Method.
     * 
     * @param user The user parameter passed from the IWT Server Wrapper.
     * 
     * @param pass The pass parameter passed from the IWT Server Wrapper.
     * 
     * @param host The host parameter passed from the IWT Server Wrapper.
     * 
     * @param dir The dir parameter passed from the IWT Server Wrapper.
     * 
     * @param path Is the current path we have recursed to while searching.
     * 
     * @param ftpSearchSpec Is the text to find as from the search FTP
     * interface.
     * 
     * @param maxfiles The maximum number of directories to search.
     * 
     * @param strings Strings specific to the FTPSearch function.
     * 
     * @return found The count of items found.
     */
    int findFtp(String user,
                String pass,
                String host,
                String dir,
                String path,
                String ftpSearchSpec,
                int maxfiles,
                Hashtable strings) {
        String resultString = "";
        StringBuffer list_of_files = new StringBuffer(400);
        String pwdReply = "";
        String pwdText = "";
        int x2;
        if (sr + 8 >= returnsrchtxt.length)
            return found;
        if (numdirs > maxfiles) {
            returnsrchtxt[sr] = (String) strings.get("searchLabel11") + " "
                                + maxfiles + " "
                                + (String) strings.get("searchLabel12") + "\n\n";
            return found;
        }
        String curdirGetr = "";
        String remote_path = path;
        FullFtpClient ftpClient = null;
        try {
            ftpClient = new FullFtpClient(host);
            ftpClient.login(user, pass);
            ftpClient.cd(remote_path);
            pwdText = ftpClient.pwd();
            pwdReply = pwdText.toLowerCase();
            curdirGetr = pwdReply.substring(5,
                                           pwdReply.indexOf((String) strings.get("iscurrent"),
                                                           0) - 2);
            ftpClient.setMachineToAccess(host);
            BufferedReader rdr = new BufferedReader(new InputStreamReader(ftpClient.list()));
            String line_str;
            while ((line_str = rdr.readLine()) != null) {
                list_of_files.append(line_str).append("\n");
            }
            resultString = list_of_files.toString();
            rdr.close();
            ftpClient.closeServer();
        } catch (IOException e) {
            System.out.println("Failed Execution: " + e);
            FtpFile.closeFtp(ftpClient);
        }
        Vector alldirs = new Vector();
        Vector fileVector = new Vector();
        StringTokenizer st2 = new StringTokenizer(resultString, "\n");
        fileVector.removeAllElements();
        String line = "";
        while (st2.hasMoreElements()) {
            line = (String) st2.nextElement();
            if (line.startsWith((String) strings.get("total"))) {
                while (st2.hasMoreElements()) {
                    fileVector.addElement((String) st2.nextElement());
                }
            }
        }
        Object[] rests = new Object[300];
        if (fileVector.size() > 0) {
            for (int x = 0; x < fileVector.size(); x++) {
                String fileString = (String) fileVector.elementAt(x);
                StringTokenizer st3 = new StringTokenizer(fileString, " ");
                String nameColumns = "";
                int tkCount = st3.countTokens();
                for (x2 = 0; x2 < tkCount; x2++)
                    rests[x2] = st3.nextToken();
                String permissions = "";
                String entryName = "";
                permissions = rests[0].toString();
                if (tkCount > MAX_COLUMNS) {
                    for (x2 = 7; x2 < tkCount; x2++) {
                        nameColumns = nameColumns + rests[x2].toString() + " ";
                    }
                } else
                    nameColumns = rests[7].toString();
                entryName = nameColumns.trim();
                if (permissions.indexOf("d", 0) >= 0) {
                    if (!entryName.startsWith(".") && !entryName.equals(".")
                        && !entryName.equals("..") && !entryName.equals("")) {
                        //Directory
                        alldirs.addElement(entryName);
                        numdirs++;
                        if (sr + 8 < returnsrchtxt.length && entryName.indexOf(ftpSearchSpec, 0) >= 0) {
                            found++;
                            returnsrchtxt[sr] = curdirGetr + "/" + entryName;
                            sr++;
                        }
                        prior_dir = remote_path;
                        remote_path = prior_dir + "/" + entryName;
                    }
                }
                if (permissions.indexOf("d", 0) < 0) {
                    if (entryName.equals("")) {
                    } else {
                        if (sr + 8 < returnsrchtxt.length && entryName.indexOf(ftpSearchSpec, 0) >= 0) {
                            found++;
                            returnsrchtxt[sr] = curdirGetr + "/" + entryName;
                            sr++;
                        }
                    }
                }
            }
        }
        if (alldirs.size() > 0) {
            for (int y = 0; y < alldirs.size(); y++) {
                String subDir = (String) alldirs.elementAt(y);
                if (!subDir.equals(".") && !subDir.equals("..")
                    && !subDir.equals("")) {
                    String parent_dir;
                    parent_dir = pwdText.substring(5,
                                                   pwdReply.indexOf("is current",
                                                                   0) - 2);
                    findFtp(user, pass, host, dir,
                            parent_dir + "/" + subDir, ftpSearchSpec,
                            maxfiles, strings);
                }
            }
        }
        return found;
    }

    /*
     * Method to get a raw list of files from an FTP Server.
     * 
     * @param user The user parameter passed from the IWT Server Wrapper.
     * 
     * @param pass The pass parameter passed from the IWT Server Wrapper.
     * 
     * @param host The host parameter passed from the IWT Server Wrapper.
     * 
     * @param dir The dir parameter passed from the IWT Server Wrapper.
     * 
     * @param ftpSearchSpec The ftpSearchSpec parameter passed from the IWT
     * Server Wrapper. i.e. "the text to search the FTP server for!'
     * 
     * @param remoteDir The remoteDir that is used for specifying the directory
     * path
     * 
     * @param maxfiles The maximum number of directories to search.
     * 
     * @param search_text Strings specific to the FTPSearch function.
     * 
     * @return returnsrchtxt The variable contains the matches that were found
     * and any messages that happened processing along the way.
     */
    String[] ftpDir(String user,
                    String pass,
                    String host,
                    String dir,
                    String ftpSearchSpec,
                    String remoteDir,
                    int maxfiles,
                    Hashtable search_text) {
        String resultString = "";
        StringBuffer list_of_files = new StringBuffer(400);
        String curdirGetr = "";
        String remote_path = "";
        int x2;
        //A path starting with "//" is shown with a single leading slash
        if (remoteDir.startsWith("//"))
            returnsrchtxt[sr] = (String) search_text.get("searchLabel9") + " "
                                + remoteDir.substring(1) + "\n";
        else
            returnsrchtxt[sr] = (String) search_text.get("searchLabel9") + " "
                                + remoteDir + "\n";
        sr++;
        returnsrchtxt[sr] = (String) search_text.get("searchLabel10") + " "
                            + ftpSearchSpec + "\n\n";
        sr++;
        returnsrchtxt[sr] = (String) search_text.get("searchLabel11") + " "
                            + maxfiles + " "
                            + (String) search_text.get("searchLabel12") + "\n\n";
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
        //This section of code is preparing for the recursive FTP Search method
        remote_path = remoteDir;
        FullFtpClient ftpClient = null;
        try {
            ftpClient = new FullFtpClient(host);
            ftpClient.login(user, pass);
            ftpClient.cd(remote_path);
            String pwdReply = ftpClient.pwd();
            pwdReply = pwdReply.toLowerCase();
            curdirGetr = pwdReply.substring(5,
                                           pwdReply.indexOf((String) search_text.get("iscurrent"),
                                                           0) - 2);
            ftpClient.setMachineToAccess(host);
            BufferedReader rdr = new BufferedReader(new InputStreamReader(ftpClient.list()));
            String line_str;
            while ((line_str = rdr.readLine()) != null) {
                list_of_files.append(line_str).append("\n");
            }
            resultString = list_of_files.toString();
            rdr.close();
            ftpClient.closeServer();
        } catch (IOException e) {
            System.out.println("Failed Execution: " + e);
            FtpFile.closeFtp(ftpClient);
        }
        Vector alldirs = new Vector();
        Vector fileVector = new Vector();
        fileVector.removeAllElements();
        StringTokenizer st2 = new StringTokenizer(resultString, "\n");
        String line = "";
        while (st2.hasMoreElements()) {
            line = (String) st2.nextElement();
            if (line.startsWith((String) search_text.get("total"))) {
                while (st2.hasMoreElements()) {
                    fileVector.addElement((String) st2.nextElement());
                }
            }
        }
        Object[] rests = new Object[300];
        if (fileVector.size() > 0) {
            for (int x = 0; x < fileVector.size(); x++) {
                String nameColumns = "";
                String fileString = (String) fileVector.elementAt(x);
                StringTokenizer st3 = new StringTokenizer(fileString, " ");
                int tkCount = st3.countTokens();
                for (x2 = 0; x2 < tkCount; x2++)
                    rests[x2] = st3.nextToken();
                String permissions = "";
                String entryName = "";
                permissions = rests[0].toString();
                if (tkCount > MAX_COLUMNS) {
                    for (x2 = 7; x2 < tkCount; x2++) {
                        nameColumns = nameColumns + rests[x2].toString() + " ";
                    }
                } else
                    nameColumns = rests[7].toString();
                entryName = nameColumns.trim();
                if (permissions.indexOf("d", 0) >= 0) {
                    alldirs.addElement(entryName);
                    if (!entryName.startsWith(".") && !entryName.equals(".")
                        && !entryName.equals("..") && !entryName.equals("")) {
                        numdirs++;
                        if (entryName.indexOf(ftpSearchSpec, 0) >= 0) {
                            found++;
                            returnsrchtxt[sr] = curdirGetr + "/" + entryName;
                            sr++;
                        }
                    }
                }
                if (permissions.indexOf("d", 0) < 0) {
                    if (entryName.indexOf(ftpSearchSpec, 0) >= 0) {
                        found++;
                        returnsrchtxt[sr] = curdirGetr + "/" + entryName;
                        sr++;
                    }
                }
            }
        }
        if (alldirs.size() > 0) {
            for (int y = 0; y < alldirs.size(); y++) {
                String subDir = (String) alldirs.elementAt(y);
                if (!subDir.equals(".") && !subDir.equals("..")
                    && !subDir.equals("")) {
                    findFtp(user, pass, host, dir,
                            remoteDir + "/" + subDir, ftpSearchSpec,
                            maxfiles, search_text);
                }
            }
        }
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
        returnsrchtxt[sr] = Integer.toString(found) + " "
                            + (String) search_text.get("searchLabel15");
        sr++;
        returnsrchtxt[sr] = "\0";
        return returnsrchtxt;
    }

    /*
     * Method to return a list of files and directories from an FTP Server.
     * 
     * @param user The user parameter passed from the IWT Server Wrapper.
     * 
     * @param pass The pass parameter passed from the IWT Server Wrapper.
     * 
     * @param host The host parameter passed from the IWT Server Wrapper.
     * 
     * @param dir The dir parameter passed from the IWT Server Wrapper.
     * 
     * @param remoteDir The remoteDir that is used for specifying the directory
     * path
     * 
     * @param strings are the Locale specific return values related to this
     * function.
     * 
     * @return returnstring Is the list of the file entries.
     */
    String[] getFTPDir(String user,
                       String pass,
                       String host,
                       String dir,
                       String remoteDir,
                       Hashtable strings) {
        String resultString = "";
        int c1 = 0;
        StringBuffer list_of_files = new StringBuffer(400);
        String curdirGetr = "";
        String remote_path = "";
        String permissions = "";
        String entryName = "";
        String fileName = "";
        String fileDateTime = "";
        String date_str, file_time;
        String[] returnstring = new String[10000];
        FullFtpClient ftpClient = null;
        try {
            ftpClient = new FullFtpClient(host);
            ftpClient.login(user, pass);
            remote_path = dir + remoteDir;
            ftpClient.cd(remote_path);
            ftpClient.pwd();
            ftpClient.setMachineToAccess(host);
            BufferedReader rdr = new BufferedReader(new InputStreamReader(ftpClient.list()));
            String line_str;
            while ((line_str = rdr.readLine()) != null) {
                list_of_files.append(line_str).append("\n");
            }
            resultString = list_of_files.toString();
            rdr.close();
            ftpClient.closeServer();
        } catch (IOException e) {
            System.out.println("Failed Execution: " + e);
            FtpFile.closeFtp(ftpClient);
            FileOption foption = new FileOption(logMgr);
            foption.doError((String) strings.get("error20"));
            returnstring[0] = (String) strings.get("error")
                              + (String) strings.get("error20");
            returnstring[1] = "\0";
            return returnstring;
        }
        if (resultString.indexOf("Permission denied") >= 0) {
            returnstring[0] = (String) strings.get("error")
                              + (String) strings.get("error6");
            returnstring[1] = "\0";
            return returnstring;
        }
        /*
         * The code is checking to see if this is just an empty directory.
         */
        Vector fileVector = new Vector();
        fileVector.removeAllElements();
        StringTokenizer st2 = new StringTokenizer(resultString, "\n");
        String line = "";
        while (st2.hasMoreElements()) {
            String listLine = (String) st2.nextElement();
            int counter = 0;
            counter = st2.countTokens();
            if (counter == 0) { //may be an empty directory.
                returnstring[0] = "\0";
                return returnstring;
            }
            if (listLine.startsWith((String) strings.get("total"))) {
                line = listLine;
                while (line.startsWith((String) strings.get("total"))) {
                    while (st2.hasMoreTokens()) {
                        line = st2.nextToken();
                        fileVector.addElement(line);
                    }
                }
            }
        }
        Object[] rests = new Object[300];
        if (fileVector.size() > 0) {
            for (int x = 0; x < fileVector.size(); x++) {
                String fileString = (String) fileVector.elementAt(x);
                StringTokenizer st3 = new StringTokenizer(fileString, " ");
                String nameColumns = "";
                int tkCount = st3.countTokens();
                for (int x2 = 0; x2 < tkCount; x2++) {
                    rests[x2] = st3.nextToken();
                }
                // Columns of a listing line:
                // 0 = drwxr-xr-x
                // 1 = 1
                // 2 =
                // 3 = 512
                // 4 = Jul
                // 5 = 22
                // 6 = 16:08
                // 7 = .
                permissions = rests[0].toString();
                rests[1].toString();
                String byteSize = rests[3].toString();
                String mon = rests[4].toString();
                String day = rests[5].toString();
                String year = rests[6].toString();
                if (tkCount > 7) {
                    for (int x2 = 7; x2 < tkCount; x2++) {
                        nameColumns = nameColumns + rests[x2].toString() + " ";
                    }
                } else {
                    nameColumns = nameColumns + rests[7].toString();
                }
                entryName = nameColumns.trim();
                if (!entryName.equals(".") && !entryName.equals("..")) {
                    // Explicitly set d=Directory and -=File
                    permissions = permissions.substring(0, 1);
                    fileName = entryName;
                    date_str = mon + " " + day + " " + year;
                    fileDateTime = permissions + "\t" + fileName + "\t" + byteSize
                                   + "\t" + date_str;
                    returnstring[c1] = fileDateTime;
                    c1++;
                }
            }
        }
        returnstring[c1] = "\0";
        return returnstring;
    }

    /*
     * Method to get a file from an FTP Server.
     * 
     * @param user The user parameter passed from the IWT Server Wrapper.
     * 
     * @param pass The pass parameter passed from the IWT Server Wrapper.
     * 
     * @param host The host parameter passed from the IWT Server Wrapper.
     * 
     * @param dir The dir parameter passed from the IWT Server Wrapper.
     * 
     * @param fileName The fileName parameter passed from the IWT Server
     * Wrapper. i.e. "ldx.txt"
     * 
     * @param remoteDir The remoteDir that is used for specifying the directory
     * path
     * 
     * @param NODENAME The local directory in which the downloaded file is
     * stored.
     * 
     * @param strings Strings specific to the FTPSearch function.
     * 
     * @param tempnode The part before the "@" is appended to the local file
     * name.
     * 
     * @return The name of the local file holding the downloaded data.
     */
    String getFTPFile(String user,
                      String pass,
                      String host,
                      String dir,
                      String fileName,
                      String remoteDir,
                      String NODENAME,
                      Hashtable strings,
                      String tempnode) {
        FullFtpClient ftpClient = null;
        InputStream ftpIn = null;
        BufferedOutputStream bos = null;
        String remote_path = "";
        String retval = "";
        int indexval = tempnode.indexOf("@");
        RandomNumber randObj = new RandomNumber();
        randObj.randomNumbers();
        String filename = NODENAME + "/" + user.toUpperCase();
        String localSuffix = tempnode.substring(0, indexval);
        filename=filename+localSuffix;
        if (!isPlainFileName(user.toUpperCase() + localSuffix)) {
            FileOption foption = new FileOption(logMgr);
            foption.doError((String) strings.get("error21"));
            return (String) strings.get("error")
                   + (String) strings.get("error21");
        }
            try {
                File fobj = new File(filename);
                if (fobj.exists())
                    fobj.delete();
                bos = new BufferedOutputStream(new FileOutputStream(fobj));
                try {
                    Runtime rt = Runtime.getRuntime();
                    rt.exec(new String[] {
                            "usr/sbin/mknod", filename, "p"
                        });
                } catch (IOException ioe) {
                    // a failed mknod is ignored
                }
                try {
                    remote_path = dir+remoteDir;
                    ftpClient = new FullFtpClient(host);
                } catch (Exception ex) {
                    System.out.println("Failed to Bind on Port 21 to host: " + host);
                    ex.printStackTrace();
                    debug.error("Failed to Bind on Port 21 to host: " + host);
                    return (String) strings.get("error")
                           + (String) strings.get("error19");
                }
                try {
                    ftpClient.login(user, pass);
                } catch (Exception ex) {
                    System.out.println("Login Error to " + host);
                    ex.printStackTrace();
                    debug.error("Login Error to " + host);
                    return (String) strings.get("error")
                           + (String) strings.get("error12");
                }
                try {
                    ftpClient.cd(remote_path);
                } catch (Exception ex) {
                    System.out.println("Cannot change to directory " + remote_path);
                    ex.printStackTrace();
                    debug.error("Cannot change to directory " + remote_path);
                    return (String) strings.get("error")
                           + (String) strings.get("error20");
                }
                ftpClient.pwd();
                ftpClient.setMachineToAccess(host);
                ftpClient.binary();
                ftpIn = ftpClient.get(fileName);
                byte[] buff1;
                buff1 = new byte[8192];
                int bytesRead = ftpIn.read(buff1, 0, buff1.length);
                if (bytesRead > 0)
                    bos.write(buff1, 0, bytesRead);
                retval = new String(buff1);
                while ((bytesRead = ftpIn.read(buff1)) > 0) {
                    bos.write(buff1, 0, bytesRead);
                }
                ftpIn.close();
                bos.flush();
                bos.close();
            } catch (Exception ex) {
                FileOption foption = new FileOption(logMgr);
                foption.doError((String) strings.get("error21"));
                return (String) strings.get("error")
                       + (String) strings.get("error21");
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ce) {
                        // ignored
                    }
                }
                FtpFile.closeFtp(ftpClient);
            }
        //The first block read is searched for keywords that indicate
        //the file could not be read.
        if (retval.indexOf((String) strings.get("permissiondenied")) >= 0
            || retval.indexOf((String) strings.get("nosuchfile")) >= 0) {
            FileOption foption = new FileOption(logMgr);
            foption.doError((String) strings.get("error6"));
            return (String) strings.get("error")
                   + (String) strings.get("error6");
        }
        //Instead of the data being returned directly, we are returning the filename.
        return filename;
    }

    /*
     * Returns true if name denotes a single entry within a directory.
     */
    private static boolean isPlainFileName(String name) {
        if (name.length() == 0 || name.equals(".") || name.equals("..")
            || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
            || name.indexOf(File.separatorChar) >= 0
            || name.indexOf('\0') >= 0) {
            return false;
        }
        return new File(name).getName().equals(name);
    }

    /*
     * Closes the given FTP session, ignoring any error.
     */
    /*
     * This method is a method to see if the FTP server is a NetWare Server.
     * 
     * @param host The host parameter passed from the IWT Server Wrapper.
     * 
     * @return isNetWare true or false based upon the answer.
     */
    boolean getFTPType(String host) {
        String ista = "NetWare";
        boolean isNetWare = false;
        try {
            FullFtpClient ftpClient;
            ftpClient = new FullFtpClient(host);
            //Get server response information from the server
            String retval = ftpClient.getResponseString();
            try {
                ftpClient.closeServer();
            } catch (Exception ex) {
                // ignored
            }
            ftpClient = null;
            if (retval.indexOf(ista) != -1)
                isNetWare = true;
            else
                isNetWare = false;
        } catch (Exception e) {
            debug.message("getFTPType: Exception: " + e);
            debug.error("getFTPType: Exception: ", e);
        }
        return isNetWare;
    }

    /*
     * This method checks that a login to the NetWare server succeeds.
     * 
     * @param user The user parameter passed from the IWT Server Wrapper.
     * 
     * @param pass The pass parameter passed from the IWT Server Wrapper.
     * 
     * @param host The host parameter passed from the IWT Server Wrapper.
     * 
     * @param dir THe dir parameter passed from the IWT Server Wrapper.
     * 
     * @param remote_dir Is some specification of the remote directory, perhaps
     * unnecessary.
     * 
     * @param errorStringz Messages specific to our wrapper to return to the
     * interface from.
     */
    String getNetWareVMS(String user,
                         String pass,
                         String host,
                         String dir,
                         String remote_dir,
                         Hashtable errorStringz) {
        FullFtpClient ftpClient = null;
        String retval = "?NETWARE\n";
        boolean login_error = false;
        try {
            ftpClient = new FullFtpClient(host);
            ftpClient.login(user, pass);
            ftpClient.closeServer();
        } catch (IOException e) {
            FileOption foption = new FileOption(logMgr);
            foption.doError((String) errorStringz.get("error21"));
            FtpFile.closeFtp(ftpClient);
            login_error = true;
        }
        if (login_error == true) {
            FileOption foption = new FileOption(logMgr);
            foption.doError((String) errorStringz.get("error12"));
            return (String) errorStringz.get("error")
                   + (String) errorStringz.get("error12");
        }
        return retval;
    }

    /*
     * Method to put a file to an FTP Server
     * 
     * @param user The user parameter passed from the IWT Server Wrapper.
     * 
     * @param pass The pass parameter passed from the IWT Server Wrapper.
     * 
     * @param host The host parameter passed from the IWT Server Wrapper.
     * 
     * @param dir The dir parameter passed from the IWT Server Wrapper.
     * 
     * @param fileName Is the local file whose contents are uploaded.
     * 
     * @param fileData Is the name of the target file on the server.
     * 
     * @param remoteDir Is appended to dir to form the remote directory.
     * 
     * @param uploadStrings Messages specific to our wrapper to return status
     * information about the NetWare put file operation.
     */
    String putFTPFile(String user,
                      String pass,
                      String host,
                      String dir,
                      String fileName,
                      String fileData,
                      String remoteDir,
                      Hashtable uploadStrings) {
        String remote_path = "";
        FullFtpClient ftpClient = null;
        String retval = "";
        TelnetOutputStream ftpOut = null;
        FileInputStream fis = null;
        try {
            remote_path = dir + remoteDir;
            ftpClient = new FullFtpClient(host);
            ftpClient.login(user, pass);
            ftpClient.cd(remote_path);
            ftpClient.binary();
            ftpClient.setMachineToAccess(host);
            ftpOut = ftpClient.put(fileData);
            fis = new FileInputStream(fileName);
            byte[] data;
            int arrSize = 1048576;
            int read;
            int fileSize = fis.available();
            if (fileSize > arrSize) {
                data = new byte[arrSize];
            } else
                data = new byte[fileSize];
            do {
                read = fis.read(data);
                if (read > 0)
                    ftpOut.write(data, 0, read);
            } while (read > 0);
            ftpOut.flush();
            data = null;
            fis.close();
            ftpOut.close();
            ftpClient.closeServer();
        } catch (IOException e) {
            FileOption foption = new FileOption(logMgr);
            foption.doError((String) uploadStrings.get("error21"));
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ce) {
                    // ignored
                }
            }
            if (ftpOut != null) {
                try {
                    ftpOut.close();
                } catch (Exception ce) {
                    // ignored
                }
            }
            FtpFile.closeFtp(ftpClient);
            return (String) uploadStrings.get("error")
                   + (String) uploadStrings.get("error21");
        }
        retval = (String) uploadStrings.get("info6");
        return retval;
    }
}
