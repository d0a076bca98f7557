package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLDecoder;
import com.meltatra.portalserver.util.IPSURLEncoder;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetFileServlet extends HttpServlet {

    private static Debug debug = null;

    NetFileHelp nfh;

    /*
        * Encodes text for output in an HTML page, as element content or
        * as an attribute value with or without quotes.
        */
    private static String escapeHtml(String value) {
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            case '`': sb.append("&#96;"); break;
            case '=': sb.append("&#61;"); break;
            case ' ': sb.append("&#32;"); break;
            case '\t': sb.append("&#9;"); break;
            case '\n': sb.append("&#10;"); break;
            case '\r': sb.append("&#13;"); break;
            case '\f': sb.append("&#12;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /*     
        * Lists a directory of a host and writes the result to the client,
        * as an HTML page or, for other clients, as plain listing lines.
        *
        * @param rb represents Hashtable read from netfile.properties file
        * @param usersession represents UserSessionID
        * @param HTMLcharsetname represents HTMLcharsetname
        * @param locale represents Locale
        * @param bundle represents BundleName
        * @param username represents UserName
        * @param password represents Password
        * @param MachineName represents MachineName
        * @param MachineType represents MachineType
        * @param MachineEncoding represents MachineEncoding
        * @param backUpDirname represents the directory used on "Continue" or "goback"
        * @param DirName represents DirName
        * @param VMSDirName represents VMSDirName
        * @param ExitHostList represents Exit Host List
        * @param ExitHostData represents Exit Host Data
        * @param mailserver represents Mail Server Name
        * @param fromaddr represents From Email Adress
        * @param replytoaddr represents Reply Email Address
        * @param userid represents User Id
        * @param helpURL represents HelpUrl
        * @param tempdir represents Temporary Directory Name
        * @param gui represents GUI(html/wap) Name
        * @param dataType "hostdata" to read the host settings from the exit host data
        * @param listType "hostlist" to warn about an empty exit host list
        * @param headnamedata1 represents headnamedata1
        * @param headnamedata2 represents headnamedata2
        * @param l represents A Log Object
        * @param out represents A PrintWriter Object
        * @param servletreq represents HttpServletRequest Object
        * @param servletres represents HttpServletResponse Object
        * @param allowdel "true for allowing delete"/"false for not allowing delete"
        * @param display represents display
        * @param domain represents Domain
        * @param maxsearchdir represents Max Search Dir
        * @param previousDir represents PreviousDir  
        * @param previousVms represents PreviousVms
        * @param actionName represents Action Name for UI processing
        * @param buttonPressed represents ButtonPressed Name    
        * @param beenThroughRecursion represents BeenThroughRecursion Value
        * @param recurseLink represents recurseLink Name
        * @param allowChgGuid "true" To Allow Change GUID option else "false" for not allowing it           
        */
    void doExpand(Hashtable rb, String usersession, String HTMLcharsetname,
            String locale, String bundle, String username, String password,
            String MachineName, String MachineType, String MachineEncoding,
            String backUpDirname, String DirName, String VMSDirName,
            String ExitHostList, String ExitHostData, String mailserver,
            String fromaddr, String replytoaddr, String userid, String helpURL,
            String tempdir, String gui, String dataType, String listType,
            String headnamedata1, String headnamedata2, LogManager l,
            PrintWriter out, HttpServletRequest servletreq,
            HttpServletResponse servletres, String allowdel,
            String display, String domain, int maxsearchdir,
            String previousDir, String previousVms, String actionName,
            String buttonPressed, String beenThroughRecursion,
            String recurseLink, String allowChgGuid) {
        String fileObtained = "";
        String errorObtained = "";
        String hostname = "";
        String origdirname = "";
        Vector temp = new Vector();
        String filename = "";
        String fileName[] = new String[600];
        String longDateTime[] = new String[2];
        String fileArray = "";

        String nextDir = "";

        String downloadURL = "";

        // directory or share read from the cached exit host data
        String tempdata = "";

        StringTokenizer toks = null;
        if (gui.equals("html")) {
            if (listType.equals("hostlist") && ExitHostList.equals("")) {
                printHead(rb, usersession, HTMLcharsetname, locale, bundle,
                        username, MachineName, MachineType, MachineEncoding,
                        DirName, VMSDirName, ExitHostList, ExitHostData,
                        mailserver, fromaddr, replytoaddr, userid, helpURL,
                        tempdir, gui, headnamedata1, headnamedata2, l, out,
                        servletreq, servletres, allowdel, display, domain,
                        maxsearchdir, beenThroughRecursion, allowChgGuid);
                String servletPath = "/NetFileLiteUIServlet";
                out.print("<form name='cont' method='post' action=");
                out.print(servletPath);
                out.print(" target=_top>");
                // begin main table
                out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                doRightbg(out, rb);
                out
                        .println("<td><nobr>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</nobr></td>");
                out.println((String) rb.get("warning4"));
                out.println("</tr>");
                out.println("</table>");
                printFoot(rb, usersession, HTMLcharsetname, locale, bundle,
                        username, MachineName, MachineType, MachineEncoding,
                        DirName, VMSDirName, ExitHostList, ExitHostData,
                        mailserver, fromaddr, replytoaddr, userid, helpURL,
                        tempdir, gui, headnamedata1, headnamedata2, l, out,
                        servletreq, servletres, allowdel, display, domain,
                        maxsearchdir, beenThroughRecursion, "true",
                        backUpDirname, allowChgGuid);
                return;
            }

            if (MachineName.equals("")) {
                printHead(rb, usersession, HTMLcharsetname, locale, bundle,
                        username, MachineName, MachineType, MachineEncoding,
                        DirName, VMSDirName, ExitHostList, ExitHostData,
                        mailserver, fromaddr, replytoaddr, userid, helpURL,
                        tempdir, gui, headnamedata1, headnamedata2, l, out,
                        servletreq, servletres, allowdel, display, domain,
                        maxsearchdir, beenThroughRecursion, allowChgGuid);
                String servletPath = "/NetFileLiteUIServlet";
                out.print("<form name='cont' method='post' action=");
                out.print(servletPath);
                out.print(" target=_top>");
                // begin main table
                out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                doRightbg(out, rb);
                out
                        .println("<td><nobr>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</nobr></td>");
                out.println((String) rb.get("warning2"));
                out.println("</tr>");
                out.println("</table>");
                printFoot(rb, usersession, HTMLcharsetname, locale, bundle,
                        username, MachineName, MachineType, MachineEncoding,
                        DirName, VMSDirName, ExitHostList, ExitHostData,
                        mailserver, fromaddr, replytoaddr, userid, helpURL,
                        tempdir, gui, headnamedata1, headnamedata2, l, out,
                        servletreq, servletres, allowdel, display, domain,
                        maxsearchdir, beenThroughRecursion, "true",
                        backUpDirname, allowChgGuid);
                return;
            }

        }

        if (dataType.equals("hostdata")) {
            try {
                int hostLoc = 0;
                int count = 1; // to be used while looping
                int nameLoc = 0;

                // if the hostname is present in exit_host_data
                // we have cached mounted host info.
                if (ExitHostData.indexOf(MachineName, 0) >= 0)
                {
                    //split up to get back the type, username,
                    //machineencoding, share,
                    // check to see which OS. and set to correct place.
                    while (count == 1) {
                        hostLoc = ExitHostData.indexOf("name", hostLoc);
                        if (hostLoc >= 0) {
                            hostname = ExitHostData.substring(hostLoc
                                    + 5, ExitHostData.indexOf("|",
                                    hostLoc));
                            int starLoc = hostname.indexOf("*");
                            if (starLoc >= 0) {
                                hostname = hostname.substring(0, starLoc);
                            }

                            //check to see if hostname is actually
                            //what user typed in and not just a
                            // substring
                            if (MachineName.equalsIgnoreCase(hostname)) {
                                count = 0;
                            }
                            hostLoc = hostLoc + 5;
                        } else {
                            count = 0;
                        }
                    }
                    hostLoc = ExitHostList.indexOf(MachineName);
                    if (hostLoc >= 0) {
                        // string containing parsable domain section
                        String hostsub = ExitHostList.substring(hostLoc,
                                ExitHostList.indexOf("^", hostLoc));
                        // location of * to get domain
                        int starloc = hostsub.indexOf("*");
                        if (starloc >= 0)
                        {
                            domain = hostsub.substring(starloc + 1);
                        } else {
                            domain = "";
                        }
                    }

                    if (MachineName.equalsIgnoreCase(hostname))
                    {
                        int hostLoc3 = -1;
                        int usernameLoc = -1;
                        int userLoc2 = -1;
                        int useridLoc = -1;
                        int maxLoc = -1;
                        int hostLoc2 = -1;
                        int start = 1;
                        hostLoc2 = ExitHostData.indexOf(MachineName);
                        if (hostLoc2 >= 0) {
                            // string containing parsable data section
                            String hostsub = ExitHostData.substring(hostLoc2 - 5,
                                    ExitHostData.indexOf("^", hostLoc2) + 1);

                            usernameLoc = hostsub.indexOf("|type");
                            if (usernameLoc >= 0) {
                                hostLoc3 = hostsub.indexOf("|username");
                            }

                            if (hostLoc3 < 0) {
                                hostLoc3 = hostsub.indexOf("^", usernameLoc);
                            }
                            useridLoc = hostsub.indexOf("|machineencoding");
                            MachineType = hostsub.substring(usernameLoc + 6, useridLoc);
                             MachineEncoding = hostsub.substring(useridLoc + 17, hostLoc3);
                            userLoc2 = hostsub.indexOf("|share");
                            if (userLoc2 < 0) {
                                maxLoc = hostsub.indexOf("^");
                            } else {
                                username = hostsub.substring(hostLoc3 + start + 9,
                                        userLoc2);
                                maxLoc = hostsub.indexOf("^", userLoc2);
                                int tempLoc = hostsub.indexOf("|", userLoc2
                                        + start);
                                if (MachineType.indexOf("WIN") >= 0) {
                                    if (tempLoc < 0) {
                                        VMSDirName = hostsub.substring(userLoc2
                                                + start + 6, maxLoc);
                                    } else {
                                        VMSDirName = hostsub.substring(userLoc2
                                                + start + 6, tempLoc);
                                    }

                                    DirName = "";
                                } else if (MachineType.indexOf("NT") >= 0) {
                                    VMSDirName = hostsub
                                            .substring((userLoc2 + start - 1),
                                                    maxLoc);
                                    tempdata = VMSDirName;
                                    DirName = "";
                                } else if (MachineType.indexOf("NETWARE") >= 0) {
                                    VMSDirName = hostsub.substring((userLoc2 + start + 6), maxLoc);
                                    tempdata = VMSDirName;
                                    DirName = "";
                                } else {

                                    DirName = hostsub.substring(userLoc2 + start - 1, maxLoc);
                                    tempdata = DirName;
                                    VMSDirName = "/";
                                    domain = "";
                                }

                            }

                        }
                    }

                } else {
                    // host not cached: detect its type
                    FileOption nf2 = new FileOption(l);
                    String results2[] = nf2.getMachineType(MachineName, "autodetect",
                            domain, rb, MachineEncoding);
                    if (results2[0].startsWith("ERROR")) {
                        printHead(rb, usersession, HTMLcharsetname, locale,
                                bundle, username, MachineName, MachineType,
                                MachineEncoding, DirName, VMSDirName,
                                ExitHostList, ExitHostData, mailserver,
                                fromaddr, replytoaddr, userid, helpURL, tempdir,
                                gui, headnamedata1, headnamedata2, l, out,
                                servletreq, servletres, allowdel, display,
                                domain, maxsearchdir, beenThroughRecursion,
                                allowChgGuid);
                        out
                                .println("<form name='edith' method=post action=/NetFileLiteUIServlet target=_top>");
                        // begin main table
                        String func = "systemview";
                        out
                                .println("<table BORDER=0 CELLPADDING=0 width=100% >");
                        doRightbg(out, rb);
                        out.println("<td><nobr>&nbsp;</nobr></td>");
                        out.println(results2[0]);
                        out.println("</table>");
                        printFoot(rb, usersession, HTMLcharsetname, locale,
                                bundle, username, MachineName, MachineType,
                                MachineEncoding, DirName, VMSDirName,
                                ExitHostList, ExitHostData, mailserver,
                                fromaddr, replytoaddr, userid, helpURL,
                                tempdir, gui, headnamedata1, headnamedata2, l,
                                out, servletreq, servletres, allowdel, display,
                                domain, maxsearchdir, beenThroughRecursion,
                                "true", backUpDirname, allowChgGuid);
                        out.print("<input type=hidden name=func value=");
                        out.print(func);
                        out.println(">");
                        return;
                    }

                }
            } catch (Exception et) {
                debug
                        .error(
                                "NetFile hostdata encoding exception in expand ",
                                et);
            }
        }

        if ((new StringTokenizer(tempdata, "=")).countTokens() > 2
                && gui.equals("html")) {
            String func = "systemview";
            String servletPath = "/NetFileLiteUIServlet";
            printHead(rb, usersession, HTMLcharsetname, locale, bundle,
                    username, MachineName, MachineType, MachineEncoding,
                    DirName, VMSDirName, ExitHostList, ExitHostData,
                    mailserver, fromaddr, replytoaddr, userid, helpURL,
                    tempdir, gui, headnamedata1, headnamedata2, l, out,
                    servletreq, servletres, allowdel, display, domain,
                    maxsearchdir, beenThroughRecursion, allowChgGuid);
            out.print("<form name='cont' method='post' action=");
            out.print(servletPath);
            out.print(" target=_top>");
            // begin main table
            out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
            doRightbg(out, rb);
            out.println("<td><nobr>&nbsp;</nobr></td>");
            out.println((String) rb.get("warning51"));
            out.println("</table>");
            printFoot(rb, usersession, HTMLcharsetname, locale, bundle,
                    username, MachineName, MachineType, MachineEncoding,
                    DirName, VMSDirName, ExitHostList, ExitHostData,
                    mailserver, fromaddr, replytoaddr, userid, helpURL,
                    tempdir, gui, headnamedata1, headnamedata2, l, out,
                    servletreq, servletres, allowdel, display, domain,
                    maxsearchdir, beenThroughRecursion, "true",
                    backUpDirname, allowChgGuid);
            return;
        }

        String servletPath;
        String func;
        if ((actionName.indexOf("hostenter")) >= 0) {
            servletPath = "/NetFileLiteUIServlet";
            func = "systemview";
        } else if ((actionName.indexOf("Go")) >= 0) {
            servletPath = "/NetFileServlet";
            func = "expandDir";

        } else {
            servletPath = "/NetFileLiteUIServlet";
            func = "addhost";
        }
        // go back to the previous directory
        if ((actionName.equals("Continue"))
                || (actionName.equalsIgnoreCase("goback"))) {
            DirName = backUpDirname;
        }
        FileOption nf1 = new FileOption(l);
        FileOption nf = new FileOption(l);

        // strip the share prefix
        if ((DirName.indexOf("|share")) >= 0) {
            DirName = DirName.substring((DirName.indexOf("|share")) + 7);
        }

        if ((VMSDirName.indexOf("|share")) >= 0) {
            VMSDirName = VMSDirName
                    .substring((VMSDirName.indexOf("|share")) + 7);
        }

        try {
            nf1.doLog((String) rb.get("func21") + MachineName
                    + (String) rb.get("textseperator")
                    + IPSURLDecoder.decode(DirName, HTMLcharsetname));
        } catch (Exception y) {
            debug.error("NetFile directory name decoding exception "
                    + "while logging in expand ", y);
        }
        

        try {
            fileName = nf.expandDir(username, password, MachineName, domain,
                    MachineType, DirName, VMSDirName, tempdir, rb, MachineEncoding);
        } catch (Exception e) {
            debug.error("NetFile directory name decoding exception in expand ",
                    e);
        }

        if (gui.equals("html")) {

            if (fileName[0].startsWith("ERROR")) {
                printHead(rb, usersession, HTMLcharsetname, locale, bundle,
                        username, MachineName, MachineType, MachineEncoding,
                        DirName, VMSDirName, ExitHostList, ExitHostData,
                        mailserver, fromaddr, replytoaddr, userid, helpURL,
                        tempdir, gui, headnamedata1, headnamedata2, l, out,
                        servletreq, servletres, allowdel, display, domain,
                        maxsearchdir, beenThroughRecursion, allowChgGuid);
                out.print("<form name='cont' method='post' action=");
                out.print(servletPath);
                out.print(" target=_top>");
                // begin main table
                out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                doRightbg(out, rb);
                out.println("<td><nobr>&nbsp;</nobr></td>");
                out.println(fileName[0]);
                out.println("</table>");
                printFoot(rb, usersession, HTMLcharsetname, locale, bundle,
                        username, MachineName, MachineType, MachineEncoding,
                        DirName, VMSDirName, ExitHostList, ExitHostData,
                        mailserver, fromaddr, replytoaddr, userid, helpURL,
                        tempdir, gui, headnamedata1, headnamedata2, l, out,
                        servletreq, servletres, allowdel, display, domain,
                        maxsearchdir, beenThroughRecursion, "true",
                        backUpDirname, allowChgGuid);

                return;
            }

            NetFileLiteUIHeader k = new NetFileLiteUIHeader();
            k.doHeader(rb, out);

            doLeftbt(out, rb);

            out.println("<BASEFONT SIZE=0>");

            out.println("<table BORDER=0 CELLSPACING=0 CELLPADDING=4"
                    + " HEIGHT=100% WIDTH=100% >");
            out.println("<tr VALIGN=TOP>");
            // begin 1st cell html UI table
            doLefttablebg(out, rb);
            out.print("<br><br><br><b>&nbsp;&nbsp;&nbsp;<font color='");
            out.print((String) rb.get("leftdisabledlinkfont"));
            out.println("'><font size=+2>");
            out.println((String) rb.get("leftPanel1"));
            out.println("</font></font></b>");

            // create folder link
            out.print("<br><br><br><b><font size=+1>"
                    + "<a href=/NetFileServlet?func=Createfolder&gui=html&" +
                    "username=");
            out.print(escapeHtml(username));
            out.print("&maxsearchdir=");
            out.print(maxsearchdir);
            out.print("&tmpdir=");
            out.print(escapeHtml(tempdir));
            out.print("&allowchguid=");
            out.print(escapeHtml(allowChgGuid));
            out.print("&allowdel=");
            out.print(escapeHtml(allowdel));
            out.print("&mailserver=");
            out.print(escapeHtml(mailserver));
            out.print("&fromaddr=");
            out.print(escapeHtml(fromaddr));
            out.print("&replytoaddr=");
            out.print(escapeHtml(replytoaddr));
            out.print("&userid=");
            out.print(escapeHtml(userid));
            out.print("&locale=");
            out.print(escapeHtml(locale));
            out.print("&HTMLcharsetname=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&j_encoding=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&machineencoding=");
            out.print(escapeHtml(MachineEncoding));
            out.print("&bundle=");
            out.print(escapeHtml(bundle));
            out.print("&helpurl=");
            out.print(escapeHtml(helpURL));
            out.print("&usersession=");
            out.print(escapeHtml(usersession));
            out.print("&machine=");
            out.print(escapeHtml(MachineName));
            out.print("&domain=");
            out.print("&type=");
            out.print(escapeHtml(MachineType));
            out.print("&dir=");
            if (DirName == null) {
                DirName = " ";
            }
            out
                    .print(IPSURLEncoder
                            .encode(DirName, HTMLcharsetname, '%'));
            out.print("&VMS=");
            out.print(IPSURLEncoder.encode(VMSDirName, HTMLcharsetname, '%'));
            out.print("&exithost_list=");
            out.print(IPSURLEncoder.encode(ExitHostList, HTMLcharsetname, '%'));
            out.print("&exithost_data=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(" target=_top>");
            out.println((String) rb.get("leftPanel2"));
            out.println("</a>&nbsp;&nbsp;&nbsp;");

            out.print("<br><br><br><b><font size=+1>"
                    + "<a href=/NetFileServlet?func=expandDir&gui=html&"
                    + "username=");
            out.print(escapeHtml(username));
            out.print("&machine=");
            out.print(escapeHtml(MachineName));
            out.print("&domain=");
            out.print("&type=");
            out.print(escapeHtml(MachineType));
            out.print("&dir=");
            if (DirName == null) {
                DirName = " ";
            }
            out
                    .print(IPSURLEncoder
                            .encode(DirName, HTMLcharsetname, '%'));
            out.print("&VMS=");
            out.print(IPSURLEncoder.encode(VMSDirName, HTMLcharsetname, '%'));
            out.print("&Godir=");
            out.print("&goupname='goupname'");
            out.print("&maxsearchdir=");
            out.print(maxsearchdir);
            out.print("&tmpdir=");
            out.print(escapeHtml(tempdir));
            out.print("&allowchguid=");
            out.print(escapeHtml(allowChgGuid));
            out.print("&allowdel=");
            out.print(escapeHtml(allowdel));
            out.print("&mailserver=");
            out.print(escapeHtml(mailserver));
            out.print("&fromaddr=");
            out.print(escapeHtml(fromaddr));
            out.print("&replytoaddr=");
            out.print(escapeHtml(replytoaddr));
            out.print("&userid=");
            out.print(escapeHtml(userid));
            out.print("&locale=");
            out.print(escapeHtml(locale));
            out.print("&HTMLcharsetname=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&j_encoding=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&machineencoding=");
            out.print(escapeHtml(MachineEncoding));
            out.print("&bundle=");
            out.print(escapeHtml(bundle));
            out.print("&helpurl=");
            out.print(escapeHtml(helpURL));
            out.print("&usersession=");
            out.print(escapeHtml(usersession));
            out.print("&exithost_list=");
            out.print(escapeHtml(ExitHostList));
            out.print("&exithost_data=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(" target=_top>");
            out.println((String) rb.get("leftPanel3"));
            out.println("</a>&nbsp;&nbsp;&nbsp;");

            out.print("<br><br><br><b><font size=+1>"
                    + "<a href=/NetFileServlet?func=UploadFile&gui=html&"
                    + "username=");
            out.print(escapeHtml(username));
            out.print("&machine=");
            out.print(escapeHtml(MachineName));
            out.print("&domain=");
            out.print("&type=");
            out.print(escapeHtml(MachineType));
            out.print("&allowchguid=");
            out.print(escapeHtml(allowChgGuid));
            out.print("&allowdel=");
            out.print(escapeHtml(allowdel));
            out.print("&dir=");
            if (DirName == null) {
                DirName = " ";
            }

            out
                    .print(IPSURLEncoder
                            .encode(DirName, HTMLcharsetname, '%'));
            out.print("&VMS=");
            out.print(IPSURLEncoder.encode(VMSDirName, HTMLcharsetname, '%'));
            out.print("&tmpdir=");
            out.print(escapeHtml(tempdir));
            out.print("&mailserver=");
            out.print(escapeHtml(mailserver));
            out.print("&fromaddr=");
            out.print(escapeHtml(fromaddr));
            out.print("&replytoaddr=");
            out.print(escapeHtml(replytoaddr));
            out.print("&userid=");
            out.print(escapeHtml(userid));
            out.print("&locale=");
            out.print(escapeHtml(locale));
            out.print("&HTMLcharsetname=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&j_encoding=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&machineencoding=");
            out.print(escapeHtml(MachineEncoding));
            out.print("&bundle=");
            out.print(escapeHtml(bundle));
            out.print("&helpurl=");
            out.print(escapeHtml(helpURL));
            out.print("&usersession=");
            out.print(escapeHtml(usersession));
            out.print("&exithost_list=");
            out.print(escapeHtml(ExitHostList));
            out.print("&exithost_data=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(" target=_top>");
            out.println((String) rb.get("leftPanel4"));
            out.println("</a>&nbsp;&nbsp;&nbsp;");

            out.print("<br><br><br><b><font color='");
            out.print((String) rb.get("leftenabledlinkfont"));
            out.print("'><font size=+1>"
                    + "<a href=/NetFileLiteUIServlet?func=systemview&gui=html&"
                    + "usersession=");
            out.print(escapeHtml(usersession));
            out.print("&locale=");
            out.print(escapeHtml(locale));
            out.print("&HTMLcharsetname=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&j_encoding=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&machineencoding=");
            out.print(escapeHtml(MachineEncoding));
            out.print("&bundle=");
            out.print(escapeHtml(bundle));
            out.print("&helpurl=");
            out.print(escapeHtml(helpURL));
            out.print("&username=");
            out.print(escapeHtml(username));
            out.print("&machine=");
            out.print(escapeHtml(MachineName));
            out.print("&domain=");
            out.print("&type=");
            out.print(escapeHtml(MachineType));
            out.print("&allowchguid=");
            out.print(escapeHtml(allowChgGuid));
            out.print("&allowdel=");
            out.print(escapeHtml(allowdel));
            out.print("&dir=");
            out
                    .print(IPSURLEncoder
                            .encode(DirName, HTMLcharsetname, '%'));
            out.print("&mailserver=");
            out.print(escapeHtml(mailserver));
            out.print("&fromaddr=");
            out.print(escapeHtml(fromaddr));
            out.print("&replytoaddr=");
            out.print(escapeHtml(replytoaddr));
            out.print("&userid=");
            out.print(escapeHtml(userid));
            out.print("&VMS=");
            out.print(IPSURLEncoder.encode(VMSDirName, HTMLcharsetname, '%'));
            out.print("&exithost_list=");
            out.print(IPSURLEncoder.encode(ExitHostList, HTMLcharsetname, '%'));
            out.print("&exithost_data=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(" target=_top>");
            out.println((String) rb.get("leftPanel5"));
            out.println("</a></font></font></b>");

            //help link
            out.print("<p><b><font color='");
            out.print((String) rb.get("leftenabledlinkfont"));
            out.print("'><font size=+1><a href=");
            out.println(nfh.getHelpLink(helpURL, (String) rb.get("leftPanel8")));
            out.println("</a></font></font></b>");

            out.print("<p><b><font color='");
            out.print((String) rb.get("leftenabledlinkfont"));
            out.print("'><font size=+1><a href=/NetFileLiteUIServlet?func=exitsystem&" +
                    "gui=html&" +
                    "usersession=");
            out.print(escapeHtml(usersession));
            out.print("&locale=");
            out.print(escapeHtml(locale));
            out.print("&HTMLcharsetname=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&j_encoding=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&machineencoding=");
            out.print(escapeHtml(MachineEncoding));
            out.print("&bundle=");
            out.print(escapeHtml(bundle));
            out.print("&username=");
            out.print(escapeHtml(username));
            out.print("&machine=");
            out.print(escapeHtml(MachineName));
            out.print("&domain=");
            out.print("&type=");
            out.print(escapeHtml(MachineType));
            out.print("&dir=");
            out
                    .print(IPSURLEncoder
                            .encode(DirName, HTMLcharsetname, '%'));
            out.print("&VMS=");
            out.print(IPSURLEncoder.encode(VMSDirName, HTMLcharsetname, '%'));
            out.print("&exithost_list=");
            out.print(IPSURLEncoder.encode(ExitHostList, HTMLcharsetname, '%'));
            out.print("&exithost_data=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(" target=_top>");
            out.println((String) rb.get("leftPanel9"));
            out.println("</a></font></font></b>");

            out.println("</font>");

            out.println("</td>");

            // begin main cell of the ui table
            out.println("<td>");

            out
                    .print("<table BORDER=0 BGCOLOR = '"
                            + (String) rb.get("lefttablebackground")
                            + "' CELLSPACING=0 " + "CELLPADDING=0 WIDTH='100%' >");

            // current address and dir row
            out.println("<tr>");
            out.println("<td NOWRAP><b><nobr>");
            out.print("<font color='");
            out.print((String) rb.get("leftenabledlinkfont"));
            out.print("'><font size=+2>" + "<A NAME='backtotop'>&nbsp;");
            out.println((String) rb.get("lhostLabel"));
            out.print(escapeHtml(MachineName) + "    ");
            out.println((String) rb.get("ldirLabel"));

            String currentDir = "";
            if (MachineType.indexOf("NT", 0) >= 0 || MachineType.indexOf("WIN", 0) >= 0) {
                // a UNC path is shown with one leading backslash less
                try {
                    String uncDir = (DirName);
                    if (uncDir.startsWith("\\\\")) {
                        uncDir = uncDir.substring(1);
                        out.print(escapeHtml(VMSDirName + uncDir));
                    } else {
                        out.print(escapeHtml(VMSDirName + uncDir));
                    }
                } catch (Exception e) {
                    debug.error("NetFile NT host directory name decoding exception ",e);
                }

            } else // Unix or netware host
            {
                try {
                    if (DirName.equals("")) {
                        currentDir = "";
                        if (MachineType.indexOf("NETWARE", 0) >= 0) {
                            currentDir = VMSDirName + currentDir;
                        } else {
                            currentDir = "/";
                        }

                        out.print(escapeHtml(currentDir));
                    } else {
                        currentDir = DirName;
                        // netware shows the VMS part before the directory
                        if (MachineType.indexOf("NETWARE", 0) >= 0) {
                            currentDir = VMSDirName + currentDir;
                            out.print(escapeHtml(currentDir));
                        } // a leading "//" is shown as a single "/"
                        else if (currentDir.startsWith("//")) {
                            currentDir = currentDir.substring(1);
                            out.print(escapeHtml(currentDir));
                        } else {
                            out.print(escapeHtml(currentDir));
                        }
                    }
                } catch (Exception e) {
                    debug.error("NetFile UNIX host directory name decoding exception " ,e);
                }

            }

            out.println("</font></font></nobr></b>");
            out.println("</td>");
            out.println("</tr>");

            out.println("<tr>");
            out.println("<td NOWRAP colspan=7><nobr>");
            out.println("<font size=+1><a href='#backtobot' target=_top>");
            out.println((String) rb.get("bol"));
            out.println("</a>&nbsp;&nbsp;&nbsp;");
            out.print("<a href=/NetFileServlet?func=");
            out.print("expandDir&gui=html&");
            out.print("username=");
            out.print(escapeHtml(username));
            out.print("&machine=");
            out.print(escapeHtml(MachineName));
            out.print("&domain=");
            out.print("&type=");
            out.print(escapeHtml(MachineType));
            out.print("&dir=");
            if (DirName == null) {
                DirName = " ";
            }
            out
                    .print(IPSURLEncoder
                            .encode(DirName, HTMLcharsetname, '%'));
            out.print("&origdirname=");
            out.print(IPSURLEncoder
                    .encode(DirName, HTMLcharsetname, '%'));
            out.print("&Continue=");
            out.print("&VMS=");
            out.print(IPSURLEncoder.encode(VMSDirName, HTMLcharsetname, '%'));
            out.print("&Godir=");
            out.print("&maxsearchdir=");
            out.print(maxsearchdir);
            out.print("&tmpdir=");
            out.print(escapeHtml(tempdir));
            out.print("&allowchguid=");
            out.print(escapeHtml(allowChgGuid));
            out.print("&allowdel=");
            out.print(escapeHtml(allowdel));
            out.print("&mailserver=");
            out.print(escapeHtml(mailserver));
            out.print("&fromaddr=");
            out.print(escapeHtml(fromaddr));
            out.print("&replytoaddr=");
            out.print(escapeHtml(replytoaddr));
            out.print("&userid=");
            out.print(escapeHtml(userid));
            out.print("&locale=");
            out.print(escapeHtml(locale));
            out.print("&HTMLcharsetname=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&j_encoding=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&machineencoding=");
            out.print(escapeHtml(MachineEncoding));
            out.print("&bundle=");
            out.print(escapeHtml(bundle));
            out.print("&helpurl=");
            out.print(escapeHtml(helpURL));
            out.print("&usersession=");
            out.print(escapeHtml(usersession));
            out.print("&exithost_list=");
            out.print(escapeHtml(ExitHostList));
            out.print("&exithost_data=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(" target=_top>");
            out.println((String) rb.get("refresh"));
            out.println("</a>&nbsp;&nbsp;&nbsp;");
            out.println("</tr>");

            out.println("</table>");

            // table with some rows for titles

            out.println("<form name='mailcomp' method='post' action='/NetFileServlet' target=_top>");

            out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
            doRightbg(out, rb);
            out.println("<td><nobr>&nbsp;</nobr></td>");
            out.println("<td ALIGN=CENTER NOWRAP><nobr><font color='"
                    + (String) rb.get("righttablefont")
                    + "'>"
                    + "<font size=+1>&nbsp;");
            doRighttablefont(out, rb);
            out.print((String) rb.get("headLabel1"));
            out.println("</font></font></font></nobr></td>");

            out.println("<td>");
            out.println("<font size=+1>&nbsp;");
            doRighttablefont(out, rb);
            out.print((String) rb.get("headLabel2"));
            out.println("</font>&nbsp;");
            out.println("</td>");

            out.println("<td ALIGN=CENTER>");
            out.print("<nobr><font color='"
                    + (String) rb.get("righttablefont") + "'>"
                    + "<font size=+1>");
            out.print((String) rb.get("headLabel3"));
            out.println("</font></font></nobr></td>");

            out.println("<td>");
            out.println("<font size=+1>&nbsp;");
            doRighttablefont(out, rb);
            out.print((String) rb.get("headLabel4"));
            out.print("</font>");
            out.println("</td>");

            out.println("</tr>");

            // one row per tab separated listing line

            if ((MachineType.indexOf("NT", 0) >= 0) || MachineType.indexOf("WIN", 0) >= 0) // for NT machines
            {
                toks = new StringTokenizer(fileName[0], "\n");
                temp.removeAllElements();
                while (toks.hasMoreElements()) {
                    temp.addElement(toks.nextToken());
                }

                String fileTokens[] = new String[30];
                if (temp.size() > 0) {

                    for (int arrayCounter = 0; arrayCounter < temp.size(); arrayCounter++) {
                        filename = (String) temp.elementAt(arrayCounter);
                        toks = new StringTokenizer(filename, "\t");
                        int temptok = toks.countTokens();
                        for (int count = 0; count < temptok; count++) {

                            fileTokens[count] = toks.nextToken();
                        }

                        String ntSize = fileTokens[0].toString();
                        String nikName = fileTokens[1].toString();
                        String dtTime = fileTokens[2].toString();
                        String finalSize = fileTokens[3].toString();
                        //now create the html for it.
                        out.println("<tr valign=baseline>");

                        //message check box
                        out.print("<td ALIGN=CENTER><input type='checkbox' name='messagechkbox1' value=\"");
                        out.print(escapeHtml(ntSize));

                        out.print(escapeHtml(nikName));

                        out.println("*,\"></td>");
                        out.println("<td>");
                        out.println("<font size=+1>&nbsp;");
                        out.println("	");
                        out.println("	");

                        out.println(escapeHtml(ntSize));
                        out.println("</font>");
                        out.println("</td>");

                        // second column
                        out.println("<td>");
                        out.println("<font size=+1>&nbsp;");
                        out.println("	");
                        out.println("	");
                        out.println(escapeHtml(nikName));
                        out.println("</font>");
                        out.println("</td>");

                        out.println("<td>");
                        out.println("<font size=+1>&nbsp;");
                        out.println("	");
                        out.println("	");
                        out.println(escapeHtml(finalSize));
                        out.println("</font>");
                        out.println("</td>");

                        out.println("<td>");
                        out.println("<font size=+1>&nbsp;");
                        out.println("	");
                        out.println("	");
                        out.println(escapeHtml(dtTime));
                        out.println("</font>");
                        out.println("</td>");
                        out.println("</tr>");

                    }
                } else {
                    out.println("<tr valign=baseline>");
                    out.println("<td>");
                    out.println("<font size=+1>&nbsp;");
                    out.println("	");
                    out.println("	");
                    out.println((String) rb.get("error32"));
                    out.println("</font>");
                    out.println("</td>");
                }
            } else if ((MachineType.indexOf("FTP", 0) >= 0)
                    || (MachineType.indexOf("NFS", 0) >= 0)
                    || (MachineType.indexOf("NETWARE", 0) >= 0)) // for NFS FTP Netware
            {
                for (int z = 0; z < fileName.length; z++) {
                    if (!fileName[z].equals("")
                            && (fileName[z] != null
                            && !(fileName[z].equals("\0")))) {
                        toks = new StringTokenizer(fileName[z], "\n");
                        temp.removeAllElements();
                        while (toks.hasMoreElements()) {
                            temp.addElement(toks.nextToken());
                        }

                        String fileTokens[] = new String[30];
                        if (temp.size() > 0) {

                            for (int arrayCounter = 0; arrayCounter < temp.size(); arrayCounter++) {

                                filename = (String) temp.elementAt(arrayCounter);
                                toks = new StringTokenizer(filename, "\t");
                                int temptok = toks.countTokens();
                                for (int count = 0; count < temptok; count++) {

                                    fileTokens[count] = toks.nextToken();

                                }
                                String ntSize = fileTokens[0].toString();
                                String nikName = fileTokens[1].toString();
                                String dtTime = fileTokens[2].toString();
                                String finalSize = fileTokens[3].toString();

                                //now create the html for it.
                                out.println("<tr valign=baseline>");

                                //message check box
                                if (ntSize.equalsIgnoreCase("d")
                                        || ntSize.equalsIgnoreCase("l")) {

                                    out
                                            .print("<td ALIGN=CENTER><input type='checkbox' name='messagechkbox1' value=\"");
                                    out.print(escapeHtml(ntSize));
                                    out.print(escapeHtml(nikName));

                                    out.println("*,\"></td>");

                                } else {
                                    out
                                            .print("<td ALIGN=CENTER><input type='checkbox' name='messagechkbox1' value=");
                                    out.print(escapeHtml(ntSize));
                                    try {
                                        out.print(escapeHtml(nikName));
                                    } catch (Exception e) {
                                        debug
                                                .error(
                                                        "NetFile column name encoding exception ",
                                                        e);
                                    }

                                    out.println("*,></td>");
                                }

                                out.println("<td>");
                                out.println("<font size=+1>&nbsp;");
                                out.println("	");
                                out.println("	");
                                out.println(escapeHtml(ntSize));
                                out.println("</font>");
                                out.println("</font>");
                                out.println("</td>");

                                // second column
                                out.println("<td>");
                                out.println("<font size=+1>&nbsp;");
                                out.println("	");
                                out.println("	");
                                out.println(escapeHtml(nikName));
                                out.println("</font>");
                                out.println("</font>");
                                out.println("</td>");

                                out.println("<td>");
                                out.println("<font size=+1>&nbsp;");
                                out.println("	");
                                out.println("	");
                                out.println(escapeHtml(finalSize));
                                out.println("</font>");
                                out.println("</font>");
                                out.println("</td>");

                                out.println("<td>");
                                out.println("<font size=+1>&nbsp;");
                                out.println("	");
                                out.println("	");

                                out.println(escapeHtml(dtTime));
                                out.println("</font>");
                                out.println("</font>");
                                out.println("</td>");
                                out.println("</tr>");
                            }
                        } else {
                            out.println("<tr valign=baseline>");
                            out.println("<td>");
                            out.println("<font size=+1>&nbsp;");
                            out.println("	");
                            out.println("	");
                            out.println((String) rb.get("error32"));
                            out.println("</font>");
                            out.println("</font>");
                            out.println("</td>");
                            out.println("</tr>");
                        }
                    } else {
                        break;
                    }
                }
            }

            doRightbg(out, rb);
            out.println("<td colspan=7>&nbsp;<nobr>");
            out.println("<font size=+1><a href='#backtotop' target=_top>");
            out.println((String) rb.get("tol"));
            out.println("</a>&nbsp;&nbsp;&nbsp;");
            out.print("<a href=/NetFileServlet?func=");
            out.print("expandDir&gui=html&");
            out.print("username=");
            out.print(escapeHtml(username));
            out.print("&machine=");
            out.print(escapeHtml(MachineName));
            out.print("&domain=");
            out.print("&type=");
            out.print(escapeHtml(MachineType));
            out.print("&dir=");
            if (DirName == null) {
                DirName = " ";
            }
            out
                    .print(IPSURLEncoder
                            .encode(DirName, HTMLcharsetname, '%'));
            out.print("&origdirname=");
            out.print(IPSURLEncoder.encode(DirName,
                    HTMLcharsetname, '%'));
            out.print("&Continue=");
            out.print("&VMS=");
            out.print(IPSURLEncoder.encode(VMSDirName, HTMLcharsetname, '%'));
            out.print("&Godir=");
            out.print("&maxsearchdir=");
            out.print(maxsearchdir);
            out.print("&tmpdir=");
            out.print(escapeHtml(tempdir));
            out.print("&allowchguid=");
            out.print(escapeHtml(allowChgGuid));
            out.print("&allowdel=");
            out.print(escapeHtml(allowdel));
            out.print("&mailserver=");
            out.print(escapeHtml(mailserver));
            out.print("&fromaddr=");
            out.print(escapeHtml(fromaddr));
            out.print("&replytoaddr=");
            out.print(escapeHtml(replytoaddr));
            out.print("&userid=");
            out.print(escapeHtml(userid));
            out.print("&locale=");
            out.print(escapeHtml(locale));
            out.print("&HTMLcharsetname=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&j_encoding=");
            out.print(escapeHtml(HTMLcharsetname));
            out.print("&machineencoding=");
            out.print(escapeHtml(MachineEncoding));
            out.print("&bundle=");
            out.print(escapeHtml(bundle));
            out.print("&helpurl=");
            out.print(escapeHtml(helpURL));
            out.print("&usersession=");
            out.print(escapeHtml(usersession));
            out.print("&exithost_list=");
            out.print(escapeHtml(ExitHostList));
            out.print("&exithost_data=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(" target=_top>");
            out.println((String) rb.get("refresh"));
            out.println("</a>&nbsp;&nbsp;&nbsp;");

            out.println("</td>");
            out.println("</tr>");
            out.println("</table>");

            out.println("<p>");
            out.println("<table>");
            out.println("<tr>");
            out.println("<td>");
            out.println("<A NAME='backtobot'>");
            out.println((String) rb.get("expandLabel0"));
            out.println("</td>");
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td>");
            out.println((String) rb.get("expandLabel1"));
            out.println("</td>");
            out.println("</tr>");
            out.println("<tr>");
            out.println("<td>");
            out.println((String) rb.get("expandLabel2"));
            out.println("</td>");
            out.println("</tr>");

            out.println("<tr>");
            out.println("<td>");
            out.println((String) rb.get("expandLabel3"));
            out.println("</td>");
            out.println("</tr>");

            out.println("<tr>");
            out.println("<td>");

            out.println("<input type=submit value=");
            out.println((String) rb.get("search"));
            out.println(" name='SearchPattern' border=0>");
            out.println("<input type=submit value=");
            out.println((String) rb.get("mail"));
            out.println(" name='Mail' border=0>");
            out.println("<input type=submit value=");
            out.println((String) rb.get("compress"));
            out.println(" name='Compress' border=0>");

            out.println("<input type=submit value=");
            out.println((String) rb.get("delete"));
            out.println(" name='Delete' border=0>");
            out.println("<input type=submit value=");
            out.println((String) rb.get("open"));
            out.println(" name='Open' border=0>");
            out.println("<input type=submit value=");
            out.println((String) rb.get("download"));
            out.println(" name='Download' border=0>");

            out.println("<input type=hidden value='html' name='gui'>");
            out.print("<input type=hidden name='username' value=");
            out.print(escapeHtml(username));
            out.println(">");
            out.print("<input type=hidden name='machine' value=");
            out.print(escapeHtml(MachineName));
            out.println(">");
            out.print("<input type=hidden name='domain' value=");
            out.print(escapeHtml(domain));
            out.println(">");
            out.print("<input type=hidden name='type' value=");
            out.print(escapeHtml(MachineType));
            out.println(">");
            out.print("<input type=hidden name='dir' value=");
            out.print(escapeHtml(DirName));
            out.println(">");
            out.print("<input type=hidden name='VMS' value=");
            out.print(escapeHtml(VMSDirName));
            out.println(">");
            out.print("<input type=hidden name='maxsearchdir' value=");
            out.print(maxsearchdir);
            out.println(">");
            out.print("<input type=hidden name='tmpdir' value=");
            out.print(escapeHtml(tempdir));
            out.println(">");
            out.print("<input type=hidden name='origdirname' value=");
            out.print(escapeHtml(DirName));
            out.println(">");
            out.print("<input type=hidden name='exithost_list' value=");
            out.print(escapeHtml(ExitHostList));
            out.println(">");
            out.print("<input type=hidden name='exithost_data' value=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(">");
            out.print("<input type=hidden name='fromaddr' value=");
            out.print(escapeHtml(fromaddr));
            out.println(">");
            out.print("<input type=hidden name='mailserver' value=");
            out.print(escapeHtml(mailserver));
            out.println(">");
            out.print("<input type=hidden name='replytoaddr' value=");
            out.print(escapeHtml(replytoaddr));
            out
                    .println(">");
            out.print("<input type=hidden name='userid' value=");
            out.print(escapeHtml(userid));
            out.println(">");
            out.print("<input type=hidden name='locale' value=");
            out.print(escapeHtml(locale));
            out.println(">");
            out.print("<input type=hidden name='HTMLcharsetname' value=");
            out.print(escapeHtml(HTMLcharsetname));
            out.println(">");
            out.print("<input type=hidden name='j_encoding' value=");
            out.print(escapeHtml(HTMLcharsetname));
            out.println(">");
            out.print("<input type=hidden name='machineencoding' value=");
            out.print(escapeHtml(MachineEncoding));
            out.println(">");
            out.print("<input type=hidden name='bundle' value=");
            out.print(escapeHtml(bundle));
            out.println(">");
            out.print("<input type=hidden name='helpurl' value=");
            out.print(escapeHtml(helpURL));
            out.println(">");
            out.print("<input type=hidden name='usersession' value=");
            out.print(escapeHtml(usersession));
            out.println(">");
            out.print("<input type=hidden name='allowchguid' value=");
            out.print(escapeHtml(allowChgGuid));
            out.println(">");
            out.print("<input type=hidden name='allowdel' value=");
            out.print(escapeHtml(allowdel));
            out.println(">");
            out.println("</td>");
            out.println("</tr>");

            out.println("</table>");
            out.println("<hr>");
            out.println("</form>");

            out.println("<SCRIPT TYPE=\"text/javascript\">");
            out.println("  <!--");
            out.println("  function doSubmit()");
            out.println("  {");
            out.println("  var testVal = document.gonewdir.Godir.value;");
            out.println("  var returnval;");
            out.println("  if ((testVal == \"\") || (testVal == null)) {");
            out.println("     returnval = false;");
            out.println(" }");
            out.println("  else");
            out.println("     {");
            out.println("     returnval = true;");
            out.println("     }");
            out.println("  return returnval;");
            out.println(" }");
            out.println("  // -->");
            out.println("  </SCRIPT>");
            out
                    .println("<form name='gonewdir' method='post' action='/NetFileServlet' target=_top onSubmit=\"return doSubmit()\">");
            String func1 = "Go";
            out.println("<table>");
            out.println("<tr>");
            
            out.println("<td align=right>");
            out.println((String) rb.get("expandLabel4"));
            out.println("</td>");
            out.println("</tr>");

            out.println("<tr>");
            out.print("<td>");
            out.println((String) rb.get("expandLabel5"));
            out
                    .println("<input type=text size=20 name=Godir value=");
            out.println("></td>");

            out.println("<td><input type=submit value=");
            out.println((String) rb.get("go"));
            out.println(" name='Go' border=0>");
            out.println("</td>");
            out.println("<input type=hidden value='html' name='gui'>");
            out.print("<input type=hidden name='username' value=");
            out.print(escapeHtml(username));
            out.println(">");
            out.print("<input type=hidden name='machine' value=");
            out.print(escapeHtml(MachineName));
            out.println(">");
            out.print("<input type=hidden name='domain' value=");
            out.print(escapeHtml(domain));
            out.println(">");
            out.print("<input type=hidden name=func value=");
            out.print(func1);
            out.println(">");
            out.print("<input type=hidden name='origdirname' value=");
            out.print(escapeHtml(DirName));
            out.println(">");
            out.print("<input type=hidden name='dir' value=");
            out.print(escapeHtml(DirName));
            out.println(">");
            out.print("<input type=hidden name='type' value=");
            out.print(escapeHtml(MachineType));
            out.println(">");
            out.print("<input type=hidden name='VMS' value=");
            out.print(escapeHtml(VMSDirName));
            out.println(">");
            out.print("<input type=hidden name='maxsearchdir' value=");
            out.print(maxsearchdir);
            out.println(">");
            out.print("<input type=hidden name='tmpdir' value=");
            out.print(escapeHtml(tempdir));
            out.println(">");
            out.print("<input type=hidden name='exithost_list' value=");
            out.print(escapeHtml(ExitHostList));
            out.println(">");
            out.print("<input type=hidden name='exithost_data' value=");
            out.print(IPSURLEncoder.encode(ExitHostData, HTMLcharsetname, '%'));
            out.println(">");
            out.print("<input type=hidden name='fromaddr' value=");
            out.print(escapeHtml(fromaddr));
            out.println(">");
            out.print("<input type=hidden name='mailserver' value=");
            out.print(escapeHtml(mailserver));
            out.println(">");
            out.print("<input type=hidden name='replytoaddr' value=");
            out.print(escapeHtml(replytoaddr));
            out.println(">");
            out.print("<input type=hidden name='userid' value=");
            out.print(escapeHtml(userid));
            out.println(">");
            out.print("<input type=hidden name='locale' value=");
            out.print(escapeHtml(locale));
            out.println(">");
            out.print("<input type=hidden name='HTMLcharsetname' value=");
            out.print(escapeHtml(HTMLcharsetname));
            out.println(">");
            out.print("<input type=hidden name='j_encoding' value=");
            out.print(escapeHtml(HTMLcharsetname));
            out.println(">");
            out.print("<input type=hidden name='machineencoding' value=");
            out.print(escapeHtml(MachineEncoding));
            out.println(">");
            out.print("<input type=hidden name='bundle' value=");
            out.print(escapeHtml(bundle));
            out.println(">");
            out.print("<input type=hidden name='helpurl' value=");
            out.print(escapeHtml(helpURL));
            out.println(">");
            out.print("<input type=hidden name='usersession' value=");
            out.print(escapeHtml(usersession));
            out.println(">");
            out.print("<input type=hidden name='allowchguid' value=");
            out.print(escapeHtml(allowChgGuid));
            out.println(">");
            out.print("<input type=hidden name='allowdel' value=");
            out.print(escapeHtml(allowdel));
            out.println(">");
           
            
            
            out.println("</tr>");
            out.println("</table>");
            out.println("</form>");
            out.println("</td>");
            out.println("</tr>");
            out.println("</table>");
            out.println("</BODY></HTML>");
            out.close();
            return;
        }

        // other clients get the raw listing lines
        if ((fileName[0] != null) && (fileName.length >= 1)
                && !(fileName[0].equals("\0"))) {
            for (int z = 0; z < fileName.length; z++) {
                if ((fileName[z] != null) && !(fileName[z].equals("\0"))) {
                    out.println(fileName[z]);
                } else {
                    break;
                }
            }
        } else {
            out.println("");
        }

        out.close();
        return;
    }

    /*
        * Handles a GET request by passing it on to doGetPost.
	    * 
	    * @param req represents Http Request Object
	    * @param res represents Http ResponseObject
	    */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doGetPost(req, res);

    }

}
