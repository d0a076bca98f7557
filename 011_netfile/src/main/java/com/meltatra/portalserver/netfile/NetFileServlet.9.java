package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.IPSURLEncoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * File Manager Class file
 */
public class NetFileServlet extends HttpServlet {

    private static Vector interface_ip = null;
    private static Hashtable interface_server_cache = new Hashtable();
    NetFileHelp nfh;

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

    /**
     * Both quote characters are escaped so the result can sit inside either single- or
     * double-quoted attributes. For example, a&"b becomes a&amp;&quot;b. Null is passed through
     * unchanged.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        // The initial capacity is only a starting size; the buffer grows when entities lengthen
        // the text.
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
