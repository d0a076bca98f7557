/*
 * Carries out NetFile's remote file operations for a host, choosing the handler by substrings of
 * the type string: NETWARE goes to NetWareFile, FTP to FtpFile, NFS to NfsFile, and most
 * operations send any other type to SmbFile. The type normally comes from getMachineType, whose
 * "?TYPE\n" answer verifyVMS repeats on success. Answers are plain strings, and a failure is any
 * string starting with the msgs "error" text, which the multi-file methods test to stop or to
 * record per file. compressFile and mailFile fetch through openFile, and compressFile stores back
 * through uploadFile. Messages and errors go to the debug log and to the iwtNetFile log.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.logging.LogRecord;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;

import java.io.File;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The operations of NetFile on a remote host. Each one passes the request on
 * to the class of the host's type: FtpFile (FTP), NetWareFile (NETWARE),
 * NfsFile (NFS) or SmbFile (Windows hosts, NT and WIN). A host is reached at
 * the directory vms + dir, a Windows host at dir in its share vms; file names
 * from the listing come as "name*," (one or more).
 */
public class FileOption {

    /**
     * Name of the log that write() sends every record to through the LogManager.
     */
    private static final String logFile = "iwtNetFile";

    /**
     * Shared by all instances and created, with debugging switched on, by the first constructor
     * call; later instances reuse it.
     */
    private static Debug debug = null;

    private LogManager logMgr = null;

    public FileOption(LogManager lm) {
        logMgr = lm;
        if (debug == null) {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }
    }

    /**
     * The state of the request's session: "VALID", "INACTIVE" or "INVALID".
     */
    public static String checkSessionState(HttpServletRequest req) {
        // Any exception while building the SessionID or reading the session falls through to
        // INVALID, as does any state code other than 1 or 2.
        try {
            int state = Session.getSession(new SessionID(req)).getState(true);
            if (state == 1) {
                return "VALID";
            }
            if (state == 2) {
                return "INACTIVE";
            }
        } catch (Exception e) {
            // no session: invalid
        }
        return "INVALID";
    }

    public void doLog(String msg) {
        write("NetFile", msg);
    }

    public void doError(String msg) {
        write("NetFileError", msg);
    }

    /**
     * Each message goes to the debug log first, then to the iwtNetFile log as a record of the
     * given type; a failing log write is caught and only reported to debug, so it does not fail
     * the calling operation.
     */
    private void write(String type, String msg) {
        debug.message(msg);
        try {
            logMgr.write(new LogRecord(type, msg), logFile);
        } catch (Exception e) {
            debug.error("NetFile log write exception ", e);
        }
    }

    /**
     * Substring test, so any type containing NT or WIN counts, e.g. "WINNT" or "WIN95"; "NETWARE"
     * contains neither.
     */
    private static boolean isWindows(String type) {
        return type.indexOf("NT") >= 0 || type.indexOf("WIN") >= 0;
    }

    /**
     * Null, empty and the literal string "null" all mean no encoding and fall back to ISO-8859-1;
     * any other value is passed on unchecked.
     */
    private static String charset(String enc) {
        if (enc == null || enc.equals("") || enc.equals("null")) {
            return "ISO-8859-1";
        }
        return enc;
    }

    /**
     * The file names of a selection "a*,b*," (or one plain name).
     */
    private static Vector names(String files) {
        // Splits on each "*,": for "a*,b*," the name "a" ends at 1 and start moves to 3, "b" ends
        // at 4 and start moves to 6, the length, so nothing trails. Empty pieces such as in "*,*,"
        // are skipped, text after the last "*," is kept ("a*,b" gives a and b), and "" gives an
        // empty Vector.
        Vector v = new Vector();
        int start = 0;
        int end;
        while ((end = files.indexOf("*,", start)) >= 0) {
            if (end > start) {
                v.addElement(files.substring(start, end));
            }
            start = end + 2;
        }
        if (start < files.length()) {
            v.addElement(files.substring(start));
        }
        return v;
    }

    /**
     * The type of a host: the type given, or for "autodetect" the service
     * found on it (an FTP server, NETWARE when its greeting names NetWare, an
     * NFS server, else WIN for an SMB server). A Windows host's domain, when
     * none is given, is its workgroup. Returns { "?TYPE\n", domain } or an
     * error.
     */
    public String[] getMachineType(String host, String type, String domain,
                                   Hashtable msgs, String enc) {
        // Ports are tried in this order and the first that checkTcpPort answers with 1 decides, so
        // a host that also serves NFS or SMB is typed by its FTP port.
        if (type == null || type.equals("") || type.equals("autodetect")) {
            CheckPort cp = new CheckPort();
            if (cp.checkTcpPort(host, 21) == 1) {
                type = new NetWareFile(logMgr).getFTPType(host) ? "NETWARE" : "FTP";
            } else if (cp.checkTcpPort(host, 2049) == 1) {
                type = "NFS";
            } else if (cp.checkTcpPort(host, 445) == 1 || cp.checkTcpPort(host, 139) == 1) {
                type = "WIN";
            } else {
                // No probe succeeded: the error text takes the place of the "?TYPE\n" element, and
                // the domain is returned unchanged.
                String err = (String) msgs.get("error") + (String) msgs.get("error19");
                doError(err);
                return new String[] { err, domain };
            }
        }
        // Runs for given types too, so an explicit NT or WIN type without a domain still gets the
        // workgroup lookup.
        if (isWindows(type) && (domain == null || domain.equals(""))) {
            domain = new SmbFile(logMgr).getWorkgroup(host);
        }
        return new String[] { "?" + type + "\n", domain };
    }

    /**
     * Checks that the user can log in to the host: "?TYPE\n" or an error.
     */
    public String verifyVMS(String user, String pass, String host, String domain,
                            String type, String vms, Hashtable msgs, String enc) {
        // NETWARE is tested first; NFS hosts are checked over FTP through getUnixVMS, and any
        // other type by listing the top of share vms over SMB.
        if (type.indexOf("NETWARE") >= 0) {
            return new NetWareFile(logMgr).getNetWareVMS(user, pass, host, vms, "", msgs);
        }
        if (type.indexOf("FTP") >= 0 || type.indexOf("NFS") >= 0) {
            return new FtpFile(logMgr).getUnixVMS(user, pass, host, type, vms, msgs);
        }
        String list = new SmbFile(logMgr).getSMBDir(user, pass, host, domain, vms, "", msgs)[0];
        // A listing that starts with the error text is passed back as it is; otherwise only the
        // "?TYPE\n" form is returned, matching getMachineType.
        return list.startsWith((String) msgs.get("error")) ? list : "?" + type + "\n";
    }

    /**
     * The shares of a Windows host; no other type has any.
     */
    public String expandMachine(String user, String pass, String host, String domain,
                                String type, Hashtable msgs, String sid, String enc) {
        return new SmbFile(logMgr).getShares(user, pass, host, domain, msgs);
    }

    /**
     * The listing of a directory: one "type\tname\tsize\tdate" line per
     * entry, then "\0"; or an error.
     */
    public String[] expandDir(String user, String pass, String host, String domain,
                              String type, String dir, String vms, String tmpdir,
                              Hashtable msgs, String enc) {
        // A type matching none of NETWARE, FTP or NFS is listed over SMB with vms as the share;
        // only the FTP and NFS handlers receive the charset.
        if (type.indexOf("NETWARE") >= 0) {
            return new NetWareFile(logMgr).getFTPDir(user, pass, host, vms, dir, msgs);
        }
        if (type.indexOf("FTP") >= 0) {
            return new FtpFile(logMgr).getFTPDir(user, pass, host, vms, dir, msgs, charset(enc));
        }
        if (type.indexOf("NFS") >= 0) {
            // NfsFile takes vms before host, the reverse of the other handlers, and alone gets
            // tmpdir here.
            return new NfsFile(logMgr).getNFSDir(user, pass, vms, host, dir, tmpdir, msgs,
                                                 charset(enc));
        }
        return new SmbFile(logMgr).getSMBDir(user, pass, host, domain, vms, dir, msgs);
    }

    /**
     * The listing of the host's top directory, vms.
     */
    public String[] expandVMS(String user, String pass, String host, String domain,
                              String type, String vms, String tmpdir, Hashtable msgs,
                              String enc) {
        // Same as expandDir with an empty dir, so the path listed is vms itself.
        return expandDir(user, pass, host, domain, type, "", vms, tmpdir, msgs, enc);
    }

    /**
     * Fetches a file into tmpdir: returns the local path, or an error.
     */
    public String openFile(String user, String pass, String host, String domain,
                           String type, String dir, String vms, String file,
                           String tmpdir, Hashtable msgs, String sid, String enc) {
        // Only the first name of a selection is fetched; an empty selection passes the empty name
        // on to the handler.
        Vector v = names(file);
        String name = v.isEmpty() ? "" : (String) v.elementAt(0);
        // the part before "@" names the local copy
        String version = new RandomNumber().randomNumbers() + "@" + sid;
        if (type.indexOf("NETWARE") >= 0) {
            return new NetWareFile(logMgr).getFTPFile(user, pass, host, vms, name, dir,
                                                     tmpdir, msgs, version);
        }
        if (type.indexOf("FTP") >= 0) {
            return new FtpFile(logMgr).getFTPFile(user, pass, host, vms, name, dir, tmpdir,
                                                 msgs, version, charset(enc));
        }
        if (type.indexOf("NFS") >= 0) {
            return new NfsFile(logMgr).getNFSFile(user, pass, vms, host, name, dir, tmpdir, msgs,
                                                  version, charset(enc));
        }
        return new SmbFile(logMgr).getSMBFile(user, pass, host, domain, vms, dir, name, tmpdir,
                                              msgs, version);
    }

    /**
     * Deletes the files: the first error, else the host's answer.
     */
    public String deleteFile(String user, String pass, String host, String domain,
                             String type, String dir, String vms, String files,
                             String tmpdir, Hashtable msgs, String enc) {
        // Stays "" for an empty selection. Files are deleted one call each in selection order; the
        // first answer starting with the error text stops the loop and leaves later files
        // untouched, otherwise the last file's answer is returned.
        String result = "";
        Vector v = names(files);
        for (int i = 0; i < v.size(); i++) {
            String name = (String) v.elementAt(i);
            if (type.indexOf("NETWARE") >= 0) {
                result = new NetWareFile(logMgr).delFTPFile(user, pass, host, vms, name, dir,
                                                           msgs);
            } else if (type.indexOf("FTP") >= 0) {
                result = new FtpFile(logMgr).delFTPFile(user, pass, host, vms, name, dir, msgs,
                                                       charset(enc));
            } else if (type.indexOf("NFS") >= 0) {
                result = new NfsFile(logMgr).delNFSFile(user, pass, vms, host, name, dir, tmpdir,
                                                        msgs, charset(enc));
            } else {
                result = new SmbFile(logMgr).delSMBFile(user, pass, host, domain, vms, dir, name,
                                                        msgs);
            }
            if (result.startsWith((String) msgs.get("error"))) {
                return result;
            }
        }
        return result;
    }

    /**
     * Makes the folder newdir in the directory. The answer is the one
     * element.
     */
    public String[] createDir(String user, String pass, String host, String domain,
                              String type, String dir, String vms, String newdir,
                              String tmpdir, Hashtable msgs, String enc) {
        String[] result = new String[1];
        // Windows types make the folder over SMB; every other type, NETWARE and NFS included, goes
        // through FTP straight to vms + dir.
        if (isWindows(type)) {
            result[0] = new SmbFile(logMgr).mkSMBDir(user, pass, host, domain, vms, dir, newdir,
                                                     msgs);
            return result;
        }
        FullFtpClient ftp = null;
        try {
            ftp = new FullFtpClient(host, charset(enc));
            ftp.login(user, pass);
            ftp.cd(vms + dir, charset(enc));
            ftp.mkdir(newdir, charset(enc));
            ftp.closeServer();
            result[0] = newdir + ": " + (String) msgs.get("info3");
        } catch (Exception e) {
            debug.error("NetFile create folder exception ", e);
            FtpFile.closeFtp(ftp);
            // A failure in login, cd or mkdir gives the same error24 text naming newdir, which is
            // also logged.
            result[0] = (String) msgs.get("error") + (String) msgs.get("error24") + ": "
                        + newdir;
            doError(result[0]);
        }
        return result;
    }

    /**
     * Compresses each file into "name.zip" beside it: fetches the file,
     * zips it with SRCompressFile and puts the zip back. One line per file,
     * then "\0".
     */
    public String[] compressFile(String user, String pass, String host, String domain,
                                 String type, String dir, String vms, String files,
                                 String tmpdir, Hashtable msgs, String sid, String enc) {
        Vector v = names(files);
        // One slot per selected file plus the trailing "\0"; e.g. "a*,b*," gives three slots.
        String[] result = new String[v.size() + 1];
        for (int i = 0; i < v.size(); i++) {
            // getName drops any directory part, so "x/a.txt" is fetched and zipped as "a.txt".
            String name = new File((String) v.elementAt(i)).getName();
            String local = openFile(user, pass, host, domain, type, dir, vms, name, tmpdir,
                                    msgs, sid, enc);
            // A failed fetch leaves openFile's error in that slot and skips the work directory and
            // its cleanup.
            if (local.startsWith((String) msgs.get("error"))) {
                result[i] = local;
                continue;
            }
            // Each file gets its own random work directory under tmpdir, holding only the moved
            // copy and its zip.
            File work = new File(tmpdir, "nfzip." + new RandomNumber().randomNumbers());
            File in = new File(work, name);
            File zip = new File(work, name + ".zip");
            try {
                work.mkdir();
                // The fetched copy is moved into the work directory under the remote name, which
                // is the name SRCompressFile is given.
                new File(local).renameTo(in);
                new SRCompressFile(work.getPath(), name, zip.getName()).doCompress();
                // The zip goes to the same dir as name + ".zip"; an upload error stays in the
                // slot, while success is replaced by the info7 line.
                result[i] = uploadFile(user, pass, host, domain, type, dir, vms,
                                       zip.getPath(), zip.getName(), tmpdir, msgs, enc);
                if (!result[i].startsWith((String) msgs.get("error"))) {
                    result[i] = zip.getName() + ": " + (String) msgs.get("info7");
                }
            } catch (Exception e) {
                debug.error("NetFile compress exception ", e);
                result[i] = (String) msgs.get("error") + (String) msgs.get("error21");
                doError(result[i]);
            }
            // Cleanup runs after success or exception alike; the work directory comes last because
            // File.delete removes a directory only when it is empty.
            new File(local).delete();
            in.delete();
            zip.delete();
            work.delete();
        }
        result[v.size()] = "\0";
        return result;
    }

    /**
     * Mails the files as attachments through the SMTP server mailserver.
     */
    public String mailFile(String user, String pass, String host, String domain,
                           String type, String dir, String vms, String files,
                           String mailserver, String from, String to, String replyTo,
                           String cc, String bcc, String subject, String text,
                           String debugflag, String tmpdir, Hashtable msgs,
                           String charset, String sid, String enc) {
        // Maps each local copy's path to the remote name it came from; the keys are the files
        // deleted at the end.
        Hashtable attach = new Hashtable();
        // the servlet quotes the names for Windows hosts
        Vector v = names(isWindows(type) ? files.replace("\"", "") : files);
        String result = null;
        // The loop stops at the first failed fetch; that error becomes the answer and no mail is
        // sent.
        for (int i = 0; i < v.size() && result == null; i++) {
            String name = (String) v.elementAt(i);
            String local = openFile(user, pass, host, domain, type, dir, vms, name, tmpdir,
                                    msgs, sid, enc);
            if (local.startsWith((String) msgs.get("error"))) {
                result = local;
            } else {
                attach.put(local, name);
            }
        }
        // Reached only when every fetch succeeded; an empty selection still sends, with an empty
        // attachment table.
        if (result == null) {
            result = new SendFile().sendAttachedFile(to, from, replyTo, cc, bcc, mailserver,
                                                     subject, text, attach, debugflag,
                                                     charset, msgs, sid);
        }
        // Copies fetched before a failure are deleted too, since they were already put in attach.
        for (java.util.Enumeration e = attach.keys(); e.hasMoreElements();) {
            new File((String) e.nextElement()).delete();
        }
        return result;
    }

    /**
     * Searches the directory and below for names holding pattern, at most
     * maxsearch directories deep.
     */
    public String[] searchFile(String user, String pass, String host, String domain,
                               String type, String dir, String vms, String pattern,
                               int maxsearch, String tmpdir, Hashtable msgs, String enc) {
        if (type.indexOf("NETWARE") >= 0) {
            // NetWare and FTP search from vms + dir with the maxsearch depth; NFS and SMB are not
            // given maxsearch, and SMB takes vms and dir separately.
            return new NetWareFile(logMgr).ftpDir(user, pass, host, vms, pattern, vms + dir,
                                                 maxsearch, msgs);
        }
        if (type.indexOf("FTP") >= 0) {
            return new FtpFile(logMgr).ftpDir(user, pass, host, vms, pattern, vms + dir,
                                             maxsearch, msgs, charset(enc));
        }
        if (type.indexOf("NFS") >= 0) {
            return new NfsFile(logMgr).search(user, pass, tmpdir, host, vms + dir, pattern, msgs,
                                              charset(enc));
        }
        return new SmbFile(logMgr).search(user, pass, host, domain, vms, dir, pattern, msgs);
    }

    /**
     * Puts the local file into the directory as destfile.
     */
    public String uploadFile(String user, String pass, String host, String domain,
                             String type, String dir, String vms, String local,
                             String destfile, String tmpdir, Hashtable msgs, String enc) {
        if (type.indexOf("NETWARE") >= 0) {
            return new NetWareFile(logMgr).putFTPFile(user, pass, host, vms, local, destfile,
                                                     dir, msgs);
        }
        if (type.indexOf("FTP") >= 0) {
            return new FtpFile(logMgr).putFTPFile(user, pass, host, vms, local, destfile, dir,
                                                 msgs, charset(enc));
        }
        // Unlike the NfsFile calls above, host comes before vms here; only NFS also receives
        // tmpdir.
        if (type.indexOf("NFS") >= 0) {
            return new NfsFile(logMgr).putNFSFile(user, pass, host, vms, local, destfile, dir,
                                                  tmpdir, msgs, charset(enc));
        }
        return new SmbFile(logMgr).putSMBFile(user, pass, host, domain, vms, dir, local, destfile,
                                              msgs);
    }

    /**
     * The content type of a file extension.
     */
    public String getFileContentType(String extension, Hashtable msgs) {
        // The extension is put on a dummy name so the JDK's file name map can match it; an
        // extension the map does not list gives application/octet-stream.
        String type = URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
        return (type == null) ? "application/octet-stream" : type;
    }

    /**
     * Saves the session's hosts to the user's profile: iwtNetFile-hostlist
     * (hosts separated by "^"), iwtNetFile-hostdata (one "name=...^" entry per
     * host, with the password this session keeps for it), and the window
     * size and location when given.
     */
    public String putSessionInfo(String sid, String hostlist, String hostdata,
                                 String winsize, String winloc, Hashtable msgs,
                                 String gui, String tmpdir) {
        try {
            Profile profile = Session.getSession(new SessionID(sid)).getUserProfile();
            NetFileUserInfo nfui = NetFileUserInfo.get(sid);
            Vector hosts = new Vector();
            // hostlist is split on "^" with empty pieces dropped; its entries are stored as given
            // and also used below to restore full names in hostdata.
            StringTokenizer st = new StringTokenizer(hostlist, "^");
            while (st.hasMoreTokens()) {
                hosts.addElement(st.nextToken());
            }
            Vector data = new Vector();
            st = new StringTokenizer(hostdata, "^");
            while (st.hasMoreTokens()) {
                // a WIN host keeps its password as the share's winpassword, after an empty password field
                String token = st.nextToken();
                // The test needs a "|" after WIN, so a type field at the very end of the entry is
                // not seen as WIN.
                boolean win = token.indexOf("|type=WIN|") >= 0;
                // For WIN, every password and winpassword field is removed whatever its value;
                // otherwise only an empty "|password=|" field is cut out, and a non-empty password
                // field is kept.
                StringBuffer entry = new StringBuffer(win ? token.replaceAll("\\|(win)?password=[^|]*", "")
                                                          : token.replace("|password=|", "|"));
                int user = entry.toString().indexOf("|username=");
                // A password is added back only when none remains and the entry has a username,
                // e.g. "name=h1|type=FTP|password=|username=u" becomes
                // "name=h1|type=FTP|username=u" and qualifies.
                if (entry.toString().indexOf("|password=") < 0 && user >= 0) {
                    // Expects the entry to start with the five characters "name="; the name runs
                    // to the first "|", so "name=h1|..." gives "h1".
                    String name = entry.substring(5, entry.toString().indexOf("|"));
                    int star = name.indexOf("*");
                    // The lookup key is the name up to any "*"; the password is the text after
                    // "|PASS" and one more character, so "...|PASS=pw" gives "pw", and empty info
                    // gives an empty password.
                    String info = nfui.getInfo(star >= 0 ? name.substring(0, star) : name);
                    String password = info.equals("") ? "" : info.substring(info.indexOf("|PASS") + 6);
                    // Edit host names a host without the domain that the host list gives it
                    for (int i = 0; i < hosts.size(); i++) {
                        // A host list entry beginning with name + "*" replaces the name, e.g. "h1"
                        // becomes "h1*dom"; if several match, the last one wins.
                        if (((String) hosts.elementAt(i)).startsWith(name + "*")) {
                            entry.replace(5, 5 + name.length(), (String) hosts.elementAt(i));
                        }
                    }
                    int share = entry.toString().indexOf("|share=");
                    // The password goes before "|share=" when present, else at the end, so
                    // "name=h1*dom|type=FTP|username=u" gains "|password=pw"; a WIN entry gets an
                    // empty password field here and the real one as winpassword at the end.
                    entry.insert(share >= 0 ? share : entry.length(), "|password=" + (win ? "" : password));
                    if (win) {
                        entry.append("|winpassword=" + password);
                    }
                }
                data.addElement(entry.append("^").toString());
            }
            // Both lists are always written; window size and location only when non-empty.
            profile.setAttribute("iwtNetFile-hostlist", hosts.elements(), Profile.NEW);
            profile.setAttribute("iwtNetFile-hostdata", data.elements(), Profile.NEW);
            if (winsize != null && !winsize.equals("")) {
                profile.setAttributeString("iwtNetFile-winsize", winsize, Profile.NEW);
            }
            if (winloc != null && !winloc.equals("")) {
                profile.setAttributeString("iwtNetFile-winloc", winloc, Profile.NEW);
            }
            profile.store(false);
        } catch (Exception e) {
            // Any failure, from the session lookup to the profile store, gives the error45 text,
            // which is logged and returned instead of info6.
            debug.error("NetFile save session info exception ", e);
            String err = (String) msgs.get("error") + (String) msgs.get("error45");
            doError(err);
            return err;
        }
        return (String) msgs.get("info6");
    }
}
