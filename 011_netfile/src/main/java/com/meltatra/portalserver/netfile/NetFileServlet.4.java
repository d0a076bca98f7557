package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.IPSURLEncoder;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetFileServlet extends HttpServlet{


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
  	String backLevel = "";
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
			oLog.println((String)machines);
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
		oLog.println(machine);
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
     	oLog.print("<td><input type=hidden name=machine value=");
		oLog.print(machine);
     	oLog.println("></td>");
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
		oLog.println((String)machines);
		oLog.close();
		return;
	}
    } // end of doExpView
	
} // end of class
