package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLDecoder;
import com.meltatra.portalserver.util.IPSURLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//
// This file contains Netfile servlet methods, there are many helper
// method declared below.
//

public class NetFileServlet extends HttpServlet
{

	//
	// Debug for NetFile
	//

	private static Debug debug = null;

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
			for (int i = 0; i < output.toString().length(); i++) {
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
			for (int j = 0; j < output.toString().length(); j++) {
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
				for (int j = 0; j < output.toString().length(); j++) {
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
		if (allow_delete.equals("false")) {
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

		String mime = "";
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

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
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
}
