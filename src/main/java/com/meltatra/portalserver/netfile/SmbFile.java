package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shares of Windows hosts (types WIN and NT), through Samba's smbclient:
 * the share as //host/share, the user and domain as -U and -W, the password
 * in its environment (PASSWD), the directory as -D and its commands on its
 * standard input.
 */
class SmbFile {

    /* a line of smbclient's "ls": name, attributes, size and date */
    private static final Pattern LS = Pattern.compile(
        "  (.*\\S)\\s+([A-Z]+)\\s+(\\d+)  (\\w{3} \\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d \\d{4})");

    private static Debug debug = null;

    LogManager logMgr = null;

    SmbFile(LogManager logMgr) {
        this.logMgr = logMgr;
        if (debug == null) {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }
    }

    /* Quote a name for smbclient; a quote or line break can't be part of it */
    private static String quote(String value) {
        return "\"" + String.valueOf(value).replaceAll("[\"\r\n]", "") + "\"";
    }

    /**
     * Run smbclient on the share of a host (with share null: list the
     * host's shares), in the directory dir, with the commands.
     *
     * @return the output of smbclient, or an error string
     */
    String execute(String username, String password, String hostname,
                   String domain, String share, String dir, String commands,
                   Hashtable rs) {
        String exeSt = "";
        try {
            Vector args = new Vector();
            args.addElement("/usr/bin/smbclient");
            if (share == null) {
                args.addElement("-g");
                args.addElement("-L");
                args.addElement(hostname);
            } else {
                args.addElement("//" + hostname + "/" + share);
            }
            args.addElement("-U");
            args.addElement(username);
            if (domain != null && !domain.equals("")) {
                args.addElement("-W");
                args.addElement(domain);
            }
            if (dir != null && !dir.equals("") && !dir.equals("/")) {
                args.addElement("-D");
                args.addElement(dir);
            }
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.environment().put("PASSWD", password);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // smbclient speaks UTF-8 on this side, whatever the host's encoding
            OutputStreamWriter outw = new OutputStreamWriter(p.getOutputStream(), "UTF-8");
            outw.write(commands);
            outw.close();
            InputStream i = p.getInputStream();
            exeSt = new String(i.readAllBytes(), "UTF-8");
            i.close();
            p.waitFor();
        } catch (Exception e) {
            debug.error("Exception in executing smbclient", e);
            return rs.get("error") + (String) rs.get("error21");
        }
        debug.message("smbclient //" + hostname + "/" + share + " " + dir + "\n"
                      + commands + "\n" + exeSt);
        return exeSt;
    }

    /**
     * The workgroup (domain) of a host, as its LSA tells an anonymous user
     * through rpcclient (beside smbclient), or "" when it doesn't.
     */
    String getWorkgroup(String hostname) {
        try {
            ProcessBuilder pb = new ProcessBuilder("/usr/bin/rpcclient", "-U%", "-c",
                                                   "lsaquery", "--", hostname);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getOutputStream().close();
            String exeSt = new String(p.getInputStream().readAllBytes(), "UTF-8");
            int i = exeSt.indexOf("Domain Name: ");
            if (i >= 0) {
                return exeSt.substring(i + 13, exeSt.indexOf("\n", i)).trim();
            }
        } catch (IOException e) {
            debug.error("Exception in executing rpcclient", e);
        }
        return "";
    }

    /**
     * The error string for smbclient's output, or null when it tells of no
     * failure. otherwise is the message of a failure of the operation itself.
     */
    String failure(String exeSt, String otherwise, Hashtable rs) {
        String err = null;
        if (exeSt.startsWith((String) rs.get("error"))) {
            return exeSt;
        } else if (exeSt.indexOf("NT_STATUS_LOGON_FAILURE") >= 0) {
            err = (String) rs.get("error12");
        } else if (exeSt.indexOf("do_connect: Connection to") >= 0) {
            err = (String) rs.get("error19");
        } else if (exeSt.indexOf("NT_STATUS_ACCESS_DENIED") >= 0) {
            err = (String) rs.get("error6");
        } else if (exeSt.indexOf("NT_STATUS_BAD_NETWORK_NAME") >= 0
                   || exeSt.indexOf("cd \\") >= 0) {
            err = (String) rs.get("error29");
        } else if (exeSt.indexOf("NT_STATUS_") >= 0) {
            err = (String) rs.get(otherwise);
        }
        if (err == null) {
            return null;
        }
        err = rs.get("error") + err;
        new FileOption(logMgr).doError(err);
        return err;
    }

    /**
     * The disk shares of a host, one a line, or an error string.
     */
    String getShares(String username, String password, String hostname,
                     String domain, Hashtable rs) {
        String exeSt = execute(username, password, hostname, domain, null,
                               null, "", rs);
        String err = failure(exeSt, "error20", rs);
        if (err != null) {
            return err;
        }
        StringBuffer shares = new StringBuffer();
        StringTokenizer stk = new StringTokenizer(exeSt, "\n");
        while (stk.hasMoreTokens()) {
            String line = stk.nextToken();
            if (line.startsWith("Disk|")) {
                shares.append(line.substring(5, line.indexOf("|", 5))).append("\n");
            }
        }
        return shares.toString();
    }

    /**
     * The listing of a directory of a share: one string with a
     * "type\tname\tsize\tdate" line per entry, then "\0"; or an error.
     */
    String[] getSMBDir(String username, String password, String hostname,
                       String domain, String share, String dir, Hashtable rs) {
        String exeSt = execute(username, password, hostname, domain, share,
                               dir, "ls\n", rs);
        String err = failure(exeSt, "error20", rs);
        if (err != null) {
            return new String[] { err, "\0" };
        }
        StringBuffer list = new StringBuffer();
        StringTokenizer stk = new StringTokenizer(exeSt, "\n");
        while (stk.hasMoreTokens()) {
            Matcher m = LS.matcher(stk.nextToken());
            if (m.matches() && !m.group(1).equals(".") && !m.group(1).equals("..")) {
                list.append(m.group(2).indexOf("D") >= 0 ? "d" : "-").append("\t")
                    .append(m.group(1)).append("\t").append(m.group(3)).append("\t")
                    .append(m.group(4)).append("\n");
            }
        }
        return new String[] { list.toString(), "\0" };
    }

    /**
     * Fetch a file of the share into temppath: the local path, or an error.
     */
    String getSMBFile(String username, String password, String hostname,
                      String domain, String share, String dir, String file,
                      String temppath, Hashtable rs, String version) {
        String local = temppath + "/" + username.toUpperCase()
                       + version.substring(0, version.indexOf("@"));
        String exeSt = execute(username, password, hostname, domain, share, dir,
                               "get " + quote(file) + " " + quote(local) + "\n", rs);
        String err = failure(exeSt, "error21", rs);
        return err != null ? err : local;
    }

    /**
     * Put the local file into the directory of the share as destfile.
     */
    String putSMBFile(String username, String password, String hostname,
                      String domain, String share, String dir, String local,
                      String destfile, Hashtable rs) {
        String exeSt = execute(username, password, hostname, domain, share, dir,
                               "put " + quote(local) + " " + quote(destfile) + "\n", rs);
        String err = failure(exeSt, "error23", rs);
        return err != null ? err : (String) rs.get("info6");
    }

    /**
     * Delete a file of the share.
     */
    String delSMBFile(String username, String password, String hostname,
                      String domain, String share, String dir, String file,
                      Hashtable rs) {
        String exeSt = execute(username, password, hostname, domain, share, dir,
                               "del " + quote(file) + "\n", rs);
        String err = failure(exeSt, "error34", rs);
        return err != null ? err : (String) rs.get("info5");
    }

    /**
     * Make the folder newdir in the directory of the share.
     */
    String mkSMBDir(String username, String password, String hostname,
                    String domain, String share, String dir, String newdir,
                    Hashtable rs) {
        String exeSt = execute(username, password, hostname, domain, share, dir,
                               "mkdir " + quote(newdir) + "\n", rs);
        String err = failure(exeSt, "error24", rs);
        return err != null ? err : newdir + ": " + (String) rs.get("info3");
    }

    /**
     * Search the directory of the share and below for names that hold the
     * pattern: the labels, the paths found (one a line), their number, "\0".
     */
    String[] search(String username, String password, String hostname,
                    String domain, String share, String dir, String pattern,
                    Hashtable rs) {
        String exeSt = execute(username, password, hostname, domain, share, dir,
                               "recurse\nls\n", rs);
        String err = failure(exeSt, "error20", rs);
        if (err != null) {
            return new String[] { err, "\0" };
        }
        // the entries of dir come first, those of each directory below
        // after a line that names it as "\dir\sub"
        String current = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
        StringBuffer found = new StringBuffer();
        int count = 0;
        StringTokenizer stk = new StringTokenizer(exeSt, "\n");
        while (stk.hasMoreTokens()) {
            String line = stk.nextToken();
            Matcher m = LS.matcher(line);
            if (line.startsWith("\\")) {
                current = line.trim().replace('\\', '/');
            } else if (m.matches() && m.group(1).indexOf(pattern) >= 0
                       && !m.group(1).equals(".") && !m.group(1).equals("..")) {
                found.append(current).append("/").append(m.group(1)).append("\n");
                count++;
            }
        }
        return new String[] {
            (String) rs.get("searchLabel9") + " " + share + dir,
            (String) rs.get("searchLabel10") + " " + pattern,
            count > 0 ? found.toString() : " ",
            count + " " + (String) rs.get("searchLabel15"),
            "\0" };
    }
}
