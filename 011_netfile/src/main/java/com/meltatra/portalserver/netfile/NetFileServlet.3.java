package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLEncoder;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetFileServlet extends HttpServlet {
    private static Debug debug = null;

    private static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    void doEdit(Hashtable ht,
                String sid,
                String charset,
                String locale,
                String bundle,
                String user,
                String pass,
                String machine,
                String type,
                String machineencoding,
                String dir,
                String vms,
                String exithost_list,
                String exithost_data,
                String serverName,
                String serverPort,
                String serverProtocol,
                String userid,
                String helpUrl,
                String tmpdir,
                String gui,
                String func,
                String domain,
                String userProfile,
                LogManager logobj,
                PrintWriter out,
                HttpServletRequest req,
                HttpServletResponse resp,
                String allowdel,
                String jvm,
                String uri,
                int nsmax,
                String readblock,
                String helpFileName,
                String passmode,
                String allowChUid) {
                String[] hostinfo = new String[2];
                String macval = "";
                String machineName = "";
                Vector vShare = new Vector();
                String exitstr1 = "";
                String exitstr2 = "";

                if (func.equals("hostdata")) {
                        try {
                                int initpos = 0;
                                boolean done = true;
                                int hostcount = 0;
                                if (exithost_data.indexOf(machine, 0) >= 0) {
                                        // find the host entry whose name matches the requested machine
                                        while (done == true) {
                                                initpos =
                                                        exithost_data.indexOf("name", initpos);
                                                if (initpos >= 0) {
                                                        machineName =
                                                                exithost_data.substring(
                                                                        initpos + 5,
                                                                        exithost_data.indexOf("|", initpos));
                                                        int originallenpos = machineName.indexOf("*");
                                                        if (originallenpos >= 0) {
                                                                machineName = machineName.substring(0, originallenpos);
                                                        }

                                                        if (machine.equalsIgnoreCase(machineName)) {
                                                                done = false;
                                                        }

                                                        initpos += 5;
                                                } else {
                                                        done = false;
                                                }
                                        }
                                        int machinepos = exithost_list.indexOf(machine);
                                        if (machinepos >= 0) {
                                                String listentry =
                                                        exithost_list.substring(
                                                                machinepos,
                                                                exithost_list.indexOf("^", machinepos));
                                                int shareflag = listentry.indexOf("*");
                                                if (shareflag >= 0) {
                                                        uri = listentry.substring(shareflag + 1);
                                                } else {
                                                        uri = "";
                                                }
                                        }
                                        if (machine.equalsIgnoreCase(machineName)) {
                                                int usernameend = -1;
                                                int machineencodingend = -1;
                                                String mac = "";

                                                machinepos = exithost_data.indexOf(machine);
                                                if (machinepos >= 0) {
                                                        int machinetype = -1;
                                                        int machinetypeend = -1;
                                                        int sharepos = -1;
                                                        // entry layout: name=...|type=...|machineencoding=...|username=...|share=...^
                                                        mac =
                                                                exithost_data.substring(
                                                                        machinepos - 5,
                                                                        exithost_data.indexOf("^", machinepos) + 1);

                                                        machinetype = mac.indexOf("|type");
                                                        if (machinetype >= 0) {
                                                                machineencodingend = mac.indexOf("|machineencoding");
                                                        }
                                                        if (machineencodingend < 0) {
                                                                machineencoding = "ISO-8859-1";
                                                        }
                                                        if (machinetype >= 0) {
                                                                usernameend = mac.indexOf("|username");
                                                        }
                                                        if (usernameend < 0) {
                                                                usernameend = mac.indexOf("^", machinetype);
                                                        }

                                                        if (machineencodingend >= 0) {
                                                                machineencoding =
                                                                                mac.substring(machineencodingend+17, usernameend);
                                                                type =
                                                                                mac.substring(
                                                                                    machinetype + 6, machineencodingend);
                                                        } else {
                                                                type =
                                                                                mac.substring(
                                                                                    machinetype + 6, usernameend);
                                                        }
                                                        sharepos = mac.indexOf("|share");
                                                        if (sharepos < 0) {
                                                                machinetypeend = mac.indexOf("^");
                                                        } else {
                                                                user = mac.substring(usernameend + 10, sharepos);
                                                                if (user.indexOf("pass") >= 0)
                                                                        user = user.substring(0, user.indexOf("|pass"));
                                                                machinetypeend = mac.indexOf("^", sharepos);
                                                                mac.indexOf("|", sharepos + 1);
                                                                SessionID nfSessionID = new SessionID(sid);
                                                                Object nfSession = null;
                                                                Object entry = null;
                                                                String hostdatafromprofile = "";
                                                                try {
                                                                        Enumeration tmp_enum =
                                                                                Session.getSession(nfSessionID)
                                                                                               .getUserProfile()
                                                                                               .getAttribute(
                                                                                                                     "iwtNetFile-hostdata");
                                                                        while (tmp_enum.hasMoreElements()) {
                                                                                        hostdatafromprofile =
                                                                                                        (String)tmp_enum.nextElement();
                                                                        }
                                                                } catch (ProfileException profileException) {
                                                                        debug.error("NetFile profile exception while getting hostdata from profile ",
                                                                                    profileException);
                                                                }
                                                                String winpasswd = "";
                                                                String banner = "";
                                                                int host_name_Data_index_start = hostdatafromprofile.indexOf(machine);
                                                                int hostdata_index_plus_sys_data = exithost_data.indexOf(machine);
                                                                if (hostdata_index_plus_sys_data >= 0) {
                                                                        String share_data = "";
                                                                        vShare.removeAllElements();
                                                                        String hostentry = exithost_data.substring(hostdata_index_plus_sys_data-5,exithost_data.indexOf("^", hostdata_index_plus_sys_data));
                                                                        int sizez = hostentry.indexOf("|share=",0);

                                                                        if (sizez >= 0)
                                                                                share_data = hostentry.substring(sizez);
                                                                        StringTokenizer stnzr = new StringTokenizer(share_data,"|");
                                                                        while (stnzr.hasMoreTokens()) {
                                                                                String temp_token = stnzr.nextToken();
                                                                                int share_index_pos;
                                                                                if ((temp_token != null) && (!temp_token.equals(""))
                                                                                                && (share_index_pos = temp_token.indexOf("share=")) >= 0) {
                                                                                        temp_token.indexOf("winpassword=");
                                                                                        vShare.addElement(temp_token.substring(share_index_pos + 6));
                                                                                }
                                                                        }
                                                                        if (type.equals("WIN") || type.equals("NT")) {
                                                                                vms = mac.substring(sharepos + 7, machinetypeend);
                                                                                dir = "";
                                                                        } else {
                                                                                if (type.equals("FTP") ||
                                                                                        type.equals("NFS") ||
                                                                                        type.equals("NETWARE")) {
                                                                                        dir = mac.substring(sharepos + 7, machinetypeend);
                                                                                        vms = "/";
                                                                                        uri = "";
                                                                                } else {
                                                                                        dir = mac.substring(sharepos + 7, machinetypeend);
                                                                                        vms = "/";
                                                                                        uri = "";
                                                                                }
                                                                        }
                                                                } else if (host_name_Data_index_start >= 0) {
                                                                        // shares stored in the user's profile
                                                                        String profileentry = hostdatafromprofile.substring(host_name_Data_index_start - 5,
                                                                                        hostdatafromprofile.indexOf("^", host_name_Data_index_start));
                                                                        int sizez = profileentry.indexOf("|share=", 0);
                                                                        if (sizez >= 0) {
                                                                                int winpass_index = profileentry.indexOf("|winpassword");
                                                                                String share_data;
                                                                                if (winpass_index >= 0) {
                                                                                        share_data = profileentry.substring(sizez, winpass_index);
                                                                                } else {
                                                                                        share_data = profileentry.substring(sizez);
                                                                                }
                                                                                StringTokenizer st = new StringTokenizer(share_data, "=");
                                                                                st.countTokens();
                                                                                vShare.removeAllElements();
                                                                                while (st.hasMoreElements()) {
                                                                                        String temp_token = st.nextToken();
                                                                                        int bar_index = temp_token.indexOf("|");
                                                                                        if (bar_index >= 0) {
                                                                                                temp_token = temp_token.substring(0, bar_index);
                                                                                        }
                                                                                        if (temp_token.length() != 0 && !temp_token.startsWith("share")) {
                                                                                                vShare.addElement(temp_token);
                                                                                        }
                                                                                }
                                                                        }
                                                                        if (!type.equals("WIN") && !type.equals("NT")) {
                                                                                vms = "/";
                                                                                uri = "";
                                                                        } else {
                                                                                dir = "";
                                                                        }
                                                                } else if (!type.equals("WIN") && !type.equals("NT")) {
                                                                        dir = mac.substring(sharepos + 7, machinetypeend);
                                                                        vms = "/";
                                                                        uri = "";
                                                                } else {
                                                                        vms = mac.substring(sharepos + 7, machinetypeend);
                                                                        dir = "";
                                                                }
                                                        }
                                                }
                                        }
                                } else {
                                        String[] machineType =
                                                        new FileOption(logobj).getMachineType(machine, "autodetect", uri, ht, machineencoding);
                                        if (machineType[0].startsWith("ERROR")) {
                                                printHead(ht,
                                                          sid,
                                                          charset,
                                                          locale,
                                                          bundle,
                                                          user,
                                                          machine,
                                                          type,
                                                          machineencoding,
                                                          dir,
                                                          vms,
                                                          exithost_list,
                                                          exithost_data,
                                                          serverName,
                                                          serverPort,
                                                          serverProtocol,
                                                          userid,
                                                          helpUrl,
                                                          tmpdir,
                                                          gui,
                                                          domain,
                                                          userProfile,
                                                          logobj,
                                                          out,
                                                          req,
                                                          resp,
                                                          allowdel,
                                                          jvm,
                                                          uri,
                                                          nsmax,
                                                          readblock,
                                                          allowChUid);
                                                out.println("<form name='edith' method=post action=/NetFileLiteUIServlet target=_top>");
                                                String nextfunc = "systemview";
                                                out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                                                doRightbg(out, ht);
                                                out.println("<td><nobr>&nbsp;</nobr></td>");
                                                out.println(machineType[0]);
                                                out.println("</table>");
                                                printFoot(ht,
                                                          sid,
                                                          charset,
                                                          locale,
                                                          bundle,
                                                          user,
                                                          machine,
                                                          type,
                                                          machineencoding,
                                                          dir,
                                                          vms,
                                                          exithost_list,
                                                          exithost_data,
                                                          serverName,
                                                          serverPort,
                                                          serverProtocol,
                                                          userid,
                                                          helpUrl,
                                                          tmpdir,
                                                          gui,
                                                          domain,
                                                          userProfile,
                                                          logobj,
                                                          out,
                                                          req,
                                                          resp,
                                                          allowdel,
                                                          jvm,
                                                          uri,
                                                          nsmax,
                                                          readblock,
                                                          "true",
                                                          passmode,
                                                          allowChUid);
                                                out.print("<input type=hidden name=func value=");
                                                out.print(nextfunc);
                                                out.println(">");
                                                return;
                                        }
                                }
                        }
                        catch(Exception e) {
                                debug.error("NetFile hostdata decoding exception in edit ", e);
                        }
                }
                if (user.equals("NULL"))
                        user = "";
                if (pass.equals("NULL"))
                        pass = "";

                if (gui.equals("html")) {
                        printHead(ht,
                                  sid,
                                  charset,
                                  locale,
                                  bundle,
                                  user,
                                  machine,
                                  type,
                                  machineencoding,
                                  dir,
                                  vms,
                                  exithost_list,
                                  exithost_data,
                                  serverName,
                                  serverPort,
                                  serverProtocol,
                                  userid,
                                  helpUrl,
                                  tmpdir,
                                  gui,
                                  domain,
                                  userProfile,
                                  logobj,
                                  out,
                                  req,
                                  resp,
                                  allowdel,
                                  jvm,
                                  uri,
                                  nsmax,
                                  readblock,
                                  allowChUid);

                        out.println("<form name='vshare' method=post action=/NetFileLiteUIServlet target=_top>");
                        jvm = "systemview";

                        out.println("<table>");
                        out.println("<tr>");
                        out.print("<td align=right>");
                        out.print((String)ht.get("addhostLabel10"));
                        out.print("</td>");
                        out.println("</tr>");

                        out.println("<tr>");
                        out.print("<td align=right>");
                        out.print((String)ht.get("addhostLabel3"));
                        out.println("</td>");
                        out.println("<td>");
                        out.println( escapeHtml(machine) );
                        out.println("</td>");
                        out.println("</tr>");


                        out.println("<tr>");
                        out.print("<td align=right>");
                        out.print((String)ht.get("addhostLabel6"));
                        out.println("</td>");

                        if (allowChUid.equalsIgnoreCase("true")) {
                                out.print("<td><input type=text name=username value=\"");
                                out.print(escapeHtml(user));
                                out.println("\"></td>");
                        } else {
                                out.println("<td>");
                                out.println(escapeHtml(user));
                                out.println("</td>");

                                out.print("<td><input type=hidden name=username value=\"");
                                out.print(escapeHtml(user));
                                out.println("\"></td>");

                        }
                        out.println("</tr>");

                        out.println("<tr>");
                        out.print("<td align=right>");
                        out.print((String)ht.get("addhostLabel7"));
                        out.println("</td>");
                        out.print("<td><input type=password name=pass value=");

                        for (int h = 0; h < pass.length(); h++) {
                                out.print("*");
                        }

                        out.println("></td>");
                        out.println("</tr>");

                        out.println("<tr>");
                        out.println("<td align=right>");
                        out.print((String)ht.get("machineencoding"));
                        out.println("</td>");
                        out.println("<td>");
                        out.println("<select name = 'machineencoding'>");
                        for (int i = 0; i < NetFileUtil.machineEncodings.length - 2; i += 3) {
                                out.print("<option value = '" + NetFileUtil.machineEncodings[i + 2]);
                                if ((machineencoding != null) &&
                                    (machineencoding.equals(NetFileUtil.machineEncodings[i + 2])))
                                        out.print("' SELECTED>");
                                else
                                        out.print("'>");
                                String encodingStr = (String)ht.get(NetFileUtil.machineEncodings[i]);
                                out.println(encodingStr + NetFileUtil.machineEncodings[i + 1]);
                        }
                        out.println("</select>");
                        out.println("</td>");
                        out.println("</tr>");

                        switch (type) {
                                case "FTP" :
                                case "NFS" : case "NETWARE" : out.println("<tr>");
                                out.println("<td align=right>");
                                out.print((String)ht.get("addhostLabel9"));
                                out.println("</td>");
                                if (vShare.size() == 0) {
                                        out.print("<td><input type=text size=20 name=dir value=\"");
                                        out.print(escapeHtml(dir));
                                        out.println("\"></td>");
                                }
                                else {
                                        out.println("<td>");
                                        out.println("<select name = 'dir'>");
                                        if (vShare.size() > 0) {
                                                for (int k =0;k < vShare.size();k++) {
                                                        String sh = (String)vShare.elementAt(k);
                                                        out.print("<option value=\"");
                                                        out.print(escapeHtml(sh));
                                                        out.print("\">");
                                                        out.println(escapeHtml(sh));
                                                }
                                        }
                                        out.println("</select></td>");

                                }
                                out.println("</tr>");
                                out.print("<td><input type=hidden name=VMS value=\"");
                                out.print(escapeHtml(vms));
                                out.println("\"></td>");
                                break;
                                case "WIN" :
                                case "NT"    :
                                out.println("<tr>");
                                out.println("<td align=right>");
                                out.print((String)ht.get("addhostLabel8"));
                                out.println("</td>");
                                if(vShare.size() == 0)
                                {
                                        out.print("<td><input type=text size=20 name=VMS value=\"");
                                        out.print(escapeHtml(vms));
                                        out.println("\"></td>");
                                }
                                else {
                                        out.println("<td>");
                                        out.println("<select name = 'VMS'>");
                                        if (vShare.size() > 0) {
                                                for (int k =0;k < vShare.size();k++) {
                                                        String sh = (String)vShare.elementAt(k);
                                                        out.print("<option value='");
                                                        try {
                                                                out.print(escapeHtml(sh));
                                                        }
                                                        catch(Exception e) {
                                                                debug.error("NetFile filename encoding exception ", e);
                                                        }
                                                        out.print("'>");
                                                        out.println(escapeHtml(sh));
                                                }
                                        }
                                        out.println("</select></td>");
                                }
                                out.println("</tr>");
                                out.print("<td><input type=hidden name=dir value=\"");
                                out.print(escapeHtml(dir));
                                out.println("\"></td>");

                                break;
                                default      : break;
                        }

                        /* shows the remote machine filesystem type */

                        out.println("<tr>");
                        out.print("<td align=right>");
                        out.print((String)ht.get("addhostLabel5"));
                        out.println("</td>");
                        if (type.equals("")) {
                                out.println("<td>");
                                out.println("<select name = 'type'>");
                                out.println("<option value = 'autodetect' SELECTED>");
                                out.print((String)ht.get("auto"));
                                out.println("<option value = 'FTP'>");
                                out.print((String)ht.get("ftp"));
                                out.println("<option value = 'NETWARE'>");
                                out.print((String)ht.get("netware"));
                                out.println("<option value = 'NFS'>");
                                out.print((String)ht.get("nfs"));
                                out.println("<option value = 'WIN'>");
                                out.print((String)ht.get("win"));
                                out.println("</select>");
                                out.println("</td>");

                        }
                        else {
                                out.println("<td>");

                                out.println("<select name = 'type'>");

                                out.print("<option value = \"");
                                out.print(escapeHtml(type));
                                out.println("\" SELECTED>");
                                out.print(escapeHtml(type));
                                if(type.equals("WIN") || type.equals("NT")) {
                                        out.println("<option value = 'FTP'>");
                                        out.print((String)ht.get("ftp"));
                                        out.println("<option value = 'NETWARE'>");
                                        out.print((String)ht.get("netware"));
                                        out.println("<option value = 'NFS'>");
                                        out.print((String)ht.get("nfs"));
                                        out.println("<option value = 'autodetect'>");
                                        out.print((String)ht.get("auto"));
                                }
                                else {
                                        if (type.equals("FTP")) {
                                                out.println("<option value = 'NETWARE'>");
                                                out.print((String)ht.get("netware"));
                                                out.println("<option value = 'WIN'>");
                                                out.print((String)ht.get("win"));
                                                out.println("<option value = 'NFS'>");
                                                out.print((String)ht.get("nfs"));
                                                out.println("<option value = 'autodetect'>");
                                                out.print((String)ht.get("auto"));
                                        } else if (type.equals("NFS")) {
                                                out.println("<option value = 'FTP'>");
                                                out.print((String)ht.get("ftp"));
                                                out.println("<option value = 'NETWARE'>");
                                                out.print((String)ht.get("netware"));
                                                out.println("<option value = 'WIN'>");
                                                out.print((String)ht.get("win"));
                                                out.println("<option value = 'autodetect'>");
                                                out.print((String)ht.get("auto"));


                                        } else if (type.equals("NETWARE")) {
                                                out.println("<option value = 'WIN'>");
                                                out.print((String)ht.get("win"));
                                                out.println("<option value = 'FTP'>");
                                                out.print((String)ht.get("ftp"));
                                                out.println("<option value = 'NFS'>");
                                                out.print((String)ht.get("nfs"));
                                                out.println("<option value = 'autodetect'>");
                                                out.print((String)ht.get("auto"));

                                        }

                                }
                                out.println("</select>");
                                out.println("</td>");
                        }

                        out.println("<td><input type=hidden name=gui value='html'></td>");
                        out.println("<td><input type=hidden name=domain value=''></td>");
                        out.print("<td><input type=hidden name=func value=");
                        out.print(jvm);
                        out.println("></td>");
                        out.print("<td><input type=hidden name=machine value=\"");
                        out.print(escapeHtml(machine));
                        out.println("\"></td>");
                        out.print("<td><input type=hidden name=maxsearchdir value=");
                        out.print(nsmax);
                        out.println("></td>");
                        out.print("<td><input type=hidden name=tmpdir value=\"");
                        out.print(escapeHtml(tmpdir));
                        out.println("\"></td>");
                        out.print("<td><input type=hidden name=allowchguid value=\"");
                        out.print(escapeHtml(allowChUid));
                        out.println("\"></td>");

                        out.print("<input type=hidden name=allowdel value=\"");
                        out.print(escapeHtml(allowdel));
                        out.println("\">");
                        out.print("<td><input type=hidden name=userid value=\"");
                        out.print(escapeHtml(userid));
                        out.println("\"></td>");
                        out.print("<input type=hidden name='locale' value=\"");
                        out.print(escapeHtml(locale));
                        out.println("\">");
                        out.print("<input type=hidden name='HTMLcharsetname' value=\"");
                        out.print(escapeHtml(charset));
                        out.println("\">");
                        out.print("<input type=hidden name='j_encoding' value=\"");
                        out.print(escapeHtml(charset));
                        out.println("\">");

                        out.print("<input type=hidden name='bundle' value=\"");
                        out.print(escapeHtml(bundle));
                        out.println("\">");

                        out.print("<td><input type=hidden name=usersession value=\"");
                        out.print(escapeHtml(sid));
                        out.println("\"></td>");
                        out.println("</tr>");
                        out.print("<input type=hidden name='helpurl' value=\"");
                        out.print(escapeHtml(helpUrl));
                        out.println("\">");
                        out.print("<input type=hidden name='exithost_list' value=\"");
                        out.print(escapeHtml(exithost_list));
                        out.println("\">");
                        out.print("<input type=hidden name='exithost_data' value=");
                        out.print(IPSURLEncoder.encode(exithost_data, charset, '%'));
                        out.println(">");
                        out.println("<tr align=center>");
                        out.println("<td align=right>");
                        out.println("<input type=submit name=editenter value=");
                        out.println((String)ht.get("edit"));
                        out.println(">");

                        out.println("<input type=submit value=");
                        out.println((String)ht.get("cancel"));
                        out.println(">");

                        out.println("</td>");
                        out.println("</tr>");
                        out.println("</table>");
                        out.println("</form>");

                        out.println("</td>");
                        out.println("</tr>");
                        out.println("</font>");
                        out.println("</table>");
                        out.println("</BODY></HTML>");
                        out.close();
                }
    }

    /** Logs the exit, stores the session info when asked to, and closes
        the browser window for the HTML interface. */
    void doExit(
        Hashtable ht,
        String sid,
        String charset,
        String locale,
        String bundle,
        String user,
        String pass,
        String machine,
        String type,
        String machineencoding,
        String dir,
        String vms,
        String exithost_list,
        String exithost_data,
        String serverName,
        String serverPort,
        String serverProtocol,
        String userid,
        String tmpDir,
        String gui,
        String useSection,
        String userProfile,
        String hostdata,
        LogManager logobj,
        PrintWriter out,
        HttpServletResponse resp,
        String helpUrl,
        String allowdel,
        String readblock,
        String passmode) {
        String exitstr = "";

        new FileOption(logobj).doLog((String)ht.get("func7"));

        if (useSection.equals("Exit") ||
                useSection.equalsIgnoreCase("putsessioninfo"))
                        exitstr =
                                new FileOption(logobj).putSessionInfo(
                                        sid,
                                        vms,
                                        exithost_list,
                                        hostdata,
                                        userProfile,
                                        ht,
                                        gui,tmpDir);

        if (gui.equals("html")) {
                try {
                        resp.setContentType("text/html");
                        PrintWriter out1 = new PrintWriter(resp.getOutputStream(), true);
                        out1.println("<SCRIPT LANGUAGE='Javascript'>");
                        out1.println( "window.close();" );
                        out1.println("</SCRIPT>" );
                } catch (Exception ex) {
                        debug.error("NetFile exit exception ", ex);
                }
                return;
        }
        out.println(exitstr);
        out.close();
    }
}
