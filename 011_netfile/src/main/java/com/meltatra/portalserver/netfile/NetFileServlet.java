package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLEncoder;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server side of NetFile: renders the HTML pages for the hosts a user works
 * with.
 */
public class NetFileServlet extends HttpServlet {

    NetFileHelp nfh;

    private static final String sccsID = "@(#)NetFileServlet.java\t1.138 00/05/02 Example Vendor";

    // Servlet specific attributes
    private static HashMap funcnames = null;

    private static Vector interface_ip = null;

    private static final String LOCAL_HOST_IP = "127.0.0.1";

    private static final String DOWN_INTERFACE_IP = "0.0.0.0";

    private static Hashtable interface_server_cache = new Hashtable();
    // Debug instantiated
    private static Debug debug = null;

    String helpURL = "";

    static String HTMLcharsetname = "";

    /**
     * Convert characters in HTML form parameters encoded to "8859_1" character
     * set to the character set in HTMLcharsetname.
     * 
     * @param input
     *            is the character string whose character is to be converted
     * @return string with characters converted.
     */
    String decodeCharset(String input) {
        try {
            byte[] b = input.getBytes("8859_1");
            return (new String(b, 0, b.length, HTMLcharsetname));
        } catch (UnsupportedEncodingException uee) {
            debug.error(
                        "Unsupported Encoding Exception in decoding the characterset ", uee);
            return (input);
        }
    }

    /**
     * Check the privilege for the chosen host and show the form for adding it.
     */
    void doAdd(Hashtable messages, String userSession, String HTMLcharsetname,
            String locale, String bundle, String usrname, String passwd,
            String machine, String domain, String machineEncoding,
            String dirname, String type, String exithost_list,
            String exithost_data, String mailserver, String fromaddr,
            String replytoaddr, String userid, String helpurl, String tmpdir,
            String gui, String action, String jscriptenabled,
            String protvalues, LogManager loggerObj, PrintWriter out,
            HttpServletRequest req, HttpServletResponse res, String allowdel,
            String bgstyle, String servletPath, int maxsearchdir,
            Profile profile, String hostname, String protocol,
            String passActive, String allowchguid) {

        String[] shareInfo = new String[2];
        String pflag = "";
        String headerstr = "";
        String emptyStr = "";

        new FileOption(loggerObj).doLog((String) messages.get("func16") + machine);
        SessionID thisSession = new SessionID(userSession);
        boolean flag = true;
        Session sess = null;
        Profile profileObj = null;

        // Get iwtNetFile-chghostlist/<machine> privilege
        try {
            Profile userProfile = Session.getSession(thisSession).getUserProfile();
            Enumeration perm = null;
            try {
                perm = userProfile.getPrivilegeNames("iwtNetFile-*");
            } catch (ProfileException pException) {
                debug.error("NetFile get privilege names exception ", pException);
            }

            while (perm.hasMoreElements()) {
                String pvalue = (String) perm.nextElement();
                int chghost = pvalue.indexOf("chghostlist", 0);

                if (chghost >= 0) {
                    flag = userProfile.isAllowed(pvalue, machine, 0);
                }
            }

        } catch (ProfileException pException) {
            debug.error("NetFile Profile exception ", pException);
        } catch (SessionException sException) {
            debug.error("NetFile Session exception ", sException);
        } catch (Exception e) {
            debug.error("NetFile exception in getting values from profile ", e);
        }

        if (flag == false) {
            if (!gui.equals("html")) {
                out.println((String) messages.get("error") + (String) messages.get("warning5"));
                out.close();
            } else {
                printHead(messages, userSession, HTMLcharsetname, locale,
                        bundle, usrname, machine, domain, machineEncoding,
                        dirname, type, exithost_list, exithost_data,
                        mailserver, fromaddr, replytoaddr, userid, helpurl,
                        tmpdir, gui, jscriptenabled, protvalues, loggerObj,
                        out, req, res, allowdel, bgstyle, servletPath,
                        maxsearchdir, hostname, allowchguid);
                out.print("<form name='cont' method='post' action=");
                String target = "/NetFileLiteUIServlet";
                String func = "systemview";
                out.print(target);
                out.println(" target=_top>");
                out
                        .println("<table BORDER=0 CELLPADDING=0 width=100% >");
                doRightbg(out, messages);

                out.println("<td><nobr>&nbsp;</nobr></td>");
                out.println((String) messages.get("warning5"));
                out.println("</table>");
                printFoot(messages, userSession, HTMLcharsetname, locale,
                        bundle, usrname, machine, domain, machineEncoding,
                        dirname, type, exithost_list, exithost_data,
                        mailserver, fromaddr, replytoaddr, userid, helpurl,
                        tmpdir, gui, jscriptenabled, protvalues, loggerObj,
                        out, req, res, allowdel, bgstyle, servletPath,
                        maxsearchdir, hostname, "true", passActive,
                        allowchguid);
                out.print("<input type=hidden name=func value=");
                out.print(func);
                out.println(">");
            }

            return;
        }

        String fileType[] = new FileOption(loggerObj).getMachineType(machine,
                domain, servletPath, messages, machineEncoding);

        if (!(fileType[0].startsWith("ERROR"))) {
            if (fileType[0].indexOf("NT", 0) >= 0
                    || fileType[0].indexOf("WIN", 0) >= 0) {
                if (!gui.equals("html")) {
                    for (int i = 0; i < fileType.length; i++) {
                        out.println(fileType[i]);
                    }
                    out.close();
                    return;
                } else {
                    printHead(messages, userSession, HTMLcharsetname, locale,
                            bundle, usrname, machine, domain, machineEncoding,
                            dirname, type, exithost_list, exithost_data,
                            mailserver, fromaddr, replytoaddr, userid,
                            helpurl, tmpdir, gui, jscriptenabled, protvalues,
                            loggerObj, out, req, res, allowdel, bgstyle,
                            servletPath, maxsearchdir, hostname, allowchguid);
                    out.println("<form name='vshare' method=post action=/NetFileServlet target=_top>");

                    out.println("<table>");
                    out.println("<tr>");
                    out.print("<td align=right>");
                    out.print((String) messages.get("addhostLabel3"));
                    out.println("</td>");
                    out.println("<td>");
                    out.println(machine);
                    out.println("</td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.print("<td align=right>");
                    out.print((String) messages.get("addhostLabel4"));
                    out.println("</td>");
                    out.println("<td>");
                    out.println(fileType[1]);
                    out.println("</td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.print("<td align=right>");
                    out.print((String) messages.get("addhostLabel6"));
                    out.println("</td>");
                    out.print("<td><input type=text size=20 name=username value=");
                    out.print(usrname);
                    out.println("></td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.print("<td align=right>");
                    out.print((String) messages.get("addhostLabel7"));
                    out.println("</td>");
                    out.print("<td><input type=password size=20 name=pass value=");
                    for (int i = 0; i < passwd.length(); i++)
                        out.print("*");
                    out.println("></td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.print("<td align=right>");
                    out.print((String) messages.get("addhostLabel8"));
                    out.println("</td>");
                    out.println("<td><input type=submit name=viewshares value=\"");
                    out.println((String) messages.get("viewshares"));
                    out.println("\"> </td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.print("<td><input type=hidden name=domain value=");
                    out.print(fileType[1]);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=type value=");
                    out.print(fileType[0]);
                    out.println("></td>");
                    out.println("<td><input type=hidden name=gui value='html'></td>");
                    out.println("<td><input type=hidden name=share value='enter'></td>");
                    out.print("<td><input type=hidden name=dir value=''></td>");
                    out.print("<td><input type=hidden name=machine value=");
                    out.print(machine);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=machineencoding value=");
                    out.print(machineEncoding);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=locale value=");
                    out.print(locale);
                    out.println("></td>");
                    out
                            .print("<input type=hidden name='exithost_list' value=");
                    out.print(exithost_list);
                    out.println(">");

                    String exithostUI = IPSURLEncoder.encode(exithost_data,
                            HTMLcharsetname, '%');
                    out.print("<input type=hidden name='exithost_data' value=");
                    out.print(exithostUI);
                    out.println(">");

                    out.print("<td><input type=hidden name=bundle value=");
                    out.print(bundle);
                    out.println("></td>");
                    out.print("<input type=hidden name='maxsearchdir' value=");
                    out.print(maxsearchdir);
                    out.println(">");
                    out.print("<input type=hidden name='tmpdir' value=");
                    out.print(tmpdir);
                    out.println(">");
                    out.print("<input type=hidden name='origdirname' value=");
                    out.print(dirname);
                    out.println(">");
                    out.print("<input type=hidden name='fromaddr' value=");
                    out.print(fromaddr);
                    out.println(">");
                    out.print("<input type=hidden name='mailserver' value=");
                    out.print(mailserver);
                    out.println(">");
                    out.print("<input type=hidden name='replytoaddr' value=");
                    out.print(replytoaddr);
                    out.println(">");
                    out.print("<input type=hidden name='userid' value=");
                    out.print(userid);
                    out.println(">");
                    out
                            .print("<td><input type=hidden name=allowchguid value=");
                    out.print(allowchguid);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=allowdel value=");
                    out.print(allowdel);
                    out.println("></td>");
                    out.print("<input type=hidden name='helpurl' value=");
                    out.print(helpurl);
                    out.println(">");
                    out.print("<input type=hidden name='usersession' value=");
                    out.print(userSession);
                    out.println(">");
                    out.println("</tr>");

                    out.println("<tr align=center>");
                    out.println("<td></td>");
                    out.println("<td align=center>");
                    out.println("<input type=reset value=");
                    out.println((String) messages.get("reset"));
                    out.println(">");
                    out
                            .println("<input type=submit name=Cancelshare value=");
                    out.println((String) messages.get("cancel"));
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
                    return;
                }
            } else if (fileType[0].indexOf("FTP", 0) >= 0
                    || fileType[0].indexOf("NFS", 0) >= 0
                    || fileType[0].indexOf("NETWARE", 0) >= 0) {
                if (!gui.equals("html")) {
                    out.println(fileType[0]);
                    out.close();
                    return;
                } else {
                    printHead(messages, userSession, HTMLcharsetname, locale,
                            bundle, usrname, machine, domain, machineEncoding,
                            dirname, type, exithost_list, exithost_data,
                            mailserver, fromaddr, replytoaddr, userid,
                            helpurl, tmpdir, gui, jscriptenabled, protvalues,
                            loggerObj, out, req, res, allowdel, bgstyle,
                            servletPath, maxsearchdir, hostname, allowchguid);
                    out.println("<form name='vshare' method=post action=/NetFileLiteUIServlet target=_top>");
                    String func = "addhost";

                    out.println("<table>");
                    out.println("<tr>");
                    out.print("<td align=right>");
                    out.print((String) messages.get("addhostLabel3"));
                    out.println("</td>");
                    out.println("<td>");
                    out.println(machine);
                    out.println("</td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.print("<td align=right>");
                    out.print((String) messages.get("addhostLabel6"));
                    out.println("</td>");
                    out.print("<td><input type=text size=20 name=username value=");
                    out.print(usrname);
                    out.println("></td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.print("<td align=right>");
                    out.print((String) messages.get("addhostLabel7"));
                    out.println("</td>");
                    out.print("<td><input type=password size=20 name=pass value=");
                    for (int i = 0; i < passwd.length(); i++)
                        out.print("*");
                    out.println("></td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.println("<td align=right>");
                    out.print((String) messages.get("addhostLabel9"));
                    out.println("</td>");
                    out.print("<td><input type=text size=20 name=dir value=");
                    out.print(dirname);
                    out.println("></td>");
                    out.println("</tr>");
                    out.println("<tr>");
                    out.print("<td><input type=hidden name=type value=");
                    out.print(fileType[0]);
                    out.println("></td>");
                    out.println("<td><input type=hidden name=gui value='html'></td>");
                    out.println("<td><input type=hidden name=VMS value='/'></td>");
                    out.println("<td><input type=hidden name=domain value=''></td>");

                    out.print("<td><input type=hidden name=func value=");
                    out.print(func);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=machine value=");
                    out.print(machine);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=maxsearchdir value=");
                    out.print(maxsearchdir);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=tmpdir value=");
                    out.print(tmpdir);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=userid value=");
                    out.print(userid);
                    out.println("></td>");
                    out
                            .print("<td><input type=hidden name=allowchguid value=");
                    out.print(allowchguid);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=allowdel value=");
                    out.print(allowdel);
                    out.println("></td>");
                    out.print("<td><input type=hidden name=fromaddr value=");
                    out.print(fromaddr);
                    out.println("></td>");
                    out
                            .print("<td><input type=hidden name=replytoaddr value=");
                    out.print(replytoaddr);
                    out.println("></td>");
                    out.print("<input type=hidden name='locale' value=");
                    out.print(locale);
                    out.println(">");
                    out
                            .print("<input type=hidden name='HTMLcharsetname' value=");
                    out.print(HTMLcharsetname);
                    out.println(">");
                    out
                            .print("<input type=hidden name='machineencoding' value=");
                    out.print(machineEncoding);
                    out.println(">");
                    out.print("<input type=hidden name='j_encoding' value=");
                    out.print(HTMLcharsetname);
                    out.println(">");
                    out.print("<input type=hidden name='bundle' value=");
                    out.print(bundle);
                    out.println(">");
                    out
                            .print("<input type=hidden name='exithost_list' value=");
                    out.print(exithost_list);
                    out.println(">");

                    String exithostUI = IPSURLEncoder.encode(exithost_data,
                            HTMLcharsetname, '%');
                    out.print("<input type=hidden name='exithost_data' value=");
                    out.print(exithostUI);
                    out.println(">");

                    out
                            .print("<td><input type=hidden name=usersession value=");
                    out.print(userSession);
                    out.println("></td>");
                    out.println("</tr>");
                    out.print("<input type=hidden name='helpurl' value=");
                    out.print(helpurl);
                    out.println(">");

                    out.println("<tr align=center>");
                    out.println("<td align=right>");
                    out.println("<input type=submit name=machenter value=");
                    out.println((String) messages.get("enter"));
                    out.println(">");
                    out.println("<input type=reset value=");
                    out.println((String) messages.get("reset"));
                    out.println(">");
                    out
                            .println("<input type=submit name=Cancel_padd value=");
                    out.println((String) messages.get("cancel"));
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
                    return;
                }
            } else {
                // Unknown machine type: nothing is written
                return;
            }
        } else {
            String str;
            if (action.indexOf("hostenter") >= 0)
                str = "systemview";
            else
                str = "addhost";
            String target = "/NetFileLiteUIServlet";
            if (gui.equals("html")) {
                printHead(messages, userSession, HTMLcharsetname, locale,
                        bundle, usrname, machine, domain, machineEncoding,
                        dirname, type, exithost_list, exithost_data,
                        mailserver, fromaddr, replytoaddr, userid, helpurl,
                        tmpdir, gui, jscriptenabled, protvalues, loggerObj,
                        out, req, res, allowdel, bgstyle, servletPath,
                        maxsearchdir, hostname, allowchguid);
                out.print("<form name='cont' method='post' action=");
                out.print(target);
                out.println(" target=_top>");
                out
                        .println("<table BORDER=0 CELLPADDING=0 width=100% >");
                doRightbg(out, messages);

                out.println("<td><nobr>&nbsp;</nobr></td>");
                out.println(fileType[0]);
                out.println("</table>");
                printFoot(messages, userSession, HTMLcharsetname, locale,
                        bundle, usrname, machine, domain, machineEncoding,
                        dirname, type, exithost_list, exithost_data,
                        mailserver, fromaddr, replytoaddr, userid, helpurl,
                        tmpdir, gui, jscriptenabled, protvalues, loggerObj,
                        out, req, res, allowdel, bgstyle, servletPath,
                        maxsearchdir, hostname, "true", passActive,
                        allowchguid);
                out.print("<input type=hidden name=func value=");
                out.print(str);
                out.println(">");
            } else {
                out.println(fileType[0]);
                out.close();
            }
            return;
        }

    }

    /**
     * Upon Cancel, show the cancel warning and lead back to the system view.
     */
    void doCancel(Hashtable messages, String userSession,
            String HTMLcharsetname, String locale, String bundle,
            String usrname, String passwd, String machine, String domain,
            String machineEncoding, String dirname, String type,
            String exithost_list, String exithost_data, String mailserver,
            String fromaddr, String replytoaddr, String userid, String helpurl,
            String tmpdir, String gui, String action, String jscriptenabled,
            String protvalues, LogManager loggerObj, PrintWriter out,
            HttpServletRequest req, HttpServletResponse res, String allowdel,
            String bgstyle, String servletPath, int maxsearchdir,
            String besharestring, String chguidlabel, String hostname,
            String passwdlabel, String passActive, String allowchguid) {

        String pflag = "";
        String back = "";

        if (gui.equals("html")) {
            printHead(messages, userSession, HTMLcharsetname, locale, bundle,
                    usrname, machine, domain, machineEncoding, dirname, type,
                    exithost_list, exithost_data, mailserver, fromaddr,
                    replytoaddr, userid, helpurl, tmpdir, gui, jscriptenabled,
                    protvalues, loggerObj, out, req, res, allowdel, bgstyle,
                    servletPath, maxsearchdir, hostname, allowchguid);
            String target = "/NetFileLiteUIServlet";
            String func = "systemview";
            out.print("<form name='cont' method='post' action=");
            out.print(target);
            out.print(" target=_top>");
            out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
            doRightbg(out, messages);

            out
                    .println("<td><nobr>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</nobr></td>");
            out.println((String) messages.get("warning1"));
            out.println("</tr>");
            out.println("</table>");
            printFoot(messages, userSession, HTMLcharsetname, locale, bundle,
                    usrname, machine, domain, machineEncoding, dirname, type,
                    exithost_list, exithost_data, mailserver, fromaddr,
                    replytoaddr, userid, helpurl, tmpdir, gui, jscriptenabled,
                    protvalues, loggerObj, out, req, res, allowdel, bgstyle,
                    servletPath, maxsearchdir, hostname, "true", passActive,
                    allowchguid);
            return;
        }
    }

}
