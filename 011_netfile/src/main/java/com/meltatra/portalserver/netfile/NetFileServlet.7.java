package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLDecoder;
import com.meltatra.portalserver.util.IPSURLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetFileServlet extends HttpServlet {
  private static Debug debug = null;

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
   * Escapes a value for use inside a quoted HTML attribute.
   */
  private static String escapeHtml(String value) {
    String text = String.valueOf(value);
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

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
   * @param param1
   *          'to' address.
   * @param param2
   *          'cc' address.
   * @param param3
   *          'bcc' address.
   * @param param4
   *          Subject.
   * @param param5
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
      String param1, String param2, String param3, String param4,
      String param5, String param6, String param7, String uidAllowed) {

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
      output.print(escapeHtml(param1));
      output.println("\"></td>");
      output.println("</tr>");

      // 'cc' address.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel3"));
      output.println("</td>");
      output.print("<td><input type=text name='ccname' size=50 value=\"");
      output.print(escapeHtml(param2));
      output.println("\"></td>");
      output.println("</tr>");

      // 'bcc' address.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel4"));
      output.println("</td>");
      output.print("<td><input type=text name='bccname' size=50 value=\"");
      output.print(escapeHtml(param3));
      output.println("\"></td>");
      output.println("</tr>");

      // subject.
      output.println("<tr>");
      output.print("<td align=right>");
      output.print((String) resourceBundle.get("mailLabel5"));
      output.println("</td>");
      output.print("<td><input type=text name='subject' size=50 value=\"");
      output.print(escapeHtml(param4));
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
      output.print(escapeHtml(param5));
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
      String footTextExtra, String param1, String param2) {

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
          headTextExtra, param2);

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
          headTextExtra, footTextExtra, param1, param2);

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
          fileName, domain, maxSearch, headTextExtra, param2);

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
          fileName, domain, maxSearch, headTextExtra, footTextExtra, param1,
          param2);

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
      String footTextExtra, String param1, String param2, String param3,
      String param4, String param5, String searchFile, String param6,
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

} // NetFileServlet
