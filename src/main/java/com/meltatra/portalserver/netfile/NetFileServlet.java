package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLDecoder;
import com.meltatra.portalserver.util.IPSURLEncoder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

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

            while (perm != null && perm.hasMoreElements()) {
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
                    out.println(escapeHtml(machine));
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
                    out.print("<td><input type=hidden name=machine value=\"");
                    out.print(escapeHtml(machine));
                    out.println("\"></td>");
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
                    out.print("<input type=hidden name='HTMLcharsetname' value=");
                    out.print(HTMLcharsetname);
                    out.println(">");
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
                    out.println(escapeHtml(machine));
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
                    out.print("<td><input type=hidden name=machine value=\"");
                    out.print(escapeHtml(machine));
                    out.println("\"></td>");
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

	void doCompress(
			Hashtable resBundle,
			String usersession,
			String j_encoding,
			String locale,
			String bundlename,
			String username,
			String password,
			String machine,
			String type,
			String machineencoding,
			String dirname,
			String vms,
			String excludehosts,
			String excludedata,
			String mailserver,
			String fromaddr,
			String replytoaddr,
			String userid,
			String helpurl,
			String tmpdir,
			String gui,
			String spare1,
			String spare2,
			String spare3,
			LogManager logManager,
			PrintWriter out,
			HttpServletRequest req,
			HttpServletResponse res,
			String allow_delete,
			String searchstring,
			String domain,
			int max_search_dir,
			String html_charset,
			String spare5,
			String spare6,
			String spare7,
			String spare8,
			String spare9) 
	{

		String[] output = new String[600];
		String outputs = "";
		//Start logging
		FileOption operation = new FileOption(logManager);
			try {
				operation.doLog((String) resBundle.get("func28") + machine +
						(String) resBundle.get("textseperator")+ 
						IPSURLDecoder.decode(dirname, j_encoding) +
						(String) resBundle.get("textseperator")+ searchstring);
			} catch (Exception ie) {
				debug.error("NetFile directory name decoding exception while "
					+ "logging in compress ",ie);
			}
		//End of logging
			
		FileOption fOption =
			new FileOption(logManager);

		output = fOption.compressFile(
				username,
				password,
				machine,
				domain,
				type,
				dirname,
				vms,
				searchstring,
				tmpdir,
				resBundle,
				usersession,
				machineencoding);

		if (gui.equals("html") == true) {
			if (output[0].startsWith("ERROR")) {
				printHead(
						resBundle,
						usersession,
						j_encoding,
						locale,
						bundlename,
						username,
						machine,
						type,
						machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						spare7,
						spare9);
			out.print("<form name='cont' method='post' action=/NetFileServlet target=_top>");
				out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
				doRightbg(out, resBundle);
				out.println("<td>" + "<nobr>&nbsp;</nobr>" + "</td>");
				out.println(output[0]);
				out.println("</table>");
			printFoot(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
					dirname,
					vms,
					excludehosts,
					excludedata,
					mailserver,
					fromaddr,
					replytoaddr,
					userid,
					helpurl,
					tmpdir,
					gui,
					spare2,
					spare3,
					logManager,
					out,
					req,
					res,
					allow_delete,
					searchstring,
					domain,
					max_search_dir,
					spare7,
					spare8,
					spare6,
					spare9);
			} else {
			printHead(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
					dirname,
					vms,
					excludehosts,
					excludedata,
					mailserver,
					fromaddr,
					replytoaddr,
					userid,
					helpurl,
					tmpdir,
					gui,
					spare2,
					spare3,
					logManager,
					out,
					req,
					res,
					allow_delete,
					searchstring,
					domain,
					max_search_dir,
					spare7,
					spare9);
			out.println(
				"<form name='cont' method='post' action='/NetFileServlet' target=_top>");
				out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
				doRightbg(out, resBundle);
				out.println("<td>" + "<nobr>&nbsp;</nobr>" + "</td>");
				for (int i = 0; i < output.length; i++) {
					if (output[i].equals("")
						|| output[i].equals(null)
					|| output[i].equals("\000"))
					{
						break;
					}
					out.println("<tr><td>");
					out.println(output[i]);
					out.println("</td></tr>");
				}
				out.println("</table>");
			printFoot(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
					dirname,
					vms,
					excludehosts,
					excludedata,
					mailserver,
					fromaddr,
					replytoaddr,
					userid,
					helpurl,
					tmpdir,
					gui,
					spare2,
					spare3,
					logManager,
					out,
					req,
					res,
					allow_delete,
					searchstring,
					domain,
					max_search_dir,
					spare7,
					spare8,
					spare6,
					spare9);
			}
		} else { //gui != html

			if (output[0] != null) {
				for (int j = 0; j < output.length; j++) {
					if (output[j].equals("")
						|| output[j].equals(null)
					|| output[j].equals("\000"))
					{
						break;
					}
					out.println(output[j]);
				}
			} else {
				out.print(outputs);
			}
			out.close();
		} //gui != html
	} //FUNC28

	void doCreate(
			Hashtable resBundle,
			String usersession,
			String j_encoding,
			String locale,
			String bundlename,
			String username,
			String password,
			String machine,
			String type,
			String machineencoding,
			String dirname,
			String vms,
			String excludehosts,
			String excludedata,
			String mailserver,
			String fromaddr,
			String replytoaddr,
			String userid,
			String helpurl,
			String tmpdir,
			String gui,
			String spare1,
			String spare2,
			String spare3,
			LogManager logManager,
			PrintWriter out,
			HttpServletRequest req,
			HttpServletResponse res,
			String allow_delete,
			String searchstring,
			String domain,
			int max_search_dir,
			String html_charset,
			String spare5,
			String spare6,
			String spare7,
			String spare8,
			String spare9,
			String spare10,
			String spare11,
			String newdirname,
			String create_dirname,
			String create_number,
			String allow_chguid) 
	{

		String outputs = "";
		String[] output = new String[600];
		//Start logging
		FileOption operation = new FileOption(logManager);
			try {
				operation.doLog((String) resBundle.get("func33") + machine +
					(String) resBundle.get("textseperator")+ 
					IPSURLDecoder.decode(dirname, j_encoding) +
					(String) resBundle.get("textseperator")+ newdirname);
			} catch (Exception ie) {
				debug.error("NetFile directory name decoding exception while "
					+ "logging in create ",ie);
			}
		//End of logging
			
		FileOption fOption =
			new FileOption(logManager);

		output = fOption.createDir(
				username,
				password,
				machine,
				domain,
				type,
				dirname,
				vms,
				newdirname,
				tmpdir,
				resBundle,
				machineencoding);

		if (gui.equals("html") == true) {
				printHead(
						resBundle,
						usersession,
						j_encoding,
						locale,
						bundlename,
						username,
						machine,
						type,
						machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						create_dirname,
						allow_chguid);
			out.println(
				"<form name='cont' method='post' action='/NetFileServlet' target=_top>");
				out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
				doRightbg(out, resBundle);
				out.println("<td>" + "<nobr>&nbsp;</nobr>" + "</td>");
			for (int i = 0; i < output.length; i++) {
					out.println(output[i]);
				}
			out.println("</table>");
			printFoot(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
					dirname,
					vms,
					excludehosts,
					excludedata,
					mailserver,
					fromaddr,
					replytoaddr,
					userid,
					helpurl,
					tmpdir,
					gui,
					spare2,
					spare3,
					logManager,
					out,
					req,
					res,
					allow_delete,
					searchstring,
					domain,
					max_search_dir,
					create_dirname,
					create_number,
					spare6,
					allow_chguid);
			}
		 else { //gui != html

			if (output[0] != null) {
			for (int j = 0; j < output.length; j++) {
					out.println(output[j]);
				}
			} else {
				out.print(outputs);
			}
			out.close();
		} //gui != html
	} //FUNC33

	void doCreateGui(
			Hashtable resBundle,
			String usersession,
			String j_encoding,
			String locale,
			String bundlename,
			String username,
			String password,
			String machine,
			String type,
			String machineencoding,
			String dirname,
			String vms,
			String excludehosts,
			String excludedata,
			String mailserver,
			String fromaddr,
			String replytoaddr,
			String userid,
			String helpurl,
			String tmpdir,
			String gui,
			String spare1,
			String spare2,
			String spare3,
			LogManager logManager,
			PrintWriter out,
			HttpServletRequest req,
			HttpServletResponse res,
			String allow_delete,
			String searchstring,
			String domain,
			int max_search_dir,
			String html_charset,
			String spare5,
			String spare6,
			String spare7,
			String spare8,
			String spare9,
			String spare10,
			String spare11,
			String newdirname,
			String create_dirname,
			String create_number,
			String allow_chguid) 
	{

		String outputs = "";
		String[] output = new String[600];
		if (gui.equals("html") == true) {
				printHead(
						resBundle,
						usersession,
						j_encoding,
						locale,
						bundlename,
						username,
						machine,
						type,
						machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						create_dirname,
						allow_chguid);
			out.println(
				"<form name='create' method='post' action='/NetFileServlet' target=_top>");
				out.println("<center>");
				out.println("<strong>");
			out.println((String) resBundle.get("createLabel1"));
				out.println("</strong>");
				out.println("</center>");
				out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
				doRightbg(out, resBundle);
				out.println("<td>" + "<nobr>&nbsp;</nobr>" + "</td>");
				out.println("<td>");
				out.println("<table>");
				out.println("<tr>");
				out.print("<td>");
			out.println((String) resBundle.get("createLabel2"));
				out.println("</td>");
				out.println("<td>");
				out.println(escapeHtml(dirname));
				out.println("</td>");
				out.println("</tr>");
				out.println("<tr>");
				out.println("<td align=center>");
			out.println((String) resBundle.get("createLabel3"));
				out.println("</td>");
				out.print(
					"<td><input type=text name=newdir value='" + escapeHtml(newdirname) + "'>");
				out.println("</td><br>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</td>");
				out.println("</tr>");
				out.println("<tr>");
				out.println("<td>");
			out.println("<input type=submit value=");
			out.println((String) resBundle.get("create"));
			out.println(" name='Create' border=0>");
				out.println("</td>");
				out.println("<td>");
			out.println("<input type=submit name=Cancelnewdir value=");
			out.println((String) resBundle.get("cancel"));
			out.println(" name='Cancel' border=0>");
				out.println("</td>");
				out.println("</tr>");
				out.println("<input type=hidden value='html' name='gui'>");
				out.println(
					"<input type=hidden name='username' value='" + escapeHtml(username) + "'>");
				out.println(
					"<input type=hidden name='allowchguid' value='"
						+ escapeHtml(allow_chguid)
						+ "'>");
				out.println(
					"<input type=hidden name='allowdel' value='"
						+ escapeHtml(allow_delete)
						+ "'>");
				out.println(
					"<input type=hidden name='usersession' value='"
						+ escapeHtml(usersession)
						+ "'>");
				out.println(
					"<input type=hidden name='machine' value='" + escapeHtml(machine) + "'>");
				out.println("<input type=hidden name='domain' value='" + escapeHtml(domain) + "'>");
				out.println("<input type=hidden name='type' value='" + escapeHtml(type) + "'>");
				out.println("<input type=hidden name='dir' value='" + escapeHtml(dirname) + "'>");
				out.println(
					"<input type=hidden name='origdirname' value='"
						+ escapeHtml(dirname)
						+ "'>");
				out.println("<input type=hidden name='VMS' value='" + escapeHtml(vms) + "'>");
				out.println(
					"<input type=hidden name='maxsearchdir' value='"
						+ max_search_dir
						+ "'>");
				out.println(
					"<input type=hidden name='tmpdir' value='" + escapeHtml(tmpdir) + "'>");

				out.println(
					"<input type=hidden name='exithost_list' value='"
						+ escapeHtml(excludehosts)
						+ "'>");
				out.println(
					"<input type=hidden name='exithost_data' value='"
						+ escapeHtml(IPSURLEncoder.encode(
							excludedata,
							j_encoding,
							'%'))
						+ "'>");

				out.println(
					"<input type=hidden name='fromaddr' value='" + escapeHtml(fromaddr) + "'>");
				out.println(
					"<input type=hidden name='mailserver' value='"
						+ escapeHtml(mailserver)
						+ "'>");
				out.println(
					"<input type=hidden name='replytoaddr' value='"
						+ escapeHtml(replytoaddr)
						+ "'>");
				out.println(
					"<input type=hidden name='userid' value='" + escapeHtml(userid) + "'>");
				out.println("<input type=hidden name='locale' value='" + escapeHtml(locale) + "'>");
				out.println(
					"<input type=hidden name='HTMLcharsetname' value='"
						+ escapeHtml(j_encoding)
						+ "'>");
				out.println(
					"<input type=hidden name='j_encoding' value='"
						+ escapeHtml(j_encoding)
						+ "'>");
				out.println(
					"<input type=hidden name='machineencoding' value='"
						+ escapeHtml(machineencoding)
						+ "'>");
				out.println(
					"<input type=hidden name='bundle' value='" + escapeHtml(bundlename) + "'>");
				out.println("<input type=hidden name='helpurl' value='" + escapeHtml(helpurl) + "'>");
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
			} else { //gui != html

			if (output[0] != null) {
				for (int j = 0; j < output.length; j++) {
					out.println(output[j]);
				}
			} else {
				out.print(outputs);
			}
			out.close();
		} //gui != html
	}

	void doDelete(
		Hashtable resBundle,
		String usersession,
		String j_encoding,
		String locale,
		String bundlename,
		String username,
		String password,
		String machine,
		String type,
		String machineencoding,
		String dirname,
		String vms,
		String excludehosts,
		String excludedata,
		String mailserver,
		String fromaddr,
		String replytoaddr,
		String userid,
		String helpurl,
		String tmpdir,
		String gui,
		String spare1,
		String spare2,
		String spare3,
		LogManager logManager,
		PrintWriter out,
		HttpServletRequest req,
		HttpServletResponse res,
		String allow_delete,
		String searchstring,
		String domain,
		int max_search_dir,
		String html_charset,
		String spare5,
		String spare6,
		String spare7,
		String spare8) {

		String outputs = "";
		//Start logging
		FileOption operation = new FileOption(logManager);
			try {
				operation.doLog((String) resBundle.get("func10") + machine +
					(String) resBundle.get("textseperator")+ 
					IPSURLDecoder.decode(dirname, j_encoding) +
					(String) resBundle.get("textseperator")+ searchstring);
			} catch (Exception ie) {
				debug.error("NetFile directory name decoding exception while "
					+ "logging in expand ",ie);
			}
		//End of logging
		// the user's iwtNetFile-allowdelete privilege decides; the page's allowdel field only mirrors it
		boolean deleteAllowed = false;
		try {
			deleteAllowed = Session.getSession(new SessionID(req)).getUserProfile().isAllowed("iwtNetFile-allowdelete");
		} catch (Exception e) {
			debug.error("NetFile delete privilege exception ", e);
		}
		if (!deleteAllowed || allow_delete.equals("false")) {
			printHead(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
					dirname,
					vms,
					excludehosts,
					excludedata,
					mailserver,
					fromaddr,
					replytoaddr,
					userid,
					helpurl,
					tmpdir,
					gui,
					spare2,
					spare3,
					logManager,
					out,
					req,
					res,
					allow_delete,
					searchstring,
					domain,
					max_search_dir,
					spare5,
					spare8);
			out.print("<form name='cont' method='post' action=/NetFileServlet target=_top>");
				out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
				doRightbg(out, resBundle);
				out.println(
					"<td>"
						+ "<nobr>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</nobr>"
						+ "</td>");
			out.println((String) resBundle.get("warning3"));
				out.println("</table>");
			printFoot(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
					dirname,
					vms,
					excludehosts,
					excludedata,
					mailserver,
					fromaddr,
					replytoaddr,
					userid,
					helpurl,
					tmpdir,
					gui,
					spare2,
					spare3,
					logManager,
					out,
					req,
					res,
					allow_delete,
					searchstring,
					domain,
					max_search_dir,
					spare5,
					spare6,
					spare7,
					spare8);
			return;
		}
		FileOption fOption =
			new FileOption(logManager);

		String delFilename;
		delFilename = fOption.deleteFile(
				username,
				password,
				machine,
				domain,
				type,
				dirname,
				vms,
				searchstring,
				tmpdir,
				resBundle,
				machineencoding);
		String resultMsg = delFilename;

		if (gui.equals("html") == true) {
			if (resultMsg.startsWith("ERROR")) {
				printHead(
						resBundle,
						usersession,
						j_encoding,
						locale,
						bundlename,
						username,
						machine,
						type,
						machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						spare5,
						spare8);
				out.print("<form name='cont' method='post' action=/NetFileServlet target=_top>");
					out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
					doRightbg(out, resBundle);
					out.println("<td>" + "<nobr>&nbsp;</nobr>" + "</td>");
					out.println(resultMsg);
					out.println("</table>");
				printFoot(
						resBundle,
						usersession,
						j_encoding,
						locale,
						bundlename,
						username,
						machine,
						type,
						machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						spare5,
						spare6,
						spare7,
						spare8);
			} else {
			printHead(
						resBundle,
						usersession,
						j_encoding,
						locale,
						bundlename,
						username,
						machine,
						type,
						machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						spare5,
						spare8);
				out.println(
					"<form name='cont' method='post' action='/NetFileServlet' target=_top>");
					out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
					doRightbg(out, resBundle);
					out.println("<td>" + "<nobr>&nbsp;</nobr>" + "</td>");
					out.println(resultMsg);
					out.println("</table>");
			printFoot(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						spare5,
						spare6,
						spare7,
						spare8);
			}
		} else { //gui != html
			out.print(resultMsg);
			out.close();
		} //gui != html
	} //FUNC10

	void doDownload(
		Hashtable resBundle,
		String usersession,
		String j_encoding,
		String locale,
		String bundlename,
		String username,
		String password,
		String machine,
		String type,
		String machineencoding,
		String dirname,
		String vms,
		String excludehosts,
		String excludedata,
		String mailserver,
		String fromaddr,
		String replytoaddr,
		String userid,
		String helpurl,
		String tmpdir,
		String gui,
		String spare1,
		String spare2,
		String spare3,
		LogManager logManager,
		PrintWriter out,
		HttpServletRequest req,
		HttpServletResponse res,
		String allow_delete,
		String searchstring,
		String domain,
		int max_search_dir,
		String spare5,
		String spare6,
		String spare7,
		String spare8) {

		String pathname = "";
		String[] output = new String[600];
		String outputs = "";
		String info = "";

		int len = 0;
		//Start logging
		FileOption operation = new FileOption(logManager);
			try {
				operation.doLog((String) resBundle.get("func13") + machine +
					(String) resBundle.get("textseperator")+ 
					IPSURLDecoder.decode(dirname, j_encoding) +
					(String) resBundle.get("textseperator")+ searchstring);
			} catch (Exception ie) {
				debug.error("NetFile directory name decoding exception while "
					+ "logging in download ",ie);
			}
		//End of logging
		if (gui.equals("html") == true && searchstring.equals("") == true) {
				printHead(
						resBundle,
						usersession,
						j_encoding,
						locale,
						bundlename,
						username,
						machine,
						type,
						machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						spare5,
						spare8);
			out.print("<form name='cont' method='post' action=/NetFileServlet target=_top>");
				out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
				doRightbg(out, resBundle);
				out.println("<td>" + "<nobr>&nbsp;</nobr>" + "</td>");
			out.println((String) resBundle.get("warning9"));
				out.println("</table>");
			printFoot(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
					dirname,
					vms,
					excludehosts,
					excludedata,
					mailserver,
					fromaddr,
					replytoaddr,
					userid,
					helpurl,
					tmpdir,
					gui,
					spare2,
					spare3,
					logManager,
					out,
					req,
					res,
					allow_delete,
					searchstring,
					domain,
					max_search_dir,
					spare5,
					spare6,
					spare7,
					spare8);
			return;
		}

		FileOption fOption =
			new FileOption(logManager);

		String downsrcpath;
		downsrcpath = fOption.openFile(
				username,
				password,
				machine,
				domain,
				type,
				dirname,
				vms,
				searchstring,
				tmpdir,
				resBundle,
				usersession,
				machineencoding);
		String result = new String(downsrcpath);

		if ((result.startsWith("ERROR")) == true) {
			if (gui.equals("html") == true) {
				printHead(
						resBundle,
						usersession,
						j_encoding,
						locale,
						bundlename,
						username,
						machine,
						type,
						machineencoding,
						dirname,
						vms,
						excludehosts,
						excludedata,
						mailserver,
						fromaddr,
						replytoaddr,
						userid,
						helpurl,
						tmpdir,
						gui,
						spare2,
						spare3,
						logManager,
						out,
						req,
						res,
						allow_delete,
						searchstring,
						domain,
						max_search_dir,
						spare5,
						spare8);
					out.print("<form name='cont' method='post' action=/NetFileServlet target=_top>");
					out.println(
						"<table BORDER=0 CELLPADDING=0 width=100% >");
					doRightbg(out, resBundle);
					out.println("<td>" + "<nobr>&nbsp;</nobr>" + "</td>");
					out.println(result);
					out.println("</table>");
			printFoot(
					resBundle,
					usersession,
					j_encoding,
					locale,
					bundlename,
					username,
					machine,
					type,
					machineencoding,
					dirname,
					vms,
					excludehosts,
					excludedata,
					mailserver,
					fromaddr,
					replytoaddr,
					userid,
					helpurl,
					tmpdir,
					gui,
					spare2,
					spare3,
					logManager,
					out,
					req,
					res,
					allow_delete,
					searchstring,
					domain,
					max_search_dir,
					spare5,
					spare6,
					spare7,
					spare8);
				out.close();
			} else {
				out.println(result);
				out.close();
			}
		} else {

			pathname = result;

			info = "";
			File f = new File(pathname);
			len = (int) f.length();
			int nIndex;
			nIndex = searchstring.indexOf("*,", 0);
			if (nIndex >= 0)
			{
				// Strip away "*," and everything after it, if present.
				searchstring = searchstring.substring(0, nIndex);
			}
			 
			Enumeration values = req.getHeaderNames();
			while (values.hasMoreElements()) {
				String attribute = (String) values.nextElement();
				String attrValue = (String) req.getHeader(attribute);

				if (attrValue != null) {
					if (attribute.equalsIgnoreCase("User-Agent")) {

						searchstring = IPSURLEncoder.encode(
								searchstring, "UTF8", '%');
						if (attrValue.indexOf("Mac_PowerPC") != -1
								&& attrValue.indexOf("MSIE") != -1) {
							res.setContentType("application/octet-stream; charset="+j_encoding);
							res.setHeader(
									"Content-disposition",
								"attachment; filename=\""
										+ searchstring
										+ "\"");
										
						} else if (attrValue.indexOf("MSIE", 0) < 0) {
							res.setContentType("Unknown; charset="+j_encoding);
							res.setHeader(
									"Content-disposition",
									"filename=" + searchstring);
						} else {
							res.setContentType("Unknown; charset="+j_encoding);
							res.setHeader(
									"Content-disposition",
								"attachment; filename=\""
									+ searchstring
									+ "\"");
						}

						res.setHeader("Content-length", Integer.toString(len));
					}
				}
			}

			FileInputStream outInputStream;
			OutputStream sendOut;

			try {
				sendOut = res.getOutputStream();
				outInputStream = null;
				try {
					outInputStream = new FileInputStream(pathname);
					byte[] buffer = new byte[4096];
					int byteRead = 0;
					while ((byteRead = outInputStream.read(buffer)) != -1) {
						sendOut.write(buffer, 0, byteRead);
					}
				} finally {
					if (outInputStream != null) {
						outInputStream.close();
					}
					sendOut.close();
				}
			} catch (Exception e) {
				debug.error("NetFile download file exception  ",e);
			}

		File fd = new File(pathname);
		if (fd.exists()) {
			fd.delete();
		}
		} //else

	} //FUNC13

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
                String machineName = "";
                Vector vShare = new Vector();

                if (func.equals("hostdata")) {
                        try {
                                int initpos = 0;
                                boolean done = true;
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

/*
	Expands the given machine into its list of servers.
	For the html gui it shows a form to pick one of them (or the
	error text when the expansion failed); otherwise the raw
	result is written out.

	This function returns nothing
*/
	void doExpView( Hashtable labels, String usersession, String uiCharset,
    		String locale, String bundle, String username, String pass,
    		String machine, String type, String machineEncoding,
            String dir, String filter,
    		String exithostList, String exithostData,
    		String mailServer, String fromAddr, String replyToAddr,
    		String userId, String helpUrl, String tmpdir, String gui, String os,
    		String sortby, String sortorder,
    		LogManager logManager, PrintWriter oLog,
    		HttpServletRequest request, HttpServletResponse response,
    		String allowDel, String inboxFile, String domain,
    		int maxsearchdir, String func, String action,
    		String MWAddURL, String MWDelURL, String MWGetPW, String allowChgUid)

    {
	String machines="";
	Vector hosts = new Vector();
	String hiddenFunc = "";
	String fileClassName;

		if (func.indexOf("enter") >=0 || action.equals ("Cancelshare")) {
			fileClassName = "/NetFileLiteUIServlet";
			hiddenFunc = "addhost";
		}
		else {
			fileClassName = "/NetFileServlet";
		}
	//debug logging
	new FileOption (logManager).doLog(((String)labels.get("func20"))+ machine);

  	machines = new FileOption (logManager).expandMachine(username, pass, machine, domain, type,
   			labels, usersession, machineEncoding); 

	// just add host
	if (gui.equals("html"))
	{
		if ((machines).startsWith("ERROR"))
		{
			// expansion failed: show the error text
			printHead( labels, usersession, uiCharset, locale, bundle,
					username, machine, type, machineEncoding, dir, filter,
					exithostList, exithostData, mailServer, fromAddr, replyToAddr,
					userId, helpUrl, tmpdir, gui, sortby, sortorder,
					logManager, oLog, request, response,
					allowDel, inboxFile, domain, maxsearchdir,
					MWAddURL, allowChgUid);
			oLog.print("<form name='cont' method='post' action=/NetFileServlet target=_top>");
			oLog.println("<table BORDER=0 CELLPADDING=0 width=100% >");
			doRightbg( oLog, labels );
			oLog.println("<td><nobr>&nbsp;</nobr></td>");
			oLog.println(machines);
			oLog.println("</table>");
			printFoot( labels, usersession, uiCharset, locale, bundle,
					username, machine, type, machineEncoding, dir, filter,
					exithostList, exithostData, mailServer, fromAddr, replyToAddr,
					userId, helpUrl, tmpdir, gui, sortby, sortorder,
					logManager, oLog, request, response,
					allowDel, inboxFile, domain, maxsearchdir,
					MWAddURL, MWDelURL, MWGetPW, allowChgUid);
			oLog.print("<td><input type=hidden name=func value=");
			oLog.print(hiddenFunc);
			oLog.println("></td>");
			oLog.close();
			return;
		}
		
		printHead( labels, usersession, uiCharset, locale, bundle,
						username, machine, type, machineEncoding, dir, filter,
						exithostList, exithostData, mailServer, fromAddr, replyToAddr,
						userId, helpUrl, tmpdir, gui, sortby, sortorder,
						logManager, oLog, request, response,
						allowDel, inboxFile, domain, maxsearchdir,
						MWAddURL, allowChgUid
			);

		oLog.print("<form name='shares' method=post action=");
		oLog.print(fileClassName);
		oLog.println(" target=_top>");                // Form Def.
		oLog.println("<table>");
		oLog.println("<tr>");

									//-- Line 1
		oLog.print("<td align=right>");
		oLog.print((String)labels.get("addhostLabel3"));
									//-- Remote Host
		oLog.println("</td>");
		oLog.println("<td>");
		oLog.println(escapeHtml(machine));
		oLog.println("</td>");
		oLog.println("</tr>");

		oLog.println("<tr>");
									//-- Line 2
		oLog.print("<td align=right>");
		oLog.print((String)labels.get("addhostLabel4"));
									//-- Remote Domain
		oLog.println("</td>");
		oLog.println("<td>");
		oLog.println(domain);
		oLog.println("</td>");
		oLog.println("</tr>");

		oLog.println("<tr>");
									//-- Line 3
		oLog.print("<td align=right>");
		oLog.print((String)labels.get("addhostLabel6"));
									//-- User Name
		oLog.println("</td>");
     	oLog.print("<td><input type=text name=username value=");
		oLog.print(username);
     	oLog.println("></td>");
		oLog.println("</tr>");

		oLog.println("<tr>");
									//-- Line 4
		oLog.print("<td align=right>");
		oLog.print((String)labels.get("addhostLabel7"));
									//-- Password
		oLog.println("</td>");
     	oLog.print("<td><input type=password name=pass value=");
		for (int i=0; i<pass.length(); i++)
			oLog.print("*");
     	oLog.println("></td>");
		oLog.println("</tr>");

		oLog.println("<tr>");
									//-- Line 5
		oLog.print("<td align=right>");
		oLog.print((String)labels.get("addhostLabel8"));
									//-- Server List
		oLog.println("</td>");

		oLog.println("<td><select name=VMS>");

		/* populate combo box */
		StringTokenizer stName = new StringTokenizer(machines,"\n");
		hosts.removeAllElements();

		while(stName.hasMoreElements()){
			hosts.addElement(stName.nextToken());
		}
		if (hosts.size()>0) {
			for (int i=0; i<hosts.size(); i++) {
				String host = (String)hosts.elementAt(i);
		 		oLog.print("<option value=");
				oLog.print(host);
		 		oLog.print(">");
		 		oLog.println(host);
			}
		}

		oLog.println("</select></td>");

		oLog.println("</tr>");

		oLog.println("<tr>");
									//-- Hidden Parameters
     	oLog.print("<td><input type=hidden name=type value=");
		oLog.print(type);
     	oLog.println("></td>");
     	oLog.println("<td><input type=hidden name=gui value='html'></td>");
     	oLog.print("<td><input type=hidden name=dir value=''></td>");
     	oLog.print("<td><input type=hidden name=func value=");
		oLog.print(hiddenFunc);
     	oLog.println("></td>");
     	oLog.print("<td><input type=hidden name=machine value=\"");
		oLog.print(escapeHtml(machine));
     	oLog.println("\"></td>");
     	oLog.print("<td><input type=hidden name=machineencoding value=");
		oLog.print(machineEncoding);
     	oLog.println("></td>");
     	oLog.print("<td><input type=hidden name=domain value=");
		oLog.print(domain);
     	oLog.println("></td>");

		oLog.print("<input type=hidden name=exithost_list value=");
		oLog.print(exithostList);
		oLog.println(">");
		oLog.print("<input type=hidden name=exithost_data value=");
		oLog.print(IPSURLEncoder.encode(exithostData, uiCharset, '%'));
		oLog.println(">");

		oLog.print("<td><input type=hidden name=locale value=");
		oLog.print(locale);
     	oLog.println("></td>");
     	oLog.print("<td><input type=hidden name=bundle value=");
		oLog.print(bundle);
     	oLog.println("></td>");
		oLog.print("<input type=hidden name='HTMLcharsetname' value=");
		oLog.print(uiCharset);
		oLog.println(">");

		// additional parameters carried over as hidden fields

		oLog.print("<input type=hidden name='maxsearchdir' value=");
		oLog.print(maxsearchdir);
		oLog.println(">");

		oLog.print("<input type=hidden name='tmpdir' value=");
		oLog.print(tmpdir);
		oLog.println(">");

		oLog.print("<input type=hidden name='origdirname' value=");
		oLog.print(dir);
		oLog.println(">");

		oLog.print("<input type=hidden name='fromaddr' value=");
		oLog.print(fromAddr);
		oLog.println(">");

		oLog.print("<input type=hidden name='mailserver' value=");
		oLog.print(mailServer);
		oLog.println(">");

		oLog.print("<input type=hidden name='replytoaddr' value=");
		oLog.print(replyToAddr);
		oLog.println(">");

		oLog.print("<input type=hidden name='userid' value=");
		oLog.print(userId);
		oLog.println(">");

		oLog.print("<input type=hidden name='helpurl' value=");
		oLog.print(helpUrl);
		oLog.println(">");

		oLog.print("<input type=hidden name='usersession' value=");
		oLog.print(usersession);
		oLog.println(">");

		oLog.print("<input type=hidden name='allowchguid' value=");
		oLog.print(allowChgUid);
		oLog.println(">");

		oLog.print("<input type=hidden name='allowdel' value=");
		oLog.print(allowDel);
		oLog.println(">");

		oLog.println("</tr>");
		oLog.println("<tr align=center>");
		oLog.println("<td align=right>");
		oLog.println("<input type=submit name=machenter value=");
		oLog.println((String)labels.get("enter"));
		oLog.println(">");
		oLog.println("<input type=reset value=");
		oLog.println((String)labels.get("reset"));
		oLog.println(">");
		oLog.println("<input type=submit value=");
		oLog.println((String)labels.get("cancel"));
		oLog.println(">");
		oLog.println("</td>");
		oLog.println("</tr>");
		oLog.println("</table>");
		oLog.println("</form>");
		oLog.println("</td>");
		oLog.println("</tr>");
		oLog.println("</font>");

		oLog.println("</table>");
		oLog.println("</BODY></HTML>");
		oLog.close();
		return;
	}

	else 	// not looking for html - so just return a useful string
	{	
		oLog.println(machines);
		oLog.close();
		return;
	}
    } // end of doExpView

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
        String hostname = "";
        Vector temp = new Vector();
        String filename = "";
        String fileName[] = new String[600];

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
                                        hostsub.indexOf("|", hostLoc3 + 1));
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

                        String entryType = fileTokens[0].toString();
                        String entryName = fileTokens[1].toString();
                        String entrySize = fileTokens[2].toString();
                        String entryDate = fileTokens[3].toString();
                        //now create the html for it.
                        out.println("<tr valign=baseline>");

                        //message check box
                        out.print("<td ALIGN=CENTER><input type='checkbox' name='messagechkbox1' value=\"");
                        out.print(escapeHtml(entryType));

                        out.print(escapeHtml(entryName));

                        out.println("*,\"></td>");
                        out.println("<td>");
                        out.println("<font size=+1>&nbsp;");
                        out.println("	");
                        out.println("	");

                        out.println(escapeHtml(entryType));
                        out.println("</font>");
                        out.println("</td>");

                        // second column
                        out.println("<td>");
                        out.println("<font size=+1>&nbsp;");
                        out.println("	");
                        out.println("	");
                        out.println(escapeHtml(entryName));
                        out.println("</font>");
                        out.println("</td>");

                        out.println("<td>");
                        out.println("<font size=+1>&nbsp;");
                        out.println("	");
                        out.println("	");
                        out.println(escapeHtml(entryDate));
                        out.println("</font>");
                        out.println("</td>");

                        out.println("<td>");
                        out.println("<font size=+1>&nbsp;");
                        out.println("	");
                        out.println("	");
                        out.println(escapeHtml(entrySize));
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
                                String entryType = fileTokens[0].toString();
                                String entryName = fileTokens[1].toString();
                                String entrySize = fileTokens[2].toString();
                                String entryDate = fileTokens[3].toString();

                                //now create the html for it.
                                out.println("<tr valign=baseline>");

                                //message check box
                                if (entryType.equalsIgnoreCase("d")
                                        || entryType.equalsIgnoreCase("l")) {

                                    out
                                            .print("<td ALIGN=CENTER><input type='checkbox' name='messagechkbox1' value=\"");
                                    out.print(escapeHtml(entryType));
                                    out.print(escapeHtml(entryName));

                                    out.println("*,\"></td>");

                                } else {
                                    out
                                            .print("<td ALIGN=CENTER><input type='checkbox' name='messagechkbox1' value=");
                                    out.print(escapeHtml(entryType));
                                    try {
                                        out.print(escapeHtml(entryName));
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
                                out.println(escapeHtml(entryType));
                                out.println("</font>");
                                out.println("</font>");
                                out.println("</td>");

                                // second column
                                out.println("<td>");
                                out.println("<font size=+1>&nbsp;");
                                out.println("	");
                                out.println("	");
                                out.println(escapeHtml(entryName));
                                out.println("</font>");
                                out.println("</font>");
                                out.println("</td>");

                                out.println("<td>");
                                out.println("<font size=+1>&nbsp;");
                                out.println("	");
                                out.println("	");
                                out.println(escapeHtml(entryDate));
                                out.println("</font>");
                                out.println("</font>");
                                out.println("</td>");

                                out.println("<td>");
                                out.println("<font size=+1>&nbsp;");
                                out.println("	");
                                out.println("	");

                                out.println(escapeHtml(entrySize));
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

    /**
     * Reads the request parameters, checks the session and dispatches
     * to the handler of the requested command.
     */
    private void doGetPost(HttpServletRequest request,
                           HttpServletResponse response)
             throws ServletException, IOException
    {
        String inputName = "";
        String hostData = "";
        String hostDataRaw = "";
        String hostList = "";
        String winSize = "";
        String winLoc = "";
        String enterFlag = "";
        String allowDel = "";
        String allowChGuid = "";
        String inputValue = "";
        String userName = "";
        String userId = "";
        String password = "";
        String machine = "";
        String vms = "";
        String domain = "";
        String osName = "";
        String charset = "";
        String currentPath = "";
        String origDirName = "";
        String goUpName = "";
        String pathData = "";
        String localFile = "";
        String useSuffix = "";
        String mailServer = "";
        String fromAddr = "";
        String replyToAddr = "";
        String toName = "";
        String ccName = "";
        String bccName = "";
        String subject = "";
        String msgText = "";
        String pattern = "";
        String newDir = "";
        String dirName = "";
        String subDir = "";
        String command = "";
        String hostKey = "";
        String hostKey2 = "";
        String mailFlag = "false";
        String guiMode = "";
        int maxSearchDir = 0;
        String tmpDir = "";
        String sessionID = "";
        String locale = "";
        String appName = "";
        String appletResource = "";
        String cancelKey = "";
        String mailFlag2 = "false";
        String tFlag = "false";
        String firstChar = "";
        String listValue = "";
        Hashtable messages = new Hashtable();
        // this request's values; the static charset, shared by all requests, is only a default
        String HTMLcharsetname = NetFileServlet.HTMLcharsetname;
        String helpURL = "";

        if (debug == null) {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }

        try {
            int i;
            int j;
            funcnames = populateFuncMap();
            Hashtable ht = new Hashtable();
            Hashtable nap = new Hashtable();
            String queryString = request.getQueryString();
            ht = parsePostData(request);
            if (!ht.isEmpty()) {
                nap = ht;
            } else if ((queryString != null) && (queryString.length() != 0)) {
                nap = HttpUtils.parseQueryString(queryString);
            }
            if (nap.containsKey("gui")) {
                Object val = nap.get("gui");
                if (val instanceof String[]) {
                    String[] s = (String[])val;
                    for (i = 0; i < s.length; i++) {
                        guiMode = s[i];
                    }
                }
            }
            if (nap.containsKey("HTMLcharsetname")) {
                Object val = nap.get("HTMLcharsetname");
                if (val instanceof String[]) {
                    String[] s = (String[])val;
                    for (i = 0; i < s.length; i++) {
                        HTMLcharsetname = s[i];
                    }
                }
            }
            Enumeration keys = nap.keys();
            while (keys.hasMoreElements()) {
                inputName = (String)keys.nextElement();
                Object val = nap.get(inputName);
                if (val instanceof String[]) {
                    String[] s = (String[])val;
                    for (i = 0; i < s.length; i++) {
                        if (guiMode.equalsIgnoreCase("html")) {
                            if (!inputName.equalsIgnoreCase("HTMLcharsetname")
                                && !inputName.equalsIgnoreCase("j_encoding")) {
                                inputValue = s[i];
                            }
                        } else {
                            inputValue = s[i];
                        }
                        switch (Integer
                                    .valueOf(funcnames.get(inputName).toString())
                                    .intValue()) {
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6: 
                        case 7: 
                        case 8: 
                        case 9: 
                        case 10: 
                        case 11: 
                        case 12: 
                        case 13: 
                        case 14: 
                        case 15: 
                        case 16: 
                        case 17: 
                        case 18: 
                        case 19: 
                        case 20: 
                        case 21: 
                        case 77: 
                        case 78: 
                            command = inputName;
                            listValue = inputValue;
                            break;
                        case 22: 
                        case 23: 
                        case 24: 
                        case 25: 
                        case 26: 
                        case 27: 
                        case 28: 
                            cancelKey = inputName;
                            break;
                        case 29: 
                            // first character gives the entry type, the rest its name
                            String getSecValue = inputValue;
                            firstChar = getSecValue.substring(0, 1);
                            String secName = getSecValue.substring(1);
                            String chr = firstChar;
                            chr = chr.toLowerCase();
                            if (chr.equalsIgnoreCase("d")) {
                                int starf = -1;
                                starf = secName.indexOf("*,");
                                if (starf >= 0) {
                                    dirName = secName.substring(0, starf);
                                }
                            }
                            pathData = pathData + secName;
                            break;
                        case 30: 
                            enterFlag = inputValue;
                            break;
                        case 31: 
                            origDirName = inputValue;
                            break;
                        case 32: 
                            goUpName = inputValue;
                            break;
                        case 33: 
                            hostData = IPSURLDecoder
                                           .decode(inputValue, HTMLcharsetname);
                            hostDataRaw = hostData;
                            break;
                        case 34: 
                            hostList = inputValue;
                            break;
                        case 35: 
                            hostKey = inputName;
                            hostData = inputValue;
                            break;
                        case 36: 
                            hostList = inputValue;
                            hostKey2 = inputName;
                            break;
                        case 37: 
                            sessionID = inputValue;
                            break;
                        case 38: 
                            tmpDir = inputValue;
                            break;
                        case 39: 
                            maxSearchDir = Integer.valueOf(inputValue).intValue();
                            break;
                        case 40: 
                            helpURL = inputValue;
                            break;
                        case 41: 
                            command = inputValue;
                            break;
                        case 42: 
                            userName = inputValue;
                            break;
                        case 43: 
                            userId = inputValue;
                            break;
                        case 44: 
                            password = inputValue;
                            break;
                        case 45: 
                            machine = inputValue;
                            break;
                        case 46: 
                            domain = inputValue;
                            break;
                        case 47: 
                            osName = inputValue;
                            break;
                        case 48: 
                            vms = IPSURLDecoder
                                             .decode(inputValue, HTMLcharsetname);
                            break;
                        case 49: 
                            currentPath = inputValue;
                            if (currentPath == null) {
                                currentPath = "";
                            }
                            break;
                        case 50: 
                            subDir = inputValue;
                            break;
                        case 51: 
                            newDir = inputValue;
                            break;
                        case 52: 
                            pathData = inputValue;
                            break;
                        case 53: 
                            mailServer = inputValue;
                            break;
                        case 54: 
                        case 55: 
                            replyToAddr = inputValue;
                            break;
                        case 56: 
                            fromAddr = inputValue;
                            break;
                        case 57: 
                            toName = inputValue;
                            break;
                        case 58: 
                            ccName = inputValue;
                            break;
                        case 59: 
                            bccName = inputValue;
                            break;
                        case 60: 
                            subject = inputValue;
                            break;
                        case 61: 
                            msgText = inputValue;
                            break;
                        case 62: 
                            pattern = inputValue;
                            break;
                        case 63: 
                            localFile = inputValue;
                            break;
                        case 64: 
                            useSuffix = inputValue;
                            break;
                        case 65: 
                            break;
                        case 66: 
                            command = inputValue;
                            break;
                        case 67: 
                        case 68: 
                            locale = inputValue;
                            break;
                        case 69: 
                            appName = inputValue;
                            break;
                        case 70: 
                            appletResource = inputValue;
                            break;
                        case 71: 
                            winSize = inputValue;
                            break;
                        case 72: 
                            winLoc = inputValue;
                            break;
                        case 73: 
                            allowDel = inputValue;
                            break;
                        case 74: 
                            allowChGuid = inputValue;
                            break;
                        case 79: 
                            charset = inputValue;
                            if ((charset == null) || charset.equals("")
                                || charset.equals("null")) {
                                charset = "ISO-8859-1";
                            }
                            break;
                        default: 
                            break;
                        }
                    }
                }
            }
            String urinfo = "";
            urinfo = request.getQueryString();
            try {
                if (urinfo != null) {
                    urinfo = IPSURLDecoder.decode(urinfo, HTMLcharsetname);
                }
                if ((hostDataRaw != null)
                    && (hostDataRaw.length() != 0)) {
                    int sub = -1;
                    int subd = -1;
                    if ((urinfo != null) && (urinfo.length() != 0)) {
                        sub = urinfo.indexOf("&exithost_data=");
                        if (sub >= 0) {
                            subd = urinfo.lastIndexOf("^");
                            if (subd >= 0) {
                                hostData = urinfo.substring(sub + 15, subd
                                                             + 1);
                            }
                        }
                    }
                    if (hostData == "") {
                        hostData = hostDataRaw;
                    }
                } else if (guiMode.equals("html")) {
                    hostData = hostDataRaw;
                }
            } catch (Exception fe) {
                debug.error("NetFile hostdata encoding exception ", fe);
            }
            SessionID sid = new SessionID(sessionID);
            Session session = null;
            Profile userProfile = null;
            NetFileResource resource = null;
            if ((!guiMode.equals("html"))
                && (!appletResource.equalsIgnoreCase("yes"))) {
                appName = "iwtNetFileServlet";
                try {
                    session = Session.getSession(sid);
                    userProfile = session.getUserProfile();
                    Hashtable htprofileattrs = userProfile
                                                   .getAttributes("iwtUser-*");
                    for (Enumeration e = htprofileattrs.keys();
                                     e.hasMoreElements();) {
                        String attr = (String)e.nextElement();
                        if (attr.indexOf("iwtUser-locale", 0) >= 0) {
                            for (Enumeration en = userProfile
                                                      .getAttribute(attr);
                                         en.hasMoreElements();) {
                                locale = (String)en.nextElement();
                            }
                        }
                    }
                } catch (ProfileException e) {
                    debug.error(
                            "NetFile profile exception while getting locale ",
                            e);
                } catch (com.meltatra.portalserver.session.SessionException se) {
                    debug.error(
                            "NetFile session exception while getting locale ",
                            se);
                } catch (Exception ee) {
                    debug.error(
                            "NetFile general exception while getting locale ",
                            ee);
                }
            }
            LogManager logmanager = new LogManager(sid);
            nfh = new NetFileHelp(locale);
            resource = new NetFileResource();
            String resourceBundle = resource.getAppletResources(appName,
                                                                locale);
            StringTokenizer strtokens = new StringTokenizer(resourceBundle, "\n");
            i = strtokens.countTokens();
            for (j = 0; j < i; j++) {
                String key = "";
                String value = "";
                String bundle = strtokens.nextToken();
                int sub1 = bundle.indexOf("=");
                if (sub1 >= 0) {
                    key = bundle.substring(0, sub1);
                    value = bundle.substring(sub1 + 1, bundle.length());
                    messages.put("error", "ERROR:");
                    messages.put(key, value);
                    messages.put("info6", "OK");
                    messages.put(key, value);
                }
            }
            if ((!subDir.equals("")) && (!subDir.equals("nalupuhole"))) {
                if ((osName.indexOf("NT", 0) >= 0)
                    || (osName.indexOf("WIN", 0) >= 0)) {
                    if (subDir.startsWith("\\")) {
                        currentPath = "\\" + subDir;
                    } else {
                        currentPath = currentPath + "\\" + subDir;
                    }
                } else if (subDir.startsWith("/")) {
                    currentPath = subDir;
                } else {
                    currentPath = currentPath + "/" + subDir;
                }
            }
            if ((!dirName.equals("")) && (!dirName.equals("nalupuhole"))) {
                if ((osName.indexOf("NT", 0) >= 0)
                    || (osName.indexOf("WIN", 0) >= 0)) {
                    currentPath = currentPath + "\\" + dirName;
                } else {
                    currentPath = currentPath + "/" + dirName;
                }
            } else if (goUpName.indexOf("goupname", 0) >= 0) {
                int index = -1;
                if ((osName.indexOf("NT", 0) >= 0)
                    || (osName.indexOf("WIN", 0) >= 0)) {
                    index = currentPath.lastIndexOf("\\");
                    if (index >= 0) {
                        currentPath = currentPath.substring(0, index);
                    }
                } else {
                    index = currentPath.lastIndexOf("/");
                    if (index >= 0) {
                        currentPath = currentPath.substring(0, index);
                    }
                }
            }
            PrintWriter out = null;
            if (guiMode.equals("html")) {
                if ((!command.equalsIgnoreCase("Add"))
                    && (!enterFlag.equalsIgnoreCase("enter"))
                    && (!cancelKey.equalsIgnoreCase("Cancelsave"))
                    && (!cancelKey.equalsIgnoreCase("Canceladd"))
                    && (!command.equals("Exit"))
                    && (!command.equalsIgnoreCase("putsessioninfo"))) {
                    NetFileUserInfo nui = new NetFileUserInfo(sessionID);
                    nui = NetFileUserInfo.get(sessionID);
                    String nuis = nui.getInfo(machine);
                    if (!nuis.equals("")) {
                        int sk = nuis.indexOf("|PASS");
                        password = nuis.substring(sk + 6);
                    }
                }
                response.setContentType("text/html; charset="
                                        + HTMLcharsetname);
                out = new PrintWriter(new BufferedWriter(
                                                                                             new OutputStreamWriter(
                                                                                                     response
                                                                                                         .getOutputStream(),
                                                                                             HTMLcharsetname)));
            } else {
                response.setContentType("text/plain; charset=UTF-8");
                out = new PrintWriter(new BufferedWriter(
                                                                                             new OutputStreamWriter(
                                                                                                     response
                                                                                                         .getOutputStream(),
                                                                                             "UTF8")));
            }
            String sstate = FileOption.checkSessionState(request);
            if (!sstate.equals("VALID")) {
                if (guiMode.equals("html")) {
                    printHead(messages, sessionID, HTMLcharsetname, locale,
                              appName, userName, machine, osName, charset,
                              currentPath, vms, hostList, hostData,
                              mailServer, fromAddr, replyToAddr, userId, helpURL,
                              tmpDir, guiMode, winLoc, winSize, logmanager,
                              out, request, response, allowDel, pathData,
                              domain, maxSearchDir, mailFlag2, allowChGuid);
                    out.println("<font size=+3>");
                    out.println((String)messages.get("error11"));
                    out.println("</font>");
                    printFoot(messages, sessionID, HTMLcharsetname, locale,
                              appName, userName, machine, osName, charset,
                              currentPath, vms, hostList, hostData,
                              mailServer, fromAddr, replyToAddr, userId, helpURL,
                              tmpDir, guiMode, winLoc, winSize, logmanager,
                              out, request, response, allowDel, pathData,
                              domain, maxSearchDir, mailFlag2, tFlag, origDirName,
                              allowChGuid);
                    return;
                }
                response.setContentType("text/html; charset=UTF-8");
                PrintWriter outw = new PrintWriter(new BufferedWriter(
                                                                                                                                         new OutputStreamWriter(
                                                                                                                                             response
                                                                                                                                                 .getOutputStream(),
                                                                                                                                         "UTF8")));
                outw.println(sstate);
                outw.close();
                return;
            }
            if (command.equals("Exit") || command.equalsIgnoreCase("putsessioninfo")
                || cancelKey.equalsIgnoreCase("Cancelsave")) {
                doExit(messages, sessionID, HTMLcharsetname, locale, appName,
                       userName, password, machine, osName, currentPath,
                       vms, hostList, hostData, mailServer, fromAddr,
                       replyToAddr, userId, helpURL, tmpDir, guiMode, command,
                       winLoc, winSize, logmanager, out, response, mailFlag2,
                       tFlag, origDirName, allowChGuid);
                return;
            }
            if (command.equals("Delete") || (command.indexOf("deleteFile") >= 0)) {
                doDelete(messages, sessionID, HTMLcharsetname, locale, appName,
                         userName, password, machine, osName, charset,
                         currentPath, vms, hostList, hostData, mailServer,
                         fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                         command, winLoc, winSize, logmanager, out, request,
                         response, allowDel, pathData, domain, maxSearchDir,
                         enterFlag, mailFlag2, tFlag, origDirName, allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("downloadFile")
                || command.equalsIgnoreCase("Download")) {
                doDownload(messages, sessionID, HTMLcharsetname, locale,
                           appName, userName, password, machine, osName,
                           charset, currentPath, vms, hostList, hostData,
                           mailServer, fromAddr, replyToAddr, userId, helpURL, tmpDir,
                           guiMode, command, winLoc, winSize, logmanager, out,
                           request, response, allowDel, pathData, domain,
                           maxSearchDir, mailFlag2, tFlag, origDirName, allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("openFile") || command.equals("Open")) {
                if (firstChar.equalsIgnoreCase("d")) {
                    doExpand(messages, sessionID, HTMLcharsetname, locale,
                             appName, userName, password, machine, osName,
                             charset, origDirName, currentPath, vms,
                             hostList, hostData, mailServer, fromAddr, replyToAddr,
                             userId, helpURL, tmpDir, guiMode, hostKey,
                             hostKey2, winLoc, winSize, logmanager, out,
                             request, response, allowDel, pathData, domain,
                             maxSearchDir, enterFlag, cancelKey, command, dirName,
                             mailFlag2, tFlag, allowChGuid);
                    return;
                }
                doOpen(messages, sessionID, HTMLcharsetname, locale, appName,
                       userName, password, machine, osName, charset,
                       currentPath, vms, hostList, hostData, mailServer,
                       fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                       command, winLoc, winSize, logmanager, out, request,
                       response, allowDel, pathData, domain, maxSearchDir, useSuffix,
                       mailFlag2, tFlag, origDirName, allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("edithostinfo")) {
                doEdit(messages, sessionID, HTMLcharsetname, locale, appName,
                       userName, password, machine, osName, charset,
                       currentPath, vms, hostList, hostData, mailServer,
                       fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                       hostKey, winLoc, winSize, logmanager, out, request,
                       response, allowDel, pathData, domain, maxSearchDir,
                       mailFlag2, tFlag, origDirName, allowChGuid);
                return;
            }
            if (command.equals("Add") || command.equalsIgnoreCase("getmachinetype")
                || command.equalsIgnoreCase("AddSystem")) {
                doAdd(messages, sessionID, HTMLcharsetname, locale, appName,
                      userName, password, machine, osName, charset,
                      currentPath, vms, hostList, hostData, mailServer,
                      fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                      command, winLoc, winSize, logmanager, out, request,
                      response, allowDel, pathData, domain, maxSearchDir,
                      userProfile, mailFlag2, tFlag, origDirName, allowChGuid);
                return;
            }
            if (command.indexOf("verifyVMS", 0) >= 0) {
                String vmsPath = "";
                vmsPath = new FileOption(logmanager).verifyVMS(userName, password,
                                                               machine,
                                                               domain, osName,
                                                               vms,
                                                               messages,
                                                               charset);
                out.println(vmsPath);
                out.close();
                return;
            }
            if (command.equalsIgnoreCase("expandVMS")) {
                String subDir0[] = new String[600];
                new FileOption(logmanager)
                    .doLog((String)messages.get("func19") + machine
                           + (String)messages.get("textseperator") + currentPath);
                String[] dirlist = new FileOption(logmanager)
                                       .expandVMS(userName, password, machine,
                                                  domain, osName, vms,
                                                  tmpDir, messages, charset);
                if ((dirlist.length < 1) || dirlist[0].equals("\u0000")) {
                    out.println(" ");
                }
                for (j = 0; (j < dirlist.length) && !dirlist[j].equals("")
                              && (dirlist[j] != null)
                              && !dirlist[j].equals("\u0000"); j++) {
                    out.println(dirlist[j]);
                }
                out.close();
                return;
            }
            if (command.equalsIgnoreCase("expandMachine")
                || command.equalsIgnoreCase("ViewShares")) {
                if (guiMode.equalsIgnoreCase("html")) {
                    NetFileUserInfo nui = new NetFileUserInfo(sessionID);
                    NetFileUserInfo.get(sessionID);
                    nui.setInfo(machine, userName, password);
                }
                doExpView(messages, sessionID, HTMLcharsetname, locale, appName,
                          userName, password, machine, osName, charset,
                          currentPath, vms, hostList, hostData, mailServer,
                          fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                          command, winLoc, winSize, logmanager, out, request,
                          response, allowDel, pathData, domain, maxSearchDir,
                          enterFlag, cancelKey, mailFlag2, tFlag, origDirName,
                          allowChGuid);
                return;
            }
            if (cancelKey.equalsIgnoreCase("Canceladd")
                || cancelKey.equalsIgnoreCase("Canceldel")
                || cancelKey.equalsIgnoreCase("Cancel_padd")
                || cancelKey.equalsIgnoreCase("Cancelshare")) {
                doCancel(messages, sessionID, HTMLcharsetname, locale, appName,
                         userName, password, machine, osName, charset,
                         currentPath, vms, hostList, hostData, mailServer,
                         fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                         command, winLoc, winSize, logmanager, out, request,
                         response, allowDel, pathData, domain, maxSearchDir,
                         enterFlag, cancelKey, mailFlag2, tFlag, origDirName,
                         allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("expandDir")
                || command.equalsIgnoreCase("Continue")
                || command.equalsIgnoreCase("Go")
                || (listValue.indexOf((String)messages.get("enter")) >= 0)
                || hostKey.equals("hostdata")
                || cancelKey.equals("Cancelnewdir")
                || cancelKey.equals("Cancelsearch")
                || cancelKey.equals("Cancelupl")
                || command.equalsIgnoreCase("goback")) {
                doExpand(messages, sessionID, HTMLcharsetname, locale, appName,
                         userName, password, machine, osName, charset, origDirName,
                         currentPath, vms, hostList, hostData, mailServer,
                         fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                         hostKey, hostKey2, winLoc, winSize, logmanager, out,
                         request, response, allowDel, pathData, domain,
                         maxSearchDir, enterFlag, cancelKey, command, dirName,
                         mailFlag2, tFlag, allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("viewFile")) {
                doView(messages, sessionID, HTMLcharsetname, locale, appName,
                       userName, password, machine, osName, currentPath,
                       vms, hostList, hostData, mailServer, fromAddr,
                       replyToAddr, userId, helpURL, tmpDir, guiMode, command,
                       winLoc, winSize, logmanager, out, request, response,
                       allowDel, localFile, pathData, domain, maxSearchDir, useSuffix,
                       mailFlag2, tFlag, origDirName, allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("SearchPattern")) {
                doSearchGui(messages, sessionID, HTMLcharsetname, locale,
                            appName, userName, password, machine, osName,
                            charset, currentPath, vms, hostList,
                            hostData, mailServer, fromAddr, replyToAddr, userId,
                            helpURL, tmpDir, guiMode, command, winLoc,
                            winSize, logmanager, out, request, response,
                            allowDel, pathData, domain, maxSearchDir, enterFlag,
                            cancelKey, origDirName, mailFlag2, tFlag, allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("UploadFile")) {
                doUpload(messages, sessionID, HTMLcharsetname, locale, appName,
                         userName, password, machine, osName, charset,
                         currentPath, vms, hostList, hostData, mailServer,
                         fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                         command, winLoc, winSize, logmanager, out, request,
                         response, allowDel, pathData, domain, maxSearchDir,
                         enterFlag, cancelKey, origDirName, mailFlag2, tFlag,
                         allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("compressFile")
                || command.equalsIgnoreCase("Compress")) {
                doCompress(messages, sessionID, HTMLcharsetname, locale, appName,
                           userName, password, machine, osName, charset,
                           currentPath, vms, hostList, hostData, mailServer,
                           fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                           command, winLoc, winSize, logmanager, out, request,
                           response, allowDel, pathData, domain, maxSearchDir,
                           enterFlag, cancelKey, origDirName, mailFlag2, tFlag,
                           allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("Mail")) {
                doMail(messages, sessionID, HTMLcharsetname, locale, appName,
                       userName, password, machine, osName, charset,
                       currentPath, vms, hostList, hostData, mailServer,
                       fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                       command, winLoc, winSize, logmanager, out, request,
                       response, allowDel, pathData, domain, maxSearchDir,
                       enterFlag, cancelKey, origDirName, toName, ccName, bccName,
                       subject, msgText, mailFlag2, tFlag, allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("mailFile")
                || command.equalsIgnoreCase("Send")) {
                doSendMail(messages, sessionID, HTMLcharsetname, locale, appName,
                           userName, password, machine, osName, charset,
                           currentPath, vms, hostList, hostData, mailServer,
                           fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                           command, winLoc, winSize, logmanager, out, request,
                           response, allowDel, pathData, domain, maxSearchDir,
                           enterFlag, cancelKey, origDirName, toName, ccName,
                           bccName, subject, msgText, mailFlag, mailFlag2, tFlag,
                           allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("searchFile")
                || command.equalsIgnoreCase("startsearch")) {
                doSearchFile(messages, sessionID, HTMLcharsetname, locale,
                             appName, userName, password, machine, osName,
                             charset, currentPath, vms, hostList,
                             hostData, mailServer, fromAddr, replyToAddr, userId,
                             helpURL, tmpDir, guiMode, command, winLoc,
                             winSize, logmanager, out, request, response,
                             allowDel, pathData, domain, maxSearchDir, enterFlag,
                             cancelKey, origDirName, toName, ccName, bccName,
                             subject, msgText, pattern, mailFlag2, tFlag,
                             allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("Createfolder")) {
                doCreateGui(messages, sessionID, HTMLcharsetname, locale,
                            appName, userName, password, machine, osName,
                            charset, currentPath, vms, hostList,
                            hostData, mailServer, fromAddr, replyToAddr, userId,
                            helpURL, tmpDir, guiMode, command, winLoc,
                            winSize, logmanager, out, request, response,
                            allowDel, pathData, domain, maxSearchDir, enterFlag,
                            cancelKey, origDirName, toName, ccName, bccName,
                            subject, msgText, newDir, mailFlag2, tFlag,
                            allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("createDir")
                || command.equalsIgnoreCase("Create")) {
                doCreate(messages, sessionID, HTMLcharsetname, locale, appName,
                         userName, password, machine, osName, charset,
                         currentPath, vms, hostList, hostData, mailServer,
                         fromAddr, replyToAddr, userId, helpURL, tmpDir, guiMode,
                         command, winLoc, winSize, logmanager, out, request,
                         response, allowDel, pathData, domain, maxSearchDir,
                         enterFlag, cancelKey, origDirName, toName, ccName,
                         bccName, subject, msgText, newDir, mailFlag2, tFlag,
                         allowChGuid);
                return;
            }
            if (command.equalsIgnoreCase("getAppletResource")) {
                String bundle = "";
                bundle = new NetFileResource().getAppletResources(appName,
                                                                  locale);
                out.println(bundle);
                out.close();
                return;
            }
        } catch (Exception e) {
            debug.error("General exception in NetFile Servlet ", e);
        }
    }

  /**
   * Prints the HTML body tag with the left body colours.
   */
  void doLeftbt(PrintWriter output, Hashtable resourceBundle) {
    output.print("<body text='");
    output.print((String) resourceBundle.get("bodytext"));
    output.print("' bgcolor='");
    output.print((String) resourceBundle.get("bodybackground"));
    output.print("' link='");
    output.print((String) resourceBundle.get("leftbodylink"));
    output.print("' vlink='");
    output.print((String) resourceBundle.get("leftbodyvisitedlink"));
    output.print("' alink='");
    output.print((String) resourceBundle.get("leftbodyactivatedlink"));
    output.print("' topmargin='0' leftmargin='0'>");
  } // doLeftbt

  /**
   * Prints HTML to provide left table background.
   */
  void doLefttablebg(PrintWriter output, Hashtable resourceBundle) {
    output.print("<td ALIGN=LEFT VALIGN=TOP NOWRAP BGCOLOR='");
    output.print((String) resourceBundle.get("lefttablebackground"));
    output.print("'>");
  } // doLefttablebg

  /**
   * Prints HTML form to send a mail.
   * 
   * @param resourceBundle
   *          Hashtable containing resource information.
   * @param sessionName
   *          User session name.
   * @param localeCharSet
   *          Locale-specific character set.
   * @param locale
   *          User locale.
   * @param bundle
   *          Resource-bundle name.
   * @param user
   *          User name.
   * @param hostName
   *          Host name.
   * @param hostType
   *          Host type.
   * @param machineEncoding
   *          Machine locale-specific character set.
   * @param dirName
   *          Directory name.
   * @param vms
   *          VMS flag.
   * @param hostList
   *          List of hosts.
   * @param hostData
   *          Host data.
   * @param mailServer
   *          Mail Server.
   * @param fromAddress
   *          From address.
   * @param replyToAddress
   *          Reply-To address.
   * @param nethelpUserid
   *          User id.
   * @param nethelpUrl
   *          Help URL.
   * @param tmpDirName
   *          Temporary directory.
   * @param guiType
   *          GUI type (e.g., html).
   * @param output
   *          Output stream.
   * @param request
   *          HTTP request.
   * @param response
   *          HTTP response.
   * @param deleteAllowed
   *          Deletion permission.
   * @param fileName
   *          File name.
   * @param domain
   *          Domain.
   * @param maxSearch
   *          Maximum searches.
   * @param toName
   *          'to' address.
   * @param ccName
   *          'cc' address.
   * @param bccName
   *          'bcc' address.
   * @param subject
   *          Subject.
   * @param msgText
   *          Message text.
   * @param uidAllowed
   *          Whether changing the user id is allowed.
   */
  void doMail(Hashtable resourceBundle, String sessionName,
      String localeCharSet, String locale, String bundle, String user,
      String password, String hostName, String hostType, String machineEncoding,
      String dirName, String vms, String hostList, String hostData,
      String mailServer, String fromAddress, String replyToAddress,
      String nethelpUserid, String nethelpUrl, String tmpDirName,
      String guiType, String httpsEnabled, String serverName,
      String serverPort, LogManager logger, PrintWriter output,
      HttpServletRequest request, HttpServletResponse response,
      String deleteAllowed, String fileName, String domain, int maxSearch,
      String addParam, String headTextExtra, String footTextExtra,
      String toName, String ccName, String bccName, String subject,
      String msgText, String param6, String param7, String uidAllowed) {

    if (guiType.equals("html")) {

      // Display upper frame.
      printHead(resourceBundle, sessionName, localeCharSet, locale, bundle,
          user, hostName, hostType, machineEncoding, dirName, vms, hostList,
          hostData, mailServer, fromAddress, replyToAddress, nethelpUserid,
          nethelpUrl, tmpDirName, guiType, serverName, serverPort, logger,
          output, request, response, deleteAllowed, fileName, domain, maxSearch,
          param6, uidAllowed);

      // Start the table to display options.
      output.println("<form name='cont' method='post' "
          + "action='/NetFileServlet' target=_top>");
      output.println("<table BORDER=0 CELLPADDING=0 width=100% >");

      // 'from' address.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel1"));
      output.println("</td>");
      output.print("<td><input type=text name='fromaddr' size=50 value=\"");
      output.print(escapeHtml(fromAddress));
      output.println("\"></td>");
      output.println("</tr>");

      // 'to' address.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel2"));
      output.println("</td>");
      output.print("<td><input type=text name='toname' size=50 value=\"");
      output.print(escapeHtml(toName));
      output.println("\"></td>");
      output.println("</tr>");

      // 'cc' address.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel3"));
      output.println("</td>");
      output.print("<td><input type=text name='ccname' size=50 value=\"");
      output.print(escapeHtml(ccName));
      output.println("\"></td>");
      output.println("</tr>");

      // 'bcc' address.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel4"));
      output.println("</td>");
      output.print("<td><input type=text name='bccname' size=50 value=\"");
      output.print(escapeHtml(bccName));
      output.println("\"></td>");
      output.println("</tr>");

      // subject.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel5"));
      output.println("</td>");
      output.print("<td><input type=text name='subject' size=50 value=\"");
      output.print(escapeHtml(subject));
      output.println("\"></td>");
      output.println("</tr>");

      // 'reply to' address.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel6"));
      output.println("</td>");
      output.print("<td><input type=text name='replyto' size=50 value=\"");
      output.print(escapeHtml(replyToAddress));
      output.println("\"></td>");
      output.println("</tr>");

      // message
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel7"));
      output.println("</td>");
      output.print("<td><textarea name='msgtext' rows=10 cols=50 value=\"");
      output.print(escapeHtml(msgText));
      output.println("\"></textarea>");
      output.println("</td>");
      output.println("</tr>");
      output.println("</table>");
      output.println("<p>");
      output.println("<table>");
      output.println("<tr>");
      output.println("<td>");
      output.println("<input type=submit value=");
      output.println((String) resourceBundle.get("send"));
      output.println(" name='Send' border=0>");

      output.println("<input type=hidden value='html' name='gui'>");

      // username.
      output.print("<input type=hidden name='username' value=\"");
      output.print(escapeHtml(user));
      output.println("\">");

      // machine.
      output.print("<input type=hidden name='machine' value=\"");
      output.print(escapeHtml(hostName));
      output.println("\">");

      // domain
      output.print("<input type=hidden name='domain' value=\"");
      output.print(escapeHtml(domain));
      output.println("\">");

      // hosttype.
      output.print("<input type=hidden name='type' value=\"");
      output.print(escapeHtml(hostType));
      output.println("\">");

      // directory.
      output.print("<input type=hidden name='dir' value=\"");
      output.print(escapeHtml(dirName));
      output.println("\">");

      output.print("<input type=hidden name='origdirname' value=\"");
      output.print(escapeHtml(dirName));
      output.println("\">");

      // VMS.
      output.print("<input type=hidden name='VMS' value=\"");
      output.print(escapeHtml(vms));
      output.println("\">");

      // file name.
      if ((hostType.indexOf("NT", 0) < 0) && (hostType.indexOf("WIN", 0) < 0)) {
        output.print("<input type=hidden name='messagechkbox1' value=\"");
        output.print(escapeHtml(new StringBuffer().append("-").append(fileName)
            .toString()));
        output.println("\">");
      } else {

        output.print("<input type=hidden name='messagechkbox1' value=\"");
        output.print(escapeHtml(new StringBuffer().append("-").append(fileName)
            .toString()));
        output.println("\">");
      }

      // uid allowed
      output.print("<input type=hidden name='allowchguid' value=\"");
      output.print(escapeHtml(uidAllowed));
      output.println("\">");

      // deletion allowed.
      output.print("<input type=hidden name='allowdel' value=\"");
      output.print(escapeHtml(deleteAllowed));
      output.println("\">");

      // mail server.
      output.print("<input type=hidden name='mailserver' value=\"");
      output.print(escapeHtml(mailServer));
      output.println("\">");

      // Session ID.
      output.print("<input type=hidden name='usersession' value=\"");
      output.print(escapeHtml(sessionName));
      output.println("\">");

      // Locale.
      output.print("<input type=hidden name='locale' value=\"");
      output.print(escapeHtml(locale));
      output.println("\">");

      // character set.
      output.print("<input type=hidden name='HTMLcharsetname' value=\"");
      output.print(escapeHtml(localeCharSet));
      output.println("\">");

      output.print("<input type=hidden name='j_encoding' value=\"");
      output.print(escapeHtml(localeCharSet));
      output.println("\">");

      // machine encoding.
      output.print("<input type=hidden name='machineencoding' value=\"");
      output.print(escapeHtml(machineEncoding));
      output.println("\">");

      // Resource-Bundle name
      output.print("<input type=hidden name='bundle' value=\"");
      output.print(escapeHtml(bundle));
      output.println("\">");

      // maximum search
      output.print("<input type=hidden name='maxsearchdir' value=");
      output.print(maxSearch);
      output.println(">");

      // temporary directory in server
      output.print("<input type=hidden name='tmpdir' value=\"");
      output.print(escapeHtml(tmpDirName));
      output.println("\">");

      // Host-list.
      output.print("<input type=hidden name='exithost_list' value=\"");
      output.print(escapeHtml(hostList));
      output.println("\">");

      // Host-data.
      output.print("<input type=hidden name='exithost_data' value=\"");
      output.print(escapeHtml(IPSURLEncoder.encode(hostData, localeCharSet, '%')));
      output.println("\">");

      // User-id.
      output.print("<input type=hidden name='userid' value=\"");
      output.print(escapeHtml(nethelpUserid));
      output.println("\">");

      // Help URL.
      output.print("<input type=hidden name='helpurl' value=\"");
      output.print(escapeHtml(nethelpUrl));
      output.println("\">");

      // end the form
      output.println("</td>");
      output.println("</tr>");
      output.println("</table>");
      output.println("</form>");

      output.println("</td>");
      output.println("</tr>");
      output.println("</table>");
      output.println("</BODY></HTML>");
      output.close();

    }// if
  } // doMail

  /**
   * Opens a file and sends its content to the client.
   * 
   * @param resourceBundle
   *          Hashtable containing resource information.
   * @param sessionName
   *          User session name.
   * @param localeCharSet
   *          Locale-specific character set.
   * @param locale
   *          User locale.
   * @param bundle
   *          Resource-bundle name.
   * @param user
   *          User name.
   * @param password
   *          Password.
   * @param hostName
   *          Host name.
   * @param hostType
   *          Host type.
   * @param machineCharset
   *          Machine locale-specific character set.
   * @param dirName
   *          Directory name.
   * @param vms
   *          VMS flag.
   * @param hostList
   *          List of hosts.
   * @param hostData
   *          Host data.
   * @param mailServer
   *          Mail Server.
   * @param fromAddress
   *          From address.
   * @param replyToAddress
   *          Reply-To address.
   * @param nethelpUserid
   *          User id.
   * @param nethelpUrl
   *          Help URL.
   * @param tmpDirName
   *          Temporary directory.
   * @param guiType
   *          GUI type (e.g., html).
   * @param output
   *          Output stream.
   * @param request
   *          HTTP request.
   * @param response
   *          HTTP response.
   * @param deleteAllowed
   *          Deletion permission.
   * @param fileName
   *          File name.
   * @param domain
   *          Domain.
   * @param maxSearch
   *          Maximum searches.
   * @param addParam
   *          File extension; taken from the file name when empty.
   */
  void doOpen(Hashtable resourceBundle, String sessionName,
      String localeCharSet, String locale, String bundle, String user,
      String password, String hostName, String hostType,
      String machineCharset, String dirName, String vms, String hostList,
      String hostData, String mailServer, String fromAddress,
      String replyToAddress, String nethelpUserid, String nethelpUrl,
      String tmpDirName, String guiType, String httpsEnabled,
      String serverName, String serverPort, LogManager logger,
      PrintWriter output, HttpServletRequest request,
      HttpServletResponse response, String deleteAllowed, String fileName,
      String domain, int maxSearch, String addParam, String headTextExtra,
      String footTextExtra, String origDirName, String uidAllowed) {

    String tempFile = "";
    File fileTmp = null;
    int lastIndex = 0;
    String openContent = null;
    FileOption operation = null;
    String logMessage = "";

    String[] nameServer = new String[600];

    operation = new FileOption(logger);

    try {
      // Multiple directories.
      logMessage = new StringBuffer().append(
          (String) resourceBundle.get("func15")).append(hostName).append(
          (String) resourceBundle.get("textseperator")).append(
          IPSURLDecoder.decode(dirName, localeCharSet)).append(
          (String) resourceBundle.get("textseperator")).append(fileName)
          .toString();

      operation.doLog(logMessage);
    }
    catch (Exception e) {
      debug.error("NetFile directory name decoding exception while "
          + "logging in open ", e);

    }

    if (guiType.equals("html") && fileName.equals("")) {

      // Display upper frame.
      printHead(resourceBundle, sessionName, localeCharSet, locale, bundle,
          user, hostName, hostType, machineCharset, dirName, vms, hostList,
          hostData, mailServer, fromAddress, replyToAddress, nethelpUserid,
          nethelpUrl, tmpDirName, guiType, serverName, serverPort, logger,
          output, request, response, deleteAllowed, fileName, domain, maxSearch,
          headTextExtra, uidAllowed);

      // Start the table to display options.
      output.print("<form name='cont' method='post' action=/NetFileServlet "
          + "target=_top>");
      output.println("<table BORDER=0 CELLPADDING=0 width=100% >");

      doRightbg(output, resourceBundle); // Right body.
      output.println("<td><nobr>&nbsp;</nobr></td>");

      output.println((String) resourceBundle.get("warning9"));

      output.println("</table>");

      // Footing portion of the display.
      printFoot(resourceBundle, sessionName, localeCharSet, locale, bundle,
          user, hostName, hostType, machineCharset, dirName, vms, hostList,
          hostData, mailServer, fromAddress, replyToAddress, nethelpUserid,
          nethelpUrl, tmpDirName, guiType, serverName, serverPort, logger,
          output, request, response, deleteAllowed, fileName, domain, maxSearch,
          headTextExtra, footTextExtra, origDirName, uidAllowed);

      return;
    }

    openContent = new FileOption(logger).openFile(user, password, hostName,
        domain, hostType, dirName, vms, fileName, tmpDirName, resourceBundle,
        sessionName, machineCharset);

    String openContentCopy = openContent;

    // if the content is an error, print the message back to the browser
    if (guiType.equals("html") && openContent.startsWith("ERROR")) {

      // Display upper frame.
      printHead(resourceBundle, sessionName, localeCharSet, locale,
          bundle, user, hostName, hostType, machineCharset, dirName, vms,
          hostList, hostData, mailServer, fromAddress, replyToAddress,
          nethelpUserid, nethelpUrl, tmpDirName, guiType, serverName,
          serverPort, logger, output, request, response, deleteAllowed,
          fileName, domain, maxSearch, headTextExtra, uidAllowed);

      // Start the table to display options.
      output.print("<form name='cont' method='post' action=/NetFileServlet "
          + "target=_top>");
      output.println("<table BORDER=0 CELLPADDING=0 width=100% >");

      doRightbg(output, resourceBundle); // Right body.
      output.println("<td><nobr>&nbsp;</nobr></td>");

      output.println(openContentCopy); // Open content

      output.println("</table>");

      // Footing portion of the display.
      printFoot(resourceBundle, sessionName, localeCharSet, locale,
          bundle, user, hostName, hostType, machineCharset, dirName, vms,
          hostList, hostData, mailServer, fromAddress, replyToAddress,
          nethelpUserid, nethelpUrl, tmpDirName, guiType, serverName,
          serverPort, logger, output, request, response, deleteAllowed,
          fileName, domain, maxSearch, headTextExtra, footTextExtra, origDirName,
          uidAllowed);

      return;
    }

    if (guiType.equals("html")) {

      // the open content is the path of the downloaded temporary file
      tempFile = openContent;

      fileTmp = new File(tempFile);
      // check for the '*' character attached to the filename ->*,hellohello
      lastIndex = fileName.indexOf("*,", 0);
      if (lastIndex >= 0) {
        fileName = fileName.substring(0, lastIndex);

      }

      String extension = addParam;

      if (extension.equals("")) {
        new FileOption(logger);
        extension = fileName.substring(fileName.indexOf(".", 0) + 1);
      }

      String contentType = new FileOption(logger).getFileContentType(
          extension, resourceBundle);

      int intf = (int) fileTmp.length();

      Enumeration Enum = request.getHeaderNames();

      while (Enum.hasMoreElements()) {

        String headerInfo = (String) Enum.nextElement();
        String headerValue = request.getHeader(headerInfo);

        if (headerValue != null) {
          if (headerInfo.equalsIgnoreCase("User-Agent")) {

            // Internet Explorer
            if ((headerValue.indexOf("MSIE", 0)) >= 0) {
              response.setContentType(contentType + ";" + " charset="
                  + localeCharSet);

              fileName = IPSURLEncoder.encode(fileName, "UTF8", '%');

              response.setHeader("Content-length", Integer.toString(intf));
              response.setHeader("Content-disposition", "filename="
                  + fileName);

            }
            else {
              response.setContentType(contentType + ";" + " charset="
                  + localeCharSet);

              fileName = IPSURLEncoder.encode(fileName, "UTF8", '%');

              response.setHeader("Content-length", Integer.toString(intf));
              response.setHeader("Content-disposition", "filename="
                  + fileName);

            }

          }// end of if user-agent

        } // end of if headervalue != null
      } // end of header info while loop

      try {
        OutputStream out = response.getOutputStream();
        FileInputStream fin = null;
        try {
          fin = new FileInputStream(tempFile);
          byte[] data = new byte[4096];
          int bytesRead;
          while ((bytesRead = fin.read(data)) != -1) {
            out.write(data, 0, bytesRead);
          }
        }
        finally {
          if (fin != null) {
            fin.close();
          }
          out.close();
        }
      }
      catch (Exception e) {
        debug.error("NetFile open file exception  ", e);

      }

    }
    else {
      output.println(openContent);
      output.close();
    }

    // remove the temporary file
    File testFile = new File(tempFile);
    if (testFile.exists()) {
      testFile.delete();
    }

  } // doOpen

  /**
   * Services HTTP 'Post' method.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doGetPost(request, response);
    return;
  }

  /**
   * Prints HTML to provide right table background.
   */
  void doRightbg(PrintWriter output, Hashtable resourceBundle) {
    output.print("<tr BGCOLOR='");
    output.print((String) resourceBundle.get("righttablebackground"));
    output.print("'>");
  } // doRightbg

  /**
   * Prints HTML to provide right table font.
   */
  void doRighttablefont(PrintWriter output, Hashtable resourceBundle) {
    output.print("<font color='");
    output.print((String) resourceBundle.get("righttablefont"));
    output.print("'>");
  } // doRighttablefont

  /**
   * Searches files and prints the results.
   * 
   * @param resourceBundle
   *          Hashtable containing resource information.
   * @param sessionName
   *          User session name.
   * @param localeCharSet
   *          Locale-specific character set.
   * @param locale
   *          User locale.
   * @param bundle
   *          Resource-bundle name.
   * @param user
   *          User name.
   * @param password
   *          Password.
   * @param hostName
   *          Host name.
   * @param hostType
   *          Host type.
   * @param machineCharset
   *          Machine locale-specific character set.
   * @param dirName
   *          Directory name.
   * @param vms
   *          VMS flag.
   * @param hostList
   *          List of hosts.
   * @param hostData
   *          Host data.
   * @param mailServer
   *          Mail Server.
   * @param fromAddress
   *          From address.
   * @param replyToAddress
   *          Reply-To address.
   * @param nethelpUserid
   *          User id.
   * @param nethelpUrl
   *          Help URL.
   * @param tmpDirName
   *          Temporary directory.
   * @param guiType
   *          GUI type (e.g., html).
   * @param output
   *          Output stream.
   * @param request
   *          HTTP request.
   * @param response
   *          HTTP response.
   * @param deleteAllowed
   *          Deletion permission.
   * @param fileName
   *          File name.
   * @param domain
   *          Domain.
   * @param maxSearch
   *          Maximum searches.
   * @param searchFile
   *          Search pattern.
   */
  void doSearchFile(Hashtable resourceBundle, String sessionName,
      String localeCharSet, String locale, String bundle, String user,
      String password, String hostName, String hostType,
      String machineCharset, String dirName, String vms, String hostList,
      String hostData, String mailServer, String fromAddress,
      String replyToAddress, String nethelpUserid, String nethelpUrl,
      String tmpDirName, String guiType, String httpsEnabled,
      String serverName, String serverPort, LogManager logger,
      PrintWriter output, HttpServletRequest request,
      HttpServletResponse response, String deleteAllowed, String fileName,
      String domain, int maxSearch, String extension, String headTextExtra,
      String footTextExtra, String toName, String ccName, String bccName,
      String subject, String msgText, String searchFile, String param6,
      String param7, String uidAllowed) {
    FileOption operation = null;
    Vector tempFileOps = new Vector();
    String[] nameServer = new String[600];

    operation = new FileOption(logger);

    try {
      // Multiple directories.
      operation.doLog(new StringBuffer().append(
          (String) resourceBundle.get("func31")).append(hostName).append(
          (String) resourceBundle.get("textseperator")).append(
          IPSURLDecoder.decode(dirName, localeCharSet)).append(
          (String) resourceBundle.get("textseperator")).append(searchFile)
          .toString());
    }
    catch (Exception e) {
      debug.error("NetFile directory name decoding exception while "
          + "logging in search ", e);

    }
    String[] searchReturn = new FileOption(logger).searchFile(user, password,
        hostName, domain, hostType, dirName, vms, searchFile, maxSearch,
        tmpDirName, resourceBundle, machineCharset);

    if (guiType.equals("html")) {

      // Display upper frame.
      printHead(resourceBundle, sessionName, localeCharSet, locale, bundle,
          user, hostName, hostType, machineCharset, dirName, vms, hostList,
          hostData, mailServer, fromAddress, replyToAddress, nethelpUserid,
          nethelpUrl, tmpDirName, guiType, serverName, serverPort, logger,
          output, request, response, deleteAllowed, fileName, domain, maxSearch,
          param6, uidAllowed);

      // Start the table to display options.
      output.println("<form name='cont' method='post' "
          + "action='/NetFileServlet' target=_top>");
      output.println("<table BORDER=0 CELLPADDING=0 width=100% >");
      output.println("<tr>");
      output.println("<td>");

      String searchContentNew;

      // results end at the first null, empty or "\0" entry
      for (int j = 0; j < searchReturn.length
          && (searchReturn[j] != null && !searchReturn[j].equals("")
              && !searchReturn[j].equals("\0")); j++) {

        StringTokenizer searchtoken = new StringTokenizer(searchReturn[j],
            "\n");

        tempFileOps.removeAllElements();
        while (searchtoken.hasMoreElements()) {
          tempFileOps.addElement(searchtoken.nextToken());
        }// while

        if (tempFileOps.size() > 0) {
          for (int i = 0; i < tempFileOps.size(); i++) {
            searchContentNew = (String) tempFileOps.elementAt(i);

            output.println("<tr><td>");
            output.println(searchContentNew);
            output.println("</td></tr>");
          }// for
        }// if
        else {
          output.println("Search Pattern Not found");
        }// else
      }// for

      output.println("</td>");
      output.println("</tr>");
      output.println("</table>");

      // Footing portion of the display.
      printFoot(resourceBundle, sessionName, localeCharSet, locale, bundle,
          user, hostName, hostType, machineCharset, dirName, vms, hostList,
          hostData, mailServer, fromAddress, replyToAddress, nethelpUserid,
          nethelpUrl, tmpDirName, guiType, serverName, serverPort, logger,
          output, request, response, deleteAllowed, fileName, domain, maxSearch,
          param6, param7, footTextExtra, uidAllowed);

      return;
    }// if html

    for (int j = 0; j < searchReturn.length; j++) {
      String searchContentNew = searchReturn[j];
      if (searchContentNew == null || searchContentNew.equals("")
          || searchContentNew.equals("\0")) {
        break;
      }
      if (!searchContentNew.trim().equals("")) {
        output.println(searchContentNew);
      }
    }
    output.close();

  } // doSearchFile

    void doSearchGui(Hashtable labels,String session_id,String charsetname,String locale,String bundle,String user,
                      String target,String machine,String type,String machineencoding,String directory,
                      String VMS,String exithost_list,String exithost_data,String mailserver,String fromaddr,String replyToAddr,
                      String userid,String helpurl,String tmpdir,String gui,String page,String rightnav,String leftnav,
                      LogManager logger,PrintWriter out,HttpServletRequest req,HttpServletResponse res, String allowdel, String pattern,
                      String domain,int maxsearchdir,String tmpDirName,String JSavail,String origdirname, String debugflag,String encrypt_util,String allowchguid) 
    {
                
                String patternMatch="";
                
                if (gui.equals("html"))
                {
                        printHead(labels,session_id,charsetname,locale,bundle,user,machine,type,machineencoding,directory,VMS,
                                exithost_list,exithost_data,mailserver,fromaddr,replyToAddr,userid,helpurl,tmpdir,gui,rightnav,
                                leftnav,logger,out,req,res, allowdel, pattern, domain, maxsearchdir, debugflag,allowchguid);
                        
                        out.println("<form name='srch' method='post' action='/NetFileServlet' target=_top>");
                        out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                        out.println("<td>");
                        out.println("<table>");
                        out.println("<tr>");
                        out.println((String)labels.get("searchLabel1"));
                        out.println("</tr>");
                        out.println("<br>");
                        out.println("<tr>");
                        out.println("<td>");
                        out.print((String)labels.get("searchLabel2"));
                        out.println(escapeHtml(machine));
                        out.println("</td>");
                        out.println("</tr>");
                        
                        if (type.indexOf("FTP",0)<0 &&
                            type.indexOf("NFS",0)<0 &&
                            type.indexOf("NETWARE",0)<0)
                        {
                                out.println("<tr>");
                                out.println("<td>");
                                out.println((String)labels.get("prompt3"));
                                try {
                                    out.print(escapeHtml(IPSURLDecoder.decode(VMS,charsetname)));
                                }
                                catch (Exception e) {
                                        debug.error("NetFile NT host directory name decoding exception while adding host ",e);
                                }
                                out.println("</td>");
                                
                                out.println("</tr>");
                        }
                        
                        if (type.indexOf("FTP",0)<0 &&
                            type.indexOf("NFS",0)<0 &&
                            type.indexOf("NETWARE",0)<0)
                        {
                                out.println("<tr>");
                                out.println("<td>");
                                out.print((String)labels.get("searchLabel7"));
                                try {
                                    out.print(escapeHtml(VMS));
                                }
                                catch (Exception e) {
                                        debug.error("NetFile mount directory decoding exception while searching ",e);
                                }
                                try {
                                    out.println(escapeHtml(directory));
                                }
                                catch (Exception e) {
                                        debug.error("NetFile directory decoding exception while searching ",e);
                                }
                                out.println("</td>");
                                out.println("</tr>");
                        }
                        else
                        {
                                out.println("<tr>");
                                out.println("<td>");
                                out.print((String)labels.get("addhostLabel9"));
                                try {
                                        out.println(escapeHtml(directory));
                                }
                                catch (Exception e) {
                                        debug.error("NetFile UNIX host directory name decoding exception while adding host ",e);
                                }
                                out.println("</td>");
                                
                                out.println("</tr>");
                        }
                        out.println("<tr>");
                        out.println("<td>");
                        out.println((String)labels.get("searchLabel8"));
                        out.println("</td>");
                        out.println("<td><input type=text name=pattern size=30 value="); 
                        out.print(patternMatch);
                        out.println("></td><br>");
                        out.println("</tr>");
                        out.println("</table>");
                        out.println("</td>");
                        out.println("</tr>");
                        out.println("<tr>");
                        out.println("<td>");
                        out.println("<input type=submit value=\"");
                        out.println((String)labels.get("startsearch"));
                        out.println("\" name='startsearch' border=0>");
                        
                        out.println("<input type=submit value=");
                        out.println((String)labels.get("cancel"));
                        out.println(" name='Cancelsearch' border=0>");
                        out.println("</td>");

                        out.println("<input type=hidden value='html' name='gui'>");
                        out.print("<input type=hidden name='username' value=\""); 
                        out.print(escapeHtml(user));
                        out.println("\">");
                        out.print("<input type=hidden name='origdirname' value=\"");
                        out.print(escapeHtml(origdirname));
                        out.println("\">");
                        out.print("<input type=hidden name='machine' value=\""); 
                        out.print(escapeHtml(machine));
                        out.println("\">");
                        out.print("<input type=hidden name='domain' value=\""); 
                        out.print(escapeHtml(domain));
                        out.println("\">");
                        out.print("<input type=hidden name='type' value=\""); 
                        out.print(escapeHtml(type));
                        out.println("\">");
                        out.print("<input type=hidden name='dir' value=\""); 
                        out.print(escapeHtml(directory));
                        out.println("\">");
                        out.print("<input type=hidden name='VMS' value=\""); 
                        out.print(escapeHtml(VMS));
                        out.println("\">");
                        out.print("<input type=hidden name='maxsearchdir' value="); 
                        out.print(maxsearchdir);
                        out.println(">");
                        out.print("<input type=hidden name='tmpdir' value=\""); 
                        out.print(escapeHtml(tmpdir));
                        out.println("\">");
                        out.print("<input type=hidden name='exithost_list' value=\"");
                        out.print(escapeHtml(exithost_list));
                        out.println("\">");
                        out.print("<input type=hidden name='exithost_data' value=");
                        out.print(IPSURLEncoder.encode(exithost_data, charsetname, '%'));
                        out.println(">");
                        out.print("<input type=hidden name='fromaddr' value=\"");
                        out.print(escapeHtml(fromaddr));
                        out.println("\">");
                        out.print("<input type=hidden name='mailserver' value=\"");
                        out.print(escapeHtml(mailserver));
                        out.println("\">");
                        out.print("<input type=hidden name='replytoaddr' value=\"");
                        out.print(escapeHtml(replyToAddr));
                        out.println("\">");
                        out.print("<input type=hidden name='userid' value=\"");
                        out.print(escapeHtml(userid));
                        out.println("\">");
                        out.print("<input type=hidden name='locale' value=\"");
                        out.print(escapeHtml(locale));
                        out.println("\">");
                        out.print("<input type=hidden name='HTMLcharsetname' value=\"");
                        out.print(escapeHtml(charsetname));
                        out.println("\">");
                        out.print("<input type=hidden name='j_encoding' value=\"");
                        out.print(escapeHtml(charsetname));
                        out.println("\">");
                        
                        out.print("<input type=hidden name='machineencoding' value=\"");
                        out.print(escapeHtml(machineencoding));
                        out.println("\">");
                        out.print("<input type=hidden name='bundle' value=\"");
                        out.print(escapeHtml(bundle));
                        out.println("\">");
                        out.print("<input type=hidden name='helpurl' value=\"");
                        out.print(escapeHtml(helpurl));
                        out.println("\">");
                        out.print("<input type=hidden name='usersession' value=\"");
                        out.print(escapeHtml(session_id));
                        out.println("\">");
                        out.print("<input type=hidden name='allowchguid' value=\"");
                        out.print(escapeHtml(allowchguid));
                        out.println("\">");
                        out.print("<input type=hidden name='allowdel' value=\"");
                        out.print(escapeHtml(allowdel));
                        out.println("\">");
                        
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
                else
                {
                        return; 
                }
        }

    void doSendMail(Hashtable labels,String session_id,String charsetname,String locale,String bundle,String user,
                    String target,String machine,String type,String machineencoding,String directory,
                    String VMS,String exithost_list,String exithost_data,String mailserver,String fromaddr,String replyToAddr,
                    String userid,String helpurl,String tmpdir,String gui,String page,String rightnav,String leftnav,
                    LogManager logger,PrintWriter out,HttpServletRequest req,HttpServletResponse res,String allowdel,String filename,String domain,
                    int maxsearchdir,String tmpDirName,String JSavail,String origdirname,String hostaddr,
                    String debuglog, String norefresh, String left, String right,String main,String debugflag,String status, String allowchguid) 
    {
        String message="";
        FileOption mailit;

        mailit = new FileOption(logger);
        
        try
        {
                mailit.doLog((String)labels.get("func29")+machine +(String)labels.get("textseperator")+ IPSURLDecoder.decode(directory,charsetname)  
                                +(String)labels.get("textseperator")+ filename);
        }
        catch (Exception e)
        {
                debug.error("NetFile directory name decoding exception while logging in mail ", e);
        }
        mailit = new FileOption(logger);
        
        // NT and Windows hosts need the filename quoted
        if (type.indexOf("NT",0)>=0 || type.indexOf("WIN",0)>=0) {
                filename="\""+filename+"\"";
        }

        message = mailit.mailFile(user,target,machine,domain,type,directory,VMS,
                                                        filename,mailserver,fromaddr,hostaddr,replyToAddr,debuglog,norefresh, left,
                                                        right, main,tmpdir,labels,charsetname,session_id,machineencoding);
        
        if (gui.equals("html"))
                {
                        printHead(labels,session_id,charsetname,locale,bundle,user,machine,type,machineencoding,directory,VMS,
                                exithost_list,exithost_data,mailserver,fromaddr,replyToAddr,userid,helpurl,tmpdir,gui,rightnav,
                                leftnav,logger,out,req,res, allowdel,filename,domain,maxsearchdir,debugflag,allowchguid);
                        out.println("<form name='cont' method='post' action='/NetFileServlet' target=_top>");
                        out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                        doRightbg(out,labels);
                        out.println("<td><nobr>&nbsp;</nobr></td>");
                        out.println(message);
                        out.println("</table>");
                        printFoot(labels,session_id,charsetname,locale,bundle,user,machine,type,machineencoding,directory,VMS,
                                  exithost_list,exithost_data,mailserver,fromaddr,replyToAddr,userid,helpurl,tmpdir,gui,rightnav,
                                  leftnav,logger,out,req,res, allowdel,filename,domain,maxsearchdir,debugflag,status,origdirname,allowchguid);
                        return;
                } 
        else
                {
                        out.print(message);
                        out.close();
                        return; 
                }
    }
      
    void doUpload(Hashtable labels,String session_id,String charsetname,String locale,String bundle,String user,
                      String target,String machine,String type,String machineencoding,String directory,
                      String VMS,String exithost_list,String exithost_data,String mailserver,String fromaddr,String replyToAddr,
                      String userid,String helpurl,String tmpdir,String gui,String page,String rightnav,String leftnav,
                      LogManager logger,PrintWriter out,HttpServletRequest req,HttpServletResponse res, String allowdel, String filename, 
                      String domain,int maxsearchdir,String tmpDirName,String JSavail,String origdirname, String debugflag,String encrypt_util,String allowchguid) 
    {
                FileOption cont;
                cont = new FileOption(logger);
                
                try
        {
                cont.doLog((String)labels.get("func26")+ machine +(String)labels.get("textseperator")+ 
                           IPSURLDecoder.decode(directory,charsetname)  +(String)labels.get("textseperator")+ filename);
                        }
        catch (Exception e)
        {
                debug.error("NetFile directory name decoding exception while logging in upload ", e);
        }
        if (gui.equals("html"))
                {
                        printHead(labels,session_id,charsetname,locale,bundle,user,machine,type,machineencoding,directory,VMS,
                                exithost_list,exithost_data,mailserver,fromaddr,replyToAddr,userid,helpurl,tmpdir,gui,rightnav,
                                leftnav,logger,out,req,res, allowdel,filename,domain,maxsearchdir,debugflag,allowchguid);
                        out.println("<form name='upl' method='post' action='/NetFileUploadServlet' enctype='multipart/form-data' target=_top>");

                        out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                        doRightbg(out,labels);
                        out.println("<td><nobr>&nbsp;</nobr></td>");
                        out.println("<td>");
                        out.println("<table>");
                        out.println("<tr>");
                        out.println("<td align=center>"+labels.get("prompt20")+"</td>");
                        out.println("<td><input type=FILE name=SourceFilename value = '' size=30 maxlength=100></td><br>");
                        out.println("</tr>");
                        out.println("<tr>");
                        out.println("<td align=right> "+labels.get("prompt21")+"</td>");
                        out.println("<td><input type=text name=DestFilename size=30 maxlength=100></td><br>");
                        out.println("</tr>");
                        out.println("</table>");
                        
                        out.println("</td>");

                        out.println("</tr>");
                        out.println("<tr align=center>");
                        out.println("<td align=center>");

                        RandomNumber rand =new RandomNumber();
                        String fileName1=user+rand.randomNumbers();
                        
                        out.print("<input type=hidden name='tmpfilename' value=");
                        out.print(fileName1);
                        out.println(">");
                        
                        out.println("<input type=hidden name='Directory' value='tmp/'>");
                        out.println("<input type=hidden name='SuccessPage' value=''>");
                        out.println("<input type=hidden name='OverWrite' value='false'>");
                        out.println("<input type=hidden name='OverWritePage' value=''>");
                        out.println("<input type=hidden value='html' name='gui'>");
                        out.print("<input type=hidden name='username' value="); 
                        out.print(user);
                        out.println(">");
                        out.print("<input type=hidden name='machine' value="); 
                        out.print(machine);
                        out.println(">");
                        out.print("<input type=hidden name='domain' value="); 
                        out.print(domain);
                        out.println(">");
                        out.print("<input type=hidden name='type' value="); 
                        out.print(type);
                        out.println(">");
                        out.print("<input type=hidden name='dir' value="); 
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name='origdirname' value=");
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name='VMS' value="); 
                        out.print(VMS);
                        out.println(">");
                        out.print("<input type=hidden name='tmpdir' value="); 
                        out.print(tmpdir);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_list' value=");
                        out.print(exithost_list);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_data' value=");
                        out.print(IPSURLEncoder.encode(exithost_data, charsetname, '%'));
                        out.println(">");
                        out.print("<input type=hidden name='fromaddr' value=");
                        out.print(fromaddr);
                        out.println(">");
                        out.print("<input type=hidden name='mailserver' value=");
                        out.print(mailserver);
                        out.println(">");
                        out.print("<input type=hidden name='replytoaddr' value=");
                        out.print(replyToAddr);
                        out.println(">");
                        out.print("<input type=hidden name='userid' value=");
                        out.print(userid);
                        out.println(">");
                        out.print("<input type=hidden name='locale' value=");
                        out.print(locale);
                        out.println(">");
                        out.print("<input type=hidden name='HTMLcharsetname' value=");
                        out.print(charsetname);
                        out.println(">");
                        out.print("<input type=hidden name='j_encoding' value=");
                        out.print(charsetname);
                        out.println(">");

                        out.print("<input type=hidden name='machineencoding' value=");
                        out.print(machineencoding);
                        out.println(">");
                        out.print("<input type=hidden name='bundle' value=");
                        out.print(bundle);
                        out.println(">");
                        out.print("<input type=hidden name='helpurl' value=");
                        out.print(helpurl);
                        out.println(">");
                        out.print("<input type=hidden name='usersession' value=");
                        out.print(session_id);
                        out.println(">");
                        out.print("<input type=hidden name='maxsearchdir' value=");
                        out.print(maxsearchdir);
                        out.println(">");
                        out.print("<input type=hidden name='allowchguid' value=");
                        out.print(allowchguid);
                        out.println(">");
                        out.print("<input type=hidden name='allowdel' value=");
                        out.print(allowdel);
                        out.println(">");
                        
                        out.print("<input type=submit value=");
                        out.print((String)labels.get("upload"));
                        out.print(" name='Upload' border=0>");
                        out.println("</td>");

                        out.println("</tr>");
                        out.println("</table>");
                        out.println("</form>");   

                        out.println("<form name='uplcan' method='post' action='/NetFileServlet' target=_top>");
                        out.println("<table>");
                        out.println("<tr align=center>");
                        out.println("<td align=center>");
                        
                        out.println("<input type=hidden value='html' name='gui'>");
                        out.print("<input type=hidden name='username' value="); 
                        out.print(user);
                        out.println(">");
                        out.print("<input type=hidden name='machine' value="); 
                        out.print(machine);
                        out.println(">");
                        out.print("<input type=hidden name='domain' value="); 
                        out.print(domain);
                        out.println(">");
                        out.print("<input type=hidden name='type' value="); 
                        out.print(type);
                        out.println(">");
                        out.print("<input type=hidden name='dir' value="); 
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name=\'origdirname\' value=");
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name='VMS' value="); 
                        out.print(VMS);
                        out.println(">");
                        out.print("<input type=hidden name='tmpdir' value="); 
                        out.print(tmpdir);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_list' value=");
                        out.print(exithost_list);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_data' value=");
                        out.print(IPSURLEncoder.encode(exithost_data, charsetname, '%'));
                        out.println(">");
                        out.print("<input type=hidden name='fromaddr' value=");
                        out.print(fromaddr);
                        out.println(">");
                        out.print("<input type=hidden name='mailserver' value=");
                        out.print(mailserver);
                        out.println(">");
                        out.print("<input type=hidden name='replytoaddr' value=");
                        out.print(replyToAddr);
                        out.println(">");
                        out.print("<input type=hidden name='userid' value=");
                        out.print(userid);
                        out.println(">");
                        out.print("<input type=hidden name='locale' value=");
                        out.print(locale);
                        out.println(">");
                        out.print("<input type=hidden name='HTMLcharsetname' value=");
                        out.print(charsetname);
                        out.println(">");
                        out.print("<input type=hidden name='j_encoding' value=");
                        out.print(charsetname);
                        out.println(">");
                        
                        out.print("<input type=hidden name='machineencoding' value=");
                        out.print(machineencoding);
                        out.println(">");
                        out.print("<input type=hidden name='bundle' value=");
                        out.print(bundle);
                        out.println(">");
                        out.print("<input type=hidden name='helpurl' value=");
                        out.print(helpurl);
                        out.println(">");
                        out.print("<input type=hidden name='usersession' value=");
                        out.print(session_id);
                        out.println(">");
                        out.print("<input type=hidden name='maxsearchdir' value=");
                        out.print(maxsearchdir);
                        out.println(">");

                        out.print("<input type=hidden name='allowchguid' value=");
                        out.print(allowchguid);
                        out.println(">");
                        
                        out.print("<input type=hidden name='allowdel' value=");
                        out.print(allowdel);
                        out.println(">");
                        
                        out.print("<input type=submit value=");
                        out.print((String)labels.get("cancel"));
                        out.print(" name='Cancelupl' border=0>");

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
        else
                {
                        return; 
                }
        
    }
      
    void doView(Hashtable labels,String session_id,String charsetname,String locale,String bundle,String user,
                        String target,String machine,String type,String machineencoding,String directory,
                        String VMS,String exithost_list,String exithost_data,String fromaddr,String mailserver,String replyToAddr,
                        String userid,String helpurl,String gui,String rightnav,String leftnav,String noteContent,
                        LogManager logger,PrintWriter out,HttpServletRequest req,HttpServletResponse res,String allowdel,String fullName,String filename,String cookie,
                        int maxsearchdir,String extension,String JSavail,String origdirname,String debugflag,String encrypt_util) 
    {
        
        int j=0;
        
        new FileOption(logger).doLog((String)labels.get("func24")+filename);
           
        File viewFile = new File(fullName);

        // Only a file in the user's NetFile temporary directory (where openFile puts its copies) is sent
        boolean inTempDir = false;
        try {
            inTempDir = NetFileUploadServlet.isWithin(Session.getSession(new SessionID(req)).getUserProfile()
                                          .getAttributeString("iwtNetFile-tempdir"), fullName);
        } catch (Exception e) {
            debug.error("NetFile view file exception  ", e);
        }
        if (!inTempDir) {
            out.println((String)labels.get("error") + (String)labels.get("error21"));
            out.close();
            return;
        }

        // Without an explicit extension, take what follows the first '.' of the filename
        if (extension.equals(""))
        {
                new FileOption(logger);
                extension = filename.substring(filename.indexOf(".",0)+1);
        }
        String fileMIMEType = new FileOption(logger).getFileContentType(extension, labels);
        int fileSize = (int) viewFile.length();

        Enumeration headerNames = req.getHeaderNames();
        while (headerNames.hasMoreElements())
        {
                String headerName = (String) headerNames.nextElement();
                String header = req.getHeader(headerName);
                if (header != null && headerName.equalsIgnoreCase("User-Agent"))
                {
                        if (header.indexOf("MSIE",0) < 0)
                        {
                                res.setContentType(fileMIMEType+"; charset="+charsetname);
                                res.setHeader("Content-disposition","filename="+filename);
                                res.setHeader("Content-length",Integer.toString(fileSize));
                        }
                        else
                        {
                                res.setContentType(fileMIMEType+"; charset="+charsetname);
                                res.setHeader("Content-disposition","filename="+filename);
                                res.setHeader("Content-length",Integer.toString(fileSize));
                        }
                }
        }

        try {
                OutputStream coolStream = res.getOutputStream();
                FileInputStream fileStream = null;
                try {
                        fileStream = new FileInputStream(fullName);
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = fileStream.read(buffer)) != -1) {
                                coolStream.write(buffer, 0, read);
                        }
                }
                finally {
                        if (fileStream != null) {
                                fileStream.close();
                        }
                        coolStream.close();
                }
        }
        catch (Exception e)
        {
                debug.error("NetFile view file exception  ", e);
        }

        // Remove the temporary file once it has been sent
        File filehandle = new File(fullName);
        if (filehandle.exists())
                filehandle.delete();
    }

    public static Object getInterface(String server)
    {
        if ( server == null)
            return null;
        else
            return interface_server_cache.get(server);
    }

    public static Vector getInterfaceIPs()
    {
        return interface_ip;
    }
    
    public void init(ServletConfig config)
    throws ServletException
    {
        super.init(config);
        
        runIfconfigA();

        if (debug == null)
        {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }
        
    }
    

    /**
     * Utility method for parsing form content from both a GET/POST request
     */
    Hashtable parsePostData (HttpServletRequest request)
    {   
        // now parse the query string
        Hashtable ht = new Hashtable(10);
        // Each name maps to its full String[] of values, so callers must cast to String[] and read
        // element 0 for single-valued fields. An empty request yields an empty table.
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String names[] = request.getParameterValues(name);
            // A Hashtable throws on a null value. This relies on getParameterValues returning an
            // array for every name listed by getParameterNames.
            ht.put(name, names);
        }
    
        return ht;
    }

    /**
     * A new map is built on every call, so callers never share or change one instance. Several
     * names map to one code, and some codes correspond to buttons while others correspond to
     * fields.
     */
    private synchronized HashMap populateFuncMap() {
        HashMap func_map = new HashMap();
        func_map.put("Add", new Integer(1));
        func_map.put("Continue", new Integer(2));
        func_map.put("Compress", new Integer(3));
        func_map.put("startsearch", new Integer(4));
        func_map.put("UploadFile", new Integer(5));
        func_map.put("systemview", new Integer(6));
        func_map.put("viewshares", new Integer(7));
        func_map.put("Go", new Integer(8));
        func_map.put("GoBack", new Integer(9));
        func_map.put("Create", new Integer(10));
        func_map.put("EditHostInfo", new Integer(11));
        func_map.put("AddSystem", new Integer(12));
        func_map.put("hostenter", new Integer(13));
        func_map.put("machenter", new Integer(14));
        func_map.put("SearchPattern", new Integer(15));
        func_map.put("Download", new Integer(16));
        func_map.put("Exit", new Integer(17));
        func_map.put("Mail", new Integer(18));
        func_map.put("Send", new Integer(19));
        func_map.put("Open", new Integer(20));
        func_map.put("Delete", new Integer(21));
        func_map.put("Canceladd", new Integer(22));
        func_map.put("Cancelupl", new Integer(23));
        func_map.put("Canceldel", new Integer(24));
        func_map.put("Cancelsave", new Integer(25));
        func_map.put("Cancelshare", new Integer(26));
        func_map.put("Cancelsearch", new Integer(27));
        func_map.put("Cancelnewdir", new Integer(28));
        func_map.put("messagechkbox1", new Integer(29));
        func_map.put("share", new Integer(30));
        func_map.put("origdirname", new Integer(31));
        func_map.put("goupname", new Integer(32));
        func_map.put("exithost_data", new Integer(33));
        func_map.put("exithost_list", new Integer(34));
        func_map.put("hostdata", new Integer(35));
        func_map.put("hostlist", new Integer(36));
        func_map.put("usersession", new Integer(37));
        func_map.put("tmpdir", new Integer(38));
        func_map.put("maxsearchdir", new Integer(39));
        func_map.put("helpurl", new Integer(40));
        func_map.put("func", new Integer(41));
        func_map.put("username", new Integer(42));
        func_map.put("userid", new Integer(43));
        func_map.put("pass", new Integer(44));
        func_map.put("machine", new Integer(45));
        func_map.put("domain", new Integer(46));
        func_map.put("type", new Integer(47));
        func_map.put("VMS", new Integer(48));
        func_map.put("dir", new Integer(49));
        func_map.put("Godir", new Integer(50));
        func_map.put("newdir", new Integer(51));
        func_map.put("filename", new Integer(52));
        func_map.put("mailserver", new Integer(53));
        func_map.put("replyto", new Integer(54));
        func_map.put("replytoaddr", new Integer(55));
        func_map.put("fromaddr", new Integer(56));
        func_map.put("toname", new Integer(57));
        func_map.put("ccname", new Integer(58));
        func_map.put("bccname", new Integer(59));
        func_map.put("subject", new Integer(60));
        func_map.put("msgtext", new Integer(61));
        func_map.put("pattern", new Integer(62));
        func_map.put("localfile", new Integer(63));
        func_map.put("useSuffix", new Integer(64));
        func_map.put("date", new Integer(65));
        func_map.put("getAppletResource", new Integer(66));
        func_map.put("locale", new Integer(67));
        func_map.put("localename", new Integer(68));
        func_map.put("bundle", new Integer(69));
        func_map.put("aplres", new Integer(70));
        func_map.put("winsize", new Integer(71));
        func_map.put("winloc", new Integer(72));
        func_map.put("allowdel", new Integer(73));
        func_map.put("allowchguid", new Integer(74));
        func_map.put("gui", new Integer(75));
        // One Integer object is shared so that several parameter names resolve to the same
        // function code.
        Integer charsetFunc = new Integer(76);
        func_map.put("HTMLcharsetname", charsetFunc);
        func_map.put("j_encoding", charsetFunc);
        func_map.put("machineencoding", charsetFunc);
        func_map.put("expandVMS", new Integer(77));
        func_map.put("verifyVMS", new Integer(78));
        // This second put replaces the value 76 stored above, so "machineencoding" maps to 79
        // while "HTMLcharsetname" and "j_encoding" still share 76.
        func_map.put("machineencoding", new Integer(79));
        return func_map;
    }

    void printFoot(Hashtable resourceTable,
                    String usersession,
                    String charsetName,
                    String locale,
                    String bundles,
                    String username,
                    String machine,
                    String type,
                    String encoding,
                    String dir,
                    String vms,
                    String exithost_list,
                    String exithost_data,
                    String mailserver,
                    String fromaddr,
                    String replytoaddr,
                    String userid,
                    String helpurl,
                    String tmpdir,
                    String winsize,
                    String winloc,
                    String usesuffix,
                    LogManager logManager,
                    PrintWriter pw,
                    HttpServletRequest request,
                    HttpServletResponse response,
                    String allowdel,
                    String expandvms,
                    String domain,
                    int maxsearchdir,
                    String verifyvms,
                    String goback,
                    String prevdir,
                    String allowchguid
                    )
    {
        // print the closing table tags
        pw.println("<p>");
        pw.println("<table>");
        pw.println("<tr>");
        pw.println("<td>");
        // Only the exact string "false" shows the Continue button, and any other value shows
        // GoBack. A null goback throws a NullPointerException.
        if (goback.equals("false")) {
            pw.println("<input type=submit value=");
            pw.println ((String) resourceTable.get("continue"));
            pw.println(" name='Continue' border=0>");
        } else {
            pw.println("<input type=submit value=\"");
            pw.println ((String) resourceTable.get("goback"));
            pw.println("\" name='GoBack' border=0>");
        }
        // gui is fixed to "html" so the next submit is handled by the HTML interface.
        pw.println("<input type=hidden value='html' name='gui'>");
        // escapeHtml returns null for null input, and PrintWriter.print writes a null String as
        // the text "null". That text is then posted back as the field's value.
        pw.print("<input type=hidden name='username' value=\"");pw.print(escapeHtml(username));pw.println("\">");
        pw.print("<input type=hidden name='machine' value=\"");pw.print(escapeHtml(machine));pw.println("\">");

        pw.print("<input type=hidden name='domain' value=\"");pw.print(escapeHtml(domain));pw.println("\">");

        pw.print("<input type=hidden name='type' value=\"");pw.print(escapeHtml(type));pw.println("\">");
        pw.print("<input type=hidden name='machineencoding' value=\"");pw.print(escapeHtml(encoding));pw.println("\">");
        pw.print("<input type=hidden name='dir' value=\"");pw.print(escapeHtml(dir));pw.println("\">");
        // VMS and exithost_data are percent-encoded with charsetName before HTML escaping, so the
        // receiver gets the encoded form back and must decode it. The other fields are only
        // HTML-escaped.
        pw.print("<input type=hidden name='VMS' value=\"");pw.print(escapeHtml(IPSURLEncoder.encode (vms, charsetName, '%')));pw.println("\">");
        pw.print("<input type=hidden name='usersession' value=\"");pw.print(escapeHtml(usersession));pw.println("\">");
        pw.print("<input type=hidden name='locale' value=\"");pw.print(escapeHtml(locale));pw.println("\">");
        pw.print("<input type=hidden name='HTMLcharsetname' value=\"");pw.print(escapeHtml(charsetName));pw.println("\">");
        pw.print("<input type=hidden name='j_encoding' value=\"");pw.print(escapeHtml(charsetName));pw.println("\">");
        pw.print("<input type=hidden name='bundle' value=\"");pw.print(escapeHtml(bundles));pw.println("\">");
        // maxsearchdir is an int and so needs no escaping or quotes.
        pw.print("<input type=hidden name='maxsearchdir' value=");pw.print(maxsearchdir);pw.println(">");
        pw.print("<input type=hidden name='tmpdir' value=\"");pw.print(escapeHtml(tmpdir));pw.println("\">");
        pw.print("<input type=hidden name=allowchguid value=\"");pw.print(escapeHtml(allowchguid));pw.println("\">");
        pw.print("<input type=hidden name=allowdel value=\"");pw.print(escapeHtml(allowdel));pw.println("\">");
        pw.print("<input type=hidden name='exithost_list' value=\"");pw.print(escapeHtml(exithost_list));pw.println("\">");
        pw.print("<input type=hidden name='exithost_data' value=\"");pw.print(escapeHtml(IPSURLEncoder.encode (exithost_data, charsetName, '%')));pw.println("\">");

        pw.print("<input type=hidden name='mailserver' value=\"");pw.print(escapeHtml(mailserver));pw.println("\">");
        pw.print("<input type=hidden name='fromaddr' value=\"");pw.print(escapeHtml(fromaddr));pw.println("\">");
        pw.print("<input type=hidden name='replytoaddr' value=\"");pw.print(escapeHtml(replytoaddr));pw.println("\">");
        pw.print("<input type=hidden name='userid' value=\"");pw.print(escapeHtml(userid));pw.println("\">");
        pw.print("<input type=hidden name='origdirname' value=\"");pw.print(escapeHtml(prevdir));pw.println("\">");
        pw.print("<input type=hidden name='helpurl' value=\"");pw.print(escapeHtml(helpurl));pw.println("\">");
        pw.println("</td>");
        pw.println("</tr>");
        pw.println("</table>");
        pw.println("</form>");
        // These close the outer cell, row and table that printHead opened before the page body.
        pw.println("</td>");
        pw.println("</tr>");
        pw.println("</table>");
        pw.println("</BODY></HTML>");
        // Closing the writer ends the response, so nothing may be written after printFoot.
        pw.close();
    }

    void printHead(Hashtable resourceTable,
                    String usersession,
                    String charsetName,
                    String locale,
                    String bundles,
                    String username,
                    String machine,
                    String type,
                    String encoding,
                    String dir,
                    String vms,
                    String exithost_list,
                    String exithost_data,
                    String mailserver,
                    String fromaddr,
                    String replytoaddr,
                    String userid,
                    String helpurl,
                    String tmpdir,
                    String winsize,
                    String winloc,
                    String usesuffix,
                    LogManager logManager,
                    PrintWriter pw,
                    HttpServletRequest request,
                    HttpServletResponse response,
                    String allowdel,
                    String expandvms,
                    String domain,
                    int maxsearchdir,
                    String verifyvms,
                    String allowchguid)

    {
        // Print the doc header and the left panel
        NetFileLiteUIHeader nfluiHeader = new NetFileLiteUIHeader();
        // Order matters here: the document header comes first, then the left button area, then the
        // table whose first cell is the left panel.
        nfluiHeader.doHeader (resourceTable, pw);
        doLeftbt (pw, resourceTable);
        pw.println ("<BASEFONT SIZE=0>");
        pw.println ("<table BORDER=0 CELLSPACING=0 CELLPADDING=4 HEIGHT=100% WIDTH=100% >");
        pw.println ("<tr VALIGN=TOP>");
        doLefttablebg (pw, resourceTable);

        // Panels 1 to 4, 6 and 11 are printed as plain text in the disabled colour. Only panel 5
        // (systemview), panel 8 (help) and panel 9 (exit) are links.
        pw.print   ("<br><br><br><b><font color='");pw.print((String) resourceTable.get("leftdisabledlinkfont"));
        pw.print   ("'><font size=+2>");
        pw.println ((String) resourceTable.get("leftPanel1"));
        pw.println ("</font></font></b>");

        pw.print   ("<br><br><br>&nbsp;&nbsp;&nbsp;<b><font color='");pw.print((String) resourceTable.get("leftdisabledlinkfont"));
        pw.print   ("'><font size=+1>");
        pw.println ((String) resourceTable.get("leftPanel2"));
        pw.println ("</font></font></b>");

        pw.print   ("<p>&nbsp;&nbsp;&nbsp;<b><font color='");pw.print((String) resourceTable.get("leftdisabledlinkfont"));
        pw.print   ("'><font size=+1>");
        pw.println ((String) resourceTable.get("leftPanel3"));
        pw.println ("</font></font></b>");

        pw.print   ("<p>&nbsp;&nbsp;&nbsp;<b><font color='");pw.print((String) resourceTable.get("leftdisabledlinkfont"));
        pw.print   ("'><font size=+1>");
        pw.println ((String) resourceTable.get("leftPanel4"));
        pw.println ("</font></font></b>");

        pw.print   ("<p><b><font color='");pw.print((String) resourceTable.get("leftenabledlinkfont"));
        pw.print   ("'><font size=+1><a href=\"/NetFileLiteUIServlet?func=systemview&gui=html&usersession=");pw.print(escapeHtml(usersession));
        pw.print   ("&locale=");pw.print(escapeHtml(locale));
        pw.print   ("&HTMLcharsetname=");pw.print(escapeHtml(charsetName));
        pw.print   ("&j_encoding=");pw.print(escapeHtml(charsetName));
        pw.print   ("&machineencoding=");pw.print(escapeHtml(encoding));
        pw.print   ("&bundle=");pw.print(escapeHtml(bundles));
        pw.print   ("&username=");pw.print(escapeHtml(username));
        pw.print   ("&userid=");pw.print(escapeHtml(userid));
        pw.print   ("&maxsearchdir=");pw.print(maxsearchdir);
        pw.print   ("&machine=");pw.print(escapeHtml(machine));
        pw.print   ("&domain=");
        pw.print   ("&type=");pw.print(escapeHtml(type));
        // dir, VMS and exithost_data go through IPSURLEncoder.encode before HTML escaping. The
        // escaping turns each "&" into "&amp;", which the browser decodes back inside the href.
        pw.print   ("&dir=");pw.print(escapeHtml(IPSURLEncoder.encode (dir, charsetName, '%')));
        pw.print   ("&allowchguid=");pw.print(escapeHtml(allowchguid));
        pw.print   ("&allowdel=");pw.print(escapeHtml(allowdel));
        pw.print   ("&mailserver=");pw.print(escapeHtml(mailserver));
        pw.print   ("&fromaddr=");pw.print(escapeHtml(fromaddr));
        pw.print   ("&replytoaddr=");pw.print(escapeHtml(replytoaddr));
        pw.print   ("&VMS=");pw.print(escapeHtml(IPSURLEncoder.encode (vms, charsetName, '%')));
        pw.print   ("&exithost_list=");pw.print(escapeHtml(exithost_list));
        pw.print   ("&exithost_data=");pw.print(escapeHtml(IPSURLEncoder.encode (exithost_data, charsetName, '%')));
        pw.println ("\" target=_top>");
        pw.println ((String) resourceTable.get("leftPanel5"));
        pw.println ("</a></font></font></b>");
        pw.print   ("<p><b><font color='");pw.print((String) resourceTable.get("leftdisabledlinkfont"));
        pw.print   ("'><font size=+1>");
        pw.println ((String) resourceTable.get("leftPanel6"));
        pw.println ("</font></font></b>");
        pw.print   ("<p><b><font color='");pw.print((String) resourceTable.get("leftdisabledlinkfont"));
        pw.print   ("'><font size=+1>");
        pw.println ((String) resourceTable.get("leftPanel11"));
        pw.println ("</font></font></b>");
        pw.print   ("<p><b><font color='");pw.print((String) resourceTable.get("leftenabledlinkfont"));
        // nfh must be set before printHead runs, or this call throws a NullPointerException. The
        // returned text finishes the open "<a href=" tag, including its closing ">" and label.
        pw.print   ("'><font size=+1><a href=");pw.print(nfh.getHelpLink (helpurl, (String) resourceTable.get("leftPanel8")));
        pw.print   ("</a></font></font></b>");
        pw.print   ("<p><b><font color='");pw.print((String) resourceTable.get("leftenabledlinkfont"));
        // The exit link carries the same session state as the systemview link, so the next request
        // can rebuild the page context.
        pw.print   ("'><font size=+1><a href=\"/NetFileLiteUIServlet?func=exitsystem&gui=html&usersession=");pw.print(escapeHtml(usersession));
        pw.print   ("&locale=");pw.print(escapeHtml(locale));
        pw.print   ("&HTMLcharsetname=");pw.print(escapeHtml(charsetName));
        pw.print   ("&j_encoding=");pw.print(escapeHtml(charsetName));
        pw.print   ("&bundle=");pw.print(escapeHtml(bundles));
        pw.print   ("&username=");pw.print(escapeHtml(username));
        pw.print   ("&userid=");pw.print(escapeHtml(userid));
        pw.print   ("&maxsearchdir=");pw.print(maxsearchdir);
        pw.print   ("&machine=");pw.print(escapeHtml(machine));
        pw.print   ("&domain=");
        pw.print   ("&type=");pw.print(escapeHtml(type));
        pw.print   ("&machineencoding=");pw.print(escapeHtml(encoding));
        pw.print   ("&dir=");pw.print(escapeHtml(IPSURLEncoder.encode (dir, charsetName, '%')));
        pw.print   ("&allowchguid=");pw.print(escapeHtml(allowchguid));
        pw.print   ("&allowdel=");pw.print(escapeHtml(allowdel));
        pw.print   ("&VMS=");pw.print(escapeHtml(IPSURLEncoder.encode (vms, charsetName, '%')));
        pw.print   ("&exithost_list=");pw.print(escapeHtml(exithost_list));
        pw.print   ("&exithost_data=");pw.print(escapeHtml(IPSURLEncoder.encode (exithost_data, charsetName, '%')));
        pw.println ("\" target=_top>");
        pw.println ((String) resourceTable.get("leftPanel9"));
        pw.println ("</a></font></font></b>");     //Exit
        pw.println ("</font>");
        pw.println ("</td>");
        // This opens the right-hand cell and leaves it open; printFoot later closes it together
        // with the row and table.
        pw.println ("<td>");
    }

    /*
     * Perform call to "ifconfig -a" and collect the IPv4 interface addresses
     */
    private static final void runIfconfigA() {
        Process process = null;
        java.io.InputStream stdin = null;
        java.io.InputStream stderr = null;
        java.io.BufferedReader reader = null;
        String line = null;
        String token = null;
        String token2 = null;
        String token3 = null;
        java.util.StringTokenizer st = null;
        StringTokenizer st_ip = null;
        String token4 = null;
        int i1 = -1;
        int i2 = -1;
        int i3 = -1;
        int i4 =-1;
        try {            
            process = Runtime.getRuntime().exec("ifconfig -a");
            stdin = process.getInputStream();
            stderr = process.getErrorStream();
            reader = new java.io.BufferedReader(new java.io.InputStreamReader(stdin));
            interface_ip = new Vector();
            // Each call replaces interface_ip with a new Vector, so addresses from an earlier run
            // are dropped and the list holds only this run's results.
            while ( (line = reader.readLine()) != null) {
                // Ignore lines with inet6
                if ((line.indexOf ("inet6")) > -1) {
                    continue;
                }
                if ((line.indexOf ("inet")) < 0) {
                    continue;
                }
                st = new StringTokenizer(line);
                token = st.nextToken();
                token2 = st.nextToken();
                // These are exact string matches, so only these two literal forms are skipped.
                if ((token2.equals ("127.0.0.1")) || 
                    (token2.equals ("0.0.0.0"))) {
                    //Just ignore the loop back interface and 0.0.0.0
                    continue;
                }
                // Check if there is an internet address of the form
                // a.b.c.d for the ip address. Ignore if there is not
                // such address
                st_ip = new StringTokenizer(token2, ".");
                try {
                    token4 = st_ip.nextToken();
                    i1 = Integer.parseInt(token4);
                    token3 = st_ip.nextToken();
                    i2 = Integer.parseInt(token3);
                    token4 = st_ip.nextToken();
                    i3 = Integer.parseInt(token4);
                    token4 = st_ip.nextToken();
                    i4 = Integer.parseInt(token4);
                } catch (Exception ex) {
                    // Invalid ip
                    continue;
                }
                interface_ip.add (token2);
            }
        } catch (Exception ex) {
            // A failure is only printed. interface_ip stays null if exec itself fails, or keeps a
            // partial list if reading fails part way through.
            ex.printStackTrace();
        }
    }

    public static void setInterface(String interfaceAddr, String serverAddr) {
        // The cache is static and shared by all servlet instances. A Hashtable rejects a null key
        // or value, and a second call for the same interface replaces the stored server.
        interface_server_cache.put(interfaceAddr, serverAddr);
    }

}
